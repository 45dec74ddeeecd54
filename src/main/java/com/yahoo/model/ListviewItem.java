/*
 * Defines the contract shared by list rows. Each subclass wraps one model and fills a row view it
 * is handed, in normal, loading, search or search-loading form. It also reacts to a tap in the
 * normal list, a tap in search results and an add-to-playlist request from search. Callers choose
 * which render or click method fits the row's state.
 */
package com.yahoo.model;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.IModel;

import java.io.Serializable;

public abstract class ListviewItem<E extends IModel> implements Serializable{
	
	/**
	 * Fixed so that items serialized into Bundles by subclasses keep matching this class.
	 */
	private static final long serialVersionUID = 756574392687232937L;
	/**
	 * Package-private and replaceable through setWrappedObject. A subclass that copies the model
	 * into its own field keeps that copy when this field changes.
	 */
	E model;
	
	public E getWrappedObject(){
		return model;
	}
	
	public void setWrappedObject(E obj){
		model = obj;
	}
	/**
	 * Null is accepted; SearchItem passes null and holds its real item in a field of its own.
	 */
	public ListviewItem(E model) {
		super();
		this.model = model;
	}
	public abstract void renderView(int position, ListAdapter adapter, AbstractCytevelActivity context, 
			ArtworkDecodedListener mArtworkDecoderListener,View view);
	public abstract void renderEmptyView(int position, ListAdapter adapter, AbstractCytevelActivity context, 
			ArtworkDecodedListener mArtworkDecoderListener,View view);
	public abstract void renderSearchView(int position, ListAdapter adapter, AbstractCytevelActivity context, 
			ArtworkDecodedListener mArtworkDecoderListener,View view);
	public abstract void renderEmptySearchView(int position, ListAdapter adapter, AbstractCytevelActivity context, 
			ArtworkDecodedListener mArtworkDecoderListener,View view);
	public abstract void onItemClick(AbstractCytevelActivity context, AdapterView<?> adapter,
			View view, int position, long id);
	
	public abstract void onSearchedItemClicked(AbstractCytevelActivity context, AdapterView<?> adapter,
            View view, int position, long id);
	public abstract void onSearchAddToPlaylistClicked(AbstractCytevelActivity context, AdapterView<?> adapter,
            View view, int position, long id); 
}
