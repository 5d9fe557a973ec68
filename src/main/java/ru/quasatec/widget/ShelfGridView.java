package ru.quasatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import ru.quasatec.dnd.DragController;

/**
 * The grid of film covers; it does not scroll while a film is dragged.
 */
public class ShelfGridView extends GridView {

    private DragController mDragController;

    public ShelfGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mDragController.isDragging() && super.onInterceptTouchEvent(ev);
    }
}
