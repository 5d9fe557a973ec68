/*
 * Streams a film, or one episode of a serial, through a native torrent library, with one helper
 * cached per film key in a static map. start() runs an AsyncTask that finds or fetches the
 * .torrent file, by HTTP or by magnet, and then, on the UI thread, adds it to the library, picks
 * the target video file and starts a status thread. That thread polls every 500 ms and reports
 * progress, readiness and completion to a listener. After playback starts, initVideoDownload
 * starts a second thread that turns the player position into a byte offset using an average
 * bitrate, requests the pieces there every 700 ms and raises buffering start and end events. The
 * threads share flags such as mStarted, mReady and mBufferingStarted; for serials, the piece
 * borders and the file offset and size limit all size and piece arithmetic to one file inside the
 * torrent.
 */
package ru.quasatec.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.ZonaApplication;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.libtorrent.LibTorrent;
import ru.quasatec.libtorrent.StorageMode;
import ru.quasatec.libtorrent.TorrentState;
import ru.quasatec.model.Film;
import ru.quasatec.player.VideoRenderer;
import ru.quasatec.service.ZonaService;

public class TorrentHelper {
	
	/**
	 * Sent to onError by DownloadTorrentTask when downloadTorrent yields no file.
	 */
	public static final int ERROR_TORRENT_FILE_NOT_DOWNLOADED = 1;
	/**
	 * Chunk size in bytes used when copying the HTTP body into the cached .torrent file.
	 */
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * start() calls onStarting on the caller's thread; DownloadTorrentTask calls onDownloaded,
	 * onStarted and onError on the UI thread; the status and video threads call the progress,
	 * ready, finished and buffering callbacks from background threads.
	 */
	public interface OnTorrentStateListener {
		public void onStarting(Film film);
		public void onDownloaded(Film film);
		public void onStarted(Film film);
		public void onFinished(Film film);
		public void onVideoReady(Film film);
		public void onError(int errorCode, String errorMessage);
		public void onPaused(Film film);
		/**
		 * A report of a completed download passes zero piece count and length and an empty array;
		 * otherwise downloadedPieces is the sorted array from getDownloadedPieces.
		 */
		public void onUpdateProgress(long size, long downloadedSize, int pieceCount, int pieceLength, int[] downloadedPieces);
		public void onBufferingStart(Film film, int duration);
		public void onBufferingEnd(Film film, int duration, long bufferSize);
	}
	
	
	
	/**
	 * Keyed by film id, or by id plus current episode for serials, so each episode of a serial
	 * gets its own helper.
	 */
	private static Map<String, TorrentHelper> instances = new HashMap<String, TorrentHelper>();
	
	private Context mContext;
	private File mMoviesFolder;
	private Film mFilm;
	private LibTorrent mLibTorrent;
	private ZonaApplication mApplication;
	private ZonaDatabase mZonaDatabase;
	private OnTorrentStateListener mTorrentStateListener;
	/**
	 * Name that the native library uses for the added torrent; most library calls take it, and it
	 * stays null until it is resolved from the torrent file.
	 */
	private String mTorrentFileContentName;
	/**
	 * Both buffer fields come from SetVideoSequence and stay -1 until the torrent has been added.
	 */
	private long mMinReadyBuffer = -1;
	private long mEndBufferSize = -1;
	/**
	 * These two are filled as a side effect of getDownloadedPieces and stay zero until its first
	 * successful parse.
	 */
	private int mPiecesCount = 0;
	private int mPieceLength = 0;
	private Thread mStatusThread;
	private VideoTorrentThread mVideoTorrentThread;
	private File mVideoFile;
	/**
	 * Volatile because the UI side writes it while the status thread reads it as its loop
	 * condition.
	 */
	private volatile boolean mStarted = false;
	/**
	 * Set by initVideoDownload; while it is zero, the offset and readiness methods return 0 and
	 * false.
	 */
	private int mTotalDuration;
    private boolean mIsSerial = false;
    /**
     * Records that onVideoReady has been sent for the current run so the status thread does not
     * repeat it.
     */
    private boolean mReady = false;
    /**
     * Latches once downloaded bytes reach mEndBufferSize; films then switch to sequential
     * download.
     */
    private boolean mEndDownloaded = false;
	private boolean mVideoInited = false;
	/**
	 * True between an announced buffering start and its matching end.
	 */
	private boolean mBufferingStarted = false;
	/**
	 * Piece range of the target file; only setupBorders sets it, so for films it stays 0..0.
	 */
	private int mFirstPiece = 0;
	private int mLastPiece = 0;
	
	/**
	 * Byte offset and size of the target file within the torrent's data, set by setupBorders for
	 * serials; for films the offset stays zero, so byte positions start at the torrent's first
	 * byte.
	 */
	private long mFileOffset = 0;
	private long mFileSize = 0;
	
	/**
	 * A seek target set by fireBufferingStart; while it is set, the video thread uses
	 * mRequestedDuration instead of the player position.
	 */
	private boolean mNewDurationRequested = false;
	private int mRequestedDuration = 0;
	
