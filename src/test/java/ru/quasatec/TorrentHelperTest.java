package ru.quasatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quasatec.libtorrent.LibTorrent;
import ru.quasatec.model.Film;
import ru.quasatec.util.TorrentHelper;
import ru.quasatec.util.TorrentHelper.OnTorrentStateListener;

/**
 * The piece and size arithmetic over the download queue that the torrent library reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentHelperTest {

    /** A torrent library that reports a given download queue and records the pieces asked for. */
    static class ReportedQueue extends LibTorrent {
        // Ten pieces of 100 bytes; pieces 1, 0, 2, 4 are done, 3 is being fetched.
        String mQueue = "{\"piece_num\":10,\"piece_len\":100,\"pieces\":[1,0,2,4],\"queue\":[3,-1]}";
        int[] mRequested;

        @Override
        public String GetDownloadQueue(String name) {
            return mQueue;
        }

        @Override
        public void downloadPieces(String name, int[] pieces) {
            mRequested = pieces;
        }
    }

    private ReportedQueue mLibTorrent = new ReportedQueue();
    private TorrentHelper mHelper;

    /** A listener that records the names of the events it gets. */
    static OnTorrentStateListener recorder(List<String> events) {
        return (OnTorrentStateListener) Proxy.newProxyInstance(OnTorrentStateListener.class.getClassLoader(),
                new Class<?>[] {OnTorrentStateListener.class}, (proxy, method, args) -> events.add(method.getName()));
    }

    private TorrentHelper wrap(long id, long size) throws Exception {
        Film film = new Film(id, "Фильм", null, new JSONObject(),
                new JSONObject().put("size_bytes", size).put("hash", "h"), new Date(), null);
        TorrentHelper helper = TorrentHelper.wrap(RuntimeEnvironment.getApplication(), film);
        Field libTorrent = TorrentHelper.class.getDeclaredField("mLibTorrent");
        libTorrent.setAccessible(true);
        libTorrent.set(helper, mLibTorrent);
        return helper;
    }

    @Before
    public void wrapAFilmOf1000Bytes() throws Exception {
        mHelper = wrap(100103L, 1000);
        mHelper.setTotalDuration(100);
        // The helper learns the piece size from the queue, as its status thread reads it.
        mHelper.getDownloadedSize();
    }

    @Test
    public void downloadedPiecesAreTheDoneAndQueuedOnesInOrder() {
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, mHelper.getDownloadedPieces());
        assertEquals(10, mHelper.getPiecesCount());
        assertEquals(100, mHelper.getPieceLength());
        assertEquals(500, mHelper.getDownloadedSize());
        assertEquals(1000, mHelper.getTotalSize());
        assertTrue(mHelper.hasAllPieces(450));
        assertFalse(mHelper.hasAllPieces(550));

        // Negative queue entries take no slot, wherever they stand.
        mLibTorrent.mQueue = "{\"piece_num\":10,\"piece_len\":100,\"pieces\":[1,0,2],\"queue\":[-1,4,-1,3]}";
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, mHelper.getDownloadedPieces());
    }

    @Test
    public void aDurationMapsToItsOffsetAtTheFilmsBitrate() {
        // 1000 bytes in 100 seconds: 10 bytes a second.
        assertEquals(200, mHelper.getOffsetForDuration(20));
        assertTrue(mHelper.hasPieces(450));
        assertFalse(mHelper.hasPieces(550));
        // Ready needs five pieces from the offset on, as far as the film goes.
        assertTrue(mHelper.isReadyForDuration(0));
        assertFalse(mHelper.isReadyForDuration(10));
    }

    @Test
    public void theDownloadFromADurationAsksForSixPiecesOrUpToTheLast() throws Exception {
        mHelper.downloadFromDuration(30);
        assertArrayEquals(new int[] {3, 4, 5, 6, 7, 8}, mLibTorrent.mRequested);
        mHelper.downloadFromDuration(95);
        assertArrayEquals(new int[] {9}, mLibTorrent.mRequested);

        // 3 GB in 3000 seconds: past 2 GB the offset still counts up.
        TorrentHelper big = wrap(100104L, 3000000000L);
        big.setTotalDuration(3000);
        big.getDownloadedSize();
        assertEquals(2500000000L, big.getOffsetForDuration(2500));
        big.downloadFromDuration(2500);
        assertArrayEquals(new int[] {25000000}, mLibTorrent.mRequested);
    }

    @Test
    public void theNextEpisodeStartsOnTheHelperThatWrapFinds() throws Exception {
        JSONObject episode = new JSONObject().put("filename", "e.avi").put("torrent_download_link", "http://t");
        Film serial = new Film(200209L, "Сериал", null, new JSONObject(), new JSONObject(), new Date(), null);
        serial.setSerial(true);
        serial.setEpisodes("S01E01;S01E02");
        serial.setCurrentEpisode("S01E01");
        serial.setPathData(new JSONObject().put("S01E01", episode).put("S01E02", episode));
        MyFilmTest.database().addFilm(serial);
        TorrentHelper.wrap(RuntimeEnvironment.getApplication(), serial).downloadNext();

        serial.setCurrentEpisode("S01E02");
        TorrentHelper next = TorrentHelper.wrap(RuntimeEnvironment.getApplication(), serial);
        List<String> events = new ArrayList<String>();
        next.setOnTorrentStateListener(recorder(events));
        // Already started, it starts no second download.
        next.start();
        assertEquals(Arrays.asList("onStarting", "onStarted"), events);
    }
}
