/*
 * Shows one film's details and lets the user pick a torrent to play. handleIntent picks one of two
 * modes from the intent extras. When film info is present, the film and its chosen torrent come
 * from the extras, a TorrentHelper wraps the database record, and download controls are shown.
 * Otherwise LoadFilmDetailsTask fetches details and the torrent list in the background. Either way
 * loadingFilmData fills the views from mFilmInfo, which must be set first, and hides the loading
 * animation; picking a torrent stores a Film, opens the video player with its id and closes this
 * screen.
 */
package ru.quasatec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.data.RequestManager;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.model.Film;
import ru.quasatec.util.DrawableManager;
import ru.quasatec.util.Statistics;
import ru.quasatec.util.TorrentHelper;
import ru.quasatec.widget.RatingWidget;
import ru.quasatec.widget.ZonaActionBar;

public class FilmDetailsActivity extends Activity {

    /**
     * Equals 1.5 × 1024 × 1024 × 1024 bytes, that is 1.5 GiB.
     */
    public static final long FILM_SIZE_LIMIT = 1610612736L; // in bytes

    private Handler mHandler = new Handler();

    /**
     * Intent extra keys. The presence of PARAM_FILM_INFO alone decides whether the film is treated
     * as already stored (see handleIntent).
     */
    public static final String PARAM_FILM_ID = "ru.quasatec.FILM_ID";
    public static final String PARAM_FILM_COVER_URL = "ru.quasatec.FILM_COVER_URL";
    public static final String PARAM_FILM_INFO = "ru.quasatec.FILM_INFO";
    public static final String PARAM_TORRENT_INFO = "ru.quasatec.TORRENT_INFO";
    public static final String PARAM_FILM_NAME = "ru.quasatec.FILM_NAME";

    private ImageView mCoverView;
    private TextView mFilmDescriptionView;
    private TextView mYearView;
    private TextView mNameView;
    private TextView mGenresView;
    private TextView mDirectorView;
    private TextView mDescriptionHeaderView;
    private TextView mYearHeaderView;
    private TextView mRatingHeaderView;
    private TextView mActorsHeaderView;
    private TextView mGenresHeaderView;
    private TextView mCountryHeaderView;
    private TextView mDirectorHeaderView;
    private TextView mCountryView;
    private TextView mActorsView;
    private Button mPlayButton;
    private ViewGroup mFilmDetailsContainer;
    private ViewGroup mFilmDetailsBackgroundContainer;
    private RatingWidget mKinipoiskRatingWidget;
    private RatingWidget mImdbRatingWidget;
    private ScrollView mFilmDetailsScrollView;
    private LinearLayout mFilmListView;
    private TextView mShortInfoView;
    private ImageButton mFilmTorrentControl;
    private TextView mHalfFilmSizeTextView;
    private TextView mFullFilmSizeTextView;
    private ProgressBar mFilmSizeProgressBar;

    private TorrentHelper mTorrentHelper;

    private Long mFilmId;
    private String mFilmCover;
    private String mFilmName;
    private ZonaActionBar mActionBar;
    private ImageView mTopDividerView;
    private ImageView mBottomDividerView;
    private ImageView mLoadingView;

    private JSONObject mFilmInfo;
    private JSONObject mTorrentInfo;

    private DrawableManager mDrawableManager;
    /**
     * True when the launching intent carried PARAM_FILM_INFO; it selects the stored-film
     * background, shows the torrent controls and loads data straight from the extras instead of
     * the network.
     */
    private boolean mIsFilmExist;

