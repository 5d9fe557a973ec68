/*
 * Robolectric tests of the action bar's sub menu and of the film space screen. saveFilmWithFile
 * writes a real file of the given size, records a Film that points to it and marks the film
 * persistent or not. The film space tests then check which rows come checked, the size each row
 * shows against the device's storage, the deletion of the checked films, and a row's height on an
 * xhdpi screen.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import ru.quasatec.data.ZonaDatabase;
import ru.quasatec.model.Film;
import stubs.Host;
import stubs.TorrentSession;

public class MenuTest extends AppTestCase {

    /** Opens the action bar's sub menu and gives its list. */
    static ListView openSubMenu(MainActivity activity) {
        activity.findViewById(R.id.zona_actionbar_list_btn).performClick();
        // The host runs briefly so the sub menu is laid out before its list is looked up; the
        // lookup gives null while the menu is closed.
        Host.runFor(100);
        return activity.findViewById(R.id.sub_menu_list);
    }

    @Test
    public void theSubMenuPausesTheDownloadsAndOpensTheFilmSpace() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView items = openSubMenu(activity);
        assertEquals(activity.getString(R.string.action_stop), items.getItemAtPosition(0));
        // The first item stops the downloads, and once an item is chosen the menu is gone, which
        // the null lookup confirms.
        swipe(items.getChildAt(0), 0);
        assertTrue(TorrentSession.isSessionPaused());
        assertNull(activity.findViewById(R.id.sub_menu_list));

        items = openSubMenu(activity);
        // With the menu open again, the second item starts FilmSpaceActivity.
        swipe(items.getChildAt(1), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmSpaceActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Film saveFilmWithFile(String name, int size, boolean persistent) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name + ".avi");
        FileOutputStream out = new FileOutputStream(file);
        // The file holds exactly size zero bytes, so its length on disk matches the size the row
        // should show.
        out.write(new byte[size]);
        out.close();
        // The size doubles as the film's id and the name as its torrent hash, so two films stay
        // distinct as long as their sizes and names differ.
        Film film = new Film((long) size, name, file.getPath(), new JSONObject(),
                new JSONObject().put("hash", name), new Date(), null);
        film.setPersistent(persistent);
        MyFilmTest.database().addFilm(film);
        return film;
    }

    @Test
    public void theFilmSpaceShowsTheFilesAndDeletesTheCheckedFilms() throws Exception {
        Film kept = saveFilmWithFile("Сохранённый", 2000, true);
        Film removed = saveFilmWithFile("Временный", 1000, false);

        FilmSpaceActivity activity = Robolectric.buildActivity(FilmSpaceActivity.class).setup().get();
        Host.runFor(100);
        ListView list = activity.findViewById(R.id.film_space_list);
        // Only the film that is not kept on the device comes checked.
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.film_space_item_check)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.film_space_item_check)).isChecked());

        // Each row, scrolled to, shows its label and its whole size; the disk's are this machine's.
        File storage = Environment.getExternalStorageDirectory();
        // Dividing and then multiplying rounds down to whole ShadowStatFs blocks, so 2.5 blocks'
        // worth of usable space counts as 2 blocks.
        long free = storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE * ShadowStatFs.BLOCK_SIZE;
        // "Other" is all the space used on the disk except the 3000 bytes of the two film files
        // written above (2000 + 1000).
        long other = storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE * ShadowStatFs.BLOCK_SIZE - free - 3000;
        List<String> rows = new ArrayList<String>();
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            Host.runFor(100);
            // A ListView only has children for its visible rows, so the child index is the
            // position minus the first visible position. Selecting each position first brings its
            // row on screen.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            TextView size = row.findViewById(R.id.film_space_item_size);
            // The size text must have some height and end inside its row, not be cut off below it.
            assertTrue(size.getTop() < size.getBottom() && size.getBottom() <= row.getHeight());
            rows.add(((TextView) row.findViewById(R.id.film_space_item_label)).getText() + " " + size.getText());
        }
        // The rows come in this order: the kept film, the temporary one, then the other usage and
        // the free space, four rows in all.
        assertEquals(Arrays.asList("Сохранённый " + Formatter.formatShortFileSize(activity, 2000),
                "Временный " + Formatter.formatShortFileSize(activity, 1000),
                "Другое " + Formatter.formatShortFileSize(activity, other),
                "Свободно " + Formatter.formatShortFileSize(activity, free)), rows);

        activity.findViewById(R.id.film_space_btn_delete).performClick();
        // The delete button finishes the screen. Only the checked film and its file go; the kept
        // film stays in the database and on disk.
        waitUntil("the deletion", () -> activity.isFinishing());
        ZonaDatabase database = MyFilmTest.database();
        assertNull(database.getFilm(removed.getId()));
        assertFalse(new File(removed.getPath()).exists());
        assertEquals("Сохранённый", database.getFilm(kept.getId()).getName());
        assertTrue(new File(kept.getPath()).exists());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aSmallFilmsRowHasTheLeastHeightOnADenseScreen() throws Exception {
        saveFilmWithFile("Временный", 1000, false);
        FilmSpaceActivity activity = Robolectric.buildActivity(FilmSpaceActivity.class).setup().get();
        Host.runFor(100);
        ListView list = activity.findViewById(R.id.film_space_list);
        // A 1000-byte film's row is exactly as tall as the minimum-height dimension on xhdpi.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.film_space_item_min_height),
                list.getChildAt(0).getHeight());
    }
}
