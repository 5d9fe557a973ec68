/*
 * Tests ZonaApplication's choice among torrent entries given as JSON arrays.
 * filterAppropriateTorrents keeps playable non-trailers below FILM_SIZE_LIMIT with more than 100
 * seeds plus peers, and drops quality_id 16. It orders what it keeps by that client count, largest
 * first, and detectAppropriateTorrent gives the first survivor or null. Other tests check which
 * entries count as serial torrents, how the active network maps to a ConnectionState, and that the
 * offline dialog cannot be cancelled.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ZonaApplicationTest {

    private final ZonaApplication mApplication = (ZonaApplication) RuntimeEnvironment.getApplication();

    /**
     * Builds an entry with only the fields the filter reads. seeds and peers together make the
     * client count.
     */
    private static JSONObject torrent(String name, long size, boolean playable, boolean trailer, int seeds,
            int peers, int qualityId) throws Exception {
        return new JSONObject().put("name", name).put("size_bytes", size).put("playable", playable)
                .put("trailer", trailer).put("seeds", seeds).put("peers", peers).put("quality_id", qualityId);
    }

    /**
     * Keeps the list order, so the assertions check ordering as well as membership.
     */
    private static List<String> names(List<JSONObject> torrents) {
        List<String> names = new ArrayList<String>();
        for (JSONObject torrent : torrents) {
            names.add(torrent.optString("name"));
        }
        return names;
    }

    @Test
    public void theFilterKeepsPlayableFilmsUnderTheLimitWithMoreThan100ClientsBestFirst() throws Exception {
        // Most rejected entries differ from a passing one in a single field. The 60+40 entry fails
        // at exactly 100 clients while 60+50 passes, so the bound is strict. The entry at
        // FILM_SIZE_LIMIT fails despite 500 seeds.
        JSONArray torrents = new JSONArray()
                .put(torrent("110 clients", 1200000000L, true, false, 60, 50, 10))
                .put(torrent("100 clients", 1200000000L, true, false, 60, 40, 10))
                .put(torrent("at the size limit", ZonaApplication.FILM_SIZE_LIMIT, true, false, 500, 0, 10))
                .put(torrent("quality 15", 1000L, true, false, 200, 0, 15))
                .put(torrent("quality 16", 1000L, true, false, 200, 0, 16))
                .put(torrent("trailer", 1000L, true, true, 900, 0, 1))
                .put(torrent("not playable", 1000L, false, false, 900, 0, 1))
                .put(torrent("300 clients", 1000L, true, false, 100, 200, 5))
                .put(torrent("110 clients too", 1000L, true, false, 10, 100, 5));

        // The kept entries have 300, 200, 110 and 110 clients, so the order follows seeds plus
        // peers: quality 15 comes before 110 clients despite having more seeds than either.
        assertEquals(java.util.Arrays.asList("300 clients", "quality 15", "110 clients", "110 clients too"),
                names(mApplication.filterAppropriateTorrents(torrents)));
        assertEquals("300 clients", mApplication.detectAppropriateTorrent(torrents).getString("name"));
    }

    @Test
    public void aBrokenEntryIsSkippedAndTheEntriesAroundItStillPass() throws Exception {
        JSONArray torrents = new JSONArray()
                .put(torrent("first", 1000L, true, false, 150, 0, 5))
                .put(new JSONObject().put("name", "no size").put("seeds", 900))
                .put(torrent("after", 1000L, true, false, 900, 0, 5));

        // "after" has 900 clients and "first" has 150, so the order is reversed from the input.
        assertEquals(java.util.Arrays.asList("after", "first"), names(mApplication.filterAppropriateTorrents(torrents)));
        assertEquals("after", mApplication.detectAppropriateTorrent(torrents).getString("name"));
        // When no entry passes the filter, the result is null rather than an exception.
        assertNull(mApplication.detectAppropriateTorrent(new JSONArray().put(torrent("trailer", 1L, true, true, 900, 0, 1))));
    }

    @Test
    public void onlyTorrentsWithEpisodesAreSerialTorrents() throws Exception {
        // Only positive integer episodes_fill values pass: 3 and 1 are kept, while 0, a
        // non-numeric string and a missing field are dropped.
        JSONArray torrents = new JSONArray()
                .put(new JSONObject().put("name", "three").put("episodes_fill", 3))
                .put(new JSONObject().put("name", "none").put("episodes_fill", 0))
                .put(new JSONObject().put("name", "unknown").put("episodes_fill", "много"))
                .put(new JSONObject().put("name", "missing"))
                .put(new JSONObject().put("name", "one").put("episodes_fill", 1));

        assertEquals(java.util.Arrays.asList("three", "one"), names(mApplication.filterEpisodes(torrents)));
    }

    private void setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Accepts null, which leaves no active network.
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    @Test
    public void theConnectionStateIsWifiMobileForAnyOtherNetworkOrNotConnected() {
        setNetwork(null);
        assertEquals(ZonaApplication.ConnectionState.NOT_CONNECTED, mApplication.getConnectionState());
        // A Wi-Fi network that is still connecting counts as NOT_CONNECTED.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(ZonaApplication.ConnectionState.NOT_CONNECTED, mApplication.getConnectionState());
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ZonaApplication.ConnectionState.WIFI, mApplication.getConnectionState());
        // Ethernet gives MOBILE, so any connected network that is not Wi-Fi counts as MOBILE.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ZonaApplication.ConnectionState.MOBILE, mApplication.getConnectionState());
    }

    @Test
    public void theOfflineDialogCanOnlyBeClosedWithOk() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        mApplication.showOfflineDialog(activity);
        // Runs whatever the main looper has queued, so a dialog shown through a posted task exists
        // before it is fetched.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.couldnt_connect), shadowOf(dialog).getMessage().toString());
        // A dialog that is not cancelable cannot be dismissed with Back or a touch outside it.
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
