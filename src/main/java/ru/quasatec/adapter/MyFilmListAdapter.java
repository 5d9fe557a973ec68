/*
 * Shows a list of Film objects as poster tiles that can be dragged as a move. For each in-range
 * position, getView tags the row with its film and uses the position as the row's id. It wires the
 * drag controller and click listener to the image and fetches the poster on a background thread,
 * using the movie id that ZonaDatabase maps the film id to. A touch listener starts the drag after
 * a hold longer than LONG_PRESS_TIMEOUT, timed from one down-event field shared by all rows.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.quasatec.R;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.dnd.DragController;
import ru.quasatec.dnd.DragLayer;
import ru.quasatec.dnd.DragSource;
import ru.quasatec.model.Film;
import ru.quasatec.util.DrawableManager;
import ru.quasatec.widget.DragImageView;

public class MyFilmListAdapter extends BaseAdapter {

	private static final long LONG_PRESS_TIMEOUT = 500L;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DrawableManager mDrawableManager;
	private List<Film> mFilmList;
	private DragController mDragController;
	private MotionEvent mCurrentDownEvent;
	private DragLayer mDragLayer;
	private boolean mLongPress = false;
	private View.OnClickListener mOnFilmItemClickListener = null;
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (!v.isInTouchMode()) {
				return false;
			}
			DragSource dragSource = (DragSource) v;
			mDragController.startDrag(v, dragSource, dragSource, DragController.DRAG_ACTION_MOVE);
			return true;
		}
	};
	
	
	public MyFilmListAdapter(Context context, List<Film> list, DragController dragController, View.OnClickListener onFilmItemClickListener) {
		mContext = context;
		mFilmList = list;
		mLayoutInflater = LayoutInflater.from(mContext);
		mDrawableManager = new DrawableManager(mContext);
		mDragController = dragController;
		mOnFilmItemClickListener = onFilmItemClickListener;
	}
	
	@Override
	public int getCount() {
		return mFilmList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions return -1 instead of throwing.
		return position<mFilmList.size() ? mFilmList.get(position).getId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cv = convertView == null ? mLayoutInflater.inflate(R.layout.my_film_item, parent, false) : convertView;
		// A position past the end gets the inflated or recycled view back unbound.
		if (position<mFilmList.size()) {
			Film film = mFilmList.get(position);
			cv.setTag(film);
			cv.setId(position);
			DragImageView imageView = (DragImageView)cv.findViewById(R.id.my_film_item_image);
			imageView.setDragController(mDragController);
			imageView.setTag(mFilmList.get(position));
			
			String urlString = "http://st.kinopoisk.ru/images/film/" + ZonaDatabase.getMovieIdByFilmId(mFilmList.get(position).getId()) + ".jpg";
			mDrawableManager.fetchDrawableOnThread(urlString, imageView);
			// Without a listener the image stays unclickable, so a tap reaches the gallery's item click.
			if (mOnFilmItemClickListener != null) {
				imageView.setOnClickListener(mOnFilmItemClickListener);
			}
			imageView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					System.out.println("image view touch event");
					boolean handled = false;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (mCurrentDownEvent != null) {
								mCurrentDownEvent.recycle();
							}
							// A copy is kept because the framework may recycle the event it passes
							// in after dispatch; any earlier copy goes back to the pool first.
							mCurrentDownEvent = MotionEvent.obtain(event);
							break;
						case MotionEvent.ACTION_MOVE:
							// The hold is timed from the stored down time. A down at 1000 ms with
							// a move at 1400 ms gives 400, so no drag. A move at 1600 ms gives
							// 600, above 500, so the drag starts, and clearing the stored event
							// makes it start only once.
							if(mCurrentDownEvent != null && (event.getEventTime()-mCurrentDownEvent.getDownTime()>LONG_PRESS_TIMEOUT)) {
								mDragController.startDrag(imageView, imageView, imageView, DragController.DRAG_ACTION_MOVE);
								mCurrentDownEvent.recycle();
								mCurrentDownEvent = null;
								handled =  true;
							}
							break;
						case MotionEvent.ACTION_UP:
							if(mCurrentDownEvent != null) {
								mCurrentDownEvent.recycle();
								mCurrentDownEvent = null;
							}
							break;
					}
					// Only a started drag consumes the event, so down and up still reach the click
					// listener.
					return handled;
				}
			});
		}
		return cv;
	}
	
	class DragGestureListener extends GestureDetector.SimpleOnGestureListener {
	}
	
}