	/**
	 * Takes the shared library instance from the service. If the film has no torrent file path
	 * yet, assigns one in the app's external files dir named by the MD5 of the film id and saves
	 * it, so the path stays the same across launches.
	 */
	private TorrentHelper(Context context, Film film) {
		mContext = context;
		mFilm = film;
		mIsSerial = film.isSerial();
		mApplication = (ZonaApplication) context.getApplicationContext();
		mZonaDatabase = mApplication.getZonaDatabase();
		mLibTorrent = ZonaService.getLibTorrent();
	    
		// Video data is stored under the public Movies directory, which is also the root used by
		// the folder check in onPostExecute.
		mMoviesFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
		
		if(mFilm.getTorrentFile() == null) {
			String torrentFileName = getMd5Hash(mFilm.getId().toString()) + ".torrent";
			File torrentFile = new File(mContext.getExternalFilesDir(null), torrentFileName);
			mFilm.setTorrentFile(torrentFile.getPath());
			mZonaDatabase.updateFilm(mFilm);
			System.out.println(mFilm.getTorrentFile());
		}
		
	}
	
	/**
	 * Returns the cached helper for the film's key and creates one on first use; a null film gives
	 * null, and a null context with no cached entry also gives null. Example: serial id 42 with
	 * current episode "3" gives key "423".
	 */
	public static synchronized TorrentHelper wrap(Context context, Film film) {
		String key = "";
		if(film != null) {
			if(film.isSerial()) {
				key = film.getId().toString() + film.getCurrentEpisode();
			}
			else key = film.getId().toString();
		}
		
		if(film != null && context != null && !instances.containsKey(key)) {
			instances.put(key, new TorrentHelper(context, film));
		}
			
		
		return (film != null) ? instances.get(key) : null;
	}
	
	/**
	 * Pauses every cached helper; pause does nothing for helpers that are not started.
	 */
	public static void pauseAll() {
		System.out.println("Invoke pause for all torrents: " + instances.size() + " torrent(s)" );
		for(String key : instances.keySet()) {
			TorrentHelper instance = instances.get(key);
			instance.pause();
		}
	}
	
	public void setOnTorrentStateListener(OnTorrentStateListener l) {
		this.mTorrentStateListener = l;
	}
	
	public void unsetTorrentStateListener() {
		this.mTorrentStateListener = null;
	}
	
	/**
	 * Returns whether a run is in progress. If already started, it repeats onStarted and clears
	 * mReady so the status thread sends onVideoReady again. A downloaded film is reported finished
	 * at once and false is returned. Otherwise the download link is resolved and
	 * DownloadTorrentTask runs, and true is returned before the torrent is actually added.
	 * onStarting fires on every call.
	 */
	public boolean start() {
		boolean result = false;
		if(mTorrentStateListener != null) {
			mTorrentStateListener.onStarting(mFilm);
		}
		
		if(!mStarted) {
			// Set before the async work so a second start() during the fetch does not launch
			// another task.
			mStarted = true;
			
			JSONObject torrentData = mFilm.getTorrentData();
			
			System.out.println("Starting torrent helper: " + mFilm.getName());
			
			if(mFilm.isDownloaded() && !mIsSerial) {
				System.out.println("Torrent already downloaded: " + mFilm.getName());
				if(mTorrentStateListener != null) {
					mTorrentStateListener.onUpdateProgress(getTotalSize(), getDownloadedSize(), 0, 0, new int[0]);
					mTorrentStateListener.onVideoReady(mFilm);
					mTorrentStateListener.onFinished(mFilm);
				}
				mStarted = false;
				result = mStarted;
			}
			else {
				
				try {
					String torrentUrl;
					if(mIsSerial) {
						// For serials the link comes from the per-episode pathData, and the cache
						// path is keyed by the MD5 of the URL instead of the film id.
						torrentUrl = mFilm.getPathData().getJSONObject(mFilm.getCurrentEpisode()).getString("torrent_download_link");
						// each torrent of a serial is cached in its own file
						mFilm.setTorrentFile(new File(mContext.getExternalFilesDir(null), getMd5Hash(torrentUrl) + ".torrent").getPath());
					}
					else {
						torrentUrl = torrentData.getString("torrent_download_link");
					}
					// downloadTorrent runs on a background thread, and onPostExecute continues on
					// the UI thread.
					new DownloadTorrentTask().execute(torrentUrl);
				} catch (JSONException e) {
					e.printStackTrace();
					// A bad JSON entry leaves the helper not started, so a later start() retries;
					// no listener event is sent.
					mStarted = false;
				}
				
				result = mStarted;
			}
		}
		else {
			if(mTorrentStateListener != null) {
				mTorrentStateListener.onStarted(mFilm);
				mReady = false;
			}
			result = mStarted;
		}
		
		return result;
	}
	
	/**
	 * Clearing mStarted also ends the status thread on its next loop check. The library's result
	 * is returned only when the torrent name is known; otherwise false is returned although
	 * onPaused still fires.
	 */
	public boolean pause() {
		boolean paused = false;
		if(mStarted) {
			System.out.println("Torrent already started, we can stop it.");
			mStarted = false;
			if(mTorrentFileContentName != null)
				paused = mLibTorrent.PauseTorrent(mTorrentFileContentName);
			if(mTorrentStateListener != null) {
				mTorrentStateListener.onPaused(mFilm);
			}
		}
		
		return paused;
	}
	
