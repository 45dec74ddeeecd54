/*
 * Keeps one navigation trail per Type in a static map and draws a chosen trail as a row of icons,
 * titles and separators in an activity's layout. A trail is created on first request with a
 * clickable home item at index 0, and the static retainTo methods cut the BREADCRUMB trail back to
 * that item before appending library or artists entries. Adding an item that targets ControlsMenu
 * records the adding trail's type and stores a copy of the trail under NOW_PLAYING; requesting
 * NOW_PLAYING later copies that snapshot back under the recorded type. Clicking a drawn crumb
 * finishes the current activity, trims the shared trail to the clicked position and restarts that
 * item's intent.
 */
package com.yahoo.player.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.player.R;
import com.yahoo.player.listactivity.SongContainerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class BreadCrumbTrail implements Cloneable {
	public enum Type {BREADCRUMB, NOW_PLAYING};
	/**
	 * One trail per Type, shared by every caller in the process until clear() empties it.
	 */
	private static HashMap<Type,BreadCrumbTrail> mBreadCrumTrailMap = new HashMap<Type,BreadCrumbTrail>();
	/**
	 * Type of the trail that last received a ControlsMenu item, set in addItem and used as the map
	 * key when NOW_PLAYING is requested.
	 */
	private static Type mNowPlayingType;
	/**
	 * Builds the trail for a type on first request with a single clickable home item. For
	 * NOW_PLAYING, a fresh copy of the stored snapshot replaces the entry under mNowPlayingType
	 * and that copy is returned, so the caller edits the trail of the type that opened the
	 * controls while the snapshot itself is left unchanged. If cloning throws, the trail stored
	 * for the requested type is returned instead.
	 */
	public static BreadCrumbTrail getBredCrumpTrail(Type type){
			
		if(!mBreadCrumTrailMap.containsKey(type)){
			Intent intent = new Intent("com.yahoo.player.HOME_VIEW");
	   	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   		// A null title means the home crumb is drawn as its icon alone.
	   		BreadCrumbTrailItem item = new BreadCrumbTrailItem(intent,HomeActivity.class,null,R.drawable.breadcrumb_home_icon_selector);
			item.setClickable(true);
	   		BreadCrumbTrail bredCrumpTrail = new BreadCrumbTrail();
			bredCrumpTrail.addItem(item);
			bredCrumpTrail.setType(type);
			mBreadCrumTrailMap.put(type,bredCrumpTrail);
		}
		if(type.equals(Type.NOW_PLAYING)){
		    try {
		    	// clone gives the copy its own list, so later trimming of the returned trail does
		    	// not shorten the NOW_PLAYING snapshot.
		    	mBreadCrumTrailMap.put(mNowPlayingType, (BreadCrumbTrail) mBreadCrumTrailMap.get(Type.NOW_PLAYING).clone());
		    	return mBreadCrumTrailMap.get(mNowPlayingType);
		    }catch(CloneNotSupportedException e) {
			    e.printStackTrace();
		    }
			
		}
		return mBreadCrumTrailMap.get(type);
		
	}
	/**
	 * Ordered items with home at index 0; an item's index is also the view id that
	 * fillBredCrumpTrail gives it and that the click listener reads back.
	 */
	private ArrayList<BreadCrumbTrailItem> mBredCrumpTrail;

	private Type mType;
	public BreadCrumbTrail(){
		mBredCrumpTrail = new ArrayList<BreadCrumbTrailItem>();
	};
	/**
	 * The item is appended before the ControlsMenu check, so the NOW_PLAYING snapshot always ends
	 * with that ControlsMenu item.
	 */
	public void addItem(BreadCrumbTrailItem item){
		mBredCrumpTrail.add(item);
		try {
			if(item.getActivityClass().equals(ControlsMenu.class)) {
				mNowPlayingType = this.getType();
				// The snapshot gets its own list but shares the item objects with this trail.
				mBreadCrumTrailMap.put(Type.NOW_PLAYING, (BreadCrumbTrail) this.clone());
			}
		}catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Returns the live list, so removals made through it by the click listener and
	 * deleteControlsMenu change the stored trail itself.
	 */
	public ArrayList<BreadCrumbTrailItem> getItems(){
		return mBredCrumpTrail;
	}
	/**
	 * Builds a single-line scrolling title whose colors come from the breadcrumb_text_selector
	 * resource. The view is clickable only when both the item and the caller allow it;
	 * fillBredCrumpTrail passes false for the last item.
	 */
	private static TextView  createTextView(AbstractCytevelActivity abstractActivity,BreadCrumbTrailItem item, int id,View.OnClickListener onClickListener,boolean isClickable) {
		int width =abstractActivity.getResources().getDrawable(R.drawable.breadcrumb_separator_icon).getIntrinsicWidth();
		TextView textView = new TextView(abstractActivity);
		textView.setText(item.getTitle());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(layoutParams);
		// The left margin is half the separator icon's width, e.g. a 20 px separator gives a 10 px
		// margin.
		layoutParams.setMargins(width/2, 0, 0, 0);
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Marquee text only scrolls while the view is selected.
		textView.setSelected(true);
		
		textView.setSingleLine();
		textView.setFocusable(true);
		
		XmlResourceParser resource = abstractActivity.getResources().getXml(R.drawable.breadcrumb_text_selector);
        ColorStateList colors;
        // If the color XML cannot be parsed the error is printed and the view keeps its default
        // text color.
        try {
            colors = ColorStateList.createFromXml(abstractActivity.getResources(), resource);
            textView.setTextColor(colors);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		textView.setId(id);
        
        		
        if(item.isClickable() && isClickable){
        	textView.setClickable(true);
        	textView.setFocusable(true);
        	textView.setOnClickListener(onClickListener);
        }
        else {
        	textView.setClickable(false);
        	textView.setFocusable(false);
        }
        
        return textView;
		
		
	}
	/**
	 * Leaves the BREADCRUMB trail as home followed by a clickable library item. The library intent
	 * carries the BREADCRUMB type name so the opened screen keeps using this trail.
	 */
	public synchronized static void retainToLibrary(){
		BreadCrumbTrail bredCtrailLocal = getBredCrumpTrail(Type.BREADCRUMB);
		Bundle extras = new Bundle();
		extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", Type.BREADCRUMB.toString());
		// subList is a view backed by the old list, so it is copied into a new list before being
		// stored.
		bredCtrailLocal.mBredCrumpTrail = new ArrayList<BreadCrumbTrailItem>(bredCtrailLocal.mBredCrumpTrail.subList(0, 1));
		Intent intent_library = new Intent("com.yahoo.activity.Library");
		intent_library.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent_library.putExtras(extras);
		BreadCrumbTrailItem library = new BreadCrumbTrailItem(intent_library,LibraryActivity.class,null,R.drawable.breadcrumb_library_icon_selector);
		library.setClickable(true);
		bredCtrailLocal.mBredCrumpTrail.add(library);		
		
	}
	
	/**
	 * Result is home, library, then an artists item that opens SongContainerActivity in
	 * ARTIST_MODE: three items in that order.
	 */
	public synchronized static void retainToArtists() {
		retainToLibrary();
		BreadCrumbTrail bredCtrailLocal = getBredCrumpTrail(Type.BREADCRUMB);
		Intent iViewArtistsMain = new Intent("com.yahoo.player.VIEW_ARTISTS");
		iViewArtistsMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    final Bundle extras = new Bundle();
	    extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", Type.BREADCRUMB.toString());
	    extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.ARTIST_MODE);
	    iViewArtistsMain.putExtras(extras);
		BreadCrumbTrailItem artist = new BreadCrumbTrailItem(iViewArtistsMain,SongContainerActivity.class,null,R.drawable.breadcrumb_artists_icon_selector);
	    artist.setClickable(true);
		bredCtrailLocal.mBredCrumpTrail.add(artist);
	}

	/**
	 * Trims the BREADCRUMB trail to its home item only.
	 */
	public synchronized static void retainToHome(){
		BreadCrumbTrail bredCtrailLocal = getBredCrumpTrail(Type.BREADCRUMB);
		Bundle extras = new Bundle();
		extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", Type.BREADCRUMB.toString());
		bredCtrailLocal.mBredCrumpTrail = new ArrayList<BreadCrumbTrailItem>(bredCtrailLocal.mBredCrumpTrail.subList(0, 1));
	}

	
	/**
	 * Replaces the separator layout's children with count separator images. The margin is the home
	 * icon width minus the separator width divided by divider, e.g. a 40 px home icon and a 20 px
	 * separator give 30 px for the first separator and 20 px for the rest.
	 */
	private static void fillBreadCrumbSeparator(AbstractCytevelActivity abstractActivity,int count){
		
		int width = abstractActivity.getResources().getDrawable(R.drawable.breadcrumb_home_icon_normal).getIntrinsicWidth();
		Drawable separatorDrawable;
		separatorDrawable = abstractActivity.getResources().getDrawable(R.drawable.breadcrumb_separator_icon);
		LinearLayout separatorLayout = (LinearLayout) abstractActivity.findViewById(R.id.breadcrumb_main_separator_layout);
		int divider;
		separatorLayout.removeAllViews();
		for(int i = 0;i<count; i++){
			ImageView separatorView = new ImageView(abstractActivity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			/**
			 *devide first view by 2 assuming it's the home view.
			 *Then device by 1 for the rest of it.
			 * 
			 */
			if(i==0){
				divider = 2;
			}
			else {
				divider = 1;
			}
			layoutParams.setMargins(width - (separatorDrawable.getIntrinsicWidth()/divider), 0, 0, 0);
			separatorView.setLayoutParams(layoutParams);
			separatorView.setBackgroundDrawable(separatorDrawable);
			separatorLayout.addView(separatorView);
		}
	}
	/**
	 * Does nothing if the activity has no breadcrumb layout. A trail holding only the home item
	 * shows the logo layout instead of crumbs. Otherwise each item adds an icon when its icon id
	 * is positive and a title view when its title is non-null, and the last item, the current
	 * screen, is never made clickable.
	 */
	public static void fillBredCrumpTrail(final AbstractCytevelActivity abstractActivity,final BreadCrumbTrail bredCrumpTrail){
		LinearLayout bredCrumpLayout =  (LinearLayout)abstractActivity.findViewById(R.id.breadcrumb_main_layout);
		if(bredCrumpLayout != null) {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current activity is finished first, then items are removed from the end
					// until the clicked index is last, and that item is restarted with CLEAR_TOP.
					// E.g. with four items and a click on id 1, items 3 and 2 are removed and item
					// 1's intent is started.
					Context context = v.getContext();
					if(context instanceof Activity){
						((Activity)context).finish();
					}
					int index = v.getId();
					while(bredCrumpTrail.getItems().size()-1>index){
						bredCrumpTrail.getItems().remove(bredCrumpTrail.getItems().size()-1);
					}
					BreadCrumbTrailItem item  = bredCrumpTrail.getItems().get(bredCrumpTrail.getItems().size()-1);
					if(item != null) {
						item.getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						abstractActivity.startActivity(item.getIntent());
					}
				}
			};
			// Counts items that produced at least one view; separators go between them, so three
			// visible crumbs get two separators, and zero visible crumbs give -1, for which the
			// separator loop draws nothing.
			int cseparator=0;
			int size = bredCrumpTrail.getItems().size();
			
			bredCrumpLayout.removeAllViews();
			if(size != 1) { 
				for(int i = 0;i<size; i++){
					BreadCrumbTrailItem item = bredCrumpTrail.getItems().get(i);
					ImageView imageView = null;
					if(item.getIconId()>0){
						imageView = new ImageView(abstractActivity);
						imageView.setImageResource(item.getIconId());
						imageView.setId(i);
						// i < size - 1 leaves the last crumb without a listener.
						if(item.isClickable() && i<size-1){
							imageView.setOnClickListener(onClickListener);
							imageView.setFocusable(true);
						}
					}
					TextView textView = null;
					if(item.getTitle() != null){
						textView = createTextView(abstractActivity,item,i,onClickListener,i<size-1);
					}
					if(imageView != null || textView != null){
						cseparator++;
					
						if(imageView != null){
							bredCrumpLayout.addView(imageView);
						}
						if(textView != null){
							bredCrumpLayout.addView(textView);
						}
					}
				}
				fillBreadCrumbSeparator(abstractActivity,cseparator-1);
				
			} else {
				View yahoo_logo = View.inflate(abstractActivity, R.layout.breadcrumb_yahoo_logo, null);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				yahoo_logo.setLayoutParams(layoutParams);
				bredCrumpLayout.addView(yahoo_logo);
			}
		
		}	
	}
	
	/**
	 * Unless the invoker is NOW_PLAYING, removes a trailing ControlsMenu item from every other
	 * stored trail so only the invoker's trail keeps its controls entry. Only the last item of
	 * each trail is checked and at most one is removed per trail; a null key is skipped.
	 */
	public static void deleteControlsMenu(Type invoker) {
		if(!invoker.equals(Type.NOW_PLAYING)){
			BreadCrumbTrailItem lastItem;
			for(Type type:mBreadCrumTrailMap.keySet()) {
				if(type != null && !type.equals(invoker)) {
					List<BreadCrumbTrailItem> items = mBreadCrumTrailMap.get(type).getItems();
					if(!items.isEmpty()) {
						lastItem = items.get(items.size()-1);
						if(lastItem.getActivityClass().equals(ControlsMenu.class)) {
							items.remove(items.size()-1);
						}
					}
				}
			}
		}
	}
	
	public void setItems(ArrayList<BreadCrumbTrailItem> items) {
		this.mBredCrumpTrail = items;
	}
	
	/**
	 * Copies the list but not the items, so both trails share the same item objects and the copy
	 * keeps the same type.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		BreadCrumbTrail bTrail = (BreadCrumbTrail) super.clone();
		ArrayList<BreadCrumbTrailItem> items = new ArrayList<BreadCrumbTrailItem>();
		items.addAll(this.getItems());
		bTrail.setItems(items);
		return bTrail;
	}

	/**
	 * After this, the next getBredCrumpTrail call rebuilds a trail holding only the home item.
	 */
	public static void clear() {
		mBreadCrumTrailMap.clear();
	}
	
	public void setType(Type type) {
		mType = type;
	}
	
	public Type getType() {
		return mType;
	}
}
