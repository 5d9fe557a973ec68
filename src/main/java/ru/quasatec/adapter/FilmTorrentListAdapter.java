/*
 * Exposes a JSON array as rows of a fixed detail layout. getCount and getItem read the array
 * directly, with getItem returning null when the index lookup throws. getView only supplies a row
 * view and binds no data into it.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import ru.quasatec.R;

public class FilmTorrentListAdapter extends BaseAdapter {

	private static class ViewHolder {
	}

	private Context mContext;
	private LayoutInflater mInflater;
	private JSONArray mDataItems = new JSONArray();

	public FilmTorrentListAdapter(Context context, JSONArray data) {
		mContext = context;
		mDataItems = data;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		System.out.println("Count " + mDataItems.length());
		return mDataItems.length();
	}

	@Override
	public Object getItem(int position) {
		Object o;
		try {
			o = mDataItems.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
			o = null;
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A new row is inflated, without a parent, when no view is offered or the offered view has
		// no tag; otherwise the offered view is returned as is.
		if (convertView == null
				|| (convertView.getTag() == null)) {
			v = mInflater.inflate(R.layout.film_details_item, null);
		} else {
			v = convertView;
		}	
		return v;
	}
}
