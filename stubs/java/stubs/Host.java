/*
 * Stands in for the part of the Android device that Robolectric leaves out for this app: it starts
 * the stand-in web services, puts the touch screen in touch mode, gives the device a connected
 * Wi-Fi network, gives its external storage the figures of this machine's disk, creates
 * ru.quasatec.service.ZonaService and binds it for the app's bindService calls (as Android does
 * for BIND_AUTO_CREATE), and runs the main looper while background threads work.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import ru.quasatec.service.ZonaService;

public class Host {

    public static ZonaService prepare() {
        WebServer.start();
        Application application = RuntimeEnvironment.getApplication();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ZonaService service = Robolectric.setupService(ZonaService.class);
        Intent intent = new Intent(application, ZonaService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ZonaService.class), service.onBind(intent));
        return service;
    }

    /**
     * Makes a connected network of that ConnectivityManager type the active one.
     */
    public static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Lets background threads work for that long in real time while the main looper runs the
     * same time on its clock.
     */
    public static void runFor(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
