package ru.quasatec;

import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quasatec.service.ZonaService;
import ru.quasatec.util.TorrentHelper;
import stubs.Host;

/**
 * Runs the app as the start command does: the stand-in services and a bound ZonaService on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ZonaService mService;

    @Before
    public void startHost() {
        mService = Host.prepare();
    }

    @After
    public void stopHost() throws Exception {
        destroy(mService);
        // TorrentHelper keeps one helper per film for the whole process; each test has its own app.
        Field instances = TorrentHelper.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    /**
     * Destroys the service and waits for its worker thread: the thread posts to the main looper
     * until it sees the stop, and a post that comes late would run in the next test.
     */
    protected static void destroy(ZonaService service) throws Exception {
        service.onDestroy();
        Field worker = ZonaService.class.getDeclaredField("mServiceThread");
        worker.setAccessible(true);
        ((Thread) worker.get(service)).join(3000);
    }

    /**
     * A finger put down on the view, moved sideways by dx in ten steps and lifted; with dx 0, a tap
     * that does not move.
     */
    protected static void swipe(View view, int dx) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + (view.getWidth() - dx) / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; dx != 0 && i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        Host.runFor(500);
    }

    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            Host.runFor(100);
        }
        fail("Timed out waiting for " + what);
    }
}