	/**
	 * Removes the torrent from the library if it is present there (state -1 means it is not),
	 * deletes the video file, the torrent file and the database row, and drops this helper from
	 * the cache, so a later wrap builds a fresh one.
	 */
	public synchronized boolean delete() {
		if(mTorrentFileContentName == null) {
			// Resolved from the torrent file when this helper never got as far as adding the
			// torrent.
			mTorrentFileContentName = mLibTorrent.GetTorrentName(mFilm.getTorrentFile());
		}
        
        if(mTorrentFileContentName != null) {
        	
        	if(mLibTorrent.GetTorrentState(mTorrentFileContentName) != -1) 
        		mLibTorrent.RemoveTorrent(mTorrentFileContentName);
        }
        if(mFilm.getPath() != null) 
    		new File(mFilm.getPath()).delete();
        if(mFilm.getTorrentFile() != null)
        	new File(mFilm.getTorrentFile()).delete();
        
        mZonaDatabase.deleteFilm(mFilm.getId());
        mStarted = false;
        // instances are keyed by string ids, so drop this helper by value
        instances.values().remove(this);
        
        if(mTorrentStateListener != null) {
        	mTorrentStateListener = null;
        }
		return true;
	}
	
	/**
	 * Asks the library for the live state instead of reading mStarted: true only when the torrent
	 * file exists and the state is not seeding, finished, paused or -1.
	 */
	public boolean isStarted() {
		boolean started = false;
		if(mFilm.getTorrentFile() != null && new File(mFilm.getTorrentFile()).exists()) {
			if(mTorrentFileContentName == null) 
				mTorrentFileContentName = mLibTorrent.GetTorrentName(mFilm.getTorrentFile());
				int state = mLibTorrent.GetTorrentState(mTorrentFileContentName);
			System.out.println("IsStarted torrent state: " + state);
			started = state != TorrentState.SEEDING.ordinal() && state != TorrentState.FINISHED.ordinal()
					&& state != TorrentState.PAUSED.ordinal() && state != -1;
			
		}
		
		return started;
		
	}
	
	/**
	 * Estimate in bytes counted in whole pieces, including pieces listed in the library's queue.
	 * For serials only pieces in [mFirstPiece, mLastPiece] count; e.g. borders 10..19, piece
	 * length 1 MiB and pieces {9,10,11} give 2 MiB.
	 */
	public long getDownloadedSize() {
		
		long result;
		if(mIsSerial) {
			int pieces[] = getDownloadedPieces();
			long downloaded = 0;
			for(int i = mFirstPiece; i <= mLastPiece; i++) {
				for(int j = 0; j < pieces.length; j++) {
					if(i == pieces[j]) {
						downloaded += getPieceLength();
						break;
					}
				}
			}
			result = downloaded;
		}
		else {
			int downloadedPiecesCount = getDownloadedPieces().length;
			// The long cast keeps the product from overflowing int: 3000 pieces of 1 MiB is about
			// 3.1e9 bytes, above Integer.MAX_VALUE.
			result = (long) downloadedPiecesCount * getPieceLength(); 
		}
		
		return result;
	}
	
	/**
	 * Serials use the file size from setupBorders (0 before it runs). Films use size_bytes from
	 * the torrent metadata, then a non-zero mFileSize, and otherwise -1.
	 */
	public long getTotalSize() {
		JSONObject torrentData = mFilm.getTorrentData();
		long size = -1;
		if(mIsSerial) {
			size = mFileSize;
		}
		else if(torrentData != null) {
			size = torrentData.optLong("size_bytes", -1);
		}
		else if(mFileSize != 0) {
			size = mFileSize;
		}
		return size; 
	}
	
	public int getPiecesCount() {
		return mPiecesCount;
	}
	
	public int getPieceLength() {
		return mPieceLength;
	}
	
	public long getMinReadySize() {
		return mMinReadyBuffer;
	}
	
	public Film getFilm() {
		return mFilm;
	}

	/**
	 * Returns an empty string for every film.
	 */
	public String getNext() {
		return "";
	}
	
