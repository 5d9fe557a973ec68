/*
 * Opens FilmDetailsActivity from an intent carrying a film id, cover and name, waits until the
 * torrent list is filled, and checks the shown data, the page counter, the handling of a new
 * intent and cover loading. openDetails is the shared entry point; it returns only after the
 * film's data has arrived, so each test can read the views straight away.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.quasatec.util.DrawableManager;

public class FilmDetailsTest extends AppTestCase {

    static FilmDetailsActivity openDetails(long movieId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailsActivity.class)
                .putExtra(FilmDetailsActivity.PARAM_FILM_ID, movieId)
                .putExtra(FilmDetailsActivity.PARAM_FILM_COVER_URL, "http://st.kinopoisk.ru/images/film/" + movieId + ".jpg")
                .putExtra(FilmDetailsActivity.PARAM_FILM_NAME, "Последний рубеж");
        final FilmDetailsActivity activity = Robolectric.buildActivity(FilmDetailsActivity.class, intent).setup().get();
        // The torrent list fills only once the film's data has arrived, so a non-empty list shows
        // loading has ended.
        waitUntil("the film's data", () -> ((LinearLayout) activity.findViewById(R.id.film_details_list)).getChildCount() > 0);
        return activity;
    }

    private static String text(FilmDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailsShowTheFilmAndItsSuitableTorrents() throws Exception {
        FilmDetailsActivity activity = openDetails(100103);

        assertEquals("Отряд пограничников три дня удерживает перевал против банды контрабандистов.",
                text(activity, R.id.film_details_description));
        assertEquals("2010", text(activity, R.id.film_details_year));
        assertEquals("Россия, Казахстан", text(activity, R.id.film_details_country));
        assertEquals("7.2", ((TextView) activity.findViewById(R.id.film_details_rating_kp)
                .findViewById(R.id.rating_widget_rating)).getText().toString());
        assertEquals("6.9", ((TextView) activity.findViewById(R.id.film_details_rating_imdb)
                .findViewById(R.id.rating_widget_rating)).getText().toString());
        assertEquals("Тимур Алиев, Кирилл Орлов", text(activity, R.id.film_details_actors));
        assertEquals("Виктор Назаров", text(activity, R.id.film_details_director));
        assertEquals("боевик, приключения", text(activity, R.id.film_details_genres));
        // Two suitable torrents, each followed by a divider, the most seeded first.
        LinearLayout torrents = activity.findViewById(R.id.film_details_list);
        assertEquals(4, torrents.getChildCount());
        assertEquals("HDRip", ((Button) torrents.getChildAt(0).findViewById(R.id.film_details_item_play)).getText());
        assertEquals("DVDRip", ((Button) torrents.getChildAt(2).findViewById(R.id.film_details_item_play)).getText());
        // The short info begins with the quality, resolution and translation of the first torrent
        // row.
        assertTrue(text(activity, R.id.film_details_short_info).startsWith("HDRip, 1280x720, Оригинал, "));
    }

    @Test
    public void theDetailsLoadTheirCounter() throws Exception {
        FilmDetailsActivity activity = openDetails(100103);

        WebView counter = activity.findViewById(R.id.web_counter);
        // The details counter is checked through the last URL the shadow WebView recorded.
        assertEquals("http://stat.movieapp.example/android/movie_details/view", shadowOf(counter).getLastLoadedUrl());
    }

    @Test
    public void aNewIntentShowsTheOtherFilmInPlaceOfTheFirst() throws Exception {
        // Opening 100101 on its own first gives the torrent list it should show; then 100103 is
        // opened and switched to 100101 through onNewIntent.
        LinearLayout expected = openDetails(100101).findViewById(R.id.film_details_list);
        FilmDetailsActivity activity = openDetails(100103);
        activity.onNewIntent(new Intent(activity, FilmDetailsActivity.class)
                .putExtra(FilmDetailsActivity.PARAM_FILM_ID, 100101L)
                .putExtra(FilmDetailsActivity.PARAM_FILM_COVER_URL, "http://st.kinopoisk.ru/images/film/100101.jpg")
                .putExtra(FilmDetailsActivity.PARAM_FILM_NAME, "Операция «Кактус»"));
        // Waits until the year of 100101 has replaced that of 100103.
        waitUntil("the other film's data", () -> text(activity, R.id.film_details_year).equals("2011"));

        // The name shown must come from the new intent's extra.
        assertEquals("Операция «Кактус»", text(activity, R.id.film_details_name));
        LinearLayout torrents = activity.findViewById(R.id.film_details_list);
        // The same number of rows means no row of the first film is left behind.
        assertEquals(expected.getChildCount(), torrents.getChildCount());
        // Steps by two to compare only torrent rows and skip the dividers between them.
        for (int i = 0; i < torrents.getChildCount(); i += 2) {
            assertEquals(((Button) expected.getChildAt(i).findViewById(R.id.film_details_item_play)).getText(),
                    ((Button) torrents.getChildAt(i).findViewById(R.id.film_details_item_play)).getText());
        }
    }

    @Test
    public void theCoverLoadsWithoutADiskCache() throws Exception {
        // A direct fetch must still yield the cover 200 pixels high.
        BitmapDrawable cover = (BitmapDrawable) new DrawableManager().fetchDrawable("http://st.kinopoisk.ru/images/film/100103.jpg", 0);
        assertEquals(200, cover.getBitmap().getHeight());
    }
}
