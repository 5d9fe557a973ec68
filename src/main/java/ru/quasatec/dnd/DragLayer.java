package ru.quasatec.dnd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The root of a screen that supports drag and drop: it hands its touch events to the
 * {@link DragController}, takes them over while a drag runs and shows the dragged image.
 */
public class DragLayer extends FrameLayout implements DragSource {

    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDragController(DragController controller) {
        mDragController = controller;
        mDragController.setDragLayer(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public boolean allowDrag() {
        return true;
    }

    @Override
    public void onDropCompleted(View view, boolean success) {
    }

    @Override
    public void onDropCancelled() {
    }
}
