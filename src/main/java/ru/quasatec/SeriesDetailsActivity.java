/*
 * Shows the details of a TV series and lets the user pick an episode to play. onCreate binds the
 * views and hides the content behind a loading animation. Series data comes from one of two
 * places: if the intent carried stored film info, the episode spinner is filled at once from the
 * saved path data; otherwise LoadSerialDetailsTask fetches the film info and torrent list off the
 * UI thread, builds the episode list and then calls loadingFilmData to fill and reveal the views.
 * The play button turns the spinner position into an episode, adds or updates the Film record in
 * the database and opens the video player on that episode's file.
 */
package ru.quasatec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.data.RequestManager;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.model.Episode;
import ru.quasatec.model.Film;
import ru.quasatec.model.PathInfo;
import ru.quasatec.util.ConvolutionMatrix;
import ru.quasatec.util.DrawableManager;
import ru.quasatec.util.TorrentHelper;
import ru.quasatec.widget.RatingWidget;
import ru.quasatec.widget.ZonaActionBar;

public class SeriesDetailsActivity extends Activity {
	/**
	 * Used only from LoadSerialDetailsTask's background thread, for the film info and torrent list
	 * requests.
	 */
	private RequestManager mRequestManager = new RequestManager();
	private DrawableManager mDrawableManager;

	/**
	 * Created with the activity on the main thread, so delayed runnables posted here run on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler();

	private ZonaActionBar mActionBar;
	private TextView mNameView;
	private ImageView mCoverView;
	private Button mPlayButton;
	private Button mDownloadButton;
	private TextView mFilmDescriptionView;
	private TextView mGenresView;
	private TextView mCountryView;
	private TextView mYearView;
	private TextView mActorsView;
	private TextView mDirectorView;
	private RatingWidget mKinipoiskRatingWidget;
	private RatingWidget mImdbRatingWidget;
	private LinearLayout mFilmListView;
	private ScrollView mFilmDetailsScrollView;
	private TextView mShortInfoView;
	private TextView mYearHeaderView;
	private TextView mRatingHeaderView;
	private TextView mGenresHeaderView;
	private TextView mActorsHeaderView;
	private TextView mDirectorHeaderView;
	private TextView mCountryHeaderView;
	private TextView mDescriptionHeaderView;
	private ImageView mTopDividerView;
	private ImageView mBottomDividerView;
	private ImageView mLoadingView;
	private Spinner mSerialChooser;

	private ViewGroup mFilmDetailsContainer;
	private ViewGroup mFilmDetailsBackgroundContainer;

	private String mFilmName;
	private Long mFilmId;
	private String mFilmCover;
	/**
	 * True only when the intent carried a FILM_INFO extra; this picks which source handleIntent
	 * and the play handler use.
	 */
	private boolean mIsFilmExist;
	/**
	 * Filled either from the intent extra or by the background task; loadingFilmData and the play
	 * handler read it.
	 */
	private JSONObject mFilmInfo;
	private JSONObject mTorrentInfo;
	/**
	 * Stored per-episode path data of a saved series, set only in the saved-series branch of
	 * handleIntent.
	 */
	private JSONObject mPathData;
	/**
	 * Episode stored as current for a saved series; onCreate uses it to preselect its spinner row.
	 */
	private Episode mCurrentEpisode;

	/**
	 * Built from the fetched torrent list in onPostExecute; the unsaved-series branch of the play
	 * handler reads its episodes and path data.
	 */
	private PathInfo mPathInfo;

	private TorrentHelper mTorrentHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDrawableManager = new DrawableManager(this);
		setTitle("Zona");
		setContentView(R.layout.series_details);

		// Runs before the views are bound. If it starts the background task, onPostExecute still
		// runs after onCreate returns, because both run on the main thread, so the views are bound
		// by then.
		handleIntent(getIntent());

