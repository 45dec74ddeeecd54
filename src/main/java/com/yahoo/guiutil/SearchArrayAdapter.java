package com.yahoo.guiutil;

import android.view.View;
import android.widget.ListAdapter;

import com.yahoo.model.ListviewItem;
import com.yahoo.model.sources.ListSource;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.util.ArtworkManager;

import cytevel.javacore.models.Search;

/**
 * Array adapter which works with search models, rendering them into search
 * views
 */
public class SearchArrayAdapter extends BasicArrayAdapter<Search> {

	/**
	 * Constructor
	 * 
	 * @param context
	 *            activity reference to main activity
	 * @param layoutId
	 *            layout reference for this views
	 * @param textVieweResourceId
	 *            text view id
	 * @param dataSource
	 *            the list source to work on
	 */
	public SearchArrayAdapter(AbstractCytevelActivity context, int layoutId, int textVieweResourceId,
			ListSource<? extends ListviewItem<Search>> dataSource) {
		// All arguments pass through unchanged; only the two render methods below differ from the
		// base adapter.
		super(context, layoutId, textVieweResourceId, dataSource);
	}

	/**
	 * Renders the item as a search view.
	 * {@inheritDoc}
	 */
	@Override
	public void renderView(ListviewItem<Search> listviewItem, int position, ListAdapter listAdapter, AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener decodedListener, View contentView) {
		// The item renders itself; this adapter only chooses the search variant of its render
		// methods.
		listviewItem.renderSearchView(position, listAdapter, context, decodedListener, contentView);
	}

	/**
	 * Renders the item as an empty search view.
	 * {@inheritDoc}
	 */
	@Override
	public void renderEmptyView(ListviewItem<Search> listviewItem, int position, ListAdapter listAdapter, AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener decodedListener, View contentView) {
		// Same arguments as renderView, but routed to the item's empty search rendering.
		listviewItem.renderEmptySearchView(position, listAdapter, context, decodedListener, contentView);
	}
}
