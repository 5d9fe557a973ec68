/*
 * Runs the torrent session in the background and reports on it. When the service is created it
 * reads the speed limits and the incoming port from the default shared preferences, configures the
 * single static LibTorrent, and starts a ServiceWorker thread. That worker polls the session
 * status text about once a second. It posts notification updates and connection checks to
 * mHandler, so they run on the thread that created the service. checkConnectionState pauses the
 * session on a mobile network when use_3g is off, resumes it on WiFi after such a pause, and
 * reports each state change to the registered listeners. onDestroy asks the worker to stop, aborts
 * the session and drops every listener.
 */
package ru.quasatec.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.quasatec.MainActivity;
import ru.quasatec.R;
import ru.quasatec.ZonaApplication;
import ru.quasatec.ZonaApplication.ConnectionState;
import ru.quasatec.libtorrent.LibTorrent;

public class ZonaService extends Service {
    public static final String TAG = ZonaService.class.getSimpleName();       
    /**
     * One session object per process, shared by every service instance and reachable through
     * getLibTorrent without binding; onCreate configures it and onDestroy aborts it.
     */
    private static final LibTorrent mLibTorrent = new LibTorrent();
    /**
     * Holds the most recently created service; getInstance returns null until the first onCreate
     * has run.
     */
    private static ZonaService mInstance = null;
    private NotificationManager mNotificationManager;
    private PendingIntent mIntent;
    private Notification mNotification;
    public static ZonaService getInstance() {
    	return mInstance;
    }
    /**
     * Returned by onBind so that clients in the same process can call the service's public methods
     * directly, for example to register connection listeners.
     */
    public class LocalBinder extends Binder {
        public ZonaService getService() {
            return ZonaService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    private int mStartId = 0;
    /**
     * Created while the service object is constructed, so it posts to that thread's looper, which
     * is the main thread on Android.
     */
    private Handler mHandler = new Handler();

    private ServiceWorker mServiceWorker = new ServiceWorker();    
    private Thread	mServiceThread = null;
    
    /**
     * Starts as NOT_CONNECTED, so the first check that sees any other state notifies the
     * listeners.
     */
    private ConnectionState mLastConnectionState = ConnectionState.NOT_CONNECTED;
    private List<ConnectionStateListener> mConnectionStateListeners = new ArrayList<ConnectionStateListener>();
    /**
     * True only while checkConnectionState has paused the session on a mobile network; WiFi
     * resumes the session only when this flag is set.
     */
    private boolean mConnectionAborted = false;
    
    /**
     * A listener that returns true consumes the change, and listeners registered after it are not
     * called for that change.
     */
    public static interface ConnectionStateListener {
        public boolean onChangeState(ConnectionState state, ConnectionState oldState);
    }
    
    public void registerConnectionStateListener(ConnectionStateListener listener) {
    	mConnectionStateListeners.add(listener);
    }
    
    public void unregisterConnectionStateListener(ConnectionStateListener listener) {
    	mConnectionStateListeners.remove(listener);
    }
    
    public static LibTorrent getLibTorrent() {
        return mLibTorrent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        ZonaService.mInstance = this;
        
        Log.d(TAG, "Creating zona service");   

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotification = new Notification(R.anim.tray, getString(R.string.service_created), System.currentTimeMillis());
        mIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String downLimitText  = prefs.getString("download_limit", "0");
        String upLimitText    = prefs.getString("upload_limit", "0");
        // These defaults apply only when a key is absent; stored values that are empty or
        // non-numeric are handled by the parsing below.
        String incomePortText = prefs.getString("income_port", "54312");
        
        // Each limit is trimmed and then parsed, and an unparsable value keeps the 0 it starts
        // with; for example, a download limit of "fast" gives 0.
        int downLimit = 0;
        try {
            if (downLimitText.trim().length() > 0) {
                downLimit  = Integer.valueOf(downLimitText.trim());
            }
        } catch (NumberFormatException ignore) {        
        }        
        
        int upLimit   = 0;        
        try {
            if (upLimitText.trim().length() > 0) {
                upLimit  = Integer.valueOf(upLimitText.trim());
            }
        } catch (NumberFormatException ignore) {        
        }  
        
        // Unlike the limits, an empty port string falls back to 54312, but a non-numeric value
        // such as "abc" throws before any assignment and leaves the port at 0.
        int incomePort   = 0;        
        try {
            if (incomePortText.trim().length() > 0) {
                incomePort = Integer.valueOf(incomePortText.trim());
            } else {
            	incomePort = 54312;
            }
        } catch (NumberFormatException ignore) {        
        }  
        
        System.out.println("Init torrent session with download limit: " + downLimit + " upload limit: " + upLimit + " income port: " + incomePort);
        
        // The session is configured before the worker thread starts, so the worker's first poll,
        // about a second later, reads a session that is already set up.
        mLibTorrent.SetSession(incomePort, upLimit, downLimit);        
        mLibTorrent.SetSessionOptions(true, true, true);

        mLibTorrent.setApplication((ZonaApplication)getApplication());

        mServiceThread = new Thread(mServiceWorker);
        mServiceThread.start();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting zona service");
        this.mStartId = startId;        
        // The flag test only chooses the log text, telling a new start apart from a redelivered
        // one.
        Log.d(ZonaApplication.TAG, "Service Starting: " + (((flags & START_FLAG_REDELIVERY) == 0)
                ? "New startId=" + mStartId
                : "Re-delivered startId=" + mStartId));
        // The notification is shown both here and in onBind, so it appears whether the service is
        // started or bound.
        this.showNotification(this.getString(R.string.service_created)); 
        // Asks the system to restart the service after it is killed and to deliver the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        this.showNotification(this.getString(R.string.service_created)); 
                
        Log.d(TAG, "Bining to zona service");
        return mBinder;
    }
    
    /**
     * Each pass sleeps about a second, reads the session status and posts its UI work to mHandler;
     * the loop continues until requestStop sets mStop.
     */
    private class ServiceWorker implements Runnable {         
        private volatile boolean mStop = false;
        
        @Override
        public void run() {     	
            while (!mStop) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String[] sessionStatus = mLibTorrent.GetSessionStatusText().split("\n");
                for (String status : sessionStatus) {
                    if (status.contains("down/rate:")) {
                        // For a line such as "down/rate: 5 MB / 12 kB/s", the first pattern
                        // removes everything from the marker through the first slash, giving "12
                        // kB/s". The second pattern keeps only the text between the marker and
                        // that slash, giving "5 MB". Text before the marker stays in both. If no
                        // slash follows the marker, neither pattern matches and both values are
                        // the whole trimmed line.
                        final String downloadRate = status.replaceAll("down/rate:.*?/(.*?)", "$1").trim();
                        final String downloadCount = status.replaceAll("(?:down/rate:)(.*?)/(.*)", "$1").trim();
                        // An empty rate leaves the previous notification text in place.
                        if (downloadRate.length() > 0) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    showNotification("Скорость: " + downloadRate + " Загружено: " + downloadCount);
                                }  
                            });                                
                        }                  
                    }
               }
                
