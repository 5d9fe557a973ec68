/*
 * Robolectric tests of what the main screen does around launch and exit: the update offer and its
 * package download, an update whose server accepts the connection but never replies, the two-step
 * back exit that saves the torrents, and the notification bar that shifts the film lists. Each
 * test builds a fresh MainActivity or UpdateManager and uses AppTestCase's waitUntil and mService
 * together with the stubs package's web server, host and torrent session.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quasatec.util.TorrentHelper;
import ru.quasatec.util.UpdateManager;
import stubs.Host;
import stubs.TorrentSession;
import stubs.WebServer;

public class LaunchTest extends AppTestCase {

    @Test
    public void aNewerVersionOffersTheUpdateAndAnUnsignedPackageIsNotKept() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears only after setup has finished, so the test waits for an AlertDialog
        // that is also showing before it reads the title.
        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        waitUntil("the package", () -> WebServer.getRequests().contains("dl.cinema-app.example/android/zona-1.1.apk?null"));
        // The request alone does not settle the outcome, so the host runs on first; then the
        // Downloads folder exists but holds no zona-1.1.apk.
        Host.runFor(1000);
        assertTrue(downloads.isDirectory());
        assertFalse(new File(downloads, "zona-1.1.apk").exists());
        // No activity is started for the package that was not kept.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPackageServerThatNeverAnswersEndsTheDownloadQuietly() throws Exception {
        // Port 0 lets the system pick a free port. The socket never accepts, so the request is
        // never answered, and the test passes if update returns without throwing before
        // try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(0)) {
            new UpdateManager(mService, null) {{ update("http://127.0.0.1:" + silent.getLocalPort() + "/zona-1.1.apk"); }};
        }
    }

    @Test
    public void backWarnsOnceThenSavesTheTorrentsAndExits() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TorrentHelper.wrap(activity, MyFilmTest.saveFilm(100106)).start();
        waitUntil("the download", () -> TorrentSession.getTorrentNames().size() == 1);

        // The first press only warns: a toast appears, the activity keeps running and nothing is
        // saved yet.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(TorrentSession.getSavedTorrents().isEmpty());

        // The second press exits, and the torrent started above is the one that gets saved.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.application_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(TorrentSession.getTorrentNames().get(0), TorrentSession.getSavedTorrents().get(0));
    }

    @Test
    public void theUpdateNotificationMovesTheListsBelowItAndBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelativeLayout.LayoutParams lists = (RelativeLayout.LayoutParams) activity.findViewById(R.id.film_list_pager).getLayoutParams();
        activity.showUpdateNotification();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_notification).getVisibility());
        // The top margin is 98 dp turned into pixels and rounded, for example 147 px at a density
        // of 1.5.
        assertEquals(Math.round(98 * activity.getResources().getDisplayMetrics().density), lists.topMargin);
        activity.hideUpdateNotification();
        assertEquals(View.GONE, activity.findViewById(R.id.update_notification).getVisibility());
        assertEquals(0, lists.topMargin);
    }
}
