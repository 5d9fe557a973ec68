/*
 * A cover that any drag may start from, and that sets its alpha back to opaque when a drop
 * completes with any result or the drag is cancelled.
 */
package ru.quasatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ru.quasatec.dnd.DragController;
import ru.quasatec.dnd.DragSource;

/**
 * A film cover that can be dragged; when the drag ends it shows fully again.
 */
public class DragImageView extends ImageView implements DragSource {

    private DragController mDragController;

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    @Override
    public boolean allowDrag() {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDropCompleted(View view, boolean success) {
        // 255 is full opacity on the int alpha scale, so whatever alpha the cover had during the
        // drag is undone.
        setAlpha(255);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDropCancelled() {
        setAlpha(255);
    }
}
