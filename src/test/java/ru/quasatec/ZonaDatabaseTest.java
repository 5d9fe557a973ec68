/*
 * Tests how ZonaDatabase stores Film rows. A film with a torrent hash gets the id parseFilmId
 * derives from its movie id and hash, above MOVIE_ID_OFFSET, and getMovieIdByFilmId maps that id
 * back to the movie. A film with an empty hash keeps its movie id. The tests also check that every
 * field survives an update and a lookup by path, that deletion removes the row, and that a
 * version-one "movie" table is upgraded with its rows kept.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.model.Film;

@RunWith(RobolectricTestRunner.class)
public class ZonaDatabaseTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The year 2010 goes into the film data and the hash into the torrent data, so later checks
     * can tell that both JSON columns survive.
     */
    private static Film film(long movieId, String hash) throws Exception {
        return new Film(movieId, "Фильм " + movieId, null, new JSONObject().put("year", 2010),
                new JSONObject().put("hash", hash), new Date(), null);
    }

    @Test
    public void eachTorrentOfAFilmGetsItsOwnIdThatLeadsBackToTheFilm() throws Exception {
        ZonaDatabase database = new ZonaDatabase(mContext);
        // Two films share movie id 100103 but differ in hash, so they must get separate ids.
        Film first = film(100103, "aaa");
        Film second = film(100103, "bbb");
        Film noHash = film(100104, "");
        database.addFilm(first);
        database.addFilm(second);
        database.addFilm(noHash);

        // addFilm sets the id on the Film passed in, and that id equals what parseFilmId derives
        // from the same movie id and hash.
        assertEquals(ZonaDatabase.parseFilmId(100103L, new JSONObject().put("hash", "aaa")), first.getId());
        assertTrue(first.getId() > ZonaDatabase.MOVIE_ID_OFFSET);
        assertNotEquals(first.getId(), second.getId());
        assertEquals(100103L, (long) ZonaDatabase.getMovieIdByFilmId(first.getId()));
        assertEquals(100103L, (long) ZonaDatabase.getMovieIdByFilmId(second.getId()));
        assertEquals(100104L, (long) noHash.getId());
        assertEquals(100104L, (long) ZonaDatabase.getMovieIdByFilmId(noHash.getId()));
        // A count of exactly 3 means the database starts empty in each test.
        assertEquals(3, database.getAllFilmIds().size());
    }

    @Test
    public void aFilmIsSavedUpdatedFoundByPathAndDeleted() throws Exception {
        ZonaDatabase database = new ZonaDatabase(mContext);
        Film film = film(200201, "serial");
        database.addFilm(film);

        film.setPath("/movies/a.avi");
        film.setTorrentFile("/files/a.torrent");
        film.setPersistent(true);
        film.setDownloaded(true);
        film.setSerial(true);
        film.setEpisodes("S01E01;S01E02");
        film.setCurrentEpisode("S01E02");
        film.setTargetFile("a.avi");
        film.setPathData(new JSONObject().put("S01E02", new JSONObject().put("filename", "a.avi")));
        // Every field is changed before this one update, so the read below checks each column
        // through the full cycle of adding, updating and reading.
        database.updateFilm(film);

        Film saved = database.getFilmByPath("/movies/a.avi");
        assertEquals(film.getId(), saved.getId());
        assertEquals("Фильм 200201", saved.getName());
        assertEquals("/files/a.torrent", saved.getTorrentFile());
        assertTrue(saved.isPersistent() && saved.isDownloaded() && saved.isSerial());
        assertEquals("S01E01;S01E02", saved.getEpisodes());
        assertEquals("S01E02", saved.getCurrentEpisode());
        assertEquals("a.avi", saved.getTargetFile());
        assertEquals("a.avi", saved.getPathData().getJSONObject("S01E02").getString("filename"));
        // The film and torrent JSON were given only to the constructor, so they must be carried
        // through both addFilm and updateFilm.
        assertEquals(2010, saved.getFilmData().getInt("year"));
        assertEquals("serial", saved.getTorrentData().getString("hash"));

        database.deleteFilm(film.getId());
        assertNull(database.getFilm(film.getId()));
        // Deleting the only film leaves getAllFilms empty, not null.
        assertTrue(database.getAllFilms().isEmpty());
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedKeepingItsFilms() throws Exception {
        // Builds a version-one file by hand under the name "Zona", with the old "movie" table and
        // no serial or episode columns.
        SQLiteDatabase old = mContext.openOrCreateDatabase("Zona", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE movie (_id INTEGER PRIMARY KEY, name TEXT, path TEXT, creation_date INTEGER,"
                + " movie_data TEXT, movie_torrent TEXT, torrent_file TEXT, is_persistent INTEGER, is_downloaded INTEGER)");
        old.execSQL("INSERT INTO movie VALUES (100101, 'Старый', '/movies/old.avi', 0, '{}', '{}', null, 1, 0)");
        // Marking the file as version one makes the next open by ZonaDatabase run the upgrade.
        old.setVersion(1);
        old.close();

        ZonaDatabase database = new ZonaDatabase(mContext);
        Film saved = database.getFilm(100101L);
        assertEquals("Старый", saved.getName());
        assertTrue(saved.isPersistent());
        // Columns the old table never had read back as not serial and with null episodes.
        assertEquals(false, saved.isSerial());
        assertNull(saved.getEpisodes());

        Film serial = film(200201, "s");
        serial.setSerial(true);
        serial.setEpisodes("S01E01");
        database.addFilm(serial);
        List<Long> ids = database.getAllFilmIds();
        // The row added before the upgrade is listed first and the new serial film after it, in
        // that order.
        assertEquals(Arrays.asList(100101L, serial.getId()), ids);
        assertEquals("S01E01", database.getFilm(serial.getId()).getEpisodes());
    }
}
