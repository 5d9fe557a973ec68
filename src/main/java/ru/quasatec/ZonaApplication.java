/*
 * Holds process-wide state and helpers. It creates the database when the application starts,
 * reports the current network type and shows a blocking offline alert on a given activity. It also
 * picks playable film torrents out of JSON search results. The torrent helpers all apply one fixed
 * filter: under 1.5 GB, playable, not a trailer, more than 100 seeds plus peers and quality id at
 * most 15. They order the entries that pass by seeds plus peers, largest first. Callers reach
 * these helpers by casting the application context to this class.
 */
package ru.quasatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quasatec.data.ZonaDatabase;

public class ZonaApplication extends Application 
{
	public static final String TAG = ZonaApplication.class.getSimpleName();

	public static final long FILM_SIZE_LIMIT = 1610612736; // 1.5 Gb

	/**
	 * Classification of the active network returned by getConnectionState; any connected network
	 * that is not Wi-Fi counts as MOBILE.
	 */
	public enum ConnectionState
	{
		NOT_CONNECTED,
		MOBILE,
		WIFI
	}
	
	private ZonaDatabase mZonaDatabase;
	
	/**
	 * Runs once per process before any activity is created, so activities always find the database
	 * here.
	 */
	@Override
	public void onCreate()
	{
		mZonaDatabase = new ZonaDatabase(this);
	}
	
	public ZonaDatabase getZonaDatabase()
	{
		return mZonaDatabase;
	}

	public ZonaApplication.ConnectionState getConnectionState()
	{
		ZonaApplication.ConnectionState state = ConnectionState.NOT_CONNECTED;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null active network means there is no network at all. A network that exists but is not
		// connected, for example one still connecting, is treated the same way.
		if (netInfo == null || !netInfo.isConnected()) 
		{
			Log.i(TAG, "Connection not available");
			state = ConnectionState.NOT_CONNECTED;
		}
		else
		{
			// Only TYPE_WIFI maps to WIFI; every other connected type, such as ethernet or mobile,
			// falls to MOBILE.
			switch (netInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				state = ConnectionState.WIFI;
				break;

			default:
				state = ConnectionState.MOBILE;
				break;
			}
		}
		
		return state;
	}
	
	public void showOfflineDialog(final Activity activity) {
		System.out.println("show connection dialog");
		// Posts to the activity's UI thread so callers on background threads can use it. The
		// dialog is not cancelable, so only OK dismisses it, and its click handler adds nothing to
		// that default dismissal.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false)
						.setMessage(R.string.couldnt_connect)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				System.out.println("dialog showed");
			}
		});

	}
	
	/**
	 * Applies the same filter and ranking as filterAppropriateTorrents and returns only the top
	 * entry, or null when nothing passes.
	 */
	public JSONObject detectAppropriateTorrent(JSONArray torrents)
	{
		List<JSONObject> res = new ArrayList<JSONObject>();
		
		// A JSONException on an entry, such as a missing size_bytes key, skips that entry;
		// the entries before and after it are still checked and ranked.
		for (int i = 0; i < torrents.length(); i++)
		{
			try {
				JSONObject o = torrents.getJSONObject(i);
				Long size = o.getLong("size_bytes");
				Long qualityId = o.getLong("quality_id");
				boolean isPlayable = o.getBoolean("playable");
				boolean isTrailer = o.getBoolean("trailer");
				int seeds = o.getInt("seeds");
				int peers = o.getInt("peers");
				// Example: 1,200,000,000 bytes, playable, not a trailer, 60 seeds and 50 peers
				// (110 total) and quality_id 10 passes. The same entry with 40 peers (100 total)
				// fails, because the total must exceed 100.
				if (size < ZonaApplication.FILM_SIZE_LIMIT && isPlayable && !isTrailer && (seeds + peers) > 100 && qualityId <= 15)
				{
					res.add(o);
				}
			
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// most seeds + peers first
		Collections.sort(res, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject lhs, JSONObject rhs) 
			{
				int res = 0;
				try {
					int seeds1 = lhs.getInt("seeds");
					int peers1 = lhs.getInt("peers");
					int seeds2 = rhs.getInt("seeds");
					int peers2 = rhs.getInt("peers");
					int clients1 = seeds1 + peers1;
					int clients2 = seeds2 + peers2;
					// The reversed comparison gives descending order: totals 300 and 150 return
					// -1, so 300 sorts first. Equal totals, or a JSONException, return 0, and
					// because Collections.sort is stable those entries keep their input order.
					res = clients1 < clients2 ? 1 : (clients1 > clients2 ? -1 : 0);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return res;
			}
		});
		
		if (res.size() > 0)
		{
			return res.get(0);
		}
		return null;
	}
	
	/**
	 * Returns every torrent that passes, best first, or an empty list, never null, when none pass.
	 */
	public List<JSONObject> filterAppropriateTorrents(JSONArray torrents)
	{
		List<JSONObject> res = new ArrayList<JSONObject>();
		
		for (int i = 0; i < torrents.length(); i++)
		{
			try {
				JSONObject o = torrents.getJSONObject(i);
				Long size = o.getLong("size_bytes");
				Long qualityId = o.getLong("quality_id");
				boolean isPlayable = o.getBoolean("playable");
				boolean isTrailer = o.getBoolean("trailer");
				int seeds = o.getInt("seeds");
				int peers = o.getInt("peers");
				// Same acceptance rule as detectAppropriateTorrent; the worked example there
				// applies unchanged.
				if (size < ZonaApplication.FILM_SIZE_LIMIT && isPlayable && !isTrailer && (seeds + peers) > 100 && qualityId <= 15)
				{
					res.add(o);
				}
			
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// most seeds + peers first
		Collections.sort(res, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject lhs, JSONObject rhs) 
			{
				int res = 0;
				try {
					int seeds1 = lhs.getInt("seeds");
					int peers1 = lhs.getInt("peers");
					int seeds2 = rhs.getInt("seeds");
					int peers2 = rhs.getInt("peers");
					int clients1 = seeds1 + peers1;
					int clients2 = seeds2 + peers2;
					res = clients1 < clients2 ? 1 : (clients1 > clients2 ? -1 : 0);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return res;
			}
		});
		
		return res;
	}
	
	/**
	 * Keeps entries whose episodes_fill is a positive number. optInt turns a missing or
	 * non-numeric value into -1, so such entries are dropped, as are entries with 0. Input order
	 * is kept.
	 */
	public List<JSONObject> filterEpisodes(JSONArray torrents)
	{
		List<JSONObject> res = new ArrayList<JSONObject>();
		
		try {
			for (int i = 0; i < torrents.length(); i++)
			{
				JSONObject o = torrents.getJSONObject(i);
				int episodesFill = o.optInt("episodes_fill", -1);
				if (episodesFill > 0)
				{
					res.add(o);
				}
			}
		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return res;
	}
	
	public SparseArray<String> getAllEpisodes(List<JSONObject> torrents)
	{
		SparseArray<String> res = new SparseArray<String>();
		
		return null;
	}
	
	
}
