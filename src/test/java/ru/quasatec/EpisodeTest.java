/*
 * Checks how Episode parses, orders and prints episode codes, and how buildPath picks, for each
 * episode found across several torrents, the file from the torrent with the most seeds. The
 * torrent list is built as plain JSON, and no app or host is started.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quasatec.model.Episode;
import ru.quasatec.model.PathInfo;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    @Test
    public void episodesParseSortBySeasonThenEpisodeAndPrintPadded() throws Exception {
        Episode episode = Episode.parseEpisode("Serial.S02E10.avi");
        assertEquals(2, episode.getSeason());
        assertEquals(10, episode.getEpisode());
        assertEquals("S02E10", episode.toString());
        assertNull(Episode.parseEpisode("Серия 10"));
        // The season outranks the episode: S01E99 sorts before S02E01.
        assertTrue(new Episode(1, 99).compareTo(new Episode(2, 1)) < 0);

        String sorted = Episode.convert(Episode.parseEpisodes("S01E03;S02E02;S02E01;S01E01;S01E02"));
        assertEquals("S01E01;S01E02;S01E03;S02E01;S02E02", sorted);
        // buildAllEpisodes takes the map's keys and must give the same episodes as parsing the
        // list, compared in iteration order.
        assertEquals(new ArrayList<Episode>(Episode.parseEpisodes("S02E01;S01E02")),
                new ArrayList<Episode>(Episode.buildAllEpisodes(new JSONObject().put("S02E01", 1).put("S01E02", 2))));
    }

    /**
     * episodes_map is stored as a JSON string, and as the text null when a torrent has no map.
     */
    private static JSONObject torrent(int seeds, long size, String link, JSONObject episodes) throws Exception {
        return new JSONObject().put("seeds", seeds).put("quality_id", 5).put("resolution", "720x400")
                .put("size_bytes", size).put("torrent_download_link", link)
                .put("episodes_map", episodes == null ? "null" : episodes.toString());
    }

    @Test
    public void thePathTakesEachEpisodeFromItsMostSeededTorrent() throws Exception {
        JSONObject season1 = new JSONObject()
                .put("a1.avi", new JSONArray().put("S01E01")).put("a2.avi", new JSONArray().put("S01E02"));
        JSONObject pack = new JSONObject()
                .put("b2.avi", new JSONArray().put("S01E02")).put("b3.avi", new JSONArray().put("S02E01"))
                .put("b4.avi", new JSONArray().put("S02E02"));
        // S01E02 is in both the 150-seed and the 90-seed torrent; the 900-seed torrent has no map;
        // the unseeded one holds the only S03E01.
        JSONObject torrents = new JSONObject().put("torrents", new JSONArray()
                .put(torrent(150, 3000, "http://s1", season1))
                .put(torrent(90, 9000, "http://pack", pack))
                .put(torrent(900, 100, "http://film", null))
                .put(torrent(0, 700, "http://unseeded", new JSONObject().put("c1.avi", new JSONArray().put("S03E01")))));

        PathInfo path = Episode.buildPath(torrents);

        // The 900-seed torrent adds nothing, while the unseeded one still supplies S03E01 because
        // no other torrent has it.
        assertEquals("S01E01;S01E02;S02E01;S02E02;S03E01", Episode.convert(path.getAllEpisodes()));
        JSONObject second = path.getPathData().getJSONObject("S01E02");
        assertEquals("a2.avi", second.getString("filename"));
        assertEquals("http://s1", second.getString("torrent_download_link"));
        // size_bytes is per file: 3000 split over the two files of the first season gives 1500.
        assertEquals(1500, second.getLong("size_bytes"));
        JSONObject third = path.getPathData().getJSONObject("S02E01");
        assertEquals("b3.avi", third.getString("filename"));
        // 9000 split over the pack's three files gives 3000.
        assertEquals(3000, third.getLong("size_bytes"));
        assertEquals("c1.avi", path.getPathData().getJSONObject("S03E01").getString("filename"));
        // One entry per episode, five in all, with S01E02 counted once.
        assertEquals(Arrays.asList("S01E01", "S01E02", "S02E01", "S02E02", "S03E01").size(), path.getPathData().length());
    }
}
