/*
 * Backs a list view whose rows load lazily from a ListSource. GetCountTask, started by the
 * constructor, loads the source's initial data, builds letter sections and adds one placeholder
 * row per entry. getView then draws a cached item or a placeholder, and when a position falls
 * outside the fetched window it starts a FetchTask for 32 rows on each side. At most one fetch
 * runs and one waits, a newer request replacing the waiting one. mItemsCache is shared by
 * background fetches and the UI thread and is only touched under lock.
 */
package com.yahoo.guiutil;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListAdapter;

import com.yahoo.model.ListviewItem;
import com.yahoo.model.sources.ListSource;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.logger.Log;
import cytevel.javacore.models.IModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class BasicArrayAdapter<E extends IModel> extends ArrayAdapter<ListviewItem<E>> implements ArtworkDecodedListener{
	
	private static final String TAG = "ListviewArrayAdapter";

	private final Handler mHandler;
	private final AbstractCytevelActivity mActivity;
	private final ListSource<? extends ListviewItem<E>> mSource;
	HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * Message id for the artwork redraw; reusing one id lets pending redraws be removed as a
	 * group.
	 */
	private static int ARTWORK_DECODED_MESSAGE= 101;
	
	private Filter mFilter;
	float density;
	
	/**
	 * Start 1 and end 0 put every position outside the window (position < 1 or position >= 0), so
	 * the next getView always fetches; the reset methods restore these values for the same reason.
	 */
	private int mFirstFetchedPosition = 1;
	private int mLastFetchedValue = 0;
	
	/**
	 * Keyed by list position and holding only the most recently fetched window.
	 */
	private final HashMap<Integer, ListviewItem<E>> mItemsCache = new HashMap<Integer, ListviewItem<E>>();
	/**
	 * The one waiting fetch; a later request overwrites it.
	 */
	private BasicArrayAdapter<E>.FetchTask mCurrentTask = null;
	private boolean isFetching = false;
	private final Object lock = new Object();
	private final static int FETCH_SIZE = 32;
	
	public BasicArrayAdapter(AbstractCytevelActivity context, int resource, int textViewResourceId, ListSource<? extends ListviewItem<E>> source){
		super(context, resource, textViewResourceId);
		mSource = source;
		mActivity = context;
		mHandler = new UpdateGuiHandler();
		
		density=mActivity.getResources().getDisplayMetrics().density;
		
		new GetCountTask().execute();
	}
	
	
	public ListSource<? extends ListviewItem<E>> getSource(){
		return mSource;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView inflates a row only when there is no recycled view.
		if(convertView == null){
			convertView = super.getView(position, convertView, parent);
		}
		synchronized(lock) {
			if(mItemsCache.containsKey(position)){
				ListviewItem<E> item = mItemsCache.get(position);
				renderView(item, position, this, mActivity, this, convertView);
			} else {
				ListviewItem<E> item = getItem(position);
				renderEmptyView(item, position, this, mActivity, BasicArrayAdapter.this, convertView);
				// Position outside the fetched window: load the surrounding range
				if(position < mFirstFetchedPosition || position >= mLastFetchedValue) {
					// Example: position 100 gives the window [68, 132); position 10 gives [0, 42).
					mFirstFetchedPosition = Math.max(0, position - FETCH_SIZE);
					mLastFetchedValue = position + FETCH_SIZE;
					enqueTask(new FetchTask(mFirstFetchedPosition, mLastFetchedValue));
				}
			}
		}
        return convertView;
	}

	/** Runs the task now, or keeps it as the single pending task while another fetch is running. */
	private void enqueTask(FetchTask task) {
		synchronized (this) {
			if(!isFetching){
				isFetching = true;
				mCurrentTask = null;
				task.execute((Void)null);
			} else {
				mCurrentTask = task;
			}
		}
	}
	
	private void startPendingTask() {
		synchronized (this) {
			if(mCurrentTask != null){
				isFetching = true;
				mCurrentTask.execute((Void)null);
				mCurrentTask = null;
			}
		}
	}
	
	
	public void setFilter(Filter filter){
		this.mFilter = filter;
	}
	
	@Override
	public Filter getFilter() {
		return (this.mFilter != null)? this.mFilter : super.getFilter();
	}

	private class FetchTask extends AsyncTask<Void, Void, Void> {

		int mStart;
		int mEnd;
		
		public FetchTask(int s, int e) {
			mStart = s;
			mEnd = e;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The count is clipped to the rows left: with 50 rows, start 40 and end 104, it
				// asks for min(64, 10) = 10 items.
				ArrayList<? extends ListviewItem<E>> items = mSource.getListItems(mActivity.getDataBaseAdapter(), mStart, Math.min(mEnd - mStart, getCount() - mStart));
				synchronized (lock) {
					// The old window is dropped, so the cache never spans more than one fetch.
					mItemsCache.clear();
					for(int i = 0; i < items.size(); i++){
						mItemsCache.put(mStart + i, items.get(i));
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so the redraw and the start of the waiting
			// fetch happen there.
			notifyDataSetChanged();
			isFetching = false;
			startPendingTask();
		}
	}
	
	public void swap(int from, int to) {
		synchronized (lock) {
			ListviewItem<E> fromItem = mItemsCache.get(from);
			ListviewItem<E> toItem = mItemsCache.get(to);
			// When both rows are cached, their items trade places; otherwise the window is dropped
			// so the next getView refetches.
			if(fromItem != null && toItem != null){
				mItemsCache.put(from, toItem);
				mItemsCache.put(to, fromItem);
			} else {
				mItemsCache.clear();
				mFirstFetchedPosition = 1;
				mLastFetchedValue = 0;
			}
		}
		notifyDataSetChanged();
	}

	public void myRemove(int which) {
		synchronized (lock) {
			ListviewItem<? extends IModel> item = mItemsCache.get(which);
			// The cache is cleared before getItem, so getItem returns the adapter's underlying
			// entry, and remove drops one row from the count.
			mSource.getIds().remove(item.getWrappedObject().getId());
			mItemsCache.clear();
			mFirstFetchedPosition = 1;
			mLastFetchedValue = 0;
			remove(getItem(which));
		}
		notifyDataSetChanged();
	}

	public void myAddSongs(ArrayList<Integer> songIds) {
		// Appends the ids to the source, then one placeholder row per id, so the count grows by
		// songIds.size().
		mSource.getIds().addAll(songIds);
		ListviewItem<E> nullItem = mSource.getEmptyItem();
		for(Integer id : songIds){
			add(nullItem);
		}
		synchronized (lock) {
			mItemsCache.clear();
			mFirstFetchedPosition = 1;
			mLastFetchedValue = 0;
		}
		notifyDataSetChanged();
	}
		
	@Override
	public void onArtworkDecoded(String path, int width, int height) {
		// Removing the pending message before posting a new one means a burst of decodes yields a
		// single redraw, 128 ms after the last decode.
		mHandler.removeMessages(ARTWORK_DECODED_MESSAGE);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(ARTWORK_DECODED_MESSAGE), 128L);
	}
	
	public abstract void renderEmptyView(ListviewItem<E> item, int position, ListAdapter parent, AbstractCytevelActivity activity, ArtworkDecodedListener listener, View previousView);
	public abstract void renderView(ListviewItem<E> item, int position, ListAdapter parent, AbstractCytevelActivity activity, ArtworkDecodedListener listener, View previousView);
	/**
	 * A loaded item in the cache wins over the placeholder the base adapter holds at that
	 * position.
	 */
	public ListviewItem<E> getItem(int position){
		ListviewItem<E> item;
		synchronized (lock) {
			if(mItemsCache.containsKey(position)){
				item = mItemsCache.get(position);
			} else {
				item = super.getItem(position);
			}
		}
		return item;
	}

	private class UpdateGuiHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg){
			BasicArrayAdapter.this.notifyDataSetChanged();
		}
	}
	
	public void updateItem(E item) {
		synchronized (lock) {
			for (Map.Entry<Integer, ListviewItem<E>> pair : mItemsCache.entrySet()) {
				// Matches by the model's equals, so every cached row wrapping an equal model gets
				// the new object.
				if(pair.getValue().getWrappedObject().equals(item)){
					pair.getValue().setWrappedObject(item);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/* Section support */
	private final ArrayList<Section> sections = new ArrayList<Section>();
	
	public int getPositionForSection(int section) {
	    return sections.get(section).startPosition;
	}
	private static Comparator binarySearchComparator = new Comparator<Section>() {
		public int compare(Section o1, Section o2) {
			// Sections are built in rising start order, which is what the binary search needs.
			return o1.startPosition-o2.startPosition;
		}
	};
	public int getSectionForPosition(int position) {
	    Section searched = new Section();
	    searched.startPosition = position;
	    // An exact section start yields its index. Any other position gets the section before
	    // binarySearch's insertion point, the one that holds it.
	    int index = Collections.binarySearch(sections, searched, binarySearchComparator);
	    // Example: sections start at 0, 5 and 12; position 7 has insertion point 2, binarySearch
	    // returns -3, and -(-3) - 2 = 1, the section starting at 5.
	    return index >= 0 ? index : -index - 2;
	}
	public Object[] getSections() {
	    return sections.toArray();
	}
	/**
	 * Equality and hash code use only the letter, not the start position.
	 */
	private static class Section {
		/** The index letter of this section. */
		private String section;
	
		/** indicator, at which position in the list this section starts  */
		private Integer startPosition;
	
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((section == null) ? 0 : section.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			Section other = (Section) obj;
			if (section == null) {
				if (other.section != null)
					return false;
			} else if (!section.equals(other.section))
				return false;
			return true;
		}
		
		@Override
		public String toString(){
			return section;
		}
	}

	private class GetCountTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// With no service the list gets zero rows and no sections.
				if(mActivity.getService() == null){
					return 0;
				}
				mSource.fetchInitData(mActivity.getDataBaseAdapter());
				ArrayList<ListSource.IndexPair> indices = mSource.getIndexStructure();
				int position = 0;
				for(ListSource.IndexPair pair : indices){
					// A new section starts only when the letter changes: letters A, A, B, B, B, C
					// give A at 0, B at 2 and C at 5, and 6 rows.
					if(sections.isEmpty() || !sections.get(sections.size() - 1).section.equals(pair.letter)){
						Section section = new Section();
						section.section = pair.letter;
						section.startPosition = position;
						sections.add(section);
					}
					position++;
				}
				return indices.size();
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
			return 0;
		}

		@Override
		public void onPostExecute(Integer res) {
			ListviewItem<E> nullItem = mSource.getEmptyItem();
			// The same placeholder object is added res times, on the UI thread.
			for(int i = 0; i < res; i++){
				add(nullItem);
			}
		}
	}
}
