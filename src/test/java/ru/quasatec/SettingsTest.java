/*
 * Tests SettingsActivity. It is opened from MainActivity's submenu and shows summaries for the
 * port, upload limit and download limit, whose defaults are 54312, 0 and 0. A change committed
 * while the screen is open must update its summary and reach TorrentSession at once. Blank values
 * count as the defaults and padded values are trimmed. An unparseable or out-of-range value shows
 * as 0 and does not stop the changes that come after it.
 */
package ru.quasatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.TorrentSession;

public class SettingsTest extends AppTestCase {

    /**
     * Reads the summary text shown for a key. A key with no preference, or a preference with no
     * summary, throws NullPointerException here and so fails the test.
     */
    private static String summary(SettingsActivity settings, String key) {
        return settings.getPreferenceScreen().findPreference(key).getSummary().toString();
    }

    @Test
    public void theSettingsShowTheValuesAndPushAChangeToTheSession() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView items = MenuTest.openSubMenu(activity);
        // The label at position 2 is checked before the click, so a reordered menu fails on the
        // label rather than opening the wrong screen.
        assertEquals("Настройки", items.getItemAtPosition(2));
        items.performItemClick(items.getChildAt(2), 2, 2);
        // Under Robolectric the click only records the intent, so the test builds SettingsActivity
        // itself from that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(settings.getString(R.string.settings_income_port_summary, 54312), summary(settings, "income_port"));
        assertEquals(settings.getString(R.string.settings_upload_limit_summary, 0), summary(settings, "upload_limit"));
        assertEquals(settings.getString(R.string.settings_download_limit_summary, 0), summary(settings, "download_limit"));
        assertEquals(settings.getString(R.string.settings_use_3g), settings.getPreferenceScreen().findPreference("use_3g").getTitle());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        // The values are written straight to SharedPreferences rather than through the screen, so
        // the screen must be listening for preference changes.
        preferences.edit().putString("income_port", "6881").putString("download_limit", "300").commit();

        // Nothing waits between the commit and these checks, so both the summary and the session
        // must update during the commit.
        assertEquals(settings.getString(R.string.settings_download_limit_summary, 300), summary(settings, "download_limit"));
        assertEquals(6881, TorrentSession.getListenPort());
        // upload_limit was never stored, so the session holds 0 for it next to the changed values.
        assertEquals(0, TorrentSession.getUploadLimit());
        assertEquals(300, TorrentSession.getDownloadLimit());
    }

    @Test
    public void blankValuesCountAsTheDefaults() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
        // A space-only port and an empty upload limit are stored before the screen opens, so both
        // are read when the screen is first set up.
        preferences.edit().putString("income_port", " ").putString("upload_limit", "").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_income_port_summary, 54312), summary(settings, "income_port"));
        assertEquals(settings.getString(R.string.settings_upload_limit_summary, 0), summary(settings, "upload_limit"));

        // The same rule is checked for a change made while the screen is open: whitespace alone
        // falls back to the default 0.
        preferences.edit().putString("download_limit", "  ").commit();

        assertEquals(settings.getString(R.string.settings_download_limit_summary, 0), summary(settings, "download_limit"));
        assertEquals(54312, TorrentSession.getListenPort());
        assertEquals(0, TorrentSession.getDownloadLimit());
    }

    @Test
    public void paddedOrBadValuesNeitherStopTheScreenNorItsChanges() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
        // " 6881 " is padded on both sides. 9999999999 is larger than the int maximum 2147483647,
        // and the assertions below expect its summary to show 0.
        preferences.edit().putString("income_port", " 6881 ").putString("upload_limit", "9999999999").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_income_port_summary, 6881), summary(settings, "income_port"));
        assertEquals(settings.getString(R.string.settings_upload_limit_summary, 0), summary(settings, "upload_limit"));

        // The two changes go in separate commits, so the bad upload value arrives after the good
        // download value and must not undo it.
        preferences.edit().putString("download_limit", "300 ").commit();
        preferences.edit().putString("upload_limit", "50 КБ").commit();

        assertEquals(settings.getString(R.string.settings_download_limit_summary, 300), summary(settings, "download_limit"));
        assertEquals(6881, TorrentSession.getListenPort());
        assertEquals(300, TorrentSession.getDownloadLimit());
        // The session's upload limit stays at 0 after "50 КБ", which does not parse as a number.
        assertEquals(0, TorrentSession.getUploadLimit());
    }
}
