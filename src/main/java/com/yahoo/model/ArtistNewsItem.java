/*
 * Turns an artist news record into a list row and a way into a detail screen. renderView writes
 * the title, the formatted date and the source into the row's text views, then sets the
 * separators. onItemClick opens the news screen with the whole record passed as a Serializable
 * extra. The nested ArtistNews holds the record's fields; its string id is exposed as an integer
 * through String.hashCode(). The search, loading and add-to-playlist callbacks do nothing, so news
 * rows are drawn only in the normal list.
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
import com.yahoo.player.activity.ArtistNewsActivity;
import com.yahoo.player.activity.BreadCrumbTrail;
import com.yahoo.util.ArtworkManager;

import cytevel.javacore.models.IModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ArtistNewsItem extends ListviewItem<ArtistNewsItem.ArtistNews>{



	/**
	 * The record is kept only in the base class, so every getter call below reads it back through
	 * getWrappedObject().
	 */
	public ArtistNewsItem(ArtistNews model) {
		super(model);
	}



	@Override
	public void renderView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener listener, View vi) {
		// The pattern gives a weekday abbreviation, a month abbreviation, a two-digit day, a comma
		// and a four-digit year, with no space after the comma. Names come from the default
		// locale, and a new formatter is built on each call.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd,yyyy");
		TextView textView = (TextView) vi.findViewById(R.id.artist_news_title);
		TextView textViewDate = (TextView) vi.findViewById(R.id.artist_news_date);
		TextView textViewSource = (TextView) vi.findViewById(R.id.artist_news_source);
		textView.setText(getWrappedObject().getTitle());
		textViewDate.setText(sdf.format(getWrappedObject().getDate()));
		// The source is prefixed with " via " so it reads as an attribution that follows the date
		// in the row.
		textViewSource.setText(" via "+getWrappedObject().getSoruce());
		View sep = vi.findViewById(R.id.song_separator_down);
        View last_separator = vi.findViewById(R.id.last_elem_separator);
        // Only the row at index getCount()-1 shows the closing separator. For example, with 5
        // rows, position 4 hides the inner separator and the others show it. Both views are set on
        // every call, so a row view that is reused does not keep the other state.
        if (position == (adapter.getCount() - 1)) {
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.VISIBLE);
        } else {
            sep.setVisibility(View.VISIBLE);
            last_separator.setVisibility(View.GONE);
        }
	}


	
	/**
	 * Search and placeholder drawing are no-ops here, so a view passed to these methods keeps
	 * whatever content it already had.
	 */
	@Override
	public void renderSearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		
	}



	@Override
	public void renderEmptyView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		
	}



	@Override
	public void renderEmptySearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		
	}



	@Override
	public void onItemClick(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		// The breadcrumb key tags the new screen as a breadcrumb step. The record goes in whole
		// under "artist_news"; putSerializable accepts it because IModel, and so ArtistNews, is
		// Serializable.
		Intent intent = new Intent(context, ArtistNewsActivity.class);
		Bundle bundle = new Bundle();
        bundle.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
		bundle.putSerializable("artist_news", this.getWrappedObject());
		intent.putExtras(bundle);
		context.startActivityWithBreadCrum(intent);		
	}



	/**
	 * Taps on search results and add-to-playlist requests are ignored for news rows.
	 */
	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		
	}



	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		
	}
	
			/**
			 * Plain record filled through setters. Nothing is set at construction, so each field
			 * stays null until its setter runs.
			 */
			public static class ArtistNews extends IModel{
	
				private String mId;
		private String mTitle;
		private String mSource;
		private Date mDate;
		private String mBody;
		public void setDate(Date date) {
			this.mDate = date;
			
		}
		public Date getDate(){
			return mDate;
		}
		public String getSoruce(){
			return mSource;
		}
		
		public void setTitle(String title) {
			this.mTitle = title;
			
		}
		public String getTitle(){
			return mTitle;
		}
		public void setSource(String source) {
			this.mSource = source;
			
		}
		public void setId(String nodeValue) {
			this.mId =nodeValue;
			
		}
		
		/**
		 * The integer id is the hash of the mId string. Equal id strings give equal ids, but
		 * distinct strings can share a hash. setId must have run before this or getContentHash is
		 * called.
		 */
		@Override
		public Integer getId() {
			return mId.hashCode();
		}
		
		/**
		 * The title doubles as the display name.
		 */
		@Override
		public String getName() {
			return mTitle;
		}
		/**
		 * Returns the same value as getId, so content identity depends only on the id, not on the
		 * title, date or body.
		 */
		public Integer getContentHash() {
			return mId.hashCode();
		}
		public void setBody(String string) {
			mBody =string;
		}
		public String getBody(){
			return mBody;
		}
	}

}
