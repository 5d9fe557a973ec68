package ru.quasatec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.quasatec.dnd.DragController;

/**
 * The pager of the film categories; it does not turn the page while a film is dragged.
 */
public class CustomFilmListViewPager extends ViewPager {

    private DragController mDragController;

    public CustomFilmListViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mDragController.isDragging() && super.onInterceptTouchEvent(ev);
    }

    /**
     * While it has a page that way, the main pager leaves a sideways swipe to this one.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return getAdapter() != null
                && (direction < 0 ? getCurrentItem() > 0 : getCurrentItem() < getAdapter().getCount() - 1);
    }
}