		mFilmDescriptionView = (TextView) findViewById(R.id.serial_details_description);
		mFilmDescriptionView.setMovementMethod(new ScrollingMovementMethod());
		mCoverView = (ImageView) findViewById(R.id.serial_details_image);
		mYearView = (TextView) findViewById(R.id.serial_details_year);
		mGenresView = (TextView) findViewById(R.id.serial_details_genres);
		mActorsView = (TextView) findViewById(R.id.serial_details_actors);
		mDirectorView = (TextView) findViewById(R.id.serial_details_director);
		mCountryView = (TextView) findViewById(R.id.serial_details_country);
		mNameView = (TextView) findViewById(R.id.serial_details_name);
		mPlayButton = (Button) findViewById(R.id.serial_details_play);
		mFilmDetailsContainer = (ViewGroup) findViewById(R.id.serial_details_container);
		mFilmDetailsScrollView = (ScrollView) findViewById(R.id.serial_details_scroll);
		mFilmDetailsBackgroundContainer = (ViewGroup) findViewById(R.id.serial_details_background_container);
		mKinipoiskRatingWidget = (RatingWidget) findViewById(R.id.serial_details_rating_kp);
		mImdbRatingWidget = (RatingWidget) findViewById(R.id.serial_details_rating_imdb);
		mFilmListView = (LinearLayout) findViewById(R.id.serial_details_list);
		mShortInfoView = (TextView) findViewById(R.id.serial_details_short_info);
		mYearHeaderView = (TextView) findViewById(R.id.serial_details_year_header);
		mRatingHeaderView = (TextView) findViewById(R.id.serial_details_rating_header);
		mGenresHeaderView = (TextView) findViewById(R.id.serial_details_genres_header);
		mActorsHeaderView = (TextView) findViewById(R.id.serial_details_actors_header);
		mDirectorHeaderView = (TextView) findViewById(R.id.serial_details_director_header);
		mCountryHeaderView = (TextView) findViewById(R.id.serial_details_country_header);
		mDescriptionHeaderView = (TextView) findViewById(R.id.serial_details_description_header);
		mTopDividerView = (ImageView) findViewById(R.id.serial_details_top_divider);
		mBottomDividerView = (ImageView) findViewById(R.id.serial_details_bottom_divider);
		mLoadingView = (ImageView) findViewById(R.id.serial_details_loading);
		mActionBar = (ZonaActionBar) findViewById(R.id.serial_details_header);
		mDownloadButton = (Button) findViewById(R.id.serial_details_download);
		mSerialChooser = (Spinner) findViewById(R.id.serial_details_spinner);

		mPlayButton.setOnClickListener(mOnSerialPlayClickListener);

