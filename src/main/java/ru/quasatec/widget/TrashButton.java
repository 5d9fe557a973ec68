package ru.quasatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import ru.quasatec.dnd.DragSource;
import ru.quasatec.dnd.DropTarget;
import ru.quasatec.model.Film;
import ru.quasatec.util.TorrentHelper;

/**
 * A film of my films dropped here is deleted with its torrent and files; the button is marked
 * while a film is over it.
 */
public class TrashButton extends ImageButton implements DropTarget {

    public TrashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDragEnter(DragSource source, Object dragInfo) {
        setSelected(true);
    }

    @Override
    public void onDragExit(DragSource source, Object dragInfo) {
        setSelected(false);
    }

    @Override
    public boolean onDrop(DragSource source, Object dragInfo) {
        setSelected(false);
        Film film = (Film) ((View) dragInfo).getTag();
        return TorrentHelper.wrap(getContext(), film).delete();
    }
}
