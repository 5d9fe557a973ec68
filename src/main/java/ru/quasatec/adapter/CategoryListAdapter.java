/*
 * Lists every ZonaCategory in enum order. Each row is labelled by finding the category's code in
 * an integer resource array and taking the name at the same index from a parallel string array.
 * Row ids are the category codes.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.quasatec.R;
import ru.quasatec.util.ZonaCategory;

public class CategoryListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	/**
	 * Parallel arrays: mGenresNames[i] is the label for the code mGenresCodes[i], so both
	 * resources need the same order and length.
	 */
	private String[] mGenresNames;
	private int[] mGenresCodes;

	public CategoryListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);

		mGenresNames = mContext.getResources().getStringArray(
				R.array.genres_upper_names);
		mGenresCodes = mContext.getResources().getIntArray(R.array.genres_codes);
	}

	@Override
	public int getCount() {
		return ZonaCategory.values().length;
	}

	@Override
	public Object getItem(int position) {
		return ZonaCategory.values()[position];

	}

	@Override
	public long getItemId(int position) {
		return ZonaCategory.values()[position].getCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		if (convertView == null) {
			v = mLayoutInflater.inflate(
					R.layout.category_list_item, parent, false);
		} else {
			v = convertView;
		}

		ZonaCategory category = ZonaCategory.values()[position];
		TextView tv = (TextView) v.findViewById(R.id.category_item_text);
		int i = 0;
		// Linear search by code; when no code matches, setText is not called for this row.
		for (i = 0; i < mGenresCodes.length; i++)
		{
			if (mGenresCodes[i] == category.getCode())
			{
				tv.setText(mGenresNames[i]);
				break;
			}
		}

		return v;
	}
    
}
