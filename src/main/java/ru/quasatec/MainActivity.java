/*
 * Main screen: an outer pager holds a film page and a serial page, and a three-tab indicator
 * drives it, with the third tab opening MyFilmActivity instead of a page. The film page nests an
 * inner pager with a category list followed by one grid per ZonaCategory. Every grid pairs an
 * EndlessFilmListAdapter with a FilmListAdapter that receives the same id list and the one shared
 * DragController. Every click on a grid item, whether handled by the grid or by the adapter's
 * listener, opens a details activity. The activity binds to ZonaService in onCreate and unbinds in
 * onDestroy. A SpaceUpdater thread polls the selected film once a second and posts size and
 * torrent state to the UI through mHandler; it is started in onCreate, restarted in onResume when
 * needed, and stopped in onPause and onDestroy.
 */
package ru.quasatec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.quasatec.adapter.CategoryListAdapter;
import ru.quasatec.adapter.EndlessFilmListAdapter;
import ru.quasatec.adapter.FilmListAdapter;
import ru.quasatec.adapter.MainPageAdapter;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.dnd.DragController;
import ru.quasatec.dnd.DragLayer;
import ru.quasatec.dnd.DragSource;
import ru.quasatec.model.Film;
import ru.quasatec.service.ZonaService;
import ru.quasatec.util.Statistics;
import ru.quasatec.util.TorrentHelper;
import ru.quasatec.util.UpdateManager;
import ru.quasatec.util.ZonaCategory;
import ru.quasatec.widget.ActionPageIndicator;
import ru.quasatec.widget.CustomFilmListViewPager;
import ru.quasatec.widget.CustomViewPager;
import ru.quasatec.widget.DropFilmPanel;
import ru.quasatec.widget.ShelfGridView;
import ru.quasatec.widget.SubMenuContainer;
import ru.quasatec.widget.TitlePageIndicator;
import ru.quasatec.widget.TrashButton;
import ru.quasatec.widget.ZonaActionBar;

public class MainActivity extends Activity {
    
    /**
     * Used as the log tag by every Log call in this activity.
     */
    public static final String TAG = MainActivity.class.getName();
    /**
     * Intent extra key holding a search query; onCreate and onNewIntent run it through the action
     * bar, and the page listener writes the current search clause under it when starting
     * MyFilmActivity.
     */
    public static final String PARAM_SEARCH = "ru.quasatec.SEARCH";

    /**
     * Binding callback for ZonaService; it keeps the bound instance and lets the endless adapter
     * field start work once the service is available.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder gives direct access to the bound service.
            mBoundService = ((ZonaService.LocalBinder)service).getService();
            System.out.println("connected to service");
            
            // Null-checked because the connection callback may arrive when no adapter has been
            // stored in this field.
            if (mEndlessFilmListAdapter != null) {
                mEndlessFilmListAdapter.init();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost unexpectedly.
            mBoundService = null;
        }
    };
    
    /**
     * Null until onServiceConnected runs and reset to null on an unexpected disconnect, so any
     * reader must check it first.
     */
    private ZonaService mBoundService;
    /**
     * Created during field initialisation, when the activity is built on the main thread, so
     * runnables posted from SpaceUpdater run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Two-step exit flag: the first back press sets it and the second one exits; onCreate and
     * onResume clear it.
     */
    private boolean mPrepareExit = false;
    private long mLastSelectedMyFilmId;
    private SubMenuContainer mSubMenuContainer;
    private ActionPageIndicator mTabPageIndicator;
    /**
     * Read by SpaceUpdater from its background thread; while it is null the poll loop only sleeps.
     */
    private Gallery mFilmsGallery;
    /**
     * Cleared on each resume.
     */
    private View mLastGalleryView;     
    /**
     * The drag listener only toggles this button when it is non-null.
     */
    private TrashButton mTrashButton;
    /**
     * Inflated once with no parent; it is attached to mMainPanel when a drag starts on outer page
     * 0 and detached one second after the drag ends.
     */
    private DropFilmPanel mDropFilmPanel;
    private FilmListAdapter mFilmListAdapter;
    private EndlessFilmListAdapter mEndlessFilmListAdapter;
    /**
     * Outer page 0, holding the inner category/film pager; onSearch looks the inner pager up
     * through it.
     */
    private ViewGroup mFilmListPager;
    /**
     * The size container, labels, progress bar and torrent button below are refreshed by
     * SpaceUpdater's posted runnable and hidden or shown by the drag listener.
     */
    private ViewGroup mFilmSizeContainer;
    private TextView mHalfFilmSizeTextView;
    private TextView mFullFilmSizeTextView;
    private ProgressBar mFilmSizeProgressBar;
    private ImageButton mFilmTorrentControl;
    /**
     * Each updater and its thread are replaced together in onResume, so mSpaceUpdater always
     * refers to the runnable of the latest thread.
     */
    private SpaceUpdater mSpaceUpdater = new SpaceUpdater();
    private Thread mSpaceThread;
    
