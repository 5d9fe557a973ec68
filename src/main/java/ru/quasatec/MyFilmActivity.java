/*
 * Shows the user's stored films in a gallery, reloading them from the database on create, on
 * resume and after each drag. Selecting a film updates its title, its download progress bar and a
 * start/pause torrent button. A long press drags a film to a trash button, and when the drag ends
 * the list is rebuilt and the selection shifted to make up for a removed item. Tapping a film
 * opens its details screen. Searching or choosing either of the first two tabs switches to
 * MainActivity.
 */
package ru.quasatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import java.io.File;
import java.util.List;

import ru.quasatec.adapter.MyFilmListAdapter;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.dnd.DragController;
import ru.quasatec.dnd.DragController.DragListener;
import ru.quasatec.dnd.DragLayer;
import ru.quasatec.dnd.DragSource;
import ru.quasatec.model.Film;
import ru.quasatec.util.TorrentHelper;
import ru.quasatec.widget.ActionPageIndicator;
import ru.quasatec.widget.CustomGallery;
import ru.quasatec.widget.TrashButton;
import ru.quasatec.widget.ZonaActionBar;
import ru.quasatec.widget.ZonaActionBar.OnSearchListener;

public class MyFilmActivity extends Activity implements ViewFactory {

	/**
	 * Tag used for lifecycle log messages.
	 */
	public static final String TAG = MyFilmActivity.class.getName();
	
	private TextView mHalfFilmSizeTextView;
	private TextView mFullFilmSizeTextView;
	
	private ProgressBar mFilmSizeProgressBar;
	private ViewGroup mFilmSizeContainer;
	private Gallery mFilmsGallery;
	private TextSwitcher mFilmTitle;

	private ImageView mTriangle;

	private ImageButton mFilmTorrentControl;

	private Animation mGrowAnimation;
	private ActionPageIndicator mTabPageIndicator;
	private ZonaActionBar mActionBar;

	private DragController mDragController; // Object that sends out drag-drop events while a view is being moved.
	private DragLayer mDragLayer; // The ViewGroup that supports drag-drop.

	private TrashButton mTrashButton;
	private TextView mEmptyGalleryView;

	/**
	 * Id of the film whose details the panel last showed. -1 means none has been shown yet.
	 */
	private long mLastSelectedMyFilmId = -1;
	/**
	 * Forwards the query to MainActivity in the "ru.quasatec.SEARCH" extra. CLEAR_TOP reuses an
	 * existing instance, and overridePendingTransition(0, 0) together with NO_ANIMATION suppresses
	 * the switch animation.
	 */
	private OnSearchListener mOnSearchListener = new OnSearchListener() {

		@Override
		public void onSearch(View v, String search) {
			Intent intent = new Intent(MyFilmActivity.this, MainActivity.class);
			intent.putExtra("ru.quasatec.SEARCH", search);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * Toggles the torrent of the film stored in the button's tag, which onItemSelected sets.
	 * Before any selection has tagged it, the first gallery item is used.
	 */
	private OnClickListener mTorrentControlClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			System.out.println("Tag:" + v.getTag());
			Film film = null;
			if (v.getTag() == null) {
				film = (Film) mFilmsGallery.getItemAtPosition(0);
			} else {
				film = (Film) v.getTag();
			}
        	TorrentHelper torrentHelper = TorrentHelper.wrap(MyFilmActivity.this, film);
        	// The icon shows the next action: the download icon after pausing, the pause icon
        	// after starting.
        	if (torrentHelper.isStarted()) {
        		System.out.println("Torrent is started. Pause it.");
				torrentHelper.pause();
				mFilmTorrentControl.setImageResource(R.drawable.ic_download);
			} else {
				System.out.println("Torrent is stopped. Start it.");
				torrentHelper.start();
				mFilmTorrentControl.setImageResource(R.drawable.ic_av_pause);
			}
		}
	};

	/**
	 * Gallery position of the most recently newly selected film, recorded by onItemSelected.
	 */
	private int mPositionToMove = -1;

