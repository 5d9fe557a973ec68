/*
 * Plays a film while its torrent is still downloading, with a buffering dialog, an overlay of
 * controls and a seek bar. onCreate looks up the Film by the intent's id, wraps it in a
 * TorrentHelper and starts it. The helper then drives everything through mOnTorrentStateListener:
 * onStarting shows the progress dialog, onUpdateProgress shows the percentage and passes piece
 * state to VideoRenderer, and onVideoReady sets Globals.fileName and calls initSDL, which builds
 * the GL surface, audio thread, renderer, seek-bar Updater and status thread. The buffering
 * callbacks pause and resume playback by clicking the play button. onBackPressed tears all of this
 * down and opens the details screen.
 */
package ru.quasatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.libtorrent.LibTorrent;
import ru.quasatec.libtorrent.StorageMode;
import ru.quasatec.model.Episode;
import ru.quasatec.model.Film;
import ru.quasatec.player.AudioThread;
import ru.quasatec.player.GLSurfaceViewSDL;
import ru.quasatec.player.VideoRenderer;
import ru.quasatec.service.ZonaService;
import ru.quasatec.util.Statistics;
import ru.quasatec.util.TorrentHelper;

public class VideoPlayerActivity extends Activity {
	
	/**
	 * Id read from the intent extra. It is sent back to the details screen, and
	 * DownloadTorrentTask uses it to look for a cached torrent file, but only when it is positive.
	 */
	private long mFilmId;
	private File mTorrentFile;
	private File mVideoFile;
	/**
	 * Filled by fetch from the Content-Disposition header before downloadTorrent uses it to name
	 * the local torrent file.
	 */
	private String mTorrentFileName;
	
	/**
	 * Assigned only when the intent carries PARAM_FILM_ID. onCreate reads the film title from it
	 * right after, so the intent must carry that extra.
	 */
	private TorrentHelper mTorrentHelper;
	
	public static final String 	PARAM_FILM_ID = "ru.quasatec.FILM_ID";
	public static final String 	PARAM_TORRENT_INFO = "ru.quasatec.TORRENT_INFO";
	public static final String 	PARAM_FILM_INFO = "ru.quasatec.FILM_INFO";
	public static final String 	PARAM_FILM_TARGET_FILE = "ru.quasatec.FILM_TARGET_FILE";
	
	private ImageView mPlayView;
	private SeekBar mSeekBar;

	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mFilmTitleView;
	private ViewGroup mPersistentStateView;
	private CheckBox mPersistentStateCheckBox;
	private ImageButton mBackButton;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Bytes the native side reports for the end of the video. onPostExecute sets mMinBufferSize to
	 * twice this value, replacing the initial default below.
	 */
	private long mEndBufferSize = 0;
	private long mMinBufferSize = 17825792;
	/**
	 * Updater replaces this with half the ratio of minimum-ready size to total size, but only when
	 * that result is below 1.
	 */
	private double mMinBufferOffset = 0.02;
	/**
	 * Total duration reported by the renderer. It is passed to formatTime, which treats its
	 * argument as seconds, and Updater refreshes it on every tick.
	 */
	private long mTotalDuration;
	
	private TableLayout mVideoControlsContainer;
	
	private PowerManager.WakeLock wakeLock = null;
	private VideoRenderer mVideoRenderer = null;
	private AudioThread mAudioThread = null;
	private LibTorrent mLibTorrent = null;
	private ZonaDatabase mZonaDatabase = null;
	
	/**
	 * Created with the activity on the main thread, so every runnable posted here runs on the UI
	 * thread. Callbacks from other threads post their UI work through it.
	 */
	private Handler mHandler = new Handler();
	private JSONObject mFilmInfo = new JSONObject();
	private JSONObject mTorrentInfo = new JSONObject();
	private FrameLayout mHideContainer;
	/**
	 * Volatile because the status thread polls it in its loop while the UI thread sets it in
	 * onBackPressed.
	 */
	private volatile boolean mStopProgress = false;
	/**
	 * True between onBufferingStart and onBufferingEnd. While it is set, onUpdateProgress stops
	 * overwriting the buffering dialog's message with a percentage.
	 */
	private boolean mBufferingStarted = false;
	/**
	 * Set when the user seeks to a position that is not yet downloaded, so that onBufferingEnd
	 * performs that seek once the data is there.
	 */
	private boolean mNewDurationRequested = false;
	private long mTotalTorrentSize = 0;
	
	private String mTorrentFileContentName = "";
	