    /**
     * Ids of films already in the database; the same list reference is handed to each
     * FilmListAdapter built in onCreate.
     */
    private List<Long> mExistFilmList = new ArrayList<Long>();    
    private LayoutInflater mLayoutInflater;
    
    private ZonaDatabase mDatabase;
    /**
     * Outer pager: page 0 is the film pager and page 1 the serial page.
     */
    private CustomViewPager mPager;
    private RelativeLayout mMainPanel;
    private ViewGroup mMyFilmPage;
    private ViewGroup mSerialListPage;
    private ZonaActionBar mActionBar;
    private DragLayer mDragLayer;
    /**
     * Single controller shared by the drag layer, every grid, the inner pager and the drop panel,
     * so a drag can start in any list and end on the same drop target.
     */
    private DragController mDragController;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        Log.d(MainActivity.TAG, "MainActivity onCreate");
        
        mPrepareExit = false;
        // Native libraries are loaded before the service binding and the views set up below.
        Globals.LoadNativeLibraries();
        
        // Memory class and CPU ABIs are only printed for diagnostics and do not affect the setup.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        int mclass = am.getMemoryClass();
        System.out.println("Memory class: " + mclass);
                        
        String abi = android.os.Build.CPU_ABI;
        String abi2 = android.os.Build.CPU_ABI2;
        
        System.out.println(abi);
        System.out.println(abi2);
                
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mDatabase = ((ZonaApplication)getApplication()).getZonaDatabase();
        
        setContentView(R.layout.main);        
        
        // Binding is asynchronous, so mBoundService is still null for the rest of onCreate.
        connectToService();
        
        // Создаем экран со списком фильмов и экран со списком сериалов
        mLayoutInflater = LayoutInflater.from(this);
        // Pages are inflated without a parent; the pager adapter attaches them.
        mFilmListPager = (ViewGroup) mLayoutInflater.inflate(R.layout.film_pager, null);        
        mSerialListPage = (ViewGroup) mLayoutInflater.inflate(R.layout.serial_list_page, null);
        
        // Each page carries its title string as its tag.
        mFilmListPager.setTag(getString(R.string.title_film_list));        
        mSerialListPage.setTag(getString(R.string.title_serial_list));
        
        // Double-brace initialisation creates an anonymous ArrayList subclass; the
        // serialVersionUID satisfies ArrayList being Serializable. The order of the adds fixes the
        // page indices used elsewhere: 0 is films, 1 is serials.
        List<View> pages = new ArrayList<View>() {private static final long serialVersionUID = 1L;{
            add(mFilmListPager);
            add(mSerialListPage);
        }};
        mPager = (CustomViewPager) findViewById(R.id.film_list_pager);
        MainPageAdapter pageAdapter = new MainPageAdapter(pages);
        mPager.setAdapter(pageAdapter);
        mPager.setCurrentItem(0);      
        