	/**
	 * Created with the activity, so posted runnables run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Hides the size panel and torrent button and shows the trash target during a drag, then
	 * restores the panel and repairs the selection afterwards.
	 */
	private DragListener mDragListener = new DragListener() {

		private int mCurrentPosition;
		private int mSelectedPosition;
		private int mTotalCount;


		@Override
		public void onDragStart(DragSource source, Object info, int dragAction) {
			mTrashButton.setVisibility(View.VISIBLE);
			mFilmSizeContainer.setVisibility(View.GONE);
			mFilmTorrentControl.setVisibility(View.GONE);

			System.out.println("Source: " + source);
			System.out.println("Info: " + info);
			// The drag info is the dragged gallery view itself, passed by startDrag in the
			// long-click listener. Its position, the selected position and the item count are kept
			// here to compare after the drop.
			mCurrentPosition = mFilmsGallery.getPositionForView((View) info);
			mSelectedPosition = mFilmsGallery.getSelectedItemPosition();
			mTotalCount = mFilmsGallery.getCount();
		}

		@Override
		public void onDragEnd() {
			mTrashButton.setVisibility(View.GONE);
			mFilmSizeContainer.setVisibility(View.VISIBLE);
			mFilmTorrentControl.setVisibility(View.VISIBLE);
			// Reloads from the database, because dropping on the trash may have removed a film.
			updateMyFilmList();
			// An unchanged count means nothing was deleted, so the same position is reselected.
			// Otherwise, if the removed item sat before the selection, the selection moves back by
			// one. For example, with position 5 selected, dropping item 2 selects 4, while
			// dropping item 7 keeps 5.
			if (mTotalCount == mFilmsGallery.getCount()) {
				mFilmsGallery.setSelection(mSelectedPosition, false);
			} else {
				if (mSelectedPosition > mCurrentPosition) {
					mFilmsGallery.setSelection(mSelectedPosition - 1, false);
				} else {
					mFilmsGallery.setSelection(mSelectedPosition, false);
				}
			}
			// When the last film is gone, the film info views are hidden.
			if (mFilmsGallery.getCount() == 0) {
				mFilmSizeContainer.setVisibility(View.INVISIBLE);
				mFilmTorrentControl.setVisibility(View.INVISIBLE);
				mTriangle.setVisibility(View.INVISIBLE);
				mFilmTitle.setVisibility(View.INVISIBLE);
			}
		}
	};

