/*
 * Robolectric tests of the My films screen and of dragging films between screens, plus helpers
 * that other tests reuse. saveFilm stores a film built from the first info result and from the
 * torrent that detectAppropriateTorrent picks. dropOn ends a drag by sending a move and an up at
 * the centre of a target, in the DragLayer's coordinates. The tests cover the gallery's sizes and
 * torrent control, opening the details, deletion on the trash, saving a film dropped on the
 * catalogue's panel, a serial dropped elsewhere, the panel's size on a dense screen, and a cover's
 * tap and drag callbacks.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.quasatec.adapter.MyFilmListAdapter;
import ru.quasatec.data.RequestManager;
import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.dnd.DragController;
import ru.quasatec.dnd.DragLayer;
import ru.quasatec.dnd.DragSource;
import ru.quasatec.model.Film;
import ru.quasatec.service.ZonaService;
import stubs.Host;
import stubs.TorrentSession;

public class MyFilmTest extends AppTestCase {

    static ZonaDatabase database() {
        // This is the application's own database instance, so the films saved here are the ones
        // the activities read.
        return ((ZonaApplication) RuntimeEnvironment.getApplication()).getZonaDatabase();
    }

    /** Saves a film with its best torrent, as the details screen does. */
    static Film saveFilm(long movieId) throws Exception {
        RequestManager manager = new RequestManager();
        // Only the first document of response.docs supplies the film's data.
        JSONObject info = manager.getFilmInfo(movieId).getJSONObject("response").getJSONArray("docs").getJSONObject(0);
        JSONObject torrent = ((ZonaApplication) RuntimeEnvironment.getApplication())
                .detectAppropriateTorrent(manager.getTorrentList(movieId).getJSONArray("torrents"));
        // The path is null because no file has been downloaded yet.
        Film film = new Film(movieId, info.optString("name_rus"), null, info, torrent, new Date(), null);
        database().addFilm(film);
        return film;
    }

    /** Drags the subject of a started drag to the middle of the target and drops it there. */
    static void dropOn(DragLayer layer, View target) {
        // The host runs first so the drag that was started is under way before the touch events
        // arrive.
        Host.runFor(200);
        int[] layerLocation = new int[2];
        int[] targetLocation = new int[2];
        layer.getLocationInWindow(layerLocation);
        target.getLocationInWindow(targetLocation);
        // Touch coordinates are relative to the layer, so the layer's window offset is subtracted.
        // A layer at x 0 and a 100 px wide target at x 300 give x 350.
        float x = targetLocation[0] - layerLocation[0] + target.getWidth() / 2f;
        float y = targetLocation[1] - layerLocation[1] + target.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        // Both events share the same down time, and the up comes 10 ms after the move at the same
        // point, which drops the subject there.
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void myFilmsShowTheSavedFilmsAndControlThem() throws Exception {
        saveFilm(100101);
        saveFilm(100105);
        final MyFilmActivity activity = Robolectric.buildActivity(MyFilmActivity.class).setup().get();
        final Gallery gallery = activity.findViewById(R.id.film_list_my_films);
        // The gallery holds one item for each saved film.
        assertEquals(2, gallery.getCount());

        final Film selected = (Film) gallery.getSelectedItem();
        final TextSwitcher title = activity.findViewById(R.id.my_film_current_title);
        waitUntil("the selected film", () -> selected.getName().equals(((TextView) title.getCurrentView()).getText().toString()));
        long size = selected.getTorrentData().getLong("size_bytes");
        assertEquals(Formatter.formatFileSize(activity, size),
                ((TextView) activity.findViewById(R.id.my_film_page_full_size)).getText().toString());
        // Half the size uses integer division, so 1,000,001 bytes shows as the format of 500,000.
        assertEquals(Formatter.formatFileSize(activity, size / 2),
                ((TextView) activity.findViewById(R.id.my_film_page_half_size)).getText().toString());

        // The download control starts the torrent, pauses it and resumes it.
        ZonaService.getLibTorrent().SetSession(54312, 0, 100);
        View control = activity.findViewById(R.id.my_film_page_torrent_control);
        // The first click starts the torrent. The session then holds exactly one torrent, whose
        // name is kept for the pause checks.
        control.performClick();
        waitUntil("the download", () -> TorrentSession.getTorrentNames().size() == 1);
        final String name = TorrentSession.getTorrentNames().get(0);
        // The second click pauses the torrent and the third resumes it.
        control.performClick();
        assertTrue(TorrentSession.isTorrentPaused(name));
        control.performClick();
        waitUntil("the download again", () -> !TorrentSession.isTorrentPaused(name));

        // A tap opens the details from the saved data.
        gallery.performItemClick(gallery.getSelectedView(), 0, gallery.getItemIdAtPosition(0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The intent carries the film's id, and the details screen built from that intent shows
        // the year from the film's stored data.
        assertEquals((long) selected.getId(), details.getLongExtra(FilmDetailsActivity.PARAM_FILM_ID, 0));
        FilmDetailsActivity detailsActivity = Robolectric.buildActivity(FilmDetailsActivity.class, details).setup().get();
        assertEquals(selected.getFilmData().getString("year"),
                ((TextView) detailsActivity.findViewById(R.id.film_details_year)).getText().toString());

        // Dragged onto the trash, the film is deleted.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getSelectedView(), 0, gallery.getItemIdAtPosition(0));
        View trash = activity.findViewById(R.id.my_film_page_trash_btn);
        assertEquals(View.VISIBLE, trash.getVisibility());
        dropOn((DragLayer) activity.findViewById(R.id.draglayer), trash);

        // The drop removes the selected film from the gallery, the database and the torrent
        // session, and leaves the other film.
        assertEquals(1, gallery.getCount());
        List<Film> films = database().getAllFilms();
        assertEquals(1, films.size());
        assertFalse(films.get(0).getName().equals(selected.getName()));
        assertFalse(TorrentSession.getTorrentNames().contains(name));
    }

    @Test
    public void aFilmDroppedOnThePanelJoinsMyFilmsAndDownloads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = CatalogueTest.allFilms(activity);
        waitUntil("the films", () -> CatalogueTest.names(grid).size() == 6);
        Host.runFor(200);
        // The host has run so the grid's cells are laid out before the first cover is read; the
        // cover's tag holds that film's JSON.
        View cover = grid.getChildAt(0).findViewById(R.id.film_item_image);
        String name = ((JSONObject) cover.getTag()).getString("name_rus");

        // performLongClick returns true because the cover handles the press by starting a drag.
        assertTrue(cover.performLongClick());
        View panel = activity.findViewById(R.id.drop_film_panel_image);
        // The drop target is the parent of the panel image, which is the panel itself.
        dropOn((DragLayer) activity.findViewById(R.id.draglayer), (View) panel.getParent());

        waitUntil("the saved film", () -> database().getAllFilms().size() == 1);
        Film film = database().getAllFilms().get(0);
        assertEquals(name, film.getName());
        // The torrent chosen for the saved film has more than 100 seeds and peers together.
        assertTrue(film.getTorrentData().getInt("seeds") + film.getTorrentData().getInt("peers") > 100);
        waitUntil("its download", () -> TorrentSession.getTorrentNames().size() == 1);
        final String torrent = TorrentSession.getTorrentNames().get(0);
        // The seeding state is reached once the download is complete.
        waitUntil("the downloaded film", () -> TorrentSession.getTorrentState(torrent) == TorrentSession.STATE_SEEDING);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theDropPanelOfADenseScreenIsSizedByItsDimensions() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = CatalogueTest.allFilms(activity);
        waitUntil("the films", () -> CatalogueTest.names(grid).size() == 6);
        Host.runFor(200);
        assertTrue(grid.getChildAt(0).findViewById(R.id.film_item_image).performLongClick());
        View panel = (View) activity.findViewById(R.id.drop_film_panel_image).getParent();
        // On xhdpi the panel's layout width and height are exactly the two dimension resources in
        // pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.film_list_drop_zone_width), panel.getLayoutParams().width);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.film_list_drop_zone_height), panel.getLayoutParams().height);
    }

    @Test
    public void aSerialCanBeLongPressedAndLetGo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.film_list_tab_indicator)).getChildAt(1).performClick();
        final GridView grid = activity.findViewById(R.id.serial_list_grid);
        waitUntil("the serials", () -> CatalogueTest.names(grid).size() == 2);
        Host.runFor(200);

        assertTrue(grid.getChildAt(0).findViewById(R.id.film_item_image).performLongClick());
        // The serial is dropped on the pager rather than on the panel, and the database is still
        // empty 1500 ms later.
        dropOn((DragLayer) activity.findViewById(R.id.draglayer), activity.findViewById(R.id.film_list_pager));

        Host.runFor(1500);
        assertTrue(database().getAllFilms().isEmpty());
    }

    @Test
    public void aCoverTakesTheGivenTapAndIsTheSourceOfItsDrag() throws Exception {
        Film film = saveFilm(100101);
        MyFilmActivity activity = Robolectric.buildActivity(MyFilmActivity.class).setup().get();
        // A fresh DragController replaces the layer's own, and its listener records each drag
        // source.
        DragController controller = new DragController(activity);
        ((DragLayer) activity.findViewById(R.id.draglayer)).setDragController(controller);
        final List<Object> seen = new ArrayList<Object>();
        controller.setDragListener(new DragController.DragListener() {
            public void onDragStart(DragSource source, Object info, int dragAction) {
                seen.add(source);
            }

            public void onDragEnd() {
            }
        });
        // The adapter's click listener also records the tapped view, so both callbacks write to
        // the same list.
        View image = new MyFilmListAdapter(activity, Arrays.asList(film), controller, v -> seen.add(v))
                .getView(0, null, (ViewGroup) activity.findViewById(R.id.film_list_my_films)).findViewById(R.id.my_film_item_image);

        image.performClick();
        long time = SystemClock.uptimeMillis();
        // A down and then, 600 ms later, a move at the same point start a drag with the image as
        // its source. That drag gives the list's second entry, after the tap's.
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(Arrays.asList(image, image), seen);
    }
}
