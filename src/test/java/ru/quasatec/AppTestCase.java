package ru.quasatec;

import static org.junit.Assert.fail;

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
        mService.onDestroy();
        // The service's worker thread posts to the main looper until it sees the stop.
        Field worker = ZonaService.class.getDeclaredField("mServiceThread");
        worker.setAccessible(true);
        ((Thread) worker.get(mService)).join(3000);
        // TorrentHelper keeps one helper per film for the whole process; each test has its own app.
        Field instances = TorrentHelper.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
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