	private OnItemSelectedListener mOnFilmItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignores a repeated selection of the same id, so the panel is not rebuilt again.
			if (mLastSelectedMyFilmId == id) {
				return;
			}
			mLastSelectedMyFilmId = id;
			mPositionToMove = position;
			mFilmSizeContainer.setVisibility(View.VISIBLE);
			mFilmTorrentControl.setVisibility(View.VISIBLE);
			mTriangle.setVisibility(View.VISIBLE);
			mFilmTitle.setVisibility(View.VISIBLE);
			Film data = (Film) view.getTag();
			if (data != null) {
				// Serials have no single file, so the size panel and torrent button are hidden for
				// them.
				if (data.isSerial()) {
					mFilmSizeContainer.setVisibility(View.INVISIBLE);
					mFilmTorrentControl.setVisibility(View.INVISIBLE);
				}
				Long fullSizeInBytes = 0L;
				if (data.getTorrentData() != null) {
					// Full size comes from the torrent JSON key "size_bytes" and defaults to 0
					// when that key is missing.
					fullSizeInBytes = data.getTorrentData().optLong("size_bytes", 0);
				}
				Long downloadedSizeInBytes = 0L;
				// A missing path or file counts as 0 bytes downloaded.
				File file = (data.getPath() != null) ? new File(data.getPath()) : null;
				if (file != null && file.exists()) {
					downloadedSizeInBytes = file.length();
				}
				TorrentHelper torrentHelper = TorrentHelper.wrap(MyFilmActivity.this, data);
				mFilmTorrentControl.setTag(data);
				if (torrentHelper.isStarted()) {
					mFilmTorrentControl.setImageResource(R.drawable.ic_av_pause);
				} else {
					mFilmTorrentControl.setImageResource(R.drawable.ic_download);
				}
				// A zero size clears the labels and bar, which also avoids dividing by zero.
				if (fullSizeInBytes > 0) {
					mHalfFilmSizeTextView.setText(Formatter.formatFileSize(MyFilmActivity.this, fullSizeInBytes / 2));
					mFullFilmSizeTextView.setText(Formatter.formatFileSize(MyFilmActivity.this, fullSizeInBytes));
					// The division is done in float so it does not truncate to 0. For example, 350
					// MB of 1400 MB gives 0.25 × 100 = 25.
					mFilmSizeProgressBar.setProgress((int) ((float) downloadedSizeInBytes / fullSizeInBytes * 100));
				} else {
					mHalfFilmSizeTextView.setText("");
					mFullFilmSizeTextView.setText("");
					mFilmSizeProgressBar.setProgress(0);
				}
				mFilmTitle.setText(data.getName());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mFilmSizeContainer.setVisibility(View.INVISIBLE);
			mFilmTorrentControl.setVisibility(View.INVISIBLE);
			mTriangle.setVisibility(View.INVISIBLE);
			mFilmTitle.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Tabs 0 and 1, the film list and the serial list, live in MainActivity, so choosing either
	 * one starts it. Tab 2 is this screen and needs no action.
	 */
	private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			if ( (position == 0) || (position == 1) ) {
				Intent intent = new Intent(MyFilmActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// nothing to do
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// nothing to do
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_film);

		mActionBar = (ZonaActionBar) findViewById(R.id.film_list_header);
		mActionBar.setOnSearchListener(mOnSearchListener);

		mGrowAnimation = AnimationUtils.loadAnimation(this, R.anim.gallery_grow);

		mFilmTitle = (TextSwitcher) findViewById(R.id.my_film_current_title);
		mFilmTitle.setFactory(this);
		// Declare the animations and initialize them
		Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// set the animation type to textSwitcher
		mFilmTitle.setInAnimation(in);
		mFilmTitle.setOutAnimation(out);

		mDragController = new DragController(this);
		// Find the draglayer and give it a reference to the controller
		mDragLayer = (DragLayer) findViewById(R.id.draglayer);
		mDragLayer.setDragController(mDragController);

		// find the indicator (two ways depending on the layout)
		mTabPageIndicator = (ActionPageIndicator) findViewById(R.id.film_list_tab_indicator);
		// The indicator is either in the content layout or inside the action bar, depending on the
		// layout.
		if (mTabPageIndicator == null) {
			mTabPageIndicator = (ActionPageIndicator) mActionBar.findViewById(R.id.film_list_tab_indicator);
		}

		mTabPageIndicator.addTab(getString(R.string.title_film_list), 0);
		mTabPageIndicator.addTab(getString(R.string.title_serial_list), 1);
		mTabPageIndicator.addTab(getString(R.string.title_my_film), 2);
		// Marks this screen's tab. This happens before the page-change listener is attached.
		mTabPageIndicator.setCurrentItem(2);
		mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);

		mFilmsGallery = (Gallery) findViewById(R.id.film_list_my_films);
		mEmptyGalleryView = (TextView) findViewById(R.id.my_film_empty);
		mFilmsGallery.setEmptyView(mEmptyGalleryView);

		// After a 250 ms delay, focus moves from the search field to the gallery. onResume repeats
		// this.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mActionBar.findViewById(R.id.zona_actionbar_search_field).clearFocus();
				mFilmsGallery.requestFocus();
			}
		}, 250);

		mHalfFilmSizeTextView = (TextView) findViewById(R.id.my_film_page_half_size);
		mFullFilmSizeTextView = (TextView) findViewById(R.id.my_film_page_full_size);
		mFilmSizeProgressBar = (ProgressBar) findViewById(R.id.my_film_page_size_progress);
		mFilmSizeContainer = (ViewGroup) findViewById(R.id.my_film_page_file_size_container);
		mFilmTorrentControl = (ImageButton) findViewById(R.id.my_film_page_torrent_control);
		mTrashButton = (TrashButton) findViewById(R.id.my_film_page_trash_btn);
		mTriangle = (ImageView) findViewById(R.id.my_films_triangle);

		mDragController.addDropTarget(mTrashButton);
		mFilmTorrentControl.setOnClickListener(mTorrentControlClickListener);

		// The gallery must be filled before the click, drag and selection listeners below take
		// effect.
		updateMyFilmList();

		mFilmsGallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Film data = (Film) parent.getAdapter().getItem(position);
				// The cover URL is built from the movie id mapped from this film's id.
				Long movieId = ZonaDatabase.getMovieIdByFilmId(data.getId());
				String coverUrl = "http://st.kinopoisk.ru/images/film/" +  movieId + ".jpg";

				Intent intent = null;
				boolean isSerial = data.isSerial();
				if (isSerial) {
					intent = new Intent(MyFilmActivity.this, SeriesDetailsActivity.class);
				} else {
					intent = new Intent(MyFilmActivity.this, FilmDetailsActivity.class);
				}
				// The details screen receives the film and torrent JSON as strings, besides the
				// id, name and cover URL.
				intent.putExtra("ru.quasatec.FILM_ID", data.getId());
				intent.putExtra("ru.quasatec.FILM_COVER_URL", coverUrl);
				intent.putExtra("ru.quasatec.FILM_NAME", data.getName());
				intent.putExtra("ru.quasatec.FILM_INFO", data.getFilmData().toString());
				intent.putExtra("ru.quasatec.TORRENT_INFO", data.getTorrentData().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});

		mFilmsGallery.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The same view is passed as the drag source and as the drag info. onDragStart
				// casts the info back to a View to find its position. Returning false leaves the
				// long click unconsumed.
				mDragController.startDrag(view, mDragLayer, view, DragController.DRAG_ACTION_COPY);
				System.out.println("long clicked");
				return false;
			}

		});

		((CustomGallery) mFilmsGallery).setDragController(mDragController);

		// Hides the film info views once a removed child leaves the gallery empty.
		mFilmsGallery.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

			@Override
			public void onChildViewRemoved(View parent, View child) {
				if (mFilmsGallery.getCount() == 0) {
					mFilmSizeContainer.setVisibility(View.INVISIBLE);
					mFilmTorrentControl.setVisibility(View.INVISIBLE);
					mTriangle.setVisibility(View.INVISIBLE);
					mFilmTitle.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
			}
		});

		mFilmsGallery.setOnItemSelectedListener(mOnFilmItemSelectedListener);

		mDragController.setDragListener(mDragListener);
	}

	/**
	 * Syncs the torrent button icon with the selected film's state. It does nothing when the
	 * gallery is empty.
	 */
	public void updateSelectedFilmState() {
		if (mFilmsGallery.getCount() > 0) {
			Film film = (Film) mFilmsGallery.getSelectedItem();
			TorrentHelper torrentHelper = TorrentHelper.wrap(MyFilmActivity.this, film);
			mFilmTorrentControl.setImageResource(torrentHelper.isStarted() ? R.drawable.ic_av_pause : R.drawable.ic_download);
		}
	}

	/**
	 * Replaces the adapter with a fresh list from the database, then restores the previously
	 * selected position. It skips the restore when nothing was selected, which is position -1.
	 */
	public void updateMyFilmList() {
		ZonaApplication app = (ZonaApplication) getApplication();
		ZonaDatabase db = app.getZonaDatabase();
		List<Film> films = db.getAllFilms();
		int position = mFilmsGallery.getSelectedItemPosition();
		System.out.println("Save position: " + position);
		mFilmsGallery.setAdapter(new MyFilmListAdapter(this, films, mDragController, null));
		if (position != -1) {
			mFilmsGallery.setSelection(position, false);
			System.out.println("Restore position: " + position);
		}
	}

	@Override
	protected void onResume() {

		// Hides the soft keyboard that the search field may have opened.
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(mActionBar.findViewById(R.id.zona_actionbar_search_field).getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		Log.d(TAG, "onResume");
		super.onResume();

		// Shows a search query passed in by another screen.
		if (getIntent().hasExtra("ru.quasatec.SEARCH")) {
			mActionBar.setSearchClause(getIntent().getStringExtra("ru.quasatec.SEARCH"));
		}

		// The list is reloaded first, so the icon update reads the current selection.
		updateMyFilmList();
		updateSelectedFilmState();

		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mActionBar.findViewById(R.id.zona_actionbar_search_field).clearFocus();
				mFilmsGallery.requestFocus();
			}
		}, 250);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public View makeView() {
		TextView myText = new TextView(MyFilmActivity.this);
		System.out.println("Title size: " + getResources().getDimension(R.dimen.my_film_title_size));
		System.out.println("Title size 2: " + getResources().getDimensionPixelSize(R.dimen.my_film_title_size));
		myText.setTextSize(getResources().getDimension(R.dimen.my_film_title_size));
		// This pixel-unit call replaces the size set just above, which had read the dimension's
		// pixel value as scaled units.
		myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.my_film_title_size));
		myText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		myText.setLayoutParams(params);
		return myText;
	}
}