        mActionBar = (ZonaActionBar) findViewById(R.id.film_list_header);        
        mActionBar.setOnSearchListener(mOnSearchListener);
        mSubMenuContainer = mActionBar.getSubMenuContainer();
        mSubMenuContainer.setOnMenuActionListener(mOnMenuActionListener);
        
        // The indicator is looked up in the activity layout first and then inside the action bar,
        // so either placement works.
        mTabPageIndicator = (ActionPageIndicator)findViewById(R.id.film_list_tab_indicator);
        if (mTabPageIndicator == null) {
            mTabPageIndicator = (ActionPageIndicator)mActionBar.findViewById(R.id.film_list_tab_indicator);
        }
        // Three tabs sit over a two-page pager; selecting tab 2 is handled in
        // mOnPageChangeListener by launching MyFilmActivity.
        mTabPageIndicator.addTab(getString(R.string.title_film_list), 0);        
        mTabPageIndicator.addTab(getString(R.string.title_serial_list), 1);        
        mTabPageIndicator.addTab(getString(R.string.title_my_film), 2);        
        mTabPageIndicator.setViewPager(mPager);
        mTabPageIndicator.setCurrentItem(0);        
        mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
        
        mDragController = new DragController(this);
        mDragLayer = (DragLayer)findViewById(R.id.draglayer);
        mDragLayer.setDragController(mDragController);
        
        GridView serialGrid = (GridView) mSerialListPage.findViewById(R.id.serial_list_grid);
        // Ids are loaded before any adapter is built, because every FilmListAdapter receives this
        // list.
        mExistFilmList = mDatabase.getAllFilmIds();
        
        // Создаем список сериалов с поддержкой перетаскивания
        FilmListAdapter serialListAdapter = new FilmListAdapter(this, mExistFilmList, mDragController, mOnFilmItemClickListener);
        // The serial adapter gets a null category, while each film page below passes its
        // ZonaCategory.
        EndlessFilmListAdapter endlessSerialListAdapter = new EndlessFilmListAdapter(this, serialListAdapter,
                (ImageView)mSerialListPage.findViewById(R.id.serial_list_anim_loading), 
                mSerialListPage.findViewById(R.id.serial_list_empty), null);
        serialGrid.setAdapter(endlessSerialListAdapter);
        ((ShelfGridView)serialGrid).setDragController(mDragController);
        