                mHandler.post(new Runnable() {
                    public void run() {
                        checkConnectionState();    
                    }  
                });
            }

            // Posted after the loop ends, so the notification is removed on the handler's thread
            // once the worker has stopped.
            mHandler.post(new Runnable() {
                public void run() {
                    hideNotification();
                }  
            });
        }

        /**
         * mStop is volatile, so the worker sees it at its next loop check, after it finishes the
         * current sleep and poll.
         */
        public synchronized void requestStop() {
            this.mStop = true;
        }
    };
        
    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroing zona service");
        this.hideNotification();
        mServiceWorker.requestStop();        
        // The session is aborted without waiting for the worker, which ends on its own after at
        // most one more pass.
        mLibTorrent.AbortSession();     
        this.mConnectionStateListeners.clear();
        super.onDestroy();
    }
    
    /**
     * Every call uses the id R.string.service_created, so it updates one notification in place;
     * hideNotification cancels that same id.
     */
    public void showNotification(String message) {
        mNotification.setLatestEventInfo(this, getText(R.string.service_label), message, mIntent);
        this.mNotificationManager.notify(R.string.service_created, mNotification);
    }
    
    private void hideNotification() {
System.out.println("hide notification");
        this.mNotificationManager.cancel(R.string.service_created);
    }
    
    /**
     * Runs on mHandler's thread once per worker pass.
     */
    private void checkConnectionState() {
        ZonaApplication application = (ZonaApplication)getApplication();
        ConnectionState state = application.getConnectionState();
        boolean use3gNetwork =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_3g", false);
        
        // Pause torrents on mobile networks unless the user allowed 3G
        if (ConnectionState.MOBILE.equals(state) && !use3gNetwork) {            
            mLibTorrent.PauseSession();
            mConnectionAborted = true;
System.out.println("Connection losed");            
        }
        
        // For example, MOBILE with use_3g off pauses the session and sets the flag, and a later
        // WIFI check resumes it and clears the flag. WIFI with no earlier pause calls nothing.
        if (ConnectionState.WIFI.equals(state) && mConnectionAborted) {
            mConnectionAborted = false;            
            mLibTorrent.ResumeSession();
System.out.println("Connection resumed");            
        }
        
        // The stored state is updated even when a listener consumes the change, so each transition
        // is reported once.
        if (!mLastConnectionState.equals(state)) {
            for (ConnectionStateListener listener : mConnectionStateListeners) {
                if (listener.onChangeState(state, mLastConnectionState)) {
                    break;
                }
            }
            this.mLastConnectionState = state;
        }
    }   
}
