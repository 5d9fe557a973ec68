/*
 * A list adapter that hands every call to the adapter it wraps, and passes the wrapped adapter's
 * data changes on to its own observers.
 */
package ru.quasatec.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Every call is forwarded as it stands, so positions, ids and views are the wrapped adapter's own.
 */
public class AdapterWrapper extends BaseAdapter
{
	/**
	 * Set once in the constructor; a null adapter fails at the registration below.
	 */
	private ListAdapter mWrapped;

	public AdapterWrapper(ListAdapter wrapped)
	{
		mWrapped = wrapped;
		// The wrapper's observers are told of the wrapped adapter's changes without anyone calling
		// notify on the wrapper itself.
		mWrapped.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated()
			{
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount()
	{
		return mWrapped.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		return mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mWrapped.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Views come straight from the wrapped adapter, so view type count and item types must
		// stay the wrapped adapter's for list recycling to match.
		return mWrapped.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount()
	{
		return mWrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		return mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return mWrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position)
	{
		return mWrapped.isEnabled(position);
	}

	@Override
	public boolean hasStableIds()
	{
		return mWrapped.hasStableIds();
	}

	/**
	 * Gives subclasses the adapter passed to the constructor.
	 */
	protected ListAdapter getWrappedAdapter()
	{
		return mWrapped;
	}
}