		final EditText searchField = (EditText) mActionBar.findViewById(R.id.zona_actionbar_search_field);
		// Touching the details moves focus off the search field. Returning false lets the scroll
		// view still handle the touch.
		mFilmDetailsScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (searchField.hasFocus()) {
					searchField.clearFocus();
					mNameView.requestFocus();
				}
				return false;
			}

		});
		// Opens the screen with focus on the name, not the search field.
		searchField.clearFocus();
		mNameView.requestFocus();

		mDrawableManager.fetchDrawableOnThread(mFilmCover, mCoverView);
		mNameView.setText(mFilmName);
		ZonaActionBar actionBar = (ZonaActionBar) findViewById(R.id.serial_details_header);
		actionBar.setOnSearchListener(mOnSearchListener);

		View filmControl = findViewById(R.id.serial_details_content);
		filmControl.requestLayout();

		// Content stays INVISIBLE with the loading animation shown until loadingFilmData reveals
		// it.
		changeVisibility(false);
		List<Episode> eps = Episode.parseEpisodes("S01E03;S02E02;S02E01;S01E01;S01E02");
		System.out.println("S01E03;S01E01;S01E02");
		System.out.println(eps);
		System.out.println(Episode.convert(eps));
		// A saved series already has its data, so the spinner is filled here without a network
		// request.
		if (mIsFilmExist) {
			// Stays 0 when the stored current episode is absent from the set, so the first row is
			// then selected.
			int selectionIndex = 0;
			Set<Episode> epis = Episode.buildAllEpisodes(mPathData);
			String[] spinnerArray = new String[epis.size()];
			Object[] eArray = epis.toArray();
			for (int i = 0; i < spinnerArray.length; i++) {
				Episode e = (Episode) eArray[i];
				if (e.equals(mCurrentEpisode)) {
					selectionIndex = i;
				}
				// Builds the row label from the season and episode numbers, e.g. season 2, episode
				// 1 gives "Сезон 2, Серия 1".
				spinnerArray[i] = "Сезон " + e.getSeason() + ", Серия " + e.getEpisode();
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner s = (Spinner) findViewById(R.id.serial_details_spinner);
			s.setAdapter(spinnerArrayAdapter);
			s.setPrompt("Выберите серию");
			s.setSelection(selectionIndex);
			loadingFilmData();
		}
	}

	/**
	 * Reads the film id, cover URL and name from the intent extras. The presence of FILM_INFO
	 * chooses between loading the saved record and starting a network load.
	 */
	protected void handleIntent(Intent intent) {
		mFilmId = intent.getExtras().getLong("ru.quasatec.FILM_ID");
		mFilmCover = intent.getExtras().getString("ru.quasatec.FILM_COVER_URL");
		mFilmName = intent.getExtras().getString("ru.quasatec.FILM_NAME");
		ZonaApplication application = (ZonaApplication) getApplication();
		ZonaDatabase db = application.getZonaDatabase();

		mIsFilmExist = intent.getExtras().containsKey("ru.quasatec.FILM_INFO");
		System.out.println("If film exist: " + mIsFilmExist);
		if (mIsFilmExist) {
			mTorrentHelper = TorrentHelper.wrap(this, db.getFilm(mFilmId));
			try {
				mFilmInfo = new JSONObject(intent.getExtras().getString("ru.quasatec.FILM_INFO"));
				mTorrentInfo = new JSONObject(intent.getExtras().getString("ru.quasatec.TORRENT_INFO"));
				Film f = db.getFilm(mFilmId);
				mPathData = f.getPathData();
				mCurrentEpisode = Episode.parseEpisode(f.getCurrentEpisode());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The request is keyed by the movie id derived from the film id, not by the film id
			// itself.
			new LoadSerialDetailsTask().execute(ZonaDatabase.getMovieIdByFilmId(mFilmId));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs 250 ms after every focus change, gained or lost, and moves focus from the search
		// field back to the name.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				final EditText searchField = (EditText) mActionBar.findViewById(R.id.zona_actionbar_search_field);
				searchField.clearFocus();
				mNameView.requestFocus();

			}
		}, 250);

		if (hasFocus) {
			// The cast assumes the loading view's drawable is an AnimationDrawable; it is started
			// only while the window has focus.
			AnimationDrawable animation = (AnimationDrawable) mLoadingView.getDrawable();
			animation.start();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the zoom-out transition replaces the default finishing animation.
		overridePendingTransition(R.anim.zoom_invert_exit, R.anim.zoom_invert_enter);
	}

	private ZonaActionBar.OnSearchListener mOnSearchListener = new ZonaActionBar.OnSearchListener() {

		@Override
		public void onSearch(View v, String query) {
			// Hands the query to MainActivity through the SEARCH extra.
			Intent intent = new Intent(SeriesDetailsActivity.this, MainActivity.class);
			intent.putExtra("ru.quasatec.SEARCH", query);
			startActivity(intent);
		}
	};

	public boolean isNumeric(String str) {
		// Optional sign, optional digits and point, then at least one digit: "7.5", "-3" and ".5"
		// match, while "7." and "" do not.
		return str.matches("[-+]?\\d*\\.?\\d+");
	}

	private View.OnClickListener mOnSerialPlayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The selected torrent comes from the clicked view's tag and is stored in a new Film
			// record.
			JSONObject currentTorrent = (JSONObject) v.getTag();
			Intent intent = new Intent(SeriesDetailsActivity.this, VideoPlayerActivity.class);
			// Falls back to -1 when the film info has no "$/Movie/id" key.
			Long filmId = mFilmInfo.optLong("$/Movie/id", -1);
			ZonaApplication application = (ZonaApplication) getApplication();
			String targetFile = "";
			Film f;
			// a serial saved before keeps its record and takes the chosen episode
			boolean filmExist = mIsFilmExist || application.getZonaDatabase().getFilm(filmId) != null;
			if (!filmExist) {
				// The torrents array is dropped from the info before it is stored in the new Film
				// record.
				mFilmInfo.remove("torrents");
				f = new Film(filmId, mFilmInfo.optString("name_rus"), null, mFilmInfo, currentTorrent, new Date(), null);
				int selectedMenuIndex = mSerialChooser.getSelectedItemPosition();
				Episode currentEpisode = null;
				// Walk the episode set up to the one selected in the spinner
				Iterator<Episode> iter = mPathInfo.getAllEpisodes().iterator();
				// Runs selectedMenuIndex + 1 times, so position 2 yields the third episode. The
				// set must hold more elements than the selected position.
				for (int i = 0; i <= selectedMenuIndex; i++) {
					currentEpisode = iter.next();
				}
				// The episode's string form is stored as the current episode and is also the key
				// into the path data below.
				f.setCurrentEpisode(currentEpisode.toString());
				f.setSerial(true);
				f.setEpisodes(Episode.convert(mPathInfo.getAllEpisodes()));
				f.setPathData(mPathInfo.getPathData());
				try {
					// On a missing key or filename, targetFile stays "" and that empty value is
					// saved and passed on.
					targetFile = mPathInfo.getPathData().getJSONObject(currentEpisode.toString()).getString("filename");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				f.setTargetFile(targetFile);
			} else {
				System.out.println("Film already exists");
				f = application.getZonaDatabase().getFilm(filmId);
				int selectedMenuIndex = mSerialChooser.getSelectedItemPosition();
				Episode currentEpisode = null;
				// A saved record lists its episodes as a string, which is parsed back here and
				// walked in the same position-based way.
				Iterator<Episode> iter = Episode.parseEpisodes(f.getEpisodes()).iterator();

				for (int i = 0; i <= selectedMenuIndex; i++) {
					currentEpisode = iter.next();
				}
				f.setCurrentEpisode(currentEpisode.toString());
				try {
					targetFile = f.getPathData().getJSONObject(currentEpisode.toString()).getString("filename");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				f.setTargetFile(targetFile);
				System.out.println("Target file: " + targetFile + " Episode: " + currentEpisode);
			}
			// filmExist decides between updating the existing row and inserting a new one, so one
			// id is not added twice.
			if (filmExist) {
				application.getZonaDatabase().updateFilm(f);
			} else {
				application.getZonaDatabase().addFilm(f);
			}
			intent.putExtra("ru.quasatec.FILM_ID", f.getId());
			intent.putExtra("ru.quasatec.FILM_TARGET_FILE", targetFile);
			startActivity(intent);
			// Finishing means Back from the player does not return to this screen.
			finish();
		}
	};

	/**
	 * Fetches the film info and torrent list on a background thread. It returns the torrents
	 * response, or null if either JSON step fails.
	 */
	class LoadSerialDetailsTask extends AsyncTask<Long, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Long... filmIds) {
			Long id = filmIds[0];
			JSONObject response = mRequestManager.getFilmInfo(id);
			JSONObject torrents = null;
			try {
				// Only the first document of response.docs is used as the film.
				JSONObject film = response.getJSONObject("response").getJSONArray("docs").getJSONObject(0);
				torrents = mRequestManager.getTorrentList(id);
				JSONArray torrentsArray = torrents.getJSONArray("torrents");
				// Puts the torrent array into the film JSON under "torrents". It is assigned to
				// mFilmInfo, which onPostExecute and loadingFilmData read later on the UI thread.
				film.put("torrents", torrentsArray);
				mFilmInfo = film;
			} catch (JSONException e) {
				e.printStackTrace();
				torrents = null;
			}

			return torrents;
		}

		@Override
		protected void onPostExecute(JSONObject torrentInfo) {
			// called when the background task is complete. The returned
			// parameter is our background task's return value, null when the details failed to load.
			if (torrentInfo == null) {
				return;
			}
			try {
				// If building the path throws, the spinner stays empty and the loading animation
				// stays visible.
				mPathInfo = Episode.buildPath(torrentInfo);
				Set<Episode> epis = mPathInfo.getAllEpisodes();
				String[] spinnerArray = new String[epis.size()];
				Object[] eArray = epis.toArray();
				for (int i = 0; i < spinnerArray.length; i++) {
					Episode e = (Episode) eArray[i];
					spinnerArray[i] = "Сезон " + e.getSeason() + ", Серия " + e.getEpisode();
				}

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(SeriesDetailsActivity.this, android.R.layout.simple_spinner_item, spinnerArray);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner s = (Spinner) findViewById(R.id.serial_details_spinner);
				s.setAdapter(spinnerArrayAdapter);
				s.setPrompt("Выберите серию");
				// A freshly fetched series has no stored episode, so the first row is selected.
				s.setSelection(0);
				loadingFilmData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the views from mFilmInfo, so mFilmInfo must be set first. Missing keys fall back to
	 * empty text or a 0 rating.
	 */
	public void loadingFilmData() {
		mFilmDescriptionView.setText(mFilmInfo.optString("description"));
		mYearView.setText(mFilmInfo.optString("year"));
		mCountryView.setText(mFilmInfo.optString("country"));

		String ratingKinopoiskString = mFilmInfo.optString("rating_kinopoisk", "");
		String ratingImdbString = mFilmInfo.optString("rating_imdb", "");
		float ratingKinopoisk;
		float ratingImdb;
		// Rounds half up to one decimal: "7.456" gives 7.5, "8.25" gives 8.3, and a non-numeric or
		// missing value gives 0.
		ratingKinopoisk = isNumeric(ratingKinopoiskString) ? new BigDecimal(ratingKinopoiskString).setScale(1, RoundingMode.HALF_UP).floatValue() : 0;
		ratingImdb = isNumeric(ratingImdbString) ? new BigDecimal(ratingImdbString).setScale(1, RoundingMode.HALF_UP).floatValue() : 0;
		mKinipoiskRatingWidget.setRating(ratingKinopoisk);
		mImdbRatingWidget.setRating(ratingImdb);

		// Set data
		changeVisibility(true);

		// Header hiding below must come after changeVisibility(true) above, or that call would
		// make empty headers visible again.
		JSONArray persons;
		// First we should parse persons
		try {
			// Reads persons through its string form; the "[]" default yields an empty array when
			// the key is absent.
			persons = new JSONArray(mFilmInfo.optString("persons", "[]"));
			if (persons != null) {
				StringBuilder actors = new StringBuilder();
				String director = "";
				for (int i = 0; i < persons.length(); i++) {
					JSONObject currentPerson = persons.getJSONObject(i);
					// Role code 4 is appended as an actor and role 1 as director. If several have
					// role 1, the last one listed wins.
					if (currentPerson.optInt("r") == 4) {
						actors.append(currentPerson.optString("name") + ", ");
					} else if (currentPerson.optInt("r") == 1) {
						director = currentPerson.optString("name");
					}
				}
				// Trims the trailing ", ", e.g. "A, B, " becomes "A, B".
				if (actors.length() > 2) {
					actors.delete(actors.length() - 2, actors.length());
				}
				mActorsView.setText(actors);
				mDirectorView.setText(director);
			}
			if (mActorsView.getText().length() == 0) {
				mActorsHeaderView.setVisibility(View.GONE);
			}
			if (mDirectorView.getText().length() == 0) {
				mDirectorHeaderView.setVisibility(View.GONE);
			}

			// Names and codes are parallel resource arrays, so the name for a code is found at the
			// same index j.
			String[] genresNames = getResources().getStringArray(R.array.genres_names);
			int[] genresCodes = getResources().getIntArray(R.array.genres_codes);
			StringBuilder sb = new StringBuilder();
			JSONArray genres = new JSONArray(mFilmInfo.optString("genre", "[]"));
			for (int i = 0; i < genres.length(); i++) {
				// A genre entry without an "i" key throws, and the catch below then leaves the
				// genre text unset.
				int currentGenre = genres.getJSONObject(i).getInt("i");
				for (int j = 0; j < genresCodes.length; j++) {
					if (genresCodes[j] == currentGenre) {
						sb.append(genresNames[j] + ", ");
					}
				}
			}
			// Any non-empty builder ends with ", ", so cutting two characters removes just the
			// separator.
			if (sb.length() > 0) {
				sb.delete(sb.length() - 2, sb.length());
			}
			mGenresView.setText(sb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void changeVisibility(boolean visible) {
		// Content uses INVISIBLE rather than GONE, so it keeps its layout space while hidden. The
		// loading view takes the opposite state.
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		int visibilityProgress = visible ? View.GONE : View.VISIBLE;
		mFilmDescriptionView.setVisibility(visibility);
		mYearView.setVisibility(visibility);
		mGenresView.setVisibility(visibility);
		mActorsView.setVisibility(visibility);
		mDirectorView.setVisibility(visibility);
		mCountryView.setVisibility(visibility);
		mPlayButton.setVisibility(visibility);
		mKinipoiskRatingWidget.setVisibility(visibility);
		mImdbRatingWidget.setVisibility(visibility);
		mFilmListView.setVisibility(visibility);
		mShortInfoView.setVisibility(visibility);
		mYearHeaderView.setVisibility(visibility);
		mRatingHeaderView.setVisibility(visibility);
		mGenresHeaderView.setVisibility(visibility);
		mActorsHeaderView.setVisibility(visibility);
		mDirectorHeaderView.setVisibility(visibility);
		mCountryHeaderView.setVisibility(visibility);
		mTopDividerView.setVisibility(visibility);
		mBottomDividerView.setVisibility(visibility);
		mDescriptionHeaderView.setVisibility(visibility);
		mSerialChooser.setVisibility(visibility);
		mLoadingView.setVisibility(visibilityProgress);
	}

	public static Bitmap applyGaussianBlur(Bitmap src) {
		// The kernel weights sum to 16, so Factor 16 keeps brightness unchanged. Each pass blurs
		// the result of the one before.
		double[][] GaussianBlurConfig = new double[][] { { 1, 2, 1 }, { 2, 4, 2 }, { 1, 2, 1 } };
		ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
		convMatrix.applyConfig(GaussianBlurConfig);
		convMatrix.Factor = 16;
		convMatrix.Offset = 0;
		// Seven passes are applied in a row, which widens the blur beyond a single 3x3 pass.
		for (int i = 0; i < 7; i++) {
			src = ConvolutionMatrix.computeConvolution3x3(src, convMatrix);
		}
		return src;
	}
}
