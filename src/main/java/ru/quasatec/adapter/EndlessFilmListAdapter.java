/*
 * Pages film or serial search results into a wrapped FilmListAdapter through the endless-list
 * mechanism. Each batch is requested from the current offset, and the returned docs are appended.
 * A full-screen loading animation shows while the list is empty, and a small animated pending row
 * shows once the list has items. setSearch restarts paging from offset zero with a cleared list. A
 * reply without a "response" field marks a connection error and stops paging, and the total taken
 * from numFound decides when paging stops.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.R;
import ru.quasatec.ZonaApplication;
import ru.quasatec.data.RequestManager;
import ru.quasatec.service.ZonaService;
import ru.quasatec.util.ZonaCategory;

public class EndlessFilmListAdapter extends EndlessAdapter implements
		ZonaService.ConnectionStateListener {

	private ImageView mLoadingView;
	private Handler mHandler;
	private int mCurrentOffsset = 0;
	/**
	 * Upper bound used before the first reply arrives; appendCachedData replaces it with numFound.
	 */
	private int mTotalCount = 100;
	private JSONObject mCurrentData;
	private View mEmptyView;
	/**
	 * A null category requests serials instead of films.
	 */
	private ZonaCategory mCurrentCategory = ZonaCategory.ALL;
	private String mSearch = "";
	private ZonaApplication.ConnectionState mLastConnectionState = ZonaApplication.ConnectionState.NOT_CONNECTED;
	private boolean mConnectionError = false;
	private Runnable mShowLoading;
	/**
	 * Counts the calls of setSearch; mCurrentDataSearch holds the count a fetch started with.
	 */
	private int mSearchCount = 0;
	private int mCurrentDataSearch = 0;

	public EndlessFilmListAdapter(Context context, ListAdapter wrapped,
			ImageView loadingView, View emptyView, ZonaCategory filmsCategory) {
		// Passes -1 as the pending resource because getPendingView is overridden below and never
		// inflates it.
		super(context, wrapped, -1);
		mHandler = new Handler();
		mLoadingView = loadingView;
		mEmptyView = emptyView;
		mCurrentCategory = filmsCategory;

	}

	public EndlessFilmListAdapter(Context context, ListAdapter wrapped,
			ImageView loadingView, View emptyView) {
		this(context, wrapped, loadingView, emptyView, ZonaCategory.ALL);
	}

	public void init() {
		ZonaService zonaService = ZonaService.getInstance();
		System.out.println("Service: " + zonaService);
		if (zonaService != null) {
			zonaService.registerConnectionStateListener(this);
		}
	}

	/**
	 * reset re-enables the pending row, so after the clear the list shows only that row, and its
	 * first draw fetches page one of the new search. The wrapped adapter must be a
	 * FilmListAdapter.
	 */
	public void setSearch(String search) {
		mSearch = search;
		mTotalCount = 100;
		mCurrentOffsset = 0;
		mConnectionError = false;
		mSearchCount++;
		reset();
		FilmListAdapter a = (FilmListAdapter) getWrappedAdapter();
		a.clear();
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View v = null;
		// With an empty list the pending row is a blank View, since the separate mLoadingView is
		// shown instead. Otherwise an inline animation is started 250 ms later through the
		// handler.
		if (getWrappedAdapter().getCount() > 0) {
			LayoutInflater l = LayoutInflater.from(getContext());
			v = l.inflate(R.layout.film_pending_view, null);
			ImageView loadingImage = (ImageView) v
					.findViewById(R.id.film_pending_anim_loading);
			final AnimationDrawable bd = (AnimationDrawable) loadingImage
					.getDrawable();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					bd.start();

				}
			}, 250);
		} else {
			v = new View(getContext());
		}
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Once any item exists, the full-screen loader is hidden and stopped.
		if (getWrappedAdapter().getCount() > 0) {
			mLoadingView.setVisibility(View.INVISIBLE);
			AnimationDrawable bd = (AnimationDrawable) mLoadingView
					.getDrawable();
			bd.stop();
			mLoadingView.getParent().requestLayout();
		}
	}

	public boolean isConnectionError() {
		return mConnectionError;
	}

	@Override
	protected boolean cacheInBackground() {

		// Runs on the AsyncTask thread, so UI changes are posted to mHandler, which was created in
		// the constructor on that thread's looper. The loader appears after 200 ms unless it is
		// hidden before.
		mCurrentDataSearch = mSearchCount;
		if (this.getWrappedAdapter().getCount() == 0) {
			mHandler.postDelayed(mShowLoading = new Runnable() {

				@Override
				public void run() {
					mLoadingView.setVisibility(View.VISIBLE);
					AnimationDrawable bd = (AnimationDrawable) mLoadingView
							.getDrawable();
					bd.start();

				}
			}, 200);
		}
		try {
			ZonaApplication app = ((ZonaApplication) (this.getContext()
					.getApplicationContext()));
			// With no network it returns false, which removes the pending row; the list stays as
			// it is until reset is called, for example through setSearch.
			if (app.getConnectionState() == ZonaApplication.ConnectionState.NOT_CONNECTED) {
				System.out.println("Not connected");
				return false;
			}
			System.out.println("Requested new data");
			RequestManager reqMan = new RequestManager();
			if (mCurrentCategory == null) {
				mCurrentData = reqMan.getSerialList(mSearch, mCurrentOffsset,
						null);
			} else {
				mCurrentData = reqMan.getFilmList(mSearch, mCurrentOffsset,
						mCurrentCategory);
			}
			// A reply with no "response" field sets the error flag and drops the data, so
			// appendCachedData adds nothing. It returns false so the pending row goes, as with no
			// network, and no request follows until reset is called.
			if (!mCurrentData.has("response")) {
				System.out.println("Error in response");
				mConnectionError = true;
				mCurrentData = null;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
				return false;
			}

			// Compares the items already held, before this batch is appended, with the total: 40
			// held and a total of 95 returns true.
			return getWrappedAdapter().getCount() < mTotalCount;
		} catch (Exception e) {
			e.printStackTrace();
			mConnectionError = true;
		} finally {
			// The finally block always posts the hiding of the loader, including after the early
			// returns above.
			System.out.println("Hide loaing indicator");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mHandler.removeCallbacks(mShowLoading);
					mLoadingView.setVisibility(View.INVISIBLE);
					AnimationDrawable bd = (AnimationDrawable) mLoadingView
							.getDrawable();
					bd.stop();
					mLoadingView.getParent().requestLayout();

				}
			});
		}
		// Reached only after an exception in the request or parsing, which stops further pages.
		return false;
	}

	@Override
	protected void appendCachedData() {
		mLoadingView.setVisibility(View.INVISIBLE);
		AnimationDrawable bd = (AnimationDrawable) mLoadingView.getDrawable();
		bd.stop();
		// A fetch started before the last setSearch brought the previous search's page: it is
		// dropped, and the pending row stays so that the new search is fetched.
		if (mCurrentDataSearch != mSearchCount) {
			mCurrentData = null;
			reset();
		}
		// Stops adding once 2000 items are held; after an error reply mCurrentData is null, so
		// nothing is appended.
		if (getWrappedAdapter().getCount() < 2000 && mCurrentData != null) {
			mConnectionError = false;
			FilmListAdapter filmsAdapter = (FilmListAdapter) getWrappedAdapter();
			System.out.println("apply new data");
			System.out.println(mCurrentData);
			try {
				JSONArray films = mCurrentData.getJSONObject("response")
						.getJSONArray("docs");
				// The offset advances by the batch size: from 0 to 20 after a page of 20 docs, so
				// the next request starts at item 20.
				mCurrentOffsset += films.length();
				mTotalCount = mCurrentData.getJSONObject("response").getInt(
						"numFound");
				for (int i = 0; i < films.length(); i++) {
					filmsAdapter.add(films.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Shows the empty view only when a completed fetch left the list empty.
			if (mEmptyView != null) {
				if (getWrappedAdapter().getCount() == 0) {
					mEmptyView.setVisibility(View.VISIBLE);
				} else {
					mEmptyView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onChangeState(ZonaApplication.ConnectionState newState,
			ZonaApplication.ConnectionState oldState) {
		// Records the latest state and always returns false.
		mLastConnectionState = newState;
		return false;
	}

}
