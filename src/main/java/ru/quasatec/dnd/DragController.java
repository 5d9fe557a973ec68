/*
 * Keeps one drag at a time as shared state: startDrag sets the source, info, image view and touch
 * offset, and endDrag clears them. The drag layer feeds every touch through onInterceptTouchEvent
 * and onTouchEvent, which record the finger's position in the layer's coordinates. A move drags
 * the image and sends enter and exit. An up drops on the target under the finger, and a cancel
 * tells the source. setDragLayer must come before the first startDrag, since the image is added to
 * that layer and all positions are measured against it.
 */
package ru.quasatec.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a drag started on a view: a copy of the view's image follows the finger over the
 * {@link DragLayer}, the drop targets under the finger are told of enter, exit and drop, and the
 * source learns whether the drop succeeded.
 */
public class DragController {

    /**
     * Passed unchanged to onDragStart; nothing in this class branches on them.
     */
    public static final int DRAG_ACTION_MOVE = 0;
    public static final int DRAG_ACTION_COPY = 1;

    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();
    }

    private Context mContext;
    private DragListener mListener;
    private DragLayer mDragLayer;
    /**
     * Checked in the order they were added, so where targets overlap, the first one added wins.
     */
    private List<DropTarget> mDropTargets = new ArrayList<DropTarget>();

    private boolean mDragging = false;
    private DragSource mDragSource;
    private Object mDragInfo;
    private ImageView mDragView;
    private DropTarget mLastDropTarget;
    /**
     * The last touch point seen, in the drag layer's coordinates.
     */
    private float mMotionX;
    private float mMotionY;
    /**
     * Distance from the view's top left corner to the finger at the start of the drag. Example:
     * view at (100,200), finger at (130,220) gives (30,20), and a finger at (300,400) then puts
     * the image at (270,380).
     */
    private float mTouchOffsetX;
    private float mTouchOffsetY;

    public DragController(Context context) {
        mContext = context;
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    void setDragLayer(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Ignored while a drag runs or when the source refuses; a null source is allowed. The offset
     * uses the last point seen by onInterceptTouchEvent, so call this during a touch that went
     * through the layer.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        if (mDragging || (source != null && !source.allowDrag())) {
            return;
        }
        // The image is taken before the listener can change the view's look.
        Bitmap image = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(image));
        int[] location = locate(v);
        mTouchOffsetX = mMotionX - location[0];
        mTouchOffsetY = mMotionY - location[1];

        mDragging = true;
        mDragSource = source;
        mDragInfo = dragInfo;
        // With no last target, the first move over a target sends enter.
        mLastDropTarget = null;
        if (mListener != null) {
            mListener.onDragStart(source, dragInfo, dragAction);
        }

        mDragView = new ImageView(mContext);
        mDragView.setImageBitmap(image);
        mDragLayer.addView(mDragView, new FrameLayout.LayoutParams(image.getWidth(), image.getHeight()));
        moveDragView();
    }

    /**
     * Called by the drag layer for every touch event on its way down; once a drag runs, the layer
     * takes the events for itself.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        mMotionX = ev.getX();
        mMotionY = ev.getY();
        // True while dragging, so the layer takes the rest of the gesture from its children.
        return mDragging;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        mMotionX = ev.getX();
        mMotionY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveDragView();
                DropTarget target = findDropTarget();
                // Enter and exit are sent only when the target under the finger changes, always
                // exit of the old one before enter of the new one.
                if (target != mLastDropTarget) {
                    if (mLastDropTarget != null) {
                        mLastDropTarget.onDragExit(mDragSource, mDragInfo);
                    }
                    if (target != null) {
                        target.onDragEnter(mDragSource, mDragInfo);
                    }
                    mLastDropTarget = target;
                }
                break;
            case MotionEvent.ACTION_UP:
                drop();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(mDragSource, mDragInfo);
                }
                if (mDragSource != null) {
                    mDragSource.onDropCancelled();
                }
                endDrag();
                break;
        }
        return true;
    }

    private void drop() {
        DropTarget target = findDropTarget();
        // onDrop is asked only when a target is under the finger; with none, the source gets a
        // null view and false.
        boolean success = target != null && target.onDrop(mDragSource, mDragInfo);
        if (mDragSource != null) {
            mDragSource.onDropCompleted((View) target, success);
        }
        endDrag();
    }

    private void endDrag() {
        // The listener hears of the end only after the image is gone and the state is cleared.
        mDragging = false;
        mDragLayer.removeView(mDragView);
        mDragView = null;
        mLastDropTarget = null;
        if (mListener != null) {
            mListener.onDragEnd();
        }
    }

    private void moveDragView() {
        mDragView.setTranslationX(mMotionX - mTouchOffsetX);
        mDragView.setTranslationY(mMotionY - mTouchOffsetY);
    }

    private DropTarget findDropTarget() {
        for (DropTarget target : mDropTargets) {
            View view = (View) target;
            // Hidden targets are skipped; the right and bottom edges are excluded, so a view 50
            // wide at x 10 takes x from 10 to 59.
            if (!view.isShown()) {
                continue;
            }
            int[] location = locate(view);
            if (mMotionX >= location[0] && mMotionX < location[0] + view.getWidth()
                    && mMotionY >= location[1] && mMotionY < location[1] + view.getHeight()) {
                return target;
            }
        }
        return null;
    }

    /**
     * The view's position in the drag layer's coordinates.
     */
    private int[] locate(View view) {
        int[] location = new int[2];
        int[] layerLocation = new int[2];
        view.getLocationInWindow(location);
        mDragLayer.getLocationInWindow(layerLocation);
        // Example: a view at (40,300) in the window, in a layer at (0,100), gives (40,200).
        location[0] -= layerLocation[0];
        location[1] -= layerLocation[1];
        return location;
    }
}
