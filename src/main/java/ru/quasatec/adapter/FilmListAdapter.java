/*
 * Holds a growing list of JSON movie records and shows each as a poster tile in an adapter-backed
 * view. Callers fill the list through add and clear, and each call notifies the view. getView
 * inflates or reuses a row, tags the image with its record and wires the shared click and
 * long-press listeners. It then starts a background poster fetch keyed by the record's
 * "$/Movie/id" value.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.quasatec.R;
import ru.quasatec.dnd.DragController;
import ru.quasatec.dnd.DragSource;
import ru.quasatec.util.PooledDrawableManager;
import ru.quasatec.widget.DragImageView;

public class FilmListAdapter extends BaseAdapter {

    private PooledDrawableManager mDrawableManager;
    private Context mContext;
    private DragController mDragController;
    private MotionEvent mCurrentDownEvent;
    private static final long LONG_PRESS_TIMEOUT = 500l;
    private boolean mLocked = false;
    private boolean mLongPress = false;
    private View.OnClickListener mOnFilmItemClickListener = null;
    private LayoutInflater mLayoutInflater;
    private List<JSONObject> mDataItems = new ArrayList<JSONObject>();
    private List<Long> mExistFilmList;

    public FilmListAdapter(Context context, List<Long> existList, 
        DragController dragController, View.OnClickListener onFilmItemClickListener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDrawableManager = new PooledDrawableManager(mContext);
        mDragController = dragController;
        mOnFilmItemClickListener = onFilmItemClickListener;
        mExistFilmList = existList;
    }

    @Override
    public int getCount() {
        return mDataItems.size();
    }

    public void add(JSONObject item) {
        mDataItems.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mDataItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mDataItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end yield -1 instead of throwing, and so do records whose
        // "$/Movie/id" is missing or not a number.
        return position<mDataItems.size() ? mDataItems.get(position).optLong("$/Movie/id", -1) : -1;
    }

    public void lock() {
        mLocked = true;
        System.out.println("Locked");
    }

    public void unlock() {
        mLocked = false;
        System.out.println("Unlocked");
    }

    /**
     * One listener serves every tile, and the cast to DragSource holds because getView attaches it
     * only to DragImageView instances. Outside touch mode it returns false, so the press falls
     * through to default handling. Otherwise it consumes the press and starts a copy drag.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (!v.isInTouchMode()) {
                return false;
            }
            DragSource dragSource = (DragSource) v;
            mDragController.startDrag(v, dragSource, dragSource, DragController.DRAG_ACTION_COPY);
            return true;
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cv;
        // With no records a blank placeholder view is returned, so nothing below indexes into the
        // empty list.
        if (mDataItems.size() == 0) {
            cv = new View(mContext);
        } else {
            cv = convertView == null ? mLayoutInflater.inflate(R.layout.film_item, parent, false) : convertView;
            DragImageView imageView = (DragImageView) cv.findViewById(R.id.film_item_image);
            Long id = getItemId(position);
            // The placeholder cover is set first so a recycled row never shows the previous
            // record's poster while the new one loads. Records with an id of zero or less keep the
            // placeholder.
            imageView.setImageResource(R.drawable.nocover);
            imageView.setDragController(mDragController);
            imageView.setOnClickListener(mOnFilmItemClickListener);
            imageView.setOnLongClickListener(mOnLongClickListener);
            // The JSON record rides on the image tag so the shared click listener can tell which
            // film was tapped.
            imageView.setTag(mDataItems.get(position));
            if (id > 0) {
                String urlString = "http://st.kinopoisk.ru/images/film/"
                        + mDataItems.get(position).optString("$/Movie/id") + ".jpg";
                mDrawableManager.fetchDrawableOnThread(urlString,
                        imageView);
            }

        }
        return cv;
    }
}
