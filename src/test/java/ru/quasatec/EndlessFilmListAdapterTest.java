package ru.quasatec;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.quasatec.adapter.EndlessFilmListAdapter;
import ru.quasatec.data.RequestManager;
import ru.quasatec.util.ZonaCategory;
import stubs.Host;

@Config(shadows = EndlessFilmListAdapterTest.BrokenSearch.class)
public class EndlessFilmListAdapterTest extends AppTestCase {

    /** A search service whose answers carry no "response", as when the request fails. */
    @Implements(value = RequestManager.class, isInAndroidSdk = false)
    public static class BrokenSearch {
        @Implementation
        protected JSONObject getFilmList(String name, int startFrom, ZonaCategory code) {
            return new JSONObject();
        }
    }

    @Test
    public void aReplyWithoutResponseIsAConnectionErrorThatKeepsThePendingRow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = CatalogueTest.allFilms(activity);
        final EndlessFilmListAdapter adapter = (EndlessFilmListAdapter) grid.getAdapter();

        waitUntil("the error", () -> adapter.isConnectionError());
        Host.runFor(500);
        assertEquals(1, adapter.getCount());
        assertEquals(-1, adapter.getItemViewType(0));
    }
}
