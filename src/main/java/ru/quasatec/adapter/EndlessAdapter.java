/*
 * Wraps a list adapter and adds one pending row at the end while more data may exist. The first
 * time that row is drawn, it starts a background task that fetches the next batch. Subclasses
 * fetch in cacheInBackground off the UI thread and add the results in appendCachedData on the UI
 * thread. The boolean returned by the fetch, or by onException on failure, decides whether the
 * pending row stays. notifyDataSetChanged then redraws the list, and a pending row that is still
 * present triggers the next batch.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends AdapterWrapper
{
	private View pendingView=null;
	/**
	 * True while the pending row should be shown; it changes getCount, so it is written on the UI
	 * thread just before the notification.
	 */
	private AtomicBoolean keepOnAppending=new AtomicBoolean(true);
	private Context context=null;
	private int pendingResource=-1;
	
	protected abstract boolean cacheInBackground() throws Exception;
	protected abstract void appendCachedData();
	
	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource)
	{
		super(wrapped);
		this.context=context;
		this.pendingResource=pendingResource;
	}
	
	public EndlessAdapter(ListAdapter wrapped)
	{
		super(wrapped);
	}
		
	@Override
	public int getCount()
	{
		// Example: 20 wrapped items give 21 rows while appending, with position 20 as the pending
		// row.
		return(keepOnAppending.get() ? super.getCount() + 1 : super.getCount());
	}
		
	public void reset()
	{
		keepOnAppending.set(true);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The ignore type keeps the list from recycling the pending row into a wrapped-item view;
		// getViewTypeCount reserves one extra slot.
		return(position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position));
	}
		
	@Override
	public int getViewTypeCount()
	{
		return(super.getViewTypeCount() + 1);
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result=null;	
		if (position == super.getCount() && keepOnAppending.get()) 
		{
			// pendingView doubles as the in-flight flag. It is non-null only between starting an
			// AppendTask and its onPostExecute, so repeated redraws of the pending row start at
			// most one task.
			if (pendingView == null) 
			{
				pendingView=getPendingView(parent);
				new AppendTask().execute();
			}	
			result=pendingView;
		}
		else 
		{				
			result=super.getView(position, convertView, parent);
		}
		return(result);
	}
		
	protected boolean onException(View pendingView, Exception e)
	{
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		return(false);
	}
	
	protected View getPendingView(ViewGroup parent)
	{
		if (context == null)
			throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
			
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return inflater.inflate(pendingResource, parent, false);
	}
	
	protected Context getContext() 
	{
		return context;
	}

	class AppendTask extends AsyncTask<Void, Void, Exception>
	{
		private boolean keepOnAppendingAfter=false;
		
		@Override
		protected Exception doInBackground(Void... params)
		{
			Exception result=null;			
			try 
			{
				// A false return stops appending after this batch; any exception is passed to
				// onPostExecute instead.
				keepOnAppendingAfter=cacheInBackground();	
			}
			catch (Exception e) 
			{
				result=e;
			}
			return(result);
		}

		@Override
		protected void onPostExecute(Exception e)
		{
			if (e == null) 		
			{
				keepOnAppending.set(keepOnAppendingAfter);
				appendCachedData();			
			}
			else 
				keepOnAppending.set(onException(pendingView, e));			
			// Clearing pendingView lets the next draw of the pending row start another fetch.
			pendingView=null;
			notifyDataSetChanged();		
		}
	}
}
