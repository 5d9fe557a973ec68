package ru.quasatec.dnd;

import android.view.View;

public interface DragSource {

    /**
     * Is called when the dragged subject is dropped on a closest
     * {@link DropTarget}. The receiver may need to reset some properties and
     * trigger redraws
     * 
     * @param view
     *        The dropped view.
     * @param success
     *        Indicates whether the dnd operation was successful
     */
    public void onDropCompleted(View view, boolean success);

    /**
     * @param dragController
     *        The instance of DragController in charge of moving the drag
     *        subject.
     */
    public void setDragController(DragController dragController);

    /**
     * Called when a drop has been cancelled, i.e. targeted moved out of
     * @DropTarget and {@link DragController} released it in its initial
     * location.
     */
    void onDropCancelled();

    /**
     * Called to determine whether this source allows this action to happen.
     * 
     * @return true if the motion action should continue to happen, false if it
     *         should be aborted.
     */
    boolean allowDrag();
}
