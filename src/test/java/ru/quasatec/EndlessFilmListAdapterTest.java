/*
 * Replaces RequestManager.getFilmList with the BrokenSearch shadow to test how
 * EndlessFilmListAdapter handles a reply without a response object, and a search changed while a
 * fetch is still pending. The shadow's static fields live across tests, so each test resets calls
 * and gate before it builds the activity.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.quasatec.adapter.EndlessFilmListAdapter;
import ru.quasatec.adapter.FilmListAdapter;
import ru.quasatec.data.RequestManager;
import ru.quasatec.util.ZonaCategory;
import stubs.Host;

@Config(shadows = EndlessFilmListAdapterTest.BrokenSearch.class)
public class EndlessFilmListAdapterTest extends AppTestCase {

    /**
     * A search service whose answers carry no "response", as when the request fails; with a gate,
     * the films of all categories wait for it and come as one film named after the search.
     */
    @Implements(value = RequestManager.class, isInAndroidSdk = false)
    public static class BrokenSearch {
        /**
         * Counts fetches of the unfiltered category only; it is volatile because the test polls it
         * while fetches run on another thread.
         */
        static volatile int calls;
        /**
         * When set, each unfiltered fetch blocks on it until the test counts it down.
         */
        static volatile CountDownLatch gate;

        @Implementation
        protected JSONObject getFilmList(String name, int startFrom, ZonaCategory code) throws Exception {
            if (code != ZonaCategory.ALL) {
                return new JSONObject();
            }
            calls++;
            if (gate == null) {
                return new JSONObject();
            }
            gate.await();
            // Only the first batch, startFrom 0, holds a film, named after the query with "!"
            // added, so "кактус" gives "кактус!"; later batches are empty and end the paging.
            return new JSONObject("{response: {numFound: 1, docs: " + (startFrom == 0 ? "[{name_rus: '" + name + "!'}]" : "[]") + "}}");
        }
    }

    @Test
    public void aReplyWithoutResponseIsAConnectionErrorThatStopsThePaging() throws Exception {
        BrokenSearch.calls = 0;
        BrokenSearch.gate = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = CatalogueTest.allFilms(activity);
        final EndlessFilmListAdapter adapter = (EndlessFilmListAdapter) grid.getAdapter();

        waitUntil("the error", () -> adapter.isConnectionError());
        // More host time after the error must bring no further fetch: one call and no rows.
        Host.runFor(500);
        assertEquals(1, BrokenSearch.calls);
        assertEquals(0, adapter.getCount());

        // A list laid out again after the last fetch ended, before the list was told, keeps its rows.
        ListView list = new ListView(activity);
        list.setAdapter(new EndlessFilmListAdapter(activity, new FilmListAdapter(activity, new ArrayList<Long>(), null, null),
                (ImageView) activity.findViewById(R.id.film_list_anim_loading), null));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Laying out the new list makes its adapter start its own fetch; this waits up to about
        // three seconds of real time for that second call.
        for (int i = 0; i < 300 && BrokenSearch.calls == 1; i++) {
            Thread.sleep(10);
        }
        // A real sleep lets that fetch finish before the list is laid out again.
        Thread.sleep(300);
        // A smaller layout makes the list ask the adapter again; it must still report no rows, not
        // a leftover pending row.
        list.layout(0, 0, 480, 600);
        Host.runFor(300);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aSearchDuringAFetchShowsOnlyTheNewSearch() throws Exception {
        BrokenSearch.calls = 0;
        BrokenSearch.gate = new CountDownLatch(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = CatalogueTest.allFilms(activity);
        waitUntil("the first fetch", () -> BrokenSearch.calls == 1);

        ((EndlessFilmListAdapter) grid.getAdapter()).setSearch("кактус");
        BrokenSearch.gate.countDown();
        // A count of one together with one named film means no pending row is left in the grid.
        waitUntil("the end of the list", () -> grid.getAdapter().getCount() == 1 && CatalogueTest.names(grid).size() == 1);
        assertEquals(Arrays.asList("кактус!"), CatalogueTest.names(grid));
    }
}
