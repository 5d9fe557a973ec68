/*
 * Drives MainActivity through Robolectric against the host and web server that AppTestCase
 * prepares, and checks the catalogue: the tabs and category pages, grids filled by searches,
 * covers, paging, searches from this and other screens, and the offline case. Most tests build the
 * activity, take the grid of one page of the MainPageAdapter, and poll it with waitUntil through
 * names, which reads film names straight from the grid's adapter. The searches helper filters the
 * requests the web server has logged, so each test that reads that log clears it before building
 * its activity.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.quasatec.adapter.MainPageAdapter;
import ru.quasatec.util.PooledDrawableManager;
import ru.quasatec.util.ZonaCategory;
import stubs.Host;
import stubs.WebServer;

public class CatalogueTest extends AppTestCase {

    /**
     * Expected names, in order, of the unfiltered page; the paging test also expects the grid to
     * end at this size, six, so the second request, from start=6, must add no rows.
     */
    private static final List<String> ALL_FILMS = Arrays.asList("Ёлки-палки: Возвращение",
            "Операция «Кактус»", "Бабушкин пирог", "Последний рубеж", "Звёздный причал", "Тихий дом");

    @Test
    public void startShowsTabsCategoriesAndTheFirstCategoryWithCovers() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and adapters
        // exist before the asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup tabs = activity.findViewById(R.id.film_list_tab_indicator);
        // The tab row's children are read as TextViews in their order; texts throws a
        // ClassCastException on any other kind of child.
        assertEquals(Arrays.asList("Фильмы", "Сериалы", "Мои фильмы"), texts(tabs));
        ViewPager filmPager = activity.findViewById(R.id.film_pager);
        MainPageAdapter pages = (MainPageAdapter) filmPager.getAdapter();
        // There is one page per ZonaCategory plus page 0 for the category list, so category c's
        // page sits at c.ordinal() + 1; for example, COMEDY's title is found at its ordinal plus
        // one.
        assertEquals(ZonaCategory.values().length + 1, pages.getCount());
        assertEquals("Категории", pages.getPageTitle(0));
        assertEquals("ВСЕ ФИЛЬМЫ", pages.getPageTitle(1));
        assertEquals("КОМЕДИИ", pages.getPageTitle(ZonaCategory.COMEDY.ordinal() + 1));
        // The pager opens on page 1, the first category, not on the category list.
        assertEquals(1, filmPager.getCurrentItem());
        WebView counter = activity.findViewById(R.id.web_counter);
        // The launch counter is checked through the last URL the shadow WebView recorded.
        assertEquals("http://stat.cinema-app.example/android/application/launch", shadowOf(counter).getLastLoadedUrl());

        final GridView grid = pages.getItem(1).findViewById(R.id.film_list_grid);
        // The lambda is called again on each poll; waitUntil tries up to 300 times with 100 ms of
        // host time between tries before failing.
        waitUntil("the first category's films", () -> names(grid).equals(ALL_FILMS));
        // Covers arrive asynchronously; a row counts only once its image is a BitmapDrawable 200
        // pixels high.
        waitUntil("the covers", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView cover = grid.getChildAt(i).findViewById(R.id.film_item_image);
                if (!(cover.getDrawable() instanceof BitmapDrawable)
                        || ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() != 200) {
                    return false;
                }
            }
            // Without this check, an empty grid would pass the loop above without looking at any
            // cover.
            return grid.getChildCount() > 0;
        });
        // The loading animation must be hidden once the load has ended.
        assertEquals(View.INVISIBLE, pages.getItem(1).findViewById(R.id.film_list_anim_loading).getVisibility());
    }

    /**
     * Fetches the cover once synchronously through the shared pool instance, then through a new
     * manager whose downloading was stopped first, which must still deliver it with
     * fetchDrawableOnThread.
     */
    @Test
    public void theCoverPoolLoadsWithoutADiskCacheAndAfterAStop() throws Exception {
        String url = "http://st.kinopoisk.ru/images/film/100101.jpg";
        assertEquals(200, ((BitmapDrawable) PooledDrawableManager.getInstance().fetchDrawable(url)).getBitmap().getHeight());

        PooledDrawableManager manager = new PooledDrawableManager(RuntimeEnvironment.getApplication());
        manager.stopDownloading();
        final ImageView cover = new ImageView(RuntimeEnvironment.getApplication());
        manager.fetchDrawableOnThread(url, cover);
        waitUntil("the cover", () -> cover.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aCategoryTapOpensItsPageAndTheEndOfAListLoadsTheNextBatch() throws Exception {
        // Clears the request log so that the counts below see only this activity's searches.
        WebServer.getRequests().clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager filmPager = activity.findViewById(R.id.film_pager);
        MainPageAdapter pages = (MainPageAdapter) filmPager.getAdapter();
        final GridView all = pages.getItem(1).findViewById(R.id.film_list_grid);
        waitUntil("the first batch", () -> names(all).equals(ALL_FILMS));
        // Counts the logged searches for the unfiltered clause by splitting on the newline that
        // searches appends after each match.
        assertEquals(1, searches("(*:*)-serial").split("\n").length);

        // Selecting the last row brings the end of the list into view, which the endless adapter
        // takes as the cue to fetch the next batch from offset 6.
        all.setSelection(all.getCount() - 1);
        waitUntil("the next batch", () -> searches("(*:*)-serial").contains("start=6"));
        waitUntil("the end of the list", () -> all.getCount() == ALL_FILMS.size());

        // swipe starts left of centre and drags 150 px to the right, which turns the pager back
        // one page, from the first category to the category list at 0.
        swipe(filmPager, 150);
        assertEquals(0, filmPager.getCurrentItem());
        ListView categories = pages.getItem(0).findViewById(R.id.category_list);
        int comedy = ZonaCategory.COMEDY.ordinal();
        // Tapping the COMEDY row at its ordinal must turn the pager to that category's page at
        // ordinal + 1.
        categories.performItemClick(null, comedy, categories.getItemIdAtPosition(comedy));

        assertEquals(comedy + 1, filmPager.getCurrentItem());
        final GridView grid = pages.getItem(comedy + 1).findViewById(R.id.film_list_grid);
        waitUntil("the comedies", () -> names(grid).equals(Arrays.asList("Ёлки-палки: Возвращение", "Бабушкин пирог")));
    }

    /**
     * The second tab turns the inner film_list_pager, not film_pager, and the tab itself must be
     * marked selected.
     */
    @Test
    public void theSerialsTabLoadsTheSerials() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = activity.findViewById(R.id.film_list_tab_indicator);

        tabs.getChildAt(1).performClick();

        ViewPager mainPager = activity.findViewById(R.id.film_list_pager);
        assertEquals(1, mainPager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        final GridView grid = activity.findViewById(R.id.serial_list_grid);
        waitUntil("the serials", () -> names(grid).equals(Arrays.asList("Ночной патруль", "Дачные истории")));
    }

    @Test
    public void aSearchFillsTheFilmsPageWithMatches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = allFilms(activity);
        // Waits only on the count, so the search below starts after the first batch has arrived.
        waitUntil("the first category's films", () -> names(grid).size() == ALL_FILMS.size());

        ((TextView) activity.findViewById(R.id.zona_actionbar_search_field)).setText("кактус");
        activity.findViewById(R.id.zona_actionbar_search_btn).performClick();

        waitUntil("the match", () -> names(grid).equals(Arrays.asList("Операция «Кактус»")));

        ((TextView) activity.findViewById(R.id.zona_actionbar_search_field)).setText("The Last Frontier");
        activity.findViewById(R.id.zona_actionbar_search_btn).performClick();
        waitUntil("the title's match", () -> names(grid).equals(Arrays.asList("Последний рубеж")));
    }

    /**
     * A search on the details screen does not search there: it starts MainActivity, whose
     * all-films grid and search field must both carry the query.
     */
    @Test
    public void aSearchOnTheDetailsReopensTheCatalogueWithIt() throws Exception {
        Intent details = new Intent(RuntimeEnvironment.getApplication(), FilmDetailsActivity.class)
                .putExtra(FilmDetailsActivity.PARAM_FILM_ID, 100101L);
        FilmDetailsActivity detailsActivity = Robolectric.buildActivity(FilmDetailsActivity.class, details).setup().get();
        ((TextView) detailsActivity.findViewById(R.id.zona_actionbar_search_field)).setText("рубеж");
        detailsActivity.findViewById(R.id.zona_actionbar_search_btn).performClick();

        Intent search = shadowOf(detailsActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        final GridView grid = allFilms(activity);
        waitUntil("the match", () -> names(grid).equals(Arrays.asList("Последний рубеж")));
        assertEquals("рубеж", ((TextView) activity.findViewById(R.id.zona_actionbar_search_field)).getText().toString());
    }

    @Test
    public void aSearchFromMyFilmsTurnsTheCatalogueToTheFilms() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup tabs = activity.findViewById(R.id.film_list_tab_indicator);
        // The third tab, my films, starts MyFilmActivity instead of turning the pager, so the
        // selection stays on the second tab.
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(2).performClick();
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(2).isSelected());

        Intent myFilms = shadowOf(activity).getNextStartedActivity();
        MyFilmActivity myFilmActivity = Robolectric.buildActivity(MyFilmActivity.class, myFilms).setup().get();
        ((TextView) myFilmActivity.findViewById(R.id.zona_actionbar_search_field)).setText("рубеж");
        myFilmActivity.findViewById(R.id.zona_actionbar_search_btn).performClick();
        // Delivering the started intent to the same running catalogue through newIntent must bring
        // back the films tab at 0 and run the search there.
        controller.newIntent(shadowOf(myFilmActivity).getNextStartedActivity());

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.film_list_pager)).getCurrentItem());
        assertTrue(tabs.getChildAt(0).isSelected());
        final GridView grid = allFilms(activity);
        waitUntil("the match", () -> names(grid).equals(Arrays.asList("Последний рубеж")));
    }

    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The names of the films an endless list holds, without its pending row. */
    static List<String> names(GridView grid) {
        // A negative view type, as AdapterView.ITEM_VIEW_TYPE_IGNORE (-1), marks a row that is not
        // a film; the others are JSONObjects, and optString gives an empty string when name_rus is
        // absent.
        List<String> names = new ArrayList<String>();
        android.widget.ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) >= 0) {
                names.add(((JSONObject) adapter.getItem(i)).optString("name_rus"));
            }
        }
        return names;
    }

    /**
     * Returns each logged select request that contains the clause, each followed by a newline, or
     * an empty string when none match; it iterates over a copy of the log.
     */
    private static String searches(String clause) {
        StringBuilder found = new StringBuilder();
        for (String request : new ArrayList<String>(WebServer.getRequests())) {
            if (request.contains("/solr/select") && request.contains(clause)) {
                found.append(request).append('\n');
            }
        }
        return found.toString();
    }

    @Test
    public void offlineTheListsAskNothingAndStayEmpty() throws Exception {
        WebServer.getRequests().clear();
        ConnectivityManager manager = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network on the ConnectivityManager shadow, the app sees itself as offline
        // for this test.
        shadowOf(manager).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the app a second of host time in which any fetch would have been sent.
        Host.runFor(1000);

        assertEquals(0, allFilms(activity).getAdapter().getCount());
        // No request to the search endpoint may appear in the log.
        for (String request : WebServer.getRequests()) {
            assertTrue(request, !request.contains("/solr/select"));
        }
    }

    /**
     * Page 1 of the film pager is the unfiltered category, the one every search fills.
     */
    static GridView allFilms(MainActivity activity) {
        return ((MainPageAdapter) ((ViewPager) activity.findViewById(R.id.film_pager)).getAdapter())
                .getItem(1).findViewById(R.id.film_list_grid);
    }
}