        // Обработчик выбора элемента в списке сериалов
        serialGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> ad, View view, int position, long id) {
                
                // Clicks are ignored while the adapter reports zero items.
                if (ad.getAdapter().getCount() > 0) {
                
                    System.out.println("On item click: " + position);
                    JSONObject data = (JSONObject) ad.getAdapter().getItem(position);
                    
                    // optLong returns -1 when the key is missing, so the cover path is then built
                    // from -1. An id of 42 gives a cover path ending in 42.jpg.
                    Long movieId = data.optLong("$/Movie/id", -1);
                    String cover = "http://st.kinopoisk.ru/images/film/" + movieId + ".jpg";
                    
                    // Запускаем активность для отображения деталей сериала
                    Intent intent = new Intent(MainActivity.this, SeriesDetailsActivity.class);
                    intent.putExtra("ru.quasatec.FILM_ID", movieId);
                    intent.putExtra("ru.quasatec.FILM_COVER_URL", cover);
                    intent.putExtra("ru.quasatec.FILM_NAME", data.optString("name_rus"));
                    startActivity(intent);
                    
                    // The transition override takes effect because it is called right after
                    // startActivity.
                    overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                }
            }
        });
        
        // Inner pager: page 0 is the category list and pages 1 onward are the category grids.
        final CustomFilmListViewPager filmListPager = (CustomFilmListViewPager) mFilmListPager.findViewById(R.id.film_pager);
        final TitlePageIndicator indicator = (TitlePageIndicator) mFilmListPager.findViewById(R.id.film_pager_indicator);
        
        filmListPager.setDragController(mDragController);
        
        List<View> listPages = new ArrayList<View>();
        
        // Создаем страницу со списком категорий
        ViewGroup categoryPage = (ViewGroup) mLayoutInflater.inflate(R.layout.category_list, null);
        categoryPage.setTag(getString(R.string.category_list_title));
        
        ListView listView = (ListView)categoryPage.findViewById(R.id.category_list);
        listView.setAdapter(new CategoryListAdapter(this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> ad, View view, int position,
                    long id) {
                
                // Row n of the category list opens inner page n + 1, because page 0 is the
                // category list itself. For example, row 0 shows the first category grid.
                filmListPager.setCurrentItem(position + 1, true);
            }
        });
        
        listPages.add(categoryPage);
                
        // Parallel arrays: genresNames[i] is the title for genresCodes[i].
        String[] genresNames = getResources().getStringArray(R.array.genres_upper_names);
        int[] genresCodes = getResources().getIntArray(R.array.genres_codes);
        
        // Создаем страницы с фильмами
        for (ZonaCategory category : ZonaCategory.values()) {
            ViewGroup filmListPage = (ViewGroup) mLayoutInflater.inflate(R.layout.film_list_page, null);        
            GridView filmListGridView = (GridView) filmListPage.findViewById(R.id.film_list_grid);
            
            // Ищем название категории для страницы
            for (int i = 0; i < genresCodes.length; i++) {
                if (genresCodes[i] == category.getCode()) {                    
                    filmListPage.setTag(genresNames[i]);
                    break;
                }
            }
            
            // Создаем список фильмов с поддержкой перетаскивания
            FilmListAdapter filmListAdapter = new FilmListAdapter(this, mExistFilmList, mDragController, mOnFilmItemClickListener);
            EndlessFilmListAdapter endlessFilmListAdapter = new EndlessFilmListAdapter(this, filmListAdapter,
                                        (ImageView)filmListPage.findViewById(R.id.film_list_anim_loading), 
                                        filmListPage.findViewById(R.id.film_list_empty), category);
            filmListGridView.setAdapter(endlessFilmListAdapter);
            ((ShelfGridView)filmListGridView).setDragController(mDragController);
            
            // Обработчик выбора элемента в списке фильмов
            filmListGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> ad, View view, int position, long id) {                
                    // Same flow as the serial grid, but it opens FilmDetailsActivity.
                    if (ad.getAdapter().getCount() > 0) {
                    
                        System.out.println("On item click: " + position);
                        JSONObject data = (JSONObject) ad.getAdapter().getItem(position);
                        
                        Long movieId = data.optLong("$/Movie/id", -1);
                        String cover = "http://st.kinopoisk.ru/images/film/" + movieId + ".jpg";
                        
                        // Запускаем активность для отображения деталей фильма
                        Intent intent = new Intent(MainActivity.this, FilmDetailsActivity.class);
                        intent.putExtra("ru.quasatec.FILM_ID", movieId);
                        intent.putExtra("ru.quasatec.FILM_COVER_URL", cover);
                        intent.putExtra("ru.quasatec.FILM_NAME", data.optString("name_rus"));
                        startActivity(intent);
                        
                        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                    }
                }
            });
            
            listPages.add(filmListPage);
        }
                
        MainPageAdapter pageListAdapter = new MainPageAdapter(listPages);
        filmListPager.setAdapter(pageListAdapter);
        indicator.setViewPager(filmListPager);
        // Starts on the first category grid instead of the category list.
        filmListPager.setCurrentItem(1);

        // Registered as a drop target now, but not in the view hierarchy until a drag starts.
        mDropFilmPanel = (DropFilmPanel) mLayoutInflater.inflate(R.layout.drop_film_panel, null);
        mDragController.addDropTarget(mDropFilmPanel);
        
        // Slides the panel from 90 px to the right into place over 500 ms; fillAfter keeps it at
        // the end position.
        TranslateAnimation slide = new TranslateAnimation(90, 0, 0, 0);
        slide.setDuration(500);
        slide.setFillAfter(true);
        mDropFilmPanel.setAnimation(slide);
        
        mMainPanel = (RelativeLayout) findViewById(R.id.film_list_main_panel);
                                
        // A search passed in the launching intent is run immediately.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(PARAM_SEARCH)) {
            String query = extras.getString(PARAM_SEARCH);
            mActionBar.invokeSearch(query, true);
        }        
        
        mDragController.setDragListener(mDragListener);
        
        // The first poll thread starts here. onResume right after sees it alive with stop false
        // and does not start a second one.
        mSpaceThread = new Thread(mSpaceUpdater);
        mSpaceThread.start();
        
        Statistics.trySendStatistic(this, "http://stat.cinema-app.example/android/application/launch");

        UpdateManager manager = new UpdateManager(this, "http://dl.cinema-app.example/android/update.json");
        manager.checkUpdates();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {        
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(PARAM_SEARCH)) {
            String query = extras.getString(PARAM_SEARCH);
            // Switches to the film page before searching, so the results are visible.
            mPager.setCurrentItem(0);
            mActionBar.invokeSearch(query, true);
        }
    }

    /**
     * Background poller that reads the selected film's size and file length and posts a UI refresh
     * once a second until its stop flag is set.
     */
    private class SpaceUpdater implements Runnable {
        
        /**
         * Volatile so a stop requested on the main thread is seen by the polling thread.
         */
        private volatile boolean stop = false;
        @Override
        public void run() {
            
            while(!stop) {
                if (mFilmsGallery != null && mFilmsGallery.getSelectedView() != null) {
                    // The selected gallery view's tag must be a Film.
                    final Film film = (Film) mFilmsGallery.getSelectedView().getTag();
                    // Total size comes from the torrent data and is 0 when size_bytes is missing.
                    final Long fullSize = film.getTorrentData().optLong("size_bytes", 0L);                     
                    File filmFile = film.getPath() != null ? new File(film.getPath()) : null;
                    // Downloaded size is the current length of the film file, or 0 when there is
                    // no path or the file does not exist yet.
                    final Long downloadedSize = filmFile != null && filmFile.exists() ? filmFile.length() : 0L;
                    
                    final TorrentHelper helper = TorrentHelper.wrap(MainActivity.this, film);
                    
                    // Values are computed on the background thread and captured as finals; only
                    // the view updates run in this posted runnable.
                    Runnable updater = new Runnable() {
                        @Override
                        public void run() {
                            
                            // Controls are hidden while the gallery is empty and shown otherwise.
                            if (mFilmsGallery.getCount() == 0) {
                                mFilmSizeContainer.setVisibility(View.INVISIBLE);
                                mFilmTorrentControl.setVisibility(View.INVISIBLE);
                            } else {
                                mFilmSizeContainer.setVisibility(View.VISIBLE);
                                mFilmTorrentControl.setVisibility(View.VISIBLE);
                            }                            
                            
                            // The torrent button's tag becomes the polled film, which
                            // mTorrentControlClickListener then acts on.
                            mFilmTorrentControl.setTag(film);
                            
                            if (helper.isStarted()) {
                                mFilmTorrentControl.setImageResource(R.drawable.ic_av_pause);
                            } else {
                                mFilmTorrentControl.setImageResource(R.drawable.ic_download);
                            }
                            
                            // Only a positive size is used as a divisor. For example, 1000 MB
                            // total with 257 MB on disk shows 500 MB as the half label and
                            // progress (int)(0.257 * 100) = 25.
                            if (fullSize > 0) {                            
                                mHalfFilmSizeTextView.setText(Formatter.formatFileSize(MainActivity.this, fullSize / 2));
                                mFullFilmSizeTextView.setText(Formatter.formatFileSize(MainActivity.this, fullSize));
                                mFilmSizeProgressBar.setProgress((int) (((float)downloadedSize / fullSize) * 100f));
                            } else {
                                mHalfFilmSizeTextView.setText("");
                                mFullFilmSizeTextView.setText("");
                                mFilmSizeProgressBar.setProgress(0);
                            }
                        }                                    
                    };
                                               
                    mHandler.post(updater);
                }
                
                // Poll interval is one second; an interrupt is only printed and the loop keeps
                // going until stop is set.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Only sets the flag; the thread leaves its loop after its current sleep, up to about a
         * second later.
         */
        public synchronized void requestStop() {
            stop = true;
        }
    }
    
    public void updateSelectedFilmState() {
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){        
        return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        
        // Zero disables the window's animations while this activity is shown.
        getWindow().setWindowAnimations(0);        
        
        super.onResume();
        
        // Resets the exit flag so that coming back to the screen needs two fresh back presses to
        // exit.
        mPrepareExit = false;
        mLastGalleryView = null;
        
        updateMyFilmList();        
        updateSelectedFilmState();
        
        
        // Возобновляем поток, обновляющий данные о размере фильма/торрента
        if (mSpaceThread == null || !mSpaceThread.isAlive() || mSpaceUpdater.stop) {
            System.out.println("Resume space updater thread");
            mSpaceUpdater = new SpaceUpdater();
            mSpaceThread = new Thread(mSpaceUpdater);
            mSpaceThread.start();
        }
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        
        // Stops polling while the activity is not in the foreground.
        mSpaceUpdater.requestStop();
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
        
        mSpaceUpdater.requestStop();
        
        // Pairs with the bindService call made from onCreate.
        disconnectFromService();
        
        super.onDestroy();
    }
    
    /**
     * Shows the update banner and pushes the outer pager down by 98 dp converted to pixels, for
     * example 196 px at density 2.0. requestLayout on the decor view applies the changed margin.
     */
    @SuppressWarnings("deprecation")
    public void showUpdateNotification() {
        ViewGroup updateNotification = (ViewGroup) findViewById(R.id.update_notification);
        updateNotification.setVisibility(View.VISIBLE);
        float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                98.0f, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
        l.topMargin = (int) h;
        getWindow().getDecorView().requestLayout();
    }
    
    /**
     * Reverses showUpdateNotification: hides the banner and sets the pager's top margin back to 0.
     */
    public void hideUpdateNotification() {
        ViewGroup updateNotification = (ViewGroup) findViewById(R.id.update_notification);
        updateNotification.setVisibility(View.GONE);
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
        l.topMargin = 0;
        getWindow().getDecorView().requestLayout();
    }
    
    public void updateMyFilmList() {
    }
    
    @Override
    public void onBackPressed() {
        // The first press only warns and arms the flag. The second press saves active torrents
        // through the static libtorrent handle, finishes, and kills the process one second later.
        if (!mPrepareExit) {
            Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            mPrepareExit = true;
        } else {
            
            ZonaService.getLibTorrent().saveActiveTorrents();
            Toast.makeText(this, R.string.application_exit, Toast.LENGTH_SHORT).show();
            finish();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1000);
        }
    }
    
    /**
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    private void connectToService() {
        System.out.println("Connecting to service");
        
        Intent intent = new Intent(MainActivity.this, ZonaService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }
    
    private void disconnectFromService() {
        unbindService(mConnection);
    }
    
    /**
     * Runs cat on /proc/cpuinfo and appends each 1024-byte read, converted to a String, to the
     * result; returns an empty string if starting the process or reading throws IOException.
     */
    private String readCPUinfo() {
        String ret = "";
        try {
         String[] command = {"/system/bin/cat", "/proc/cpuinfo"};
         ProcessBuilder cmd = new ProcessBuilder(command);
         Process process = cmd.start();
         InputStream in = process.getInputStream();
         byte[] re = new byte[1024];
         while(in.read(re) != -1){
          System.out.println(new String(re));
          ret = ret + new String(re);
         }
         in.close();
        } catch(IOException ex){
         ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * The item tag is either a JSONObject from a list or a stored Film. Only the JSON branch can
     * set isSerial, so a Film always opens FilmDetailsActivity.
     */
    private View.OnClickListener mOnFilmItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Long movieId = 0L;
            String cover = "", name = "";
            boolean isSerial = false;
            Film film = null;
            if (view.getTag() instanceof JSONObject) {
                JSONObject data = (JSONObject)view.getTag();

                movieId = data.optLong("$/Movie/id", -1);
                name = data.optString("name_rus");
                isSerial = data.optBoolean("serial");
            } else {
                film = (Film) view.getTag();
                // For a Film, the cover uses the movie id mapped from the film's id, but FILM_ID
                // is then replaced by the film's own id. For example, film id 7 with movie id 555
                // gets a cover built from 555 and FILM_ID 7.
                movieId = ZonaDatabase.getMovieIdByFilmId(film.getId());
                name = film.getName();
            }
            cover = "http://st.kinopoisk.ru/images/film/" + movieId + ".jpg";            
            
            Intent intent = null;
            if (isSerial) {
                intent = new Intent(MainActivity.this, SeriesDetailsActivity.class);
            } else {
                intent = new Intent(MainActivity.this, FilmDetailsActivity.class);
            }
            if (film != null) {
                movieId = film.getId();
            }
            intent.putExtra("ru.quasatec.FILM_ID", movieId);
            intent.putExtra("ru.quasatec.FILM_COVER_URL", cover);
            intent.putExtra("ru.quasatec.FILM_NAME", name);
            startActivity(intent);
            
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        }
    };
    
    /**
     * Keeps the tab indicator and the outer pager in step. Position 2 has no page and instead
     * launches MyFilmActivity carrying the current search clause.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            
            // My page
            if (position == 2) {
                Intent intent = new Intent(MainActivity.this, MyFilmActivity.class);
                // The flags start it without animation, in a new task, and clear any activities
                // above an existing instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PARAM_SEARCH, mActionBar.getSearchClause());
                startActivity(intent);
            } else if (position == 1) {
                // Switching between films and serials also clears the search.
                mTabPageIndicator.setCurrentItem(1);
                mPager.setCurrentItem(1);
                // If we switch to the list of serials, then need clear search
                mActionBar.invokeSearch("");
            } else {
                mTabPageIndicator.setCurrentItem(0);
                mPager.setCurrentItem(0);
                // If we switch to the list of films, then need clear search
                mActionBar.invokeSearch("");
            }
        }
        
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override public void onPageScrollStateChanged(int state) {}
    };
    
    /**
     * Drag feedback depends on the outer page: page 0 gets the drop panel, and any other page
     * swaps the size widgets for the trash button.
     */
    private DragController.DragListener mDragListener = new DragController.DragListener() {
        
        @Override
        public void onDragStart(DragSource source, Object info, int dragAction) {
            
            if (mPager.getCurrentItem() == 0) {
                ((ImageView)source).setAlpha(100);

                int offsetH = (int) getResources().getDimension(R.dimen.film_list_drop_zone_height);
                int offsetW = (int) getResources().getDimension(R.dimen.film_list_drop_zone_width);
                // The panel is sized from dimension resources and pinned to the right edge,
                // vertically centred, in the main panel.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(offsetW, offsetH);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);

                mMainPanel.addView(mDropFilmPanel, lp);
            } else if (mTrashButton != null) {
                mTrashButton.setVisibility(View.VISIBLE);
                mFilmSizeContainer.setVisibility(View.GONE);
                mFilmTorrentControl.setVisibility(View.GONE);
            }            
        }
        
        @Override
        public void onDragEnd() {
            
            if (mPager.getCurrentItem() == 0) {
                // Removal waits one second; resetPanel and the collapsed background return the
                // panel to its initial look for the next drag.
                mMainPanel.postDelayed(new Runnable() {
                    @Override 
                    public void run() {
                        
                        mMainPanel.removeView(mDropFilmPanel);
                        mDropFilmPanel.resetPanel();
                        mDropFilmPanel.setBackgroundResource(R.drawable.drop_film_collapsed);
                    }
                }, 1000);
            } else if (mTrashButton != null) {
                mTrashButton.setVisibility(View.GONE);
                mFilmSizeContainer.setVisibility(View.VISIBLE);
                mFilmTorrentControl.setVisibility(View.VISIBLE);
            }            
            
            // Runs after either branch, whichever page the drag happened on.
            updateMyFilmList();
        }
    };
    
    /**
     * Menu positions: 0 pauses the torrent session, 1 opens FilmSpaceActivity, 2 opens
     * SettingsActivity. The submenu is removed after any position, including unknown ones.
     */
    private SubMenuContainer.OnMenuActionListener mOnMenuActionListener = new SubMenuContainer.OnMenuActionListener() {        
        @Override 
        public void onAction(View view, int position) {
            
            switch (position) {
                case 0: 
                    boolean success = ZonaService.getLibTorrent().PauseSession();
                    System.out.println("Session is paused: " + success);
                    break;
                case 1: startActivity(new Intent(MainActivity.this, FilmSpaceActivity.class));
                    break;
                case 2: startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    break;
            }
            
            mSubMenuContainer.remove();
        }
    };
    
    private ZonaActionBar.OnSearchListener mOnSearchListener = new ZonaActionBar.OnSearchListener() {

        @Override
        public void onSearch(View v, String search) {
            // A search always jumps the inner pager to page 1, the first category grid, and sets
            // the query on that page's endless adapter.
            final CustomFilmListViewPager filmListPager = (CustomFilmListViewPager) mFilmListPager.findViewById(R.id.film_pager);
            final TitlePageIndicator indicator = (TitlePageIndicator) mFilmListPager.findViewById(R.id.film_pager_indicator);
            
            filmListPager.setCurrentItem(1);
            
            MainPageAdapter pageAdapter = (MainPageAdapter)filmListPager.getAdapter();
            
            // pageAdapter.getItem(1) returns the page view itself, so the grid is found inside it.
            GridView grid = (GridView) pageAdapter.getItem(1).findViewById(R.id.film_list_grid);         
            EndlessFilmListAdapter adapter = (EndlessFilmListAdapter) grid.getAdapter();
            adapter.setSearch(search);
        }        
    };
    
    private View.OnClickListener mTorrentControlClickListener = new View.OnClickListener() {                
        @Override
        public void onClick(View v) {
            System.out.println("Tag:" + v.getTag());
            // Uses the Film that SpaceUpdater stored in the button's tag, falling back to the
            // gallery's first item when no tag is set yet.
            Film film = v.getTag() == null ? (Film)mFilmsGallery.getItemAtPosition(0) : (Film) v.getTag();
            TorrentHelper helper = TorrentHelper.wrap(MainActivity.this, film);
            // Toggles the torrent and switches the icon at once; the next SpaceUpdater tick sets
            // the icon again from the helper's state.
            if (helper.isStarted()) {
                System.out.println("Torrent is started. Pause it.");
                helper.pause();
                mFilmTorrentControl.setImageResource(R.drawable.ic_download);
            } else {
                System.out.println("Torrent is stopped. Start it.");
                helper.start();
                mFilmTorrentControl.setImageResource(R.drawable.ic_av_pause);
            }
        }
    };
}