	private Film mFilmEntity;
	/**
	 * Keeps onStop from running the teardown a second time after the user already pressed back.
	 */
	private boolean mBackPressed = false;
	
	/**
	 * Toggled by mPlayClickListener. A click while it is false pauses the player and sets it true;
	 * a click while it is true plays and sets it false.
	 */
	private boolean mPlayed = false;
	
	/**
	 * Replaced by restartUpdater. Each instance has its own stop flag, so stopping an old instance
	 * does not affect the new one.
	 */
	private Updater mSeekBarUpdater = new Updater();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		mLibTorrent = ZonaService.getLibTorrent();

		// A window feature has to be requested before setContentView, which comes a few lines
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.video_player);
		
		mZonaDatabase = ((ZonaApplication) getApplication()).getZonaDatabase();
		
		if (getIntent().getExtras().containsKey(PARAM_FILM_ID)) {
			mFilmId = getIntent().getExtras().getLong(PARAM_FILM_ID);
			mFilmEntity = mZonaDatabase.getFilm(mFilmId);
			// The listener is registered before start so the helper's first callbacks, such as
			// onStarting, reach this activity.
			mTorrentHelper = TorrentHelper.wrap(this, mFilmEntity);
			mTorrentHelper.setOnTorrentStateListener(mOnTorrentStateListener);
			mTorrentHelper.start();
		}
		
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		// The controls overlay is added straight onto the decor view, above the content. initSDL
		// later inserts the GL view at index 0 so the video sits underneath this overlay.
		mHideContainer = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_player_controls, null);
		rootView.addView(mHideContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		mVideoControlsContainer = (TableLayout)findViewById(R.id.video_player_controls);
		
		mPlayView = (ImageView) findViewById(R.id.video_player_play);
		mSeekBar = (SeekBar) findViewById(R.id.video_player_progress);
		mCurrentTimeView = (TextView) findViewById(R.id.video_player_current_time);
		mTotalTimeView = (TextView) findViewById(R.id.video_player_total_time);
		mFilmTitleView = (TextView) findViewById(R.id.video_player_film_title);
		mPersistentStateView = (ViewGroup) findViewById(R.id.video_player_persistent_state);
		mPersistentStateCheckBox = (CheckBox) findViewById(R.id.video_player_persistent_check);
		mBackButton = (ImageButton) findViewById(R.id.video_player_back);		
		mFilmTitleView.setText(mTorrentHelper.getFilm().getName());
		
		// For a serial, the title is followed by the season and episode numbers parsed from the
		// film's current-episode string.
		if (mTorrentHelper.getFilm().isSerial()) {
			Episode e = Episode.parseEpisode(mTorrentHelper.getFilm().getCurrentEpisode());
			mFilmTitleView.setText(mFilmTitleView.getText() + " (Сезон " + e.getSeason() + " Серия " + e.getEpisode()
					+ ")");
		}
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		Statistics.trySendStatistic(this, "http://stats.player.example/android/video/view");
	}
	
	/**
	 * Runs on the UI thread from the runnable posted by onVideoReady, after Globals.fileName is
	 * set. Native libraries are loaded before the audio thread and renderer are built. The
	 * progress dialog from onStarting is dismissed, and the seek-bar updater and status thread are
	 * then started.
	 */
	public void initSDL()
	{		
		System.out.println("Inside init SDL");
		
		GLSurfaceViewSDL glView = new GLSurfaceViewSDL(this);
        
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        // Index 0 places the video view below every child already in the decor view, including the
        // controls overlay from onCreate.
        rootView.addView(glView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
        
        mVideoControlsContainer.setVisibility(View.VISIBLE);
        mHideContainer.setOnClickListener(mHideControlsListener);
        mPlayView.setOnClickListener(mPlayClickListener);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mPersistentStateView.setOnClickListener(mPersistentClickListener);
        if (mTorrentHelper != null) {
        	mPersistentStateCheckBox.setChecked(mTorrentHelper.getFilm().isPersistent());
        }

        // Failing to get the wake lock is only logged, and playback setup carries on without it.
        try {	        	
        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ZonaPlayer");
            wakeLock.acquire();
	    } catch( Exception e ) {
	    	System.out.println("Inside wake lock exception" + e.toString());
	    }	
        
        System.out.println("Acquired wakeup lock");
        
        Globals.LoadNativeLibraries();
        
        System.out.println("native libraries loaded");
        
        mAudioThread = new AudioThread(this);
        		        
        System.out.println("Audio thread initialized");
        
        System.out.println("got the surface view:");
        
        // Kept in a field so the click listeners, the seek-bar listener and Updater can call the
        // player.
        VideoRenderer renderer = new VideoRenderer( this );
        mVideoRenderer = renderer;
        glView.setRenderer( renderer );
        
		System.out.println("Set the surface view renderer");
		
		glView.setOnClickListener(mShowControlsListener);
		
	    SurfaceHolder holder = glView.getHolder();
		holder.addCallback(glView);
		
		System.out.println("Added the holder callback");
		
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		
		System.out.println("Hold type set");

		glView.setFocusable( true );
		glView.requestFocus();
		glView.setOnClickListener(mShowControlsListener);
		
		mProgressDialog.dismiss();
		
	    // This can still be zero at this point; Updater reads the total again on every tick and
	    // fills in the label once it is known.
	    mTotalDuration = mVideoRenderer.nativePlayerTotalDuration();
		
		mTotalTimeView.setText(formatTime(mTotalDuration));
		mHandler.postDelayed(mSeekBarUpdater, 100);
		
		 mStatusThread = new Thread(mStatusThreadRunnable);
	     mStatusThread.start(); 
			
		// One second later an aspect mode is chosen from the display size. A 1080 by 1920 pixel
		// display gives height above 700 and width above 1000, so mode 0; an 800 by 480 display
		// gives mode 3.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int h = getResources().getDisplayMetrics().heightPixels;
				int w = getResources().getDisplayMetrics().widthPixels;
				System.out.println("Height: " + h + " Width: " + w);
				System.out.println("Detect video aspect mode: " + (h > 700 && w > 1000));
				mVideoRenderer.nativePlayerSetAspectRatio(h > 700 && w > 1000 ? 0 : 3);
			}
		}, 1000);
	}
	
	/**
	 * Posts to the UI thread. It clicks the play button, which pauses the player if it is playing,
	 * and shows a cancelable buffering dialog. Five seconds later it dismisses the dialog and
	 * clicks the button again to restore the previous play state.
	 */
	public void temporaryPause() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				System.out.println("Sync controls state with video stream");
				mPlayView.performClick();
				System.out.println("Played status - " + mPlayed);
				if (!isFinishing()) {
					mProgressDialog = ProgressDialog.show(VideoPlayerActivity.this, "", getResources().
		    				getString(R.string.download_file_progress), true, true, new OnCancelListener() {
		    					@Override
		    					public void onCancel(DialogInterface dialog) {
		    						VideoPlayerActivity.this.onBackPressed();
		    					}
					});
				} else {
					System.out.println("progress already showed");
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						System.out.println("Try restart video playing");
						mProgressDialog.dismiss();
						mPlayView.performClick();
					}
				}, 5 * 1000);
			}
		});
    }
	
	/**
	 * Leaving the screen by any route runs the same teardown as the back key and finishes the
	 * activity, so the player never keeps running in the background.
	 */
	@Override
    protected void onStop() {	
        if (!mBackPressed) {
        	onBackPressed();
        }
        super.onStop();
    }
	
	@Override
    protected void onDestroy() {
		System.out.println("destory video activity");
		if (mTorrentHelper != null) {
			mTorrentHelper.unsetTorrentStateListener();
		}
		// The wake lock is released here only if initSDL managed to acquire it.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();    	
    }
	
	@Override
	public void onBackPressed() {
		mTorrentHelper.stopVideoDownload();
		mBackPressed = true;
		System.out.println("back pressed");
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			System.out.println("dialog showed");
			mProgressDialog.dismiss();
		}
		
		mStopProgress = true;
		
		if (mVideoRenderer != null) {
			mVideoRenderer.exitApp();
		}
		// This removes only the current updater instance. Older instances have already been
		// stopped by restartUpdater and do not post again.
		mHandler.removeCallbacks(mSeekBarUpdater);
		
		if (mTorrentHelper != null) {
			mTorrentHelper.unsetTorrentStateListener();
			mTorrentHelper.stopVideoDownload();
		}
		
		Intent intent;
		
		if (mFilmEntity.isSerial()) {
			intent = new Intent(this, SeriesDetailsActivity.class);
		} else {
			intent = new Intent(this, FilmDetailsActivity.class);
		}
		
	    Long movieId = ZonaDatabase.getMovieIdByFilmId(mFilmEntity.getId());
		String urlString = "http://st.kinopoisk.ru/images/film/" + movieId + ".jpg";

		intent.putExtra(PARAM_FILM_ID, mFilmId);
		intent.putExtra("ru.quasatec.FILM_COVER_URL", urlString);
		intent.putExtra("ru.quasatec.FILM_NAME", mFilmEntity.getName());
		intent.putExtra(PARAM_FILM_INFO, mFilmEntity.getFilmData().toString());
		intent.putExtra(PARAM_TORRENT_INFO, mFilmEntity.getTorrentData().toString());
	    
		System.out.println("Start activity with intent: " + intent);
		System.out.println("Component: " + intent.getComponent());
		
		startActivity(intent);
		finish();
	}	
	
	/**
	 * Tapping the video shows the overlay and restarts the seek-bar refresh, which the hide
	 * listener stopped.
	 */
	private View.OnClickListener mShowControlsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			System.out.println("Show controls");
			mHideContainer.setVisibility(View.VISIBLE);
			restartUpdater();
		}
	};
	
	/**
	 * Tapping the overlay hides it and stops the seek-bar refresh, since nobody can see it.
	 */
	private View.OnClickListener mHideControlsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			System.out.println("Hide controls");
			mHideContainer.setVisibility(View.INVISIBLE);
			mSeekBarUpdater.stopIt();
		}
	};
	
	private View.OnClickListener mPlayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			System.out.println("Play/Pause clicked: " + mPlayed);
			// The icon is chosen from the value before the toggle, so going from false to true
			// shows the play icon while the player is paused.
			mPlayView.setImageResource(mPlayed ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
			if (mPlayed == false) {
				System.out.println("Player will paused");
				mVideoRenderer.nativePlayerPause();
				mSeekBarUpdater.stopIt();
			} else {
				System.out.println("Player will play");
				restartUpdater();
				mVideoRenderer.nativePlayerPlay();
			}
			
			mPlayed = !mPlayed;
		}
	};

	/**
	 * Flips the film's persistent flag, updates the checkbox to match and saves the film to the
	 * database straight away.
	 */
	private View.OnClickListener mPersistentClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 Film film = mTorrentHelper.getFilm();
			 film.setPersistent(!film.isPersistent());
        	 mPersistentStateCheckBox.setChecked(film.isPersistent()); 
        	 mZonaDatabase.updateFilm(film);
		}
	};
	
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress is treated as thousandths of the total duration. With a total of 6000 and
			// progress 250, the requested position is 1500; if the helper's maximum is 1200, the
			// request is clamped to 1200 and progress becomes 200.
			int progress = seekBar.getProgress();
			
			if (mVideoRenderer != null) {
				int requestedDuration = (int) (mTorrentHelper.getTotalDuration() / 1000D * progress);
				
				System.out.println("Before: duration - " + requestedDuration + " progress - " + progress);
				
				if (requestedDuration >= mTorrentHelper.getMaxDuration()) {
					requestedDuration = mTorrentHelper.getMaxDuration();
					progress = (int) (requestedDuration / (double) mTorrentHelper.getTotalDuration() * 1000);
					System.out.println("After: duration - " + requestedDuration + " progress - " + progress);
				}
				
				// A position that is already downloaded is sought directly; the byte offset is
				// only logged. Otherwise the flag is set and the helper is asked to buffer, and
				// onBufferingEnd performs the seek later.
				if (mTorrentHelper.isReadyForDuration(requestedDuration)) {
					long offset = mTorrentHelper.getOffsetForDuration(requestedDuration);
					System.out.println("Seek by offset: " + offset + " and has all pieces: " + 
				mTorrentHelper.hasAllPieces(offset));
					mVideoRenderer.nativePlayerSeek(progress);
				} else {					
					mNewDurationRequested = true;
					mTorrentHelper.fireBufferingStart(requestedDuration);
				}
				
				// While mPlayed is false the player is running, so the seek-bar refresh is
				// restarted.
				if (!mPlayed) {
					restartUpdater();
				}
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// While the user drags, the time label shows where the thumb is: progress 250
				// becomes 25 percent, which of a 6000 total is 1500, shown as "25:00".
				float movement = progress / 10f;
				long currentSecsMoved = (long) (mTotalDuration * movement / 100f);
				System.out.println(currentSecsMoved);
				String timeMoved = formatTime(currentSecsMoved);
				mCurrentTimeView.setText(timeMoved);
			}
		}
	};

	/**
	 * Splits a count of seconds into days, hours, minutes and seconds, padding each to two digits.
	 * For example, 3725 becomes "01:02:05", 90061 becomes "1d 01:01:01" and 86400 becomes "1d
	 * 00:00". The hours field appears only when the hours left after removing whole days are
	 * non-zero.
	 */
	public static String formatTime(long seconds) {
		String output = "";
		long days = 0;
	    long hours = 0;
	    long minutes = 0;
	   
        minutes = seconds / 60;
        seconds = seconds % 60;
	   
        hours = minutes / 60;
        minutes = minutes % 60;
	   
        days = hours / 24;
        hours = hours % 24;
        
	    String secondsD = String.valueOf(seconds);
	    String minutesD = String.valueOf(minutes);
	    String hoursD = String.valueOf(hours);

	    if (seconds < 10) {
            secondsD = "0" + seconds;
	    }
	    if (minutes < 10) {
	       minutesD = "0" + minutes;
	    }
	    if (hours < 10) {
	       hoursD = "0" + hours;
	    }
	    if (days > 0) {
	       output = days + "d ";
	    }
	    if (hours > 0) {
	       output += hoursD + ":";
	    }
	   
	    return output + minutesD + ":" + secondsD;
	}
	
	/**
	 * Stops the current instance so a post already queued for it ends without posting again, then
	 * queues a fresh instance. Updater always reposts the field rather than itself, so only the
	 * newest instance keeps looping.
	 */
	public void restartUpdater() {
		System.out.println("Restart updater");
		mSeekBarUpdater.stopIt();
		mSeekBarUpdater = new Updater();
		mHandler.postDelayed(mSeekBarUpdater, 100);
	}
	
	/**
	 * Gets a torrent file, either the cached path stored for the film or a download, on a
	 * background thread. onPostExecute then adds the torrent to the native client, finds the video
	 * path, and saves or updates the Film record before starting the status thread.
	 */
	class DownloadTorrentTask extends AsyncTask<String, Void, File> {
		private int mBufferSize = 1024;
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(VideoPlayerActivity.this, "", getResources().
					getString(R.string.getting_torrent_file), true, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							VideoPlayerActivity.this.onBackPressed();
						}
			});
		}
		
		@Override
		protected File doInBackground(String... params) {
			String url = params[0];
			File file;
			
			// For a known film it waits one second, then reuses the torrent path stored in the
			// database if that file still exists on disk.
			if (mFilmId > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZonaApplication application = (ZonaApplication) getApplication();
				ZonaDatabase database = application.getZonaDatabase();
				Film film = database.getFilm(mFilmId);
				if (film != null && film.getTorrentFile() != null) {
					System.out.println("Using existing torrent file: " + film.getTorrentFile());
					file = new File(film.getTorrentFile());
					if (file.exists()) {
						return file;
					}
				}
			}
			
			file = downloadTorrent(url);
			return file;
		}
		
		@Override
		protected void onPostExecute(File result) {
			mProgressDialog.setMessage(getResources().getString(R.string.download_file_progress));
			mTorrentFile = result;
			
			File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			// Content goes into the public Movies directory in compact storage mode; the result of
			// adding the torrent is only logged.
			boolean res = mLibTorrent.AddTorrent(saveDir.getPath(), mTorrentFile.getPath(),
					StorageMode.COMPACT.ordinal(), 0, 0);
			System.out.println("Torrent added - " + res);
			
			mTorrentFileContentName = mLibTorrent.GetTorrentName(mTorrentFile.getPath());
			System.out.println("Torrent content name" + mTorrentFileContentName);
			
			mEndBufferSize = mLibTorrent.SetVideoSequence(mTorrentFileContentName);
			System.out.println("Bytes from end: " + mEndBufferSize);
			mMinBufferSize = mEndBufferSize * 2;
			System.out.println("BufferSize: " + Formatter.formatFileSize(VideoPlayerActivity.this, mMinBufferSize));
			
			String fileData = mLibTorrent.GetTorrentFiles(mTorrentFileContentName);
			System.out.println("Torrent file data - " + fileData);
			
			// First line is "<path> <size>", keep only the path
			String filePath = fileData.split("\n")[0];
			int idx = filePath.lastIndexOf(" ");
			filePath = filePath.substring(0, idx).trim();
			System.out.println("Target video file name: " + filePath);
			mVideoFile = new File(saveDir, filePath);
			
			ZonaApplication application = (ZonaApplication) getApplication();
			ZonaDatabase database = application.getZonaDatabase();
			try {
				// The film id is read from the "$/Movie/id" key. A JSON failure only prints a
				// stack trace and leaves mFilmEntity unchanged.
				Long id = mFilmInfo.getLong("$/Movie/id");
				Film film = database.getFilm(id);
				if (film == null) {
					// The torrents array is removed from the film info before a new Film is built
					// from it. The name comes from name_rus, and the path and torrent file are set
					// from this download.
					mFilmInfo.remove("torrents");
					String name = mFilmInfo.optString("name_rus");
					String path = mVideoFile.getPath();
					film = new Film(id, name, path, mFilmInfo, mTorrentInfo, new Date(), mTorrentFile.getPath());
					database.addFilm(film);
					System.out.println("Film successfully added to my films list");
					System.out.println(film);
				} else if (film.getPath() == null || film.getTorrentFile() == null) {
					System.out.println("Torrent file path: " + mTorrentFile.getPath());
					film.setTorrentFile(mTorrentFile.getPath());
					film.setPath(mVideoFile.getPath());
					database.updateFilm(film);
				}
				mFilmEntity = film;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The download queue is parsed to log its last piece index; a malformed reply is only
			// printed.
			String str = mLibTorrent.GetDownloadQueue(mTorrentFileContentName);
			if (str != null) {
				try {
					JSONObject obj = new JSONObject(str);
					obj.getInt("piece_num");
					obj.getInt("piece_len");
					JSONArray elements = obj.getJSONArray("pieces");
					int[] pieces = new int[elements.length()];
					for (int i = 0; i < elements.length(); i++) {
						pieces[i] = elements.getInt(i);
						if (i == elements.length() - 1) {
							System.out.println("Last piece: " + pieces[i]);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			mStatusThread = new Thread(mStatusThreadRunnable);
			mStatusThread.start();
		}
		
		/**
		 * The request is made first because the local file name comes from the response header. An
		 * existing file of that name counts as a cache hit and the response is not read. Any I/O
		 * failure is logged and null is returned.
		 */
		private File downloadTorrent(String url) {
			System.out.println("Torrent URL: " + url);
			File file = null;
			try {
				Context context = VideoPlayerActivity.this;
				if (context != null) {
					File filesDir = context.getExternalFilesDir(null);
					// An empty .nomedia file tells Android's media scanner to skip this directory.
					File nomedia = new File(filesDir, ".nomedia");
					if (!nomedia.exists()) {
						nomedia.createNewFile();
					}
					if (filesDir != null) {
						InputStream in = fetch(url);
						file = new File(filesDir, mTorrentFileName);
						// Rejects a header-supplied name that resolves outside the files
						// directory, such as "../x.torrent", before anything is written.
						if (!isInsideDirectory(filesDir, file)) {
							in.close();
							throw new IOException("Invalid torrent file name: " + mTorrentFileName);
						}
						if (!file.exists()) {
							file.createNewFile();
							Log.d(ZonaApplication.TAG, "Save torrent to files: " + file.getAbsolutePath());
							OutputStream out = new FileOutputStream(file);
							byte[] buffer = new byte[mBufferSize];
							int counter = 0;
							while (true) {
								int len = in.read(buffer);
								if (len == -1) {
									out.flush();
									out.close();
									break;
								}
								out.write(buffer, 0, len);
								counter += len;
							}
						} else {
							Log.d(ZonaApplication.TAG, "Hit to disk cache with file name: " + file.getName());
						}
						in.close();
					}
				} else {
					Log.w(ZonaApplication.TAG, "Can't detect context, disk cache will be disabled");
				}
			} catch (MalformedURLException e) {
				Log.e(ZonaApplication.TAG, "Torrent download failed", e);
				file = null;
			} catch (IOException e) {
				Log.e(ZonaApplication.TAG, "Torrent download failed", e);
				file = null;
			}
			return file;
		}
		
		/**
		 * Compares canonical paths with a trailing separator, so for "/a/files" the path
		 * "/a/files/x" passes but "/a/files2/x" does not.
		 */
		private boolean isInsideDirectory(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		}
		
		private InputStream fetch(String urlString) throws MalformedURLException, IOException {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = httpClient.execute(request);
			response.getEntity().getContentLength();
			for (Header header : response.getAllHeaders()) {
				System.out.println(header);
			}
			// Torrent file name is taken from the Content-Disposition header
			Header disposition = response.getLastHeader("Content-Disposition");
			if (disposition == null) {
				throw new IOException("No Content-Disposition header");
			}
			String header = disposition.getValue();
			// Given 'attachment; filename="abc.torrent"' this yields "abc.torrent". A header
			// without a quoted filename leaves the whole header value as the name.
			mTorrentFileName = header.replaceFirst(".*?filename=\"(.*?)\"", "$1");
			return response.getEntity().getContent();
		}
	}
	
	private class Updater implements Runnable {
		private boolean stop;
		private int mNoChangeCounter = 0;
		private long mLastPlayedDuration = 0;

		public void stopIt() {
			System.out.println("Stopped updater");
			stop = true;
		}
		
		/**
		 * Runs on the UI thread every 500 ms. It shows played and total time and starts the
		 * helper's video download once a total is known. It sets the primary progress to played
		 * times 1000 over total, so 1500 of 6000 gives 250.
		 */
		public void run() {
			long totalDuration = 0;

			if (mCurrentTimeView != null) {
				if (mVideoRenderer != null) {					
					long playedDuration = mVideoRenderer.nativePlayerDuration();

					mCurrentTimeView.setText(formatTime(playedDuration));					
					totalDuration = mVideoRenderer.nativePlayerTotalDuration();
					mTotalDuration = totalDuration;
					
					if (totalDuration != 0) {
						if (mTotalDuration != 0 && !mTorrentHelper.isVideoInited()) {
							mTorrentHelper.initVideoDownload(mVideoRenderer, (int) mTotalDuration);
						}
						
						double value = mTorrentHelper.getMinReadySize() / mTorrentHelper.getTotalSize() / 2;
						mMinBufferOffset = value < 1 ? value : mMinBufferOffset;
						
						int progress = (int) ((1000 * playedDuration) / totalDuration);
						mSeekBar.setProgress(progress);
							
						mTotalTimeView.setText(formatTime(mTotalDuration));
						
						long downloaded = mTorrentHelper.getDownloadedSize();
						long total = mTorrentHelper.getTotalSize();
						long ready = mTorrentHelper.getMinReadySize();
						
						// The secondary bar shows downloaded minus minimum-ready bytes while their
						// sum is below the total, and the full bar otherwise. With a total of
						// 1000, 300 downloaded and 100 ready, it shows 200.
						progress = (int)(((downloaded + ready) < total ? downloaded - ready : total )/
								(float) total * 1000);
						
						if (mTorrentHelper.getTotalSize() != 0) {
							mSeekBar.setSecondaryProgress(progress);
						}
					}
				}
			}

			// It keeps rescheduling only while not stopped and while a file has been set for
			// playing by onVideoReady.
			if (!stop && Globals.fileName != null)
				mHandler.postDelayed(mSeekBarUpdater, 500);
		}
	}
	
	private Runnable mStatusThreadRunnable = new Runnable() {		
		private int mNoChangeCounter = 0;
		private long mLastPlayedDuration = 0;
		private int mTorrentDumpCounter = 0;

		// Polls every 200 ms until mStopProgress is set, and sets that flag itself once the film
		// is fully downloaded.
		@Override
		public void run() {
			while (!mStopProgress) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				System.out.println("Status thread working");
				
				if (mTorrentHelper != null) {
					if (mTorrentHelper.getFilm().isDownloaded()) {
						mStopProgress = true;
						continue;
					}
				
					int progress;
					
					long downloaded = mTorrentHelper.getDownloadedSize();
					long total = mTorrentHelper.getTotalSize();
					long ready = mTorrentHelper.getMinReadySize();
					// Playable bytes are the downloaded bytes minus the ready size minus one
					// piece, floored at zero and capped at the downloaded piece count times piece
					// length. For example, with 50 downloaded, 20 ready and pieces of 4, the
					// result is 26; with 5 pieces done the cap is 20, giving 20.
					long readyForPlay = (downloaded - ready) < mTorrentHelper.getPieceLength() ? 0 : downloaded - ready
							- mTorrentHelper.getPieceLength();
					
					if (mTorrentHelper.getDownloadedPieces().length > 0) {
						long maxVideoData = mTorrentHelper.getDownloadedPieces().length *
								mTorrentHelper.getPieceLength();
						readyForPlay = readyForPlay > maxVideoData ? maxVideoData : readyForPlay;
					}
					
					progress = (int) ((downloaded + ready) < total ? readyForPlay/
							(float) total * 1000 : total/
							(float) total * 1000);

					if (downloaded >= ready) {
						long playedDuration = mVideoRenderer.nativePlayerDuration();
						mLastPlayedDuration = playedDuration;
					}
				}
			}
		}
	};
	
	/**
	 * Holds the most recently started status thread. Its loop ends through mStopProgress rather
	 * than by interruption.
	 */
	private Thread mStatusThread = null; 
	
	private TorrentHelper.OnTorrentStateListener mOnTorrentStateListener = new TorrentHelper.OnTorrentStateListener() {
		@Override
		public void onUpdateProgress(long totalSize, final long downloadedSize, int pieceCount, int pieceLength, final int[] pieces) {
			// The percentage is shown only once pieces exist, a dialog exists and no buffering
			// dialog is up. The UI change is posted through the handler.
			if (pieces.length > 0 && mProgressDialog != null && !mBufferingStarted) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Percent of the minimum-ready size: 15 of 20 gives 75. Anything above
						// 100, such as 25 of 20, is shown as 99.
						int progress = Math.round(downloadedSize / (float)mTorrentHelper.getMinReadySize() * 100);
						if (progress > 100) {
							progress = 99;
						}
						if (mProgressDialog != null) {
							mProgressDialog.setMessage(getResources().
									getString(R.string.download_file_progress) + "  " + progress + "%");
						}
					}
				});
			}
			
			// Piece state is passed to the renderer on every update, whether or not the dialog was
			// touched.
			VideoRenderer.updateTorrentState(totalSize, downloadedSize, pieceCount, pieceLength, pieces);
		}
		
		@Override
		public void onStarting(final Film film) {
			// The dialog is built by hand so it can be made non-touch-modal without dimming.
			// Touches outside it then reach the windows behind, such as the back button in the
			// controls overlay.
			mProgressDialog = new ProgressDialog(VideoPlayerActivity.this);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(getResources().getString(R.string.getting_torrent_file));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	            	System.out.println("cancel called");
	                VideoPlayerActivity.this.onBackPressed();
				}
			});
			Window window = mProgressDialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mProgressDialog.show();
		}
		
		@Override
		public void onStarted(Film film) {
			System.out.println("Torrent started");
		}
		
		@Override
		public void onPaused(Film film) {
			System.out.println("Torrent paused");
		}
		
		@Override
		public void onFinished(Film film) {
			System.out.println("Torrent finished");
		}
		
		@Override
		public void onError(int code, String description) {
			// Only the error for a torrent file that failed to download is shown to the user; its
			// Ok button leaves through onBackPressed, and other codes are ignored.
			if (code == TorrentHelper.ERROR_TORRENT_FILE_NOT_DOWNLOADED) {	
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
				builder.setMessage(getString(R.string.error_torrent_file_not_downloaded)).
				setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onBackPressed();
					}
				}).show();
			}
		}
		
		@Override
		public void onDownloaded(Film film) {
			System.out.println("Torrent file downloaded");			
			mProgressDialog.setMessage(getResources().getString(R.string.download_file_progress));
		}
		
		@Override
		public void onVideoReady(final Film film) {
			System.out.println("Video ready");
			System.out.println("Buffer completed");	
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(getResources().getString(R.string.init_video));
					// Must be set before initSDL, since Updater stops rescheduling while it is
					// null.
					Globals.fileName = film.getPath();
					System.out.println("File for playing: " + Globals.fileName);
					System.out.println("Real file for playing: " + film.getTargetFile());
					initSDL();
				}
			});
		}
		
		@Override
		public void onBufferingStart(final Film film, final int currentDuration) {
			System.out.println("Buffering started on duration: " + currentDuration);
			mBufferingStarted = true;
						
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					System.out.println("Sync controls state with video stream");
					mPlayView.performClick();
					System.out.println("Played status - " + mPlayed);
					if (!isFinishing()) {
						mProgressDialog = ProgressDialog.show(VideoPlayerActivity.this, "", getResources().
			    				getString(R.string.download_file_progress), true, true, new OnCancelListener() {
			    					@Override
			    					public void onCancel(DialogInterface dialog) {
			    						VideoPlayerActivity.this.onBackPressed();
			    					}
						});
					} else {
						System.out.println("progress already showed");
					}
				}
			});
		}
		
		@Override
		public void onBufferingEnd(final Film film, final int currentDuration, final long toOffset) {
			System.out.println("Buffering ended on duration: " + currentDuration);
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A seek that was waiting for data is done now. A position past the helper's
					// maximum is pulled 10 back from that maximum: 1500 with a maximum of 1200
					// becomes 1190, which with a total of 6000 is progress 198.
					if (mNewDurationRequested) {
						mNewDurationRequested = false;
						int duration = currentDuration;
						if (currentDuration > mTorrentHelper.getMaxDuration()) {
							duration = mTorrentHelper.getMaxDuration() - 10;
						}
						int progress = (int) (duration / (double) mTorrentHelper.getTotalDuration() * 1000);
						mVideoRenderer.nativePlayerSeek(progress);
					}
					mVideoRenderer.nativePlayerPlay();
					
					System.out.println("Try restart video playing");
					mProgressDialog.dismiss();
					mBufferingStarted = false;
					// Clicking the button flips mPlayed back, so the controls match the player
					// that was restarted just above.
					mPlayView.performClick();
				}
			});
		}
	};
}
