/*
 * Robolectric tests of playback: starting a film from its details, the download progress, seeking
 * inside and past the downloaded part, the persistent flag, the wake lock and leaving the player,
 * serial episodes from the catalogue and from My films, codec ids, the LibTorrent stream over a
 * local file, and a torrent file the server lacks. startPlayer and playEpisode build the player
 * and wait for its controls. renderer reads the player's private video renderer to check its play
 * state, and assertPlays checks a player and then leaves it. Globals.fileName names the file that
 * the player and the stream read.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import ru.quasatec.libtorrent.LibTorrent;
import ru.quasatec.model.Film;
import ru.quasatec.player.CodecID;
import ru.quasatec.service.ZonaService;
import ru.quasatec.util.TorrentHelper;
import stubs.Host;
import stubs.ShadowVideoRenderer;
import stubs.TorrentSession;

public class PlayerTest extends AppTestCase {

    private static VideoPlayerActivity startPlayer(Intent intent) throws Exception {
        final VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The controls becoming visible is the sign that the player is ready.
        waitUntil("the video controls", () -> player.findViewById(R.id.video_player_controls).getVisibility() == View.VISIBLE);
        return player;
    }

    private static ShadowVideoRenderer renderer(VideoPlayerActivity player) throws Exception {
        // mVideoRenderer is private, so it is read through reflection and its Robolectric shadow
        // is extracted. The same field is read again later to show the object was not replaced.
        Field field = VideoPlayerActivity.class.getDeclaredField("mVideoRenderer");
        field.setAccessible(true);
        return Shadow.extract(field.get(player));
    }

    @Test
    public void playingAFilmSavesItDownloadsItAndShowsTheControls() throws Exception {
        FilmDetailsActivity details = FilmDetailsTest.openDetails(100103);
        // Pressing play saves the film with its chosen torrent before the player is started.
        details.findViewById(R.id.film_details_play).performClick();

        List<Film> films = MyFilmTest.database().getAllFilms();
        assertEquals(1, films.size());
        assertEquals("Последний рубеж", films.get(0).getName());
        assertEquals("HDRip", films.get(0).getTorrentData().getString("quality"));
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        // A slow network, to watch the download progress.
        ZonaService.getLibTorrent().SetSession(54312, 0, 300);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        final VideoPlayerActivity player = controller.get();
        WebView counter = player.findViewById(R.id.web_counter);
        assertEquals("http://stats.player.example/android/video/view", shadowOf(counter).getLastLoadedUrl());
        waitUntil("the download progress", () -> {
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // A count below 90% that has not yet reached the readiness.
            return dialog != null && shadowOf(dialog).getMessage().toString().matches("Загрузка фильма\\s+[1-8]?\\d%");
        });
        // The controls come back once enough of the film is downloaded to play.
        waitUntil("the video controls", () -> player.findViewById(R.id.video_player_controls).getVisibility() == View.VISIBLE);
        ShadowVideoRenderer renderer = renderer(player);
        Host.runFor(1000);
        // The total time 01:03:20 is 3800 seconds, the length the seek bar positions below are
        // scaled to.
        assertEquals("01:03:20", ((TextView) player.findViewById(R.id.video_player_total_time)).getText().toString());
        assertTrue(Globals.fileName.endsWith("Posledniy.Rubezh.2010.HDRip.avi"));

        // The play button toggles: the first click pauses and the second plays again.
        player.findViewById(R.id.video_player_play).performClick();
        assertFalse(renderer.isPlaying());
        player.findViewById(R.id.video_player_play).performClick();
        assertTrue(renderer.isPlaying());

        // A seek to 90% while the film downloads waits at the downloaded edge, then plays on from there,
        // also when the pieces arrive before the video thread looks again.
        SeekBar seekBar = player.findViewById(R.id.video_player_progress);
        // getMaxDuration is read before the seek and gives, in seconds, how far playback can go
        // with what is downloaded so far; the formula below with the 3800-second length shows the
        // unit.
        int downloadedEdge = TorrentHelper.wrap(player, films.get(0)).getMaxDuration();
        // Position p stands for p × 3800 / 1000 seconds, so 900 is 90% of the film.
        seekBar.setProgress(900);
        // Setting the progress alone does not seek; the listener's stop-tracking callback does.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ZonaService.getLibTorrent().SetSession(54312, 0, 0);
        Host.runFor(100);
        // This message has no percentage, so it is the buffering wait rather than the download
        // progress.
        final ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Загрузка фильма", shadowOf(buffering).getMessage().toString());
        // Playback must resume within 10 seconds below the edge and short of 90%. With an edge of
        // 1900 s the progress must be at least 1890 × 1000 / 3800 = 497 and below 900.
        waitUntil("the film at the downloaded edge", () -> !buffering.isShowing() && renderer.isPlaying()
                && seekBar.getProgress() >= (downloadedEdge - 10) * 1000 / 3800 && seekBar.getProgress() < 900);

        waitUntil("the whole film", () -> MyFilmTest.database().getAllFilms().get(0).isDownloaded());
        Host.runFor(1000);
        // The end of the download leaves the video that plays as it is.
        assertSame(renderer, renderer(player));
        // Position 500 is 1900 seconds, which is 31:40, so the current time must read 31:4
        // followed by one more digit.
        seekBar.setProgress(500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        final TextView currentTime = player.findViewById(R.id.video_player_current_time);
        waitUntil("the middle of the film", () -> currentTime.getText().toString().matches("31:4\\d"));

        player.findViewById(R.id.video_player_persistent_state).performClick();
        // The persistent toggle is written to the stored film at once.
        assertTrue(MyFilmTest.database().getAllFilms().get(0).isPersistent());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        player.findViewById(R.id.video_player_back).performClick();
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.hasExtra(FilmDetailsActivity.PARAM_FILM_INFO));
        assertTrue(player.isFinishing());
        // The player left, its time is no longer updated, and once gone it holds the screen no more.
        Host.runFor(1000);
        // Clearing the text and running on shows that the finished player no longer writes its
        // time.
        currentTime.setText("");
        Host.runFor(1000);
        assertEquals("", currentTime.getText().toString());
        // After the controller takes the activity through pause, stop and destroy, the wake lock
        // is no longer held.
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aSerialTheServerDoesNotKnowLeavesItsDetailsLoading() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailsActivity.class)
                .putExtra("ru.quasatec.FILM_ID", 200999L).putExtra("ru.quasatec.FILM_NAME", "Нет такого");
        SeriesDetailsActivity details = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        // With an id the server does not know, the loading view still shows after 3000 ms.
        Host.runFor(3000);
        assertEquals(View.VISIBLE, details.findViewById(R.id.serial_details_loading).getVisibility());
    }

    /** Opens the serial's details with that intent, chooses the episode and plays it. */
    private static VideoPlayerActivity playEpisode(Intent intent, int index) throws Exception {
        final SeriesDetailsActivity details = Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup().get();
        final Spinner episodes = details.findViewById(R.id.serial_details_spinner);
        waitUntil("the episodes", () -> episodes.getAdapter() != null);
        // index is the spinner position, counted from 0.
        episodes.setSelection(index);
        details.findViewById(R.id.serial_details_play).performClick();
        return startPlayer(shadowOf(details).getNextStartedActivity());
    }

    /** Checks the player's file, title and total time, then goes back. */
    private static void assertPlays(VideoPlayerActivity player, String file, String title, String totalTime) {
        Host.runFor(1000);
        // If the check fails, the message gives the file name that was actually used.
        assertTrue(Globals.fileName, Globals.fileName.endsWith(file));
        assertEquals(title, ((TextView) player.findViewById(R.id.video_player_film_title)).getText().toString());
        assertEquals(totalTime, ((TextView) player.findViewById(R.id.video_player_total_time)).getText().toString());
        // Back leaves the player, so the next episode starts in a new one.
        player.findViewById(R.id.video_player_back).performClick();
    }

    @Test
    public void playingAnEpisodeOpensThePlayerOnItsFile() throws Exception {
        Intent catalogue = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailsActivity.class)
                .putExtra("ru.quasatec.FILM_ID", 200201L)
                .putExtra("ru.quasatec.FILM_NAME", "Ночной патруль");
        final SeriesDetailsActivity details = Robolectric.buildActivity(SeriesDetailsActivity.class, catalogue).setup().get();
        final Spinner episodes = details.findViewById(R.id.serial_details_spinner);
        waitUntil("the episodes", () -> episodes.getAdapter() != null);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) episodes.getAdapter();
        // The five episodes span two seasons: positions 0 to 2 are season 1 and positions 3 and 4
        // are season 2, as the labels checked and the episodes played below show.
        assertEquals(5, adapter.getCount());
        assertEquals("Сезон 1, Серия 1", adapter.getItem(0));
        assertEquals("Сезон 2, Серия 1", adapter.getItem(3));

        episodes.setSelection(1);
        details.findViewById(R.id.serial_details_play).performClick();

        Film film = MyFilmTest.database().getAllFilms().get(0);
        assertTrue(film.isSerial());
        // Choosing position 1 saves the serial as a single film whose current episode is S01E02.
        assertEquals("S01E02", film.getCurrentEpisode());
        Intent play = shadowOf(details).getNextStartedActivity();
        // The target file extra names the episode's file inside the torrent.
        assertEquals("Nochnoy.Patrul.S01E02.avi", play.getStringExtra(VideoPlayerActivity.PARAM_FILM_TARGET_FILE));
        assertPlays(startPlayer(play), "/Nochnoy.Patrul.S01E02.avi", "Ночной патруль (Сезон 1 Серия 2)", "17:30");

        // An episode of the serial's other torrent, then of the first again, from the catalogue.
        assertPlays(playEpisode(catalogue, 3), "/Season 2/Nochnoy.Patrul.S02E01.avi", "Ночной патруль (Сезон 2 Серия 1)", "17:00");
        // Position 3 comes from the second torrent, in its Season 2 folder, so both torrents now
        // run in the session.
        assertTrue(TorrentSession.getTorrentNames().containsAll(Arrays.asList("Nochnoy.Patrul.S01", "Nochnoy.Patrul.S02")));
        assertPlays(playEpisode(catalogue, 2), "/Nochnoy.Patrul.S01E03.avi", "Ночной патруль (Сезон 1 Серия 3)", "16:40");
        // Playing further episodes reuses the one stored serial instead of adding films.
        assertEquals(1, MyFilmTest.database().getAllFilms().size());

        // The same from My films.
        MyFilmActivity myFilms = Robolectric.buildActivity(MyFilmActivity.class).setup().get();
        Gallery gallery = myFilms.findViewById(R.id.film_list_my_films);
        // A tap in My films starts an activity, and its intent is passed to playEpisode to play
        // position 4.
        gallery.performItemClick(gallery.getSelectedView(), 0, gallery.getItemIdAtPosition(0));
        assertPlays(playEpisode(shadowOf(myFilms).getNextStartedActivity(), 4), "/Season 2/Nochnoy.Patrul.S02E02.avi",
                "Ночной патруль (Сезон 2 Серия 2)", "16:20");
    }

    @Test
    public void eachCodecHasItsOwnCode() {
        assertEquals(0x10002, CodecID.CODEC_ID_PCM_U16LE.getId());
        // Each id looked up gives back its own constant, which also means no two codecs share an
        // id.
        for (CodecID codec : CodecID.values()) {
            assertSame(codec, CodecID.getById(codec.getId()));
        }
    }

    @Test
    public void theStreamWaitsForItsFileAndSeeksLikeAFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "film.avi");
        Globals.fileName = file.getPath();
        // The stream reads the file that Globals.fileName names.
        LibTorrent stream = new LibTorrent();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // Nothing to read until the file is there; then the whence codes: 0 set, 1 current, 2 end, 65536 size.
        assertEquals(-1, stream.read(buffer, 4));
        Files.write(file.toPath(), "0123456789".getBytes());
        // Once the file is written, four of its ten bytes are read.
        assertEquals(4, stream.read(buffer, 4));
        assertEquals(10, stream.seek(0, 65536));
        // For a 10-byte file, end minus 2 gives 8, current minus 2 from 8 gives 6 and set 3 gives
        // 3; the next read then takes bytes 3 to 6.
        assertEquals(8, stream.seek(-2, 2));
        assertEquals(6, stream.seek(-2, 1));
        assertEquals(3, stream.seek(3, 0));
        stream.read(buffer, 4);
        assertEquals("3456", new String(buffer.array()));
    }

    @Test
    public void aTorrentFileTheServerLacksIsAnErrorAndIsNotKept() throws Exception {
        // Only the download link is set, and it points to a torrent the server does not have.
        Film film = new Film(100199L, "Фильм", null, new JSONObject(), new JSONObject()
                .put("torrent_download_link", "http://search.moviefinder.example/torrents/missing.torrent"), new Date(), null);
        TorrentHelper helper = TorrentHelper.wrap(mService, film);
        final List<String> events = new ArrayList<String>();
        helper.setOnTorrentStateListener(TorrentHelperTest.recorder(events));
        helper.start();
        waitUntil("the error", () -> events.contains("onError"));
        // The host runs on after the error to show that no further events follow.
        Host.runFor(1000);
        assertEquals(Arrays.asList("onStarting", "onError"), events);
        // The film has a torrent file path, but nothing is left at that path.
        assertFalse(new File(film.getTorrentFile()).exists());
    }
}