    /**
     * Shared by every torrent row's play button and the main play button; each button carries its
     * torrent JSON as the view tag.
     */
    private View.OnClickListener mOnFilmItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject torrent = (JSONObject) v.getTag();
            Intent intent = new Intent(FilmDetailsActivity.this, VideoPlayerActivity.class);
            Long movieId = mFilmInfo.optLong("$/Movie/id", -1);
            // Drops the full torrent list before the info is stored, so the saved Film keeps the
            // film metadata plus only the torrent that was picked.
            mFilmInfo.remove("torrents");
            Film film = new Film(movieId, mFilmInfo.optString("name_rus"), null, mFilmInfo, torrent, new Date(), null);
            ZonaApplication application = (ZonaApplication) getApplication();
            // The Film must be added before its id is put in the intent, so the player can look it
            // up by that id.
            application.getZonaDatabase().addFilm(film);
            intent.putExtra(PARAM_FILM_ID, film.getId());
            FilmDetailsActivity.this.startActivity(intent);
            // Finishing here means Back from the player does not return to this details screen.
            FilmDetailsActivity.this.finish();
        }
    };
    private ZonaActionBar.OnSearchListener mOnSearchListener = new ZonaActionBar.OnSearchListener() {
        @Override
        public void onSearch(View v, String search) {
            Intent intent = new Intent(FilmDetailsActivity.this, MainActivity.class);
            intent.putExtra("ru.quasatec.SEARCH", search);
            startActivity(intent);
        }
    };
    /**
     * Toggles the background download; the icon shows the action the next tap will perform, so
     * pause while running and download while paused. Does nothing when no helper exists, which is
     * the case for films loaded from the network.
     */
    private View.OnClickListener mTorrentControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTorrentHelper != null) {
                if (mTorrentHelper.isStarted()) {
                    System.out.println("Torrent is started. Pause it.");
                    mTorrentHelper.pause();
                    mFilmTorrentControl.setImageResource(R.drawable.ic_download);
                } else {
                    System.out.println("Torrent is stopped. Start it.");
                    mTorrentHelper.start();
                    mFilmTorrentControl.setImageResource(R.drawable.ic_av_pause);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDrawableManager = new DrawableManager(this);
        setTitle("Zona");
        setContentView(R.layout.film_details);
        System.out.println("from create intent");
        // Runs before the views are looked up. This is fine for the network path because the
        // AsyncTask's onPostExecute is delivered on the main thread only after onCreate returns.
        // It also sets mTorrentHelper, which the block below reads.
        handleIntent(getIntent());
        mFilmDescriptionView = (TextView) findViewById(R.id.film_details_description);
        mFilmDescriptionView.setMovementMethod(new ScrollingMovementMethod());
        mCoverView = (ImageView) findViewById(R.id.film_details_image);
        mYearView = (TextView) findViewById(R.id.film_details_year);
        mGenresView = (TextView) findViewById(R.id.film_details_genres);
        mActorsView = (TextView) findViewById(R.id.film_details_actors);
        mDirectorView = (TextView) findViewById(R.id.film_details_director);
        mCountryView = (TextView) findViewById(R.id.film_details_country);
        mNameView = (TextView) findViewById(R.id.film_details_name);
        mPlayButton = (Button) findViewById(R.id.film_details_play);
        mFilmDetailsContainer = (ViewGroup) findViewById(R.id.film_details_container);
        mFilmDetailsScrollView = (ScrollView) findViewById(R.id.film_details_scroll);
        mFilmDetailsBackgroundContainer = (ViewGroup) findViewById(R.id.film_details_background_container);
        mKinipoiskRatingWidget = (RatingWidget) findViewById(R.id.film_details_rating_kp);
        mImdbRatingWidget = (RatingWidget) findViewById(R.id.film_details_rating_imdb);
        mFilmListView = (LinearLayout) findViewById(R.id.film_details_list);
        mShortInfoView = (TextView) findViewById(R.id.film_details_short_info);
        mFilmTorrentControl = (ImageButton) findViewById(R.id.film_details_page_torrent_control);
        mFilmSizeProgressBar = (ProgressBar) findViewById(R.id.film_details_page_size_progress);
        mHalfFilmSizeTextView = (TextView) findViewById(R.id.film_details_page_half_size);
        mFullFilmSizeTextView = (TextView) findViewById(R.id.film_details_page_full_size);
        mYearHeaderView = (TextView) findViewById(R.id.film_details_year_header);
        mRatingHeaderView = (TextView) findViewById(R.id.film_details_rating_header);
        mGenresHeaderView = (TextView) findViewById(R.id.film_details_genres_header);
        mActorsHeaderView = (TextView) findViewById(R.id.film_details_actors_header);
        mDirectorHeaderView = (TextView) findViewById(R.id.film_details_director_header);
        mCountryHeaderView = (TextView) findViewById(R.id.film_details_country_header);
        mDescriptionHeaderView = (TextView) findViewById(R.id.film_details_description_header);
        mTopDividerView = (ImageView) findViewById(R.id.film_details_top_divider);
        mBottomDividerView = (ImageView) findViewById(R.id.film_details_bottom_divider);
        mLoadingView = (ImageView) findViewById(R.id.film_details_loading);
        mActionBar = (ZonaActionBar) findViewById(R.id.film_details_header);

        final EditText searchField = (EditText) mActionBar.findViewById(R.id.zona_actionbar_search_field);
        // Touching the content moves focus off the action bar search field so it stops holding
        // focus; returning false lets the scroll view still handle the touch as a scroll.
        mFilmDetailsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchField.hasFocus()) {
                    searchField.clearFocus();
                    mNameView.requestFocus();
                }
                return false;
            }
        });

        // Tapping the cover acts like the main play button, so it plays the torrent chosen by
        // detectAppropriateTorrent once data has loaded.
        mCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayButton.performClick();
            }
        });

        mFilmTorrentControl.setOnClickListener(mTorrentControlClickListener);

        if (mTorrentHelper != null) {
            mFilmTorrentControl.setImageResource(mTorrentHelper.isStarted() ? R.drawable.ic_av_pause : R.drawable.ic_download);

            long fullSize = mTorrentHelper.getTotalSize();
            long downloadedSize = mTorrentHelper.getDownloadedSize();

            mHalfFilmSizeTextView.setText(Formatter.formatFileSize(this, fullSize / 2));
            mFullFilmSizeTextView.setText(Formatter.formatFileSize(this, fullSize));
            // Progress as a percentage: 300 MB downloaded of 1200 MB gives 0.25 × 100 = 25. The
            // half-size label is fullSize / 2 with integer division, so 1200 MB shows 600 MB.
            mFilmSizeProgressBar.setProgress((int) (((float)downloadedSize / fullSize) * 100));
        }

        mDrawableManager.fetchDrawableOnThread(mFilmCover, mCoverView);
        mNameView.setText(mFilmName);
        ZonaActionBar actionBar = (ZonaActionBar) findViewById(R.id.film_details_header);
        actionBar.setOnSearchListener(mOnSearchListener);
        View filmControl = findViewById(R.id.film_details_film_controls);
        // Torrent download controls appear only for stored films, which are the only ones with a
        // TorrentHelper.
        filmControl.setVisibility(mIsFilmExist ? View.VISIBLE : View.GONE);
        filmControl.requestLayout();
        // Starts hidden with the loading animation shown; loadingFilmData calls
        // changeVisibility(true) once data is applied.
        changeVisibility(false);
        if (mIsFilmExist) {
            mFilmDetailsBackgroundContainer.setBackgroundResource(R.color.my_film_background_color);
            loadingFilmData();
        } else {
            mFilmDetailsBackgroundContainer.setBackgroundResource(R.color.film_list_background_color);
        }
    }

    /**
     * The main views go INVISIBLE, not GONE, while loading, so they keep their space and the
     * layout does not jump when they appear. The loading image is the reverse: GONE when content
     * is shown.
     */
    public void changeVisibility(boolean show) {
        int mainVisibility = show ? View.VISIBLE : View.INVISIBLE;
        int loadingVisibility = show ? View.GONE : View.VISIBLE;

        mFilmDescriptionView.setVisibility(mainVisibility);
        mYearView.setVisibility(mainVisibility);
        mGenresView.setVisibility(mainVisibility);
        mActorsView.setVisibility(mainVisibility);
        mDirectorView.setVisibility(mainVisibility);
        mCountryView.setVisibility(mainVisibility);
        mPlayButton.setVisibility(mainVisibility);
        mKinipoiskRatingWidget.setVisibility(mainVisibility);
        mImdbRatingWidget.setVisibility(mainVisibility);
        mFilmListView.setVisibility(mainVisibility);
        mShortInfoView.setVisibility(mainVisibility);
        mFilmTorrentControl.setVisibility(mainVisibility);
        mFilmSizeProgressBar.setVisibility(mainVisibility);
        mFullFilmSizeTextView.setVisibility(mainVisibility);
        mYearHeaderView.setVisibility(mainVisibility);
        mRatingHeaderView.setVisibility(mainVisibility);
        mGenresHeaderView.setVisibility(mainVisibility);
        mActorsHeaderView.setVisibility(mainVisibility);
        mDirectorHeaderView.setVisibility(mainVisibility);
        mCountryHeaderView.setVisibility(mainVisibility);
        mTopDividerView.setVisibility(mainVisibility);
        mBottomDividerView.setVisibility(mainVisibility);
        mDescriptionHeaderView.setVisibility(mainVisibility);
        mLoadingView.setVisibility(loadingVisibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Statistics.trySendStatistic(this, "http://stat.movieapp.example/android/movie_details/view");
        // Refreshes the icon and progress on every resume because the download keeps changing
        // while this screen is in the background.
        if (mTorrentHelper != null) {
            mFilmTorrentControl.setImageResource(mTorrentHelper.isStarted() ? R.drawable.ic_av_pause : R.drawable.ic_download);

            long fullSize = mTorrentHelper.getTotalSize();
            long downloadedSize = mTorrentHelper.getDownloadedSize();

            mHalfFilmSizeTextView.setText(Formatter.formatFileSize(this, fullSize / 2));
            mFullFilmSizeTextView.setText(Formatter.formatFileSize(this, fullSize));
            mFilmSizeProgressBar.setProgress((int) (((float)downloadedSize / fullSize) * 100));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("from new intent");
        // loadingFilmData appends rows to mFilmListView, so the previous film's rows must be
        // cleared before the new intent is handled.
        mFilmListView.removeAllViews();
        handleIntent(intent);
        mDrawableManager.fetchDrawableOnThread(mFilmCover, mCoverView);
        mNameView.setText(mFilmName);
        findViewById(R.id.film_details_film_controls).setVisibility(mIsFilmExist ? View.VISIBLE : View.GONE);
        changeVisibility(false);
        if (mIsFilmExist) {
            mFilmDetailsBackgroundContainer.setBackgroundResource(R.color.my_film_background_color);
            loadingFilmData();
        } else {
            mFilmDetailsBackgroundContainer.setBackgroundResource(R.color.film_list_background_color);
        }
    }

    /**
     * Requires the intent to carry extras. Fills the id, cover and name fields, then either parses
     * the passed JSON or starts a network load. In the network case the task converts the film id
     * to a movie id through ZonaDatabase before requesting.
     */
    protected void handleIntent(Intent intent) {
        mFilmId = intent.getExtras().getLong(PARAM_FILM_ID);
        mFilmCover = intent.getExtras().getString(PARAM_FILM_COVER_URL);
        mFilmName = intent.getExtras().getString(PARAM_FILM_NAME);
        ZonaApplication application = (ZonaApplication) getApplication();
        ZonaDatabase database = application.getZonaDatabase();
        mIsFilmExist = intent.getExtras().containsKey(PARAM_FILM_INFO);
        if (mIsFilmExist) {
            mTorrentHelper = TorrentHelper.wrap(this, database.getFilm(mFilmId));
            // On a parse failure the stack trace is printed and the fields keep whatever they held
            // before.
            try {
                mFilmInfo = new JSONObject(intent.getExtras().getString(PARAM_FILM_INFO));
                mTorrentInfo = new JSONObject(intent.getExtras().getString(PARAM_TORRENT_INFO));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            new LoadFilmDetailsTask().execute(ZonaDatabase.getMovieIdByFilmId(mFilmId));
        }
    }

    /**
     * Fetches film info and the torrent list for one movie id off the main thread and merges them
     * into a single JSON object with a "torrents" array.
     */
    class LoadFilmDetailsTask extends AsyncTask<Long, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Long ... params) {
            Long id = params[0];
            RequestManager manager = new RequestManager();
            JSONObject jsonObject;
            try {
                JSONObject filmInfo = manager.getFilmInfo(id);
                // Only the first document of the search response is used as the film's info.
                jsonObject = filmInfo.getJSONObject("response").getJSONArray("docs").getJSONObject(0);
                JSONArray torrents = manager.getTorrentList(id).getJSONArray("torrents");
                jsonObject.put("torrents", torrents);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = new JSONObject();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the main thread, so views can be updated directly.
            mFilmInfo = result;
            loadingFilmData();
        }
    }

    /**
     * Accepts an optional sign, optional integer digits, an optional dot and at least one trailing
     * digit. "7.35", "-1" and ".5" match; "7." and "" do not.
     */
    public boolean isNumeric(String s) {
        return s.matches("[-+]?\\d*\\.?\\d+");
    }

    public void loadingFilmData() {
        mFilmDescriptionView.setText(mFilmInfo.optString("description"));
        mYearView.setText(mFilmInfo.optString("year"));
        mCountryView.setText(mFilmInfo.optString("country"));
        // Ratings arrive as strings; a non-numeric or missing value leaves the widget at 0.
        String ratingKinopoisk = mFilmInfo.optString("rating_kinopoisk", "");
        String ratingImdb = mFilmInfo.optString("rating_imdb", "");
        float rk = 0.0f;
        if (isNumeric(ratingKinopoisk)) {
            BigDecimal bd = new BigDecimal(ratingKinopoisk);
            // Rounds to one decimal, half up: "7.35" becomes 7.4, "7.25" becomes 7.3.
            bd = bd.setScale(1, RoundingMode.HALF_UP);
            rk = bd.floatValue();
        }
        float ri = 0.0f;
        if (isNumeric(ratingImdb)) {
            BigDecimal bd = new BigDecimal(ratingImdb);
            bd = bd.setScale(1, RoundingMode.HALF_UP);
            ri = bd.floatValue();
        }
        mKinipoiskRatingWidget.setRating(rk);
        mImdbRatingWidget.setRating(ri);
        // Content is revealed before the people, genre and torrent parsing below, which may hide
        // some headers afterwards.
        changeVisibility(true);
        JSONArray persons = null;
        try {
            persons = new JSONArray(mFilmInfo.optString("persons", "[]"));
            int i;
            if (persons != null) {
                StringBuilder actors = new StringBuilder();
                String director = "";
                for (i = 0; i < persons.length(); i++) {
                    JSONObject person = persons.getJSONObject(i);
                    // The "r" role code selects the list: 4 adds the name to actors, 1 sets the
                    // director. If several people have code 1, the last one wins.
                    if (person.optInt("r") == 4) {
                        actors.append(person.optString("name") + ", ");
                    } else if (person.optInt("r") == 1) {
                        director = person.optString("name");
                    }
                }
                // Each actor adds a trailing ", ", so the last two characters are cut off: "A, B,
                // " becomes "A, B".
                if (actors.length() > 2) {
                    actors.delete(actors.length() - 2, actors.length());
                }
                mActorsView.setText(actors);
                mDirectorView.setText(director);
            }
            // Hides the header when nothing was found, so no empty "Actors" or "Director" heading
            // is left above a blank line.
            if (mActorsView.getText().length() == 0) {
                mActorsHeaderView.setVisibility(View.GONE);
            }
            if (mDirectorView.getText().length() == 0) {
                mDirectorHeaderView.setVisibility(View.GONE);
            }
            // Genre names and codes come from two resource arrays matched by index, so they must
            // be the same length and in the same order. A code that appears in several slots adds
            // each matching name.
            String[] genresNames = getResources().getStringArray(R.array.genres_names);
            int[] genresCodes = getResources().getIntArray(R.array.genres_codes);
            StringBuilder genres = new StringBuilder();
            JSONArray genresData = new JSONArray(mFilmInfo.optString("genre", "[]"));
            for (i = 0; i < genresData.length(); i++) {
                JSONObject genre = genresData.getJSONObject(i);
                int code = genre.getInt("i");
                for (int j = 0; j < genresCodes.length; j++) {
                    if (genresCodes[j] == code) {
                        genres.append(genresNames[j] + ", ");
                    }
                }
            }
            // Every appended genre ends in ", ", so any non-empty builder is at least two
            // characters long and trimming it is safe.
            if (genres.length() > 0) {
                genres.delete(genres.length() - 2, genres.length());
            }
            mGenresView.setText(genres);
            JSONArray torrents = mFilmInfo.optJSONArray("torrents");
            // Stored films have no "torrents" array because it was removed before saving; their
            // single saved torrent from the extras becomes a one-element list.
            if (torrents == null) {
                torrents = new JSONArray().put(mTorrentInfo);
            }
            LayoutInflater inflater = LayoutInflater.from(FilmDetailsActivity.this);
            ZonaApplication application = (ZonaApplication) getApplication();
            if (torrents != null) {
                // Only torrents the application accepts get a row. Each row is tagged with its
                // torrent for the shared click listener and followed by a divider with 20 px
                // bottom padding.
                List<JSONObject> appropriateTorrents = application.filterAppropriateTorrents(torrents);
                for (JSONObject torrent : appropriateTorrents) {
                    String resolution = torrent.optString("resolution");
                    String quality = torrent.optString("quality");
                    String translate = torrent.optString("translate_info");
                    // getLong throws if "size_bytes" is missing; the catch below then stops the
                    // loop, leaving the rows built so far.
                    String size = Formatter.formatFileSize(FilmDetailsActivity.this, torrent.getLong("size_bytes"));
                    View v = inflater.inflate(R.layout.film_details_item, null);

                    TextView resolutionView = (TextView) v.findViewById(R.id.film_details_item_resolution);
                    TextView sizeView = (TextView) v.findViewById(R.id.film_details_item_size);
                    TextView voiceView = (TextView) v.findViewById(R.id.film_details_item_voice);
                    Button playButton = (Button) v.findViewById(R.id.film_details_item_play);
                    playButton.setTag(torrent);
                    playButton.setOnClickListener(mOnFilmItemClickListener);
                    resolutionView.setText(resolution);
                    sizeView.setText(size);
                    voiceView.setText(translate);
                    playButton.setText(quality);
                    mFilmListView.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ImageView divider = new ImageView(this);
                    divider.setImageResource(R.drawable.quality_divider);
                    divider.setScaleType(ImageView.ScaleType.FIT_XY);
                    divider.setPadding(0, 0, 0, 20);
                    mFilmListView.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Picks one torrent for the main play button and the one-line summary in quality,
                // resolution, translation, size order. If none is chosen, the main button gets no
                // listener from here.
                JSONObject torrent = application.detectAppropriateTorrent(torrents);
                if (torrent != null) {
                    String resolution = torrent.optString("resolution");
                    String quality = torrent.optString("quality");
                    String translate = torrent.optString("translate_info");
                    String size = Formatter.formatFileSize(FilmDetailsActivity.this, torrent.getLong("size_bytes"));
                    mShortInfoView.setText(quality + ", " + resolution + ", " + translate + ", " + size);
                    mPlayButton.setTag(torrent);
                    mPlayButton.setOnClickListener(mOnFilmItemClickListener);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus change queues a 250 ms delayed step that moves focus from the search field
        // to the name view, so the search field does not grab focus on its own.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText searchField = (EditText) mActionBar.findViewById(R.id.zona_actionbar_search_field);
                searchField.clearFocus();
                mNameView.requestFocus();
            }
        }, 250);
        // An AnimationDrawable cannot start while its window is still being created, so the
        // loading animation starts here once the window has focus. This assumes the loading view's
        // drawable is an AnimationDrawable.
        if (hasFocus) {
            AnimationDrawable drawable = (AnimationDrawable) mLoadingView.getDrawable();
            drawable.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, so the reverse zoom animation replaces
        // the default exit transition.
        overridePendingTransition(R.anim.zoom_invert_exit, R.anim.zoom_invert_enter);
    }
}
