/*
 * Tests ZonaService under Robolectric, with stubs.TorrentSession taking the place of the torrent
 * session. The stored port and speed limits must reach the session by the time the service is
 * bound. A speed notification must then appear. The session must pause on mobile data and resume
 * on Wi-Fi, unless use_3g allows mobile data. A service that gets a start command but no bind must
 * still notify.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.quasatec.service.ZonaService;
import stubs.Host;
import stubs.TorrentSession;

public class ServiceTest extends AppTestCase {

    @Test
    public void theServiceSetsUpTheSessionNotifiesTheSpeedAndFollowsTheNetwork() throws Exception {
        // The trailing space in "100 " is deliberate: the assertion below expects 100, so padded
        // values must be trimmed before parsing.
        PreferenceManager.getDefaultSharedPreferences(mService).edit().putString("income_port", "6881")
                .putString("upload_limit", "50").putString("download_limit", "100 ").commit();
        // The preferences are written first, and the service is then destroyed and rebuilt, so
        // that a fresh instance reads them when it is created and bound.
        destroy(mService);
        mService = Robolectric.setupService(ZonaService.class);
        mService.onBind(null);
        // These checks follow the bind with no waiting, so the session must already hold the
        // values when onBind returns.
        assertEquals(6881, TorrentSession.getListenPort());
        assertEquals(50, TorrentSession.getUploadLimit());
        assertEquals(100, TorrentSession.getDownloadLimit());

        final NotificationManager notifications = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the speed notification", () -> {
            // The notification is looked up by the id R.string.service_created. Its text must
            // carry both a speed and a downloaded amount, each at least one character long.
            Notification notification = shadowOf(notifications).getNotification(R.string.service_created);
            return notification != null && String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .matches("Скорость: .+ Загружено: .+");
        });

        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Each switch of network is awaited rather than asserted at once, since the session may
        // react to it later.
        waitUntil("the pause on mobile data", () -> TorrentSession.isSessionPaused());
        Host.setNetwork(ConnectivityManager.TYPE_WIFI);
        waitUntil("the resume on Wi-Fi", () -> !TorrentSession.isSessionPaused());
    }

    @Test
    public void mobileDataDoesNotPauseWhen3gIsAllowed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mService).edit().putBoolean("use_3g", true).commit();
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A wait cannot prove that something never happens, so the test lets 2.5 seconds pass on
        // both the real and the looper clock, then checks that the session was not paused.
        Host.runFor(2500);
        assertFalse(TorrentSession.isSessionPaused());
    }

    @Test
    public void aServiceStartedBeforeAnyBindNotifies() throws Exception {
        destroy(mService);
        // No onBind follows, and the assertion comes straight after startCommand, so creating and
        // starting the service must post the notification by themselves.
        mService = Robolectric.buildService(ZonaService.class).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.string.service_created));
    }
}
