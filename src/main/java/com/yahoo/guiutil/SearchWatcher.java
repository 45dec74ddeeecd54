package com.yahoo.guiutil;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.yahoo.player.activity.AbstractCytevelActivity;

/**
 * Helper class that will execute search refresh on list data, whenever a change
 * is noted
 */
public class SearchWatcher implements TextWatcher {

	private final AbstractCytevelActivity mAbstractActivity;
	/**
	 * Starts as an empty string, so getLastSearch returns null only after setLastSearch(null).
	 */
	private CharSequence mLastSearchText;

	/**
	 * Default constructor
	 * 
	 * @param abstractActivity
	 *            main activity for filtering
	 */
	public SearchWatcher(AbstractCytevelActivity abstractActivity) {
		this.mAbstractActivity = abstractActivity;
		this.mLastSearchText = "";
	}

	/**
	 * Sets the last search text
	 * 
	 * @param searchSeq
	 *            text search used
	 */
	public void setLastSearch(CharSequence searchSeq) {
		this.mLastSearchText = searchSeq;
	}

	/**
	 * Gets the last search sequence
	 * 
	 * @return last search sequence
	 */
	public CharSequence getLastSearch() {
		return this.mLastSearchText;
	}

	/**
	 * Overriden from TextWatcher, called when text changes
	 * 
	 * @param s
	 *            editable object
	 */
	public void afterTextChanged(Editable s) {
		// Stored before the adapter check, so the latest text is kept even when nothing can be
		// filtered. The Editable itself is kept, so it follows later edits.
		this.mLastSearchText = s;
		ListAdapter listAdapter = mAbstractActivity.getListAdapter();
		if (listAdapter != null) {
			Filterable filterable;
			// A wrapping adapter is not filtered itself; the filter comes from the adapter it
			// wraps. The adapter that is cast must implement Filterable, or a ClassCastException
			// is thrown.
			if (listAdapter instanceof WrapperListAdapter) {
				filterable = (Filterable) ((WrapperListAdapter) listAdapter).getWrappedAdapter();
			} else {
				filterable = (Filterable) listAdapter;
			}
			Filter filter = filterable.getFilter();
			filter.filter(this.mLastSearchText);
		}
	}

	/**
	 * Unimplemented method
	 * 
	 * @param s
	 *            sequence of chars
	 * @param start
	 *            start
	 * @param count
	 *            count of elements
	 * @param after
	 *            element after
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Unimplemented method
	 * 
	 * @param s
	 *            sequence of chars
	 * @param start
	 *            start
	 * @param before
	 *            count of elements before
	 * @param count
	 *            count of elements
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
