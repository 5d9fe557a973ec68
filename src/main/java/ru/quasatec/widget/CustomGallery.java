/*
 * A gallery that stops taking touch events from its children while the shared drag controller
 * reports a drag, so the drag layer keeps the gesture.
 */
package ru.quasatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import ru.quasatec.dnd.DragController;

/**
 * The gallery of my films; it does not scroll while a film is dragged.
 */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery {

    private DragController mDragController;

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The drag controller must be set before the first touch, or this line fails.
        return !mDragController.isDragging() && super.onInterceptTouchEvent(ev);
    }
}
