package com.yahoo.guiutil;

import android.widget.SectionIndexer;

import com.yahoo.model.ListviewItem;
import com.yahoo.model.sources.ListSource;
import com.yahoo.player.activity.AbstractCytevelActivity;

import cytevel.javacore.models.IModel;

/**
 * Sectioned indexed array adapter
 * 
 * @param <E>
 *            class type
 */
public class SectionedIndexedArrayAdapter<E extends IModel> extends IndexArrayAdapter<E>
		implements SectionIndexer {

	/**
	 * Constructor
	 * 
	 * @param context
	 *            activity for this adapter
	 * @param layoutId
	 *            layout id
	 * @param textVieweResourceId
	 *            text view resource id
	 * @param dataSource
	 *            source data to work on
	 */
	public SectionedIndexedArrayAdapter(AbstractCytevelActivity context, int layoutId, int textVieweResourceId,
			ListSource<? extends ListviewItem<E>> dataSource) {
		// This concrete class declares no SectionIndexer methods, so they come from
		// IndexArrayAdapter.
		super(context, layoutId, textVieweResourceId, dataSource);
	}

}
