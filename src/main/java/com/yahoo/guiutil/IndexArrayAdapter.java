/*
 * Makes BasicArrayAdapter concrete by letting each list item draw itself: loaded items through
 * their own renderView and placeholder rows through their own renderEmptyView. The position,
 * adapter, activity, artwork listener and recycled view are passed on unchanged.
 */
package com.yahoo.guiutil;

import android.view.View;
import android.widget.ListAdapter;

import com.yahoo.model.ListviewItem;
import com.yahoo.model.sources.ListSource;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.IModel;

public class IndexArrayAdapter<E extends IModel> extends BasicArrayAdapter<E>{


	public IndexArrayAdapter(AbstractCytevelActivity context, int resource,
			int textViewResourceId, ListSource<? extends ListviewItem<E>> source) {
		super(context, resource, textViewResourceId, source);
	}

	@Override
	public void renderView(ListviewItem<E> item,
			int position, ListAdapter parent, AbstractCytevelActivity activity,
			ArtworkDecodedListener listener,
			View previousView) {
		// Called only for positions whose loaded item is in the base adapter's cache.
		item.renderView(position, parent, activity, listener, previousView);
	}

	@Override
	public void renderEmptyView(ListviewItem<E> item,
			int position, ListAdapter parent, AbstractCytevelActivity activity,
			ArtworkDecodedListener listener,
			View previousView) {
		// Here the item is the base adapter's entry at this position, such as a placeholder, until
		// a fetch covers it.
		item.renderEmptyView(position, parent, activity, listener, previousView);
	}
}