	/**
	 * For serials, rereads the film from the database, finds the episode after the current one in
	 * the ";"-separated list, saves it with its target filename and starts the helper for the new
	 * key. Example: "1;2;3" with current "2" moves to "3"; with current "3" it returns without
	 * changes.
	 */
	public void downloadNext() {
		if(mIsSerial) {
			System.out.println("Start downloading next movie from season");
			try {
				
				Film film = mZonaDatabase.getFilm(mFilm.getId());
				String current = film.getCurrentEpisode();
				System.out.println("Current movie - " + current);
				String episodesStr = film.getEpisodes();
				String next = null;
				String []episodes = episodesStr.split(";");
				for(int i = 0; i < episodes.length; i++) {
					// Reset on each pass, so if the current episode is not in the list, next ends
					// up equal to current.
					next = current;
					if(episodes[i].equals(current) ) {
						if(i+1 < episodes.length){
							next = episodes[i + 1];
							break;
						}
						else {
							return;
						}
					}
				}
				System.out.println("Next movie - " + next);
				film.setCurrentEpisode(next);
				JSONObject pathData = film.getPathData();
				film.setTargetFile(pathData.getJSONObject(next).getString("filename"));
				System.out.println("New target file - " + pathData.getJSONObject(next).getString("filename"));
				mZonaDatabase.updateFilm(film);
				// The new episode's key selects a different cached helper, or creates one,
				// separate from this instance.
				TorrentHelper helper = wrap(mContext, film);
				helper.start();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the library's JSON (piece_num, piece_len, "pieces", "queue"), refreshing mPiecesCount
	 * and mPieceLength, which getPieceLength depends on. Merges both arrays, drops negative queue
	 * entries and sorts: pieces [0,1] with queue [5,-1,3] give [0,1,3,5]. A null string or a parse
	 * error gives an empty array. Synchronized because both threads call it.
	 */
	public synchronized int[] getDownloadedPieces() {
		String pieces = mLibTorrent.GetDownloadQueue(mTorrentFileContentName);
		int result[] = new int[0];
		if(pieces != null) {
			try {
				JSONObject jsonPieces = new JSONObject(pieces);
				mPiecesCount = jsonPieces.getInt("piece_num");
				mPieceLength = jsonPieces.getInt("piece_len");
				JSONArray torrentPieces = jsonPieces.getJSONArray("pieces");
				JSONArray downloadingPieces = jsonPieces.getJSONArray("queue");
				
				int negatives = 0;
				for(int index = 0 ; index < downloadingPieces.length(); index++) {
					if(downloadingPieces.optInt(index,-1) < 0) 
						negatives++;
				}
				
				// a negative entry in the queue takes no slot in the result
				int arrayLength = torrentPieces.length() + downloadingPieces.length() - negatives; 
				result = new int[arrayLength];
				
				for(int i = 0; i < torrentPieces.length(); i++) {
					result[i] = torrentPieces.getInt(i);
				}
				int position = torrentPieces.length();
				for(int i = 0; i < downloadingPieces.length(); i++) {
					int downloadingPiece = downloadingPieces.optInt(i,-1);
					if(downloadingPiece >= 0) {
						result[position++] = downloadingPiece;
					}
				}
				
				Arrays.sort(result);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return result;
	}
	
	/**
	 * Serials compare the piece-based estimate with the file size; films trust the flag stored in
	 * the database.
	 */
	public boolean isDownloaded() {
		boolean downloaded = false;
		if(mIsSerial) {
			long size = getDownloadedSize();
			long totalSize = getTotalSize();
			downloaded = size >= totalSize;
		}
		else {
			downloaded = mFilm.isDownloaded();
		}
		
		return downloaded;
	}
	
	/**
	 * Average bytes per duration unit equals total size divided by total duration, truncated to
	 * int. Example: 700,000,000 bytes over 7000 gives 100,000, so duration 60 maps to 6,000,000
	 * plus mFileOffset.
	 */
	public long getOffsetForDuration(int duration) {
		long offset = 0;
		if(mTotalDuration != 0) {
			int bitrate = (int)(getTotalSize() / mTotalDuration);
			offset = (long) bitrate * duration + mFileOffset;
		}
		
		return offset;
	}
	
	/**
	 * Ready when the piece holding the offset and the next four are present; any of those that lie
	 * past the total size count as present. The first hasPieces call refreshes the piece length
	 * that the later checks use.
	 */
	public boolean isReadyForDuration(int duration) {
		boolean result = false;
		if(mTotalDuration != 0) {
			int bitrate = (int)(getTotalSize() / mTotalDuration);
			long offset = (long) bitrate * duration + mFileOffset;
			boolean firstPiece = hasPieces(offset);
			boolean nextPiece = true;
			boolean thirdPiece = true;
			boolean fourPiece = true;
			boolean fivePiece = true;
			if(getPieceLength() + offset < getTotalSize()) {
				nextPiece = hasPieces(offset + getPieceLength());
			}
			if(getPieceLength() * 2 + offset < getTotalSize()) {
				thirdPiece = hasPieces(offset + getPieceLength() * 2);
			}
			if(getPieceLength() * 3 + offset < getTotalSize()) {
				fourPiece = hasPieces(offset + getPieceLength() * 3);
			}
			if(getPieceLength() * 4 + offset < getTotalSize()) {
				fivePiece = hasPieces(offset + getPieceLength() * 4);
			}
			result = firstPiece && nextPiece && thirdPiece && fourPiece && fivePiece;
		}
		return result;
	}
	
	/**
	 * offset is an absolute byte position in the torrent; integer division by the piece length
	 * gives the index, which is then searched linearly.
	 */
	public boolean hasPieces(long offset) {
		int pieces[] = getDownloadedPieces();
		int index = (int)((offset) / getPieceLength()); 
		boolean result = false;
		for(int i = 0; i < pieces.length; i++) {
			if(pieces[i] == index) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * True only if every piece from 0 up to the one holding mFileOffset + offset is present. The
	 * sorted array must then start 0,1,2,…: [0,1,2,4] passes for index 2 and fails for index 3.
	 */
	public boolean hasAllPieces(long offset) {
		int pieces[] = getDownloadedPieces();
		int index = (int)((mFileOffset + offset) / getPieceLength());
		boolean result = false;
		if(pieces.length > index) {
			result = true;
			for(int i = 0; i <= index; i++) {
				if(pieces[i] != i) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public void setTotalDuration(int totalDuration) {
		this.mTotalDuration = totalDuration;
	}
	
	public int getTotalDuration() {
		return this.mTotalDuration; 
	}
	
	/**
	 * If the remaining bytes fit within the end buffer, the whole duration is playable; otherwise
	 * (downloaded − end buffer) / bitrate. Example: total 700,000,000, downloaded 300,000,000, end
	 * buffer 20,000,000 and bitrate 100,000 give 2800. The second branch needs a non-zero
	 * mTotalDuration.
	 */
	public int getMaxDuration() {
		long size = getDownloadedSize();
		long totalFileSize = getTotalSize();
		long endBufferSize = mEndBufferSize;
		int duration = 0;
		if(totalFileSize - size <= endBufferSize) {
			duration = mTotalDuration;
		}
		else {
			int bitrate = (int)(getTotalSize() / mTotalDuration);
			duration = (int)((size - endBufferSize) / bitrate);
		}
		
		return duration; 
	}
	
	/**
	 * Requests the piece at the position plus up to five following ones, never past index
	 * mPiecesCount − 1. With 100 pieces, first piece 97 requests [97,98,99] and first piece 10
	 * requests [10..15]. Needs a non-zero total duration and a known piece length.
	 */
	public void downloadFromDuration(int duration) {
		int bitrate = (int)(getTotalSize() / mTotalDuration);
		long offset = (long) bitrate * duration + mFileOffset;
		int firstPiece = (int)(offset / getPieceLength());
		
		
		int piecesCount = 0;
		
		while( firstPiece + piecesCount < getPiecesCount() - 1 &&  piecesCount < 5) {
			piecesCount++;
		}
		
		int pieces[] = new int[piecesCount + 1];
		for(int i = 0; i <= piecesCount; i++) {
			pieces[i] = firstPiece + i;
		}
		
		downloadPieces(pieces);

	}
	
	/**
	 * The library receives the indices for this torrent name.
	 */
	public void downloadPieces(int[] pieces) {
		String pieceNumbers = "";
		for( int piece : pieces) {
			pieceNumbers += piece + " ";
		}
		mLibTorrent.downloadPieces(mTorrentFileContentName, pieces);
	}
	
	public boolean isVideoInited() {
		return this.mVideoInited; 
	}
	
	/**
	 * Runs once per session, only after the status thread has reported the video ready and only
	 * with a non-zero duration; otherwise it returns quietly, so callers may retry.
	 * stopVideoDownload clears the once-flag.
	 */
	public void initVideoDownload(VideoRenderer videoRenderer, int totalDuration) {
		if(!mVideoInited && totalDuration != 0) {
			if(mReady) {
				System.out.println("Init video download mode with total duration: " + totalDuration);
				setTotalDuration(totalDuration);
				mVideoInited = true;
				mVideoTorrentThread = new VideoTorrentThread(videoRenderer);
				mVideoTorrentThread.start();
				System.out.println("Video thread started");
			}
			
		}
	}
	
	/**
	 * Asks the video thread to stop at its next loop check and clears mStarted, which also ends
	 * the status thread. Buffering that was announced is closed with a zero end event so the
	 * listener is not left waiting.
	 */
	public void stopVideoDownload() {
		System.out.println("Stop video download mode");
		mVideoInited = false;
		mNewDurationRequested = false;
		mStarted = false;
        mReady = false;
		if(mVideoTorrentThread != null) {
			mVideoTorrentThread.requestStop();
		}
		if(mBufferingStarted) {
			if(mTorrentStateListener != null) {
				// Cleared only when a listener receives the end event.
				mBufferingStarted = false;
				mTorrentStateListener.onBufferingEnd(mFilm, 0,0);
			}
		}
	}
	
	/**
	 * With mNewDurationRequested set, the video thread checks readiness at this position, skips
	 * its own onBufferingStart and reports the byte offset when buffering ends.
	 */
	public void fireBufferingStart(int duration) {
		mNewDurationRequested = true;
		mRequestedDuration = duration;
		if(mTorrentStateListener != null) {
			mBufferingStarted = true;
			mTorrentStateListener.onBufferingStart(mFilm, duration);
		}
	}
	
	public void fireBufferingEnd(int duration) {
		mNewDurationRequested = false;
		mRequestedDuration = 0;
		if(mTorrentStateListener != null) {
			// Reports the byte offset that matches the given position.
			mTorrentStateListener.onBufferingEnd(mFilm, duration, getOffsetForDuration(duration));
		}
	}
	
	/**
	 * Runs on the AsyncTask background thread. Reuses the .torrent at the film's path if it
	 * exists. Otherwise it saves the HTTP body there, or, for magnet links, lets the library fetch
	 * metadata into the files dir and stores the returned path on the film. Returns null on IO
	 * failure.
	 */
	private File downloadTorrent(String url) {
		System.out.println("Torrent URL: " + url);
		File file = null;
		try {
			if (mContext != null) {
				File cacheDir = mContext.getExternalFilesDir(null);
		        
		        File noMedia = new File(cacheDir, ".nomedia");
		        // A .nomedia file tells the Android media scanner to skip this directory.
		        if(!noMedia.exists()) {
		        	noMedia.createNewFile();
		        }
				
		        if (cacheDir != null) {
		        	file = new File(mFilm.getTorrentFile());
		            // not cached yet - fetch it
		            if (!file.exists()) {
		            	// Any URL not starting with "magnet" is fetched over HTTP.
		            	if(!url.startsWith("magnet")) {
			            	InputStream inputStream = fetch(url);
			        		file.createNewFile();
			        		Log.d(ZonaApplication.TAG, "Save torrent to file: " + file.getAbsolutePath());
			        		
			        		OutputStream outputStream = new FileOutputStream(file);
		
			        		byte[] buffer = new byte[BUFFER_SIZE];
			        		int count;
			        		boolean saved = false;
			        		try {
			        			while ((count = inputStream.read(buffer)) != -1) {
			        				outputStream.write(buffer, 0, count);
			        			}
			        			outputStream.flush();
			        			saved = true;
			        		} finally {
			        			outputStream.close();
			        			inputStream.close();
			        			// a partial file would pass for the cached torrent later
			        			if(!saved) file.delete();
			        		}
		            	}
		            	else {
		            		
		            		System.out.println("Download torrent metadata from magnet to dir: " + cacheDir.getPath() + " with url: " + url);
		            		String downloadedFile = mLibTorrent.AddTorrentMagnet(cacheDir.getPath(), url, 2);
		            		System.out.println("Downloaded torrent file: " + downloadedFile);
		            		mFilm.setTorrentFile(downloadedFile);
		            		mZonaDatabase.updateFilm(mFilm);
		            		// A null or empty path from the library yields null, which
		            		// onPostExecute reports as an error.
		            		if(downloadedFile != null && downloadedFile.length() != 0) {
		            			file = new File(downloadedFile);
		            		}
		            		else {
		            			file = null;
		            		}
		            		
		            	}
		            }
		            // it hit cache - return file immediately
		            else {
		            	Log.d(ZonaApplication.TAG, "Hit to disk cache with file name: " + file.getName());
		            }
		        }
			} else Log.w(ZonaApplication.TAG, "Can't detect context, disk cache will be disabled");
		}
		catch (MalformedURLException e) {
			Log.e(ZonaApplication.TAG, "Torrent download failed", e);
			file = null;
		} catch (IOException e) {
			Log.e(ZonaApplication.TAG, "Torrent download failed", e);
			file = null;
		}
		return file;
	}
	
	/**
	 * Makes one GET with a new DefaultHttpClient per call; a non-200 status throws IOException,
	 * which downloadTorrent treats as failure. The caller closes the returned stream.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		System.out.println("Request by url: " + urlString);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpGet request = new HttpGet(urlString);

		HttpResponse response = httpClient.execute(request);
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Torrent request failed: " + response.getStatusLine());
		}
	    return response.getEntity().getContent();
	}
	
	/**
	 * Lowercase hex MD5 of the text in the platform default charset, left-padded to 32 characters
	 * because BigInteger drops leading zeros: a digest starting with byte 0x0a prints 31 digits
	 * and gets one "0". Returns null for null or empty input.
	 */
	private static String getMd5Hash(String text) {
		String result = null;
		if(text != null && text.length() != 0) {
			try{
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buffer = md.digest(text.getBytes());
				BigInteger bi = new BigInteger(1, buffer);
				result = bi.toString(16);
				while(result.length() < 32) {
					result = "0" + result;
				}
			} catch (NoSuchAlgorithmException ex) {
				Log.e("MD5", ex.getLocalizedMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Polls every 500 ms while mStarted holds: checks that the film still exists, marks the film
	 * finished when the estimate reaches the total, reports progress, sends onVideoReady once the
	 * library says the target range is ready, switches films to sequential download, and handles
	 * the finished or seeding state. pause, stopVideoDownload and the finish paths end it.
	 */
	class TorrentStatusThread extends Thread {
		
		public TorrentStatusThread() {
			super("TorrentStatusThread");
		}
		
		public void run() {
			while (mStarted) {
				
				try {
					sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// A missing file alone does not stop polling; only a row that is also gone from
				// the database, as delete() leaves it, does.
				if(mFilm.getPath() != null && !new File(mFilm.getPath()).exists()) {
					System.out.println("Movie file is not exist. Start checking DB.");
					Film film = mZonaDatabase.getFilm(mFilm.getId());
					if(film == null) {
						System.out.println("Movie doesn't exists in DB. Stop status thread.");
						mStarted = false;
						// Returns to the loop condition, which is now false, so the thread exits.
						continue;
					}
					else {
						System.out.println("Movie exists in DB. Do nothing.");
					}
				}
				if (getTotalSize() <= getDownloadedSize()) {
					System.out.println("Total size equals downloaded (total size - " + getTotalSize() + ")");
					
					mFilm.setDownloaded(true);
					mZonaDatabase.updateFilm(mFilm);
					mStarted = false;
					if (mTorrentStateListener != null) {
						mTorrentStateListener.onUpdateProgress(getTotalSize(), getDownloadedSize(), 0, 0, new int[0]);
						if(!mReady) {
							mReady = true;
							mTorrentStateListener.onVideoReady(mFilm);
						}
						mTorrentStateListener.onFinished(mFilm);
					}
					
					if(mTorrentFileContentName != null) {
						// Serials are not paused here, because the same torrent may serve other
						// episodes.
						if(!mIsSerial)
							mLibTorrent.PauseTorrent(mTorrentFileContentName);
					}
				}
				
				if(mTorrentStateListener != null) mTorrentStateListener.onUpdateProgress(getTotalSize(), getDownloadedSize(), mPiecesCount, mPieceLength, getDownloadedPieces());
				System.out.println("Video ready: " + mLibTorrent.isVideoReady(mTorrentFileContentName, mFirstPiece, mLastPiece) + "( first: " + mFirstPiece +" last: " + mLastPiece + ")");
				boolean videoReady = (mTorrentFileContentName != null && 
						mLibTorrent.isVideoReady(mTorrentFileContentName, mFirstPiece, mLastPiece)); 
				if(!mReady && videoReady) {
					
					if(mTorrentStateListener != null) {
						// mReady is set only when a listener is attached, so a listener attached
						// later still receives onVideoReady.
						mReady = true;
						System.out.println("Video alredy ready");
						mTorrentStateListener.onVideoReady(mFilm);
					}
				}
				System.out.println("Video state: " + mLibTorrent.GetTorrentState(mTorrentFileContentName));
				
				// Only films, and only before a video thread exists, are switched to sequential
				// download after the end buffer is done.
				if(!mFilm.isSerial() && mEndDownloaded && mVideoTorrentThread == null) {
					System.out.println("set sequental download");
					mLibTorrent.SetSequentalDownload(mTorrentFileContentName, true);
				}
				
				if(mTorrentFileContentName != null) {
					int state = mLibTorrent.GetTorrentState(mTorrentFileContentName);
					// In the finished or seeding state, a serial stops polling either way. If the
					// estimate is still below the total, this pass ends early; otherwise the film
					// is marked downloaded and finish is reported.
					if((state == TorrentState.FINISHED.ordinal() || state == TorrentState.SEEDING.ordinal())&& mTorrentStateListener != null) {
						if(mFilm.isSerial()) {
							mStarted = false;
						}
						
						if(getDownloadedSize() < getTotalSize()) {
							continue;
						}
						else {
							mStarted = false;
						}
						if(!mFilm.isDownloaded()) {
							System.out.println("Total size equals downloaded (by torrent state)");
							mFilm.setDownloaded(true);
							mZonaDatabase.updateFilm(mFilm);
						}
						mTorrentStateListener.onUpdateProgress(getTotalSize(), getDownloadedSize(), 0, 0, new int[0]);
						if(!mReady) {
							mReady = true;
							mTorrentStateListener.onVideoReady(mFilm);
						}
						mTorrentStateListener.onFinished(mFilm);
					}
					// Compared with the end buffer size that SetVideoSequence set before this
					// thread was started.
					if(getDownloadedSize() >= mEndBufferSize && !mEndDownloaded) {
						mEndDownloaded = true;
					}
				}

			}
		}
	}
	
	/**
	 * Every 700 ms it takes the position (the requested seek or the player's current position). If
	 * the download is complete it closes any open buffering and exits; otherwise it switches
	 * buffering state using isReadyForDuration and requests the pieces at that position again.
	 */
	class VideoTorrentThread extends Thread {
		
		private VideoRenderer mVideoRenderer;
		/**
		 * Volatile because requestStop is called from another thread.
		 */
		private volatile boolean mStopped = false;
		
		public VideoTorrentThread(VideoRenderer videoRenderer) {
			super("VideoTorrentThread");
			mVideoRenderer = videoRenderer;
		}
		
		public void requestStop() {
			System.out.println("Video torrent stop requested. ");
			mStopped = true;
		}
		
		public void run() {
			while(!mStopped) {
				int duration = 0;
				if(mNewDurationRequested) {
					duration = mRequestedDuration;
				}
				else {
					duration= mVideoRenderer.nativePlayerDuration(); 
				}
				// Once everything is downloaded, no more readiness checks will run, so open
				// buffering is closed before exit.
				if(isDownloaded()) {
					if(mBufferingStarted) {
						if(mTorrentStateListener != null) {
							long bufferSize = 0;
							if(mNewDurationRequested) {
								bufferSize = getOffsetForDuration(duration);
								 
							}
							mBufferingStarted = false;
							mNewDurationRequested = false;
							mRequestedDuration = 0;
							mTorrentStateListener.onBufferingEnd(mFilm, duration, bufferSize);
						}
					}
					mStopped = true;
					break;
				}
				boolean ready = isReadyForDuration(duration);
				if(!ready && !mBufferingStarted) {
					if(mTorrentStateListener != null) {
						mBufferingStarted = true;
						// A seek has already sent onBufferingStart through fireBufferingStart, so
						// only player stalls send it here.
						if(!mNewDurationRequested)
							mTorrentStateListener.onBufferingStart(mFilm, duration);
					}
				}
				else if(ready && mBufferingStarted) {
					if(mTorrentStateListener != null) {
						long bufferSize = 0;
						// The buffer size carries the byte offset only for seeks; for stalls it is
						// 0.
						if(mNewDurationRequested) {
							bufferSize = getOffsetForDuration(duration);
							
						}
						
						mBufferingStarted = false;
						mNewDurationRequested = false;
						mRequestedDuration = 0;
						
						if(mTorrentStateListener != null) mTorrentStateListener.onUpdateProgress(getTotalSize(), getDownloadedSize(), mPiecesCount, mPieceLength, getDownloadedPieces());
						
						mTorrentStateListener.onBufferingEnd(mFilm, duration, bufferSize);
					}
				}
				
				// Runs even when ready, so the pieces ahead of playback are requested again as the
				// position advances.
				downloadFromDuration(duration);
				
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					// An interrupt ends the thread.
					break;
				}
			}
		}
	}
	
	/**
	 * onPostExecute, on the UI thread, adds the torrent, applies serial borders, resumes it,
	 * enables the video sequence, chooses the video file and starts the status thread.
	 * setupBorders must run before AddTorrent so the episode's pieces are passed, and the name
	 * must be resolved before ResumeTorrent and getTorrentFileIndex use it.
	 */
	class DownloadTorrentTask extends AsyncTask<String, Void, File> {
		@Override
		protected File doInBackground(String... params) {
			return downloadTorrent(params[0]);
		}
		
		@Override
		protected void onPostExecute(File file) {
			if(file == null) {
				mStarted = false;
				if(mTorrentStateListener != null) {
					mTorrentStateListener.onError(ERROR_TORRENT_FILE_NOT_DOWNLOADED, "Не удалось получить torrent файл для фильма");
				}
				return;
			}
			
			if(mTorrentStateListener != null) {
				mTorrentStateListener.onDownloaded(mFilm);
			}
			try {
				
				System.out.println("Torrent files:");
				JSONObject obj = new JSONObject( mLibTorrent.GetTorrentFileData(mFilm.getTorrentFile()));
				System.out.println(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mIsSerial) {
				// Borders come from the torrent metadata before the torrent is added, so
				// AddTorrent receives the episode's piece range.
				setupBorders(mFilm.getTargetFile());
			}
			
			boolean result = mLibTorrent.AddTorrent(mMoviesFolder.getPath(), mFilm.getTorrentFile(), StorageMode.SPARCE.ordinal(), mFirstPiece, mLastPiece);
			
			System.out.println("Torrent added - " + result + " with first piece: " + mFirstPiece + " and last piece: " + mLastPiece);
			mTorrentFileContentName = mLibTorrent.GetTorrentName(mFilm.getTorrentFile());
			
			if(mIsSerial && !result) {
				// When AddTorrent returns false for a serial, the borders are applied to the
				// existing torrent name instead, and onStarted is still sent.
				mLibTorrent.setupBoundaries(mTorrentFileContentName, mFirstPiece, mLastPiece);
			}
			
			if(mTorrentStateListener != null && (result || mIsSerial)) {
				mTorrentStateListener.onStarted(mFilm);
			}
			
			mLibTorrent.ResumeTorrent(mTorrentFileContentName);
			// The result serves as both the end buffer size and the minimum ready buffer.
			mEndBufferSize = mLibTorrent.SetVideoSequence(mTorrentFileContentName);
			mMinReadyBuffer = mEndBufferSize;
			
			String filePaths = mLibTorrent.GetTorrentFiles(mTorrentFileContentName);
			System.out.println("Torrent file data - " + filePaths);
				
			String fileName = "";
			
			if(filePaths != null && filePaths.length() != 0) {
				
				if(mIsSerial) {
					String[] files = filePaths.split("\n");
					System.out.println("Detected serial. Files in torrent: " + files.length);
					// An index of -1 leaves fileName empty, so videoFile becomes the movies folder
					// itself, which isInsideFolder accepts.
					int fileIndex = getTorrentFileIndex(mFilm.getTargetFile());
					if(fileIndex >= 0) {
						fileName = files[fileIndex].trim();
						
						byte[] priorities = new byte[files.length];
						
						Arrays.fill(priorities, (byte)0);
						priorities[fileIndex] = 0x07;
					}
					
				}
				else {
					String[] files = filePaths.split("\n");
					fileName = files[0].trim();
				}
				System.out.println("Target video file name: " + fileName);
				File videoFile = new File(mMoviesFolder, fileName);
				// A torrent path such as "../x" would resolve outside the movies folder; the run
				// then ends with onPaused and no status thread is started.
				if(!isInsideFolder(mMoviesFolder, videoFile)) {
					Log.w(ZonaApplication.TAG, "Video file is outside of movies folder: " + fileName);
					if(mTorrentStateListener != null) {
						mTorrentStateListener.onPaused(mFilm);
					}
					return;
				}
				mVideoFile = videoFile;
				
				// Serials overwrite the path for each episode; films keep a path they already
				// have.
				if(mFilm.getPath() == null || mIsSerial) { 
					mFilm.setPath(mVideoFile.getPath());
					mZonaDatabase.updateFilm(mFilm);
				}
				mStatusThread = new TorrentStatusThread();
				mStatusThread.start();
			}
			else {
				if(mTorrentStateListener != null) {
					mTorrentStateListener.onPaused(mFilm);
				}
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks. The separator after the prefix keeps "/Movies2/x"
	 * from matching "/Movies". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Reads the library's file list, one path per line, and returns the first index whose last "/"
	 * segment equals the film's target file, or -1. Needs mTorrentFileContentName to be set.
	 */
	private int getTorrentFileIndex(String fileName) {
		String filePaths = mLibTorrent.GetTorrentFiles(mTorrentFileContentName);
		String[] files = filePaths.split("\n");
		int result = -1;
		for(int i = 0; i < files.length; i++) {
			String[] paths = files[i].trim().split("/");
			String file = paths[paths.length-1];
			System.out.println("Check file: " + file + " with target file: " + mFilm.getTargetFile());
			if(file.trim().equals(mFilm.getTargetFile())) {
				result = i;
				break;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Finds the file entry whose last path segment equals the target file and derives its piece
	 * range. With piece length 4,194,304, offset 10,000,000 and size 5,000,000, the first piece is
	 * 2 and the last is 14,999,999 / 4,194,304 = 3. With no match, the borders stay unchanged.
	 */
	private void setupBorders(String fileName) {
		System.out.println("Setup file border for file: " + fileName);
		try {
			JSONObject obj = new JSONObject( mLibTorrent.GetTorrentFileData(mFilm.getTorrentFile()));
			JSONArray files = obj.getJSONArray("files");
			obj.getInt("piece_num");
			int pieceLength = obj.getInt("piece_len");
			for(int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				String[] paths = file.getString("path").trim().split("/");
				String serialFileName = paths[paths.length-1];
				System.out.println("Check file: " + serialFileName + " with target file: " + mFilm.getTargetFile());
				if(serialFileName.trim().equals(mFilm.getTargetFile())) {
					long offset = file.getLong("offset");
					long size = file.getLong("size");
					mFirstPiece = (int)(offset / pieceLength + (offset % pieceLength >= 0 ? 0 : -1));
					mLastPiece = (int)((offset + size - 1)/ pieceLength);
					mFileOffset = offset;
					// This size becomes getTotalSize for serials.
					mFileSize = size;
					System.out.println("Init borders with first piece: " + mFirstPiece + "  last piece: " + mLastPiece + " file offset: " + mFileOffset + " file size: " + mFileSize);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
