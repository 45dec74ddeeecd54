/*
 * Wraps another list item so it can appear in search results. Rendering and taps are forwarded to
 * the inner item, while the base model stays null. Only the search-loading row is drawn here, as
 * two text lines. For an add-to-playlist request the wrapper itself is returned to the calling
 * screen as the result and the current screen finishes; getItem then gives the receiver the inner
 * item.
 */
package com.yahoo.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.IModel;
import cytevel.javacore.models.Search;

public class SearchItem extends ListviewItem<Search>{

	private static final long serialVersionUID = 1L;
	private final ListviewItem<? extends IModel> mItem;

	public SearchItem(ListviewItem<? extends IModel> obj) {
		// Because the base model is null, getWrappedObject() on this wrapper returns null, and the
		// real data is reached through mItem.
		super(null);
		mItem = obj;
	}
	
	@Override
	public void renderView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener, View view) {
		mItem.renderView(position, adapter, context, listener, view);
	}
	
	/**
	 * Normal loading rows draw nothing; only the search-loading variant below fills the view.
	 */
	@Override
	public void renderEmptyView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		
	}


	@Override
	public void renderSearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		mItem.renderSearchView(position, adapter, context, mArtworkDecoderListener, view);
	}
	
	@Override
	public void renderEmptySearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
        TextView tv = (TextView) view.findViewById(R.id.search_line_1);
        TextView tv1 = (TextView) view.findViewById(R.id.search_line_2);
        tv.setText("Loading...");
        tv1.setText(null);
	}	

	@Override
	public void onItemClick(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		// Delegates directly, without the null checks the two search callbacks make.
		mItem.onItemClick(context, adapter, view, position, id);
	}
	
	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		// Does nothing when there is no inner item or the inner item has no model.
		if (mItem != null && mItem.getWrappedObject() != null) {
			mItem.onSearchedItemClicked(context, adapter, view, position, id);
		}
	}
	
	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		if (mItem != null && mItem.getWrappedObject() != null) {
			Bundle extras = new Bundle();
			Intent intent = new Intent();
			// The wrapper, not the inner item, is stored under "selected_item". This works because
			// ListviewItem is Serializable, and the inner item is serialized along with it. Result
			// code 1 and finish() hand it back to the screen that started this one.
			extras.putSerializable("selected_item", this);
			intent.putExtras(extras);
			context.setResult(1, intent);
			context.finish();
		}
	}
	
	/**
	 * Lets the receiver of the result unwrap the original item.
	 */
	public ListviewItem<? extends IModel> getItem(){
		return this.mItem;
	}
}
