package ru.quasatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quasatec.libtorrent.LibTorrent;
import ru.quasatec.model.Film;
import ru.quasatec.util.TorrentHelper;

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

    @Before
    public void wrapAFilmOf1000Bytes() throws Exception {
        Film film = new Film(100103L, "Фильм", null, new JSONObject(),
                new JSONObject().put("size_bytes", 1000).put("hash", "h"), new Date(), null);
        mHelper = TorrentHelper.wrap(RuntimeEnvironment.getApplication(), film);
        Field libTorrent = TorrentHelper.class.getDeclaredField("mLibTorrent");
        libTorrent.setAccessible(true);
        libTorrent.set(mHelper, mLibTorrent);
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
    public void theDownloadFromADurationAsksForSixPiecesOrUpToTheLast() {
        mHelper.downloadFromDuration(30);
        assertArrayEquals(new int[] {3, 4, 5, 6, 7, 8}, mLibTorrent.mRequested);
        mHelper.downloadFromDuration(95);
        assertArrayEquals(new int[] {9}, mLibTorrent.mRequested);
    }
}
