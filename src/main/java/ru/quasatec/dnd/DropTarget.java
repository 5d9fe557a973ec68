package ru.quasatec.dnd;

/**
 * A view that dragged subjects can be dropped on; the {@link DragController} tells it when the
 * finger carries a subject over it, off it again, and when the subject is dropped on it.
 */
public interface DropTarget {

    public void onDragEnter(DragSource source, Object dragInfo);

    public void onDragExit(DragSource source, Object dragInfo);

    /**
     * @return true if the target took the dropped subject
     */
    public boolean onDrop(DragSource source, Object dragInfo);
}
