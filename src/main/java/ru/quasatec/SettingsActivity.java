/*
 * Shows the preference screen for the incoming port, the upload and download limits and
 * mobile-data use. It keeps each numeric entry's summary text in step with the stored value and
 * pushes port and limit changes to the torrent session. onCreate inflates the screen and caches
 * the preference widgets. onResume refreshes the summaries and starts listening for changes, and
 * onPause stops listening, so change callbacks arrive only while the screen is in the foreground.
 * The same parsing of the three values runs both on resume and in the change callback.
 */
package ru.quasatec;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import ru.quasatec.service.ZonaService;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys into the default shared preferences; findPreference looks the widgets up by these
	 * strings, so they must match the keys declared in the preferences XML.
	 */
	public static final String SETTINGS_INCOME_PORT = "income_port";
	public static final String SETTINGS_DOWNLOAD_LIMIT = "download_limit";

	public static final String SETTINGS_UPLOAD_LIMIT = "upload_limit";
	public static final String SETTINGS_USE_3G = "use_3g";

	/**
	 * Cached in onCreate because onResume and the change callback write summaries through the
	 * three text preferences, so those lookups must have succeeded before either runs.
	 */
	private CheckBoxPreference mUse3gPreference;
	private EditTextPreference mUploadLimitPreference;
	private EditTextPreference mDownloadLimitPreference;
	private EditTextPreference mIncomePortPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		mUse3gPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(SETTINGS_USE_3G);
		mUploadLimitPreference = (EditTextPreference) getPreferenceScreen()
				.findPreference(SETTINGS_UPLOAD_LIMIT);
		mDownloadLimitPreference = (EditTextPreference) getPreferenceScreen()
				.findPreference(SETTINGS_DOWNLOAD_LIMIT);
		mIncomePortPreference = (EditTextPreference) getPreferenceScreen()
				.findPreference(SETTINGS_INCOME_PORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Limits fall back to "0" and the port to "54312" when the key was never stored. A stored
		// blank string gets the same fallbacks through the trim checks below, so "  " leaves
		// downloadLimit at 0, and so does a value that does not parse as an int.
		String dstring = sp.getString(
				SettingsActivity.SETTINGS_DOWNLOAD_LIMIT, "0");
		String ustring = sp.getString(SettingsActivity.SETTINGS_UPLOAD_LIMIT,
				"0");
		String istring = sp.getString(SettingsActivity.SETTINGS_INCOME_PORT,
				"54312");
		int downloadLimit = 0;
		try {
			if (dstring.trim().length() > 0) {
				downloadLimit = Integer.valueOf(dstring.trim());
			}
		} catch (NumberFormatException ignore) {
		}
		int uploadLimit = 0;
		try {
			if (ustring.trim().length() > 0) {
				uploadLimit = Integer.valueOf(ustring.trim());
			}
		} catch (NumberFormatException ignore) {
		}
		int incomePort = 54312;
		try {
			if (istring.trim().length() > 0) {
				incomePort = Integer.valueOf(istring.trim());
			}
		} catch (NumberFormatException ignore) {
		}
		// Each summary string takes the parsed number as a format argument, so an unset limit is
		// shown as 0.
		mUploadLimitPreference.setSummary(getResources().getString(
				R.string.settings_upload_limit_summary, uploadLimit));
		mDownloadLimitPreference.setSummary(getResources().getString(
				R.string.settings_download_limit_summary, downloadLimit));
		mIncomePortPreference.setSummary(getResources().getString(
				R.string.settings_income_port_summary, incomePort));

		// Paired with the unregister in onPause so the activity gets no change callbacks while it
		// is paused.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The three numeric keys, added in the initializer block of an anonymous HashSet subclass.
	 */
	private static final Set<String> mKeySet = new HashSet<String>(3) {
		{
			add(SETTINGS_UPLOAD_LIMIT);
			add(SETTINGS_DOWNLOAD_LIMIT);
			add(SETTINGS_INCOME_PORT);
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		System.out.println("Changes in preference with key: " + key);

		// Rereads all three values rather than only the changed key, because SetSession takes the
		// port and both limits together and any single change needs the other two current values.
		String dstring = sp.getString(
				SettingsActivity.SETTINGS_DOWNLOAD_LIMIT, "0");
		String ustring = sp.getString(SettingsActivity.SETTINGS_UPLOAD_LIMIT,
				"0");
		String istring = sp.getString(SettingsActivity.SETTINGS_INCOME_PORT,
				"54312");
		int downloadLimit = 0;
		try {
			if (dstring.trim().length() > 0) {
				downloadLimit = Integer.valueOf(dstring.trim());
			}
		} catch (NumberFormatException ignore) {
		}
		int uploadLimit = 0;
		try {
			if (ustring.trim().length() > 0) {
				uploadLimit = Integer.valueOf(ustring.trim());
			}
		} catch (NumberFormatException ignore) {
		}
		int incomePort = 54312;
		try {
			if (istring.trim().length() > 0) {
				incomePort = Integer.valueOf(istring.trim());
			}
		} catch (NumberFormatException ignore) {
		}
		// Refreshes every summary, not just the changed one, so all three match what is stored.
		mUploadLimitPreference.setSummary(getResources().getString(
				R.string.settings_upload_limit_summary, uploadLimit));
		mDownloadLimitPreference.setSummary(getResources().getString(
				R.string.settings_download_limit_summary, downloadLimit));
		mIncomePortPreference.setSummary(getResources().getString(
				R.string.settings_income_port_summary, incomePort));

		// Only the three numeric keys reach the session; a use_3g change refreshes the summaries
		// and calls nothing else.
		if (key.equals(SETTINGS_UPLOAD_LIMIT)) {
			ZonaService.getLibTorrent().SetSession(incomePort, uploadLimit,
					downloadLimit);
		} else if (key.equals(SETTINGS_DOWNLOAD_LIMIT)) {
			ZonaService.getLibTorrent().SetSession(incomePort, uploadLimit,
					downloadLimit);
		} else if (key.equals(SETTINGS_INCOME_PORT)) {
			ZonaService.getLibTorrent().SetSession(incomePort, uploadLimit,
					downloadLimit);
		}

	}
}
