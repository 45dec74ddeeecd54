/*
 * Holds one crumb: the intent to restart, the target activity class used to spot ControlsMenu
 * entries, an optional title, an icon resource and a clickable flag that starts false.
 */
package com.yahoo.player.activity;

import android.content.Intent;

public class BreadCrumbTrailItem {
	
	private final Intent mIntent;
	private final Class<? extends AbstractCytevelActivity> mActivityClass; 
	private CharSequence mTitle;
	private final int mIconId;
	private boolean mIsClickable;
	/**
	 * title may be null and resId may be 0 or less; fillBredCrumpTrail draws an icon only for a
	 * positive id and a title only when non-null.
	 */
	public BreadCrumbTrailItem(Intent intent, Class<? extends AbstractCytevelActivity> activityClass,CharSequence title,int resId){
		this.mIntent = intent;
		this.mTitle = title;
		this.mIconId = resId;
		this.mActivityClass = activityClass;
	}

	public void setTitle(String title){
		mTitle = title;
	}
	
	public CharSequence getTitle(){
		return mTitle;
	}
	
	public int getIconId(){
		return mIconId;
	}
	
	public Intent getIntent(){
		return mIntent;
	}
	public Class<? extends AbstractCytevelActivity> getActivityClass() {
		return mActivityClass;
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public BreadCrumbTrailItem setClickable(boolean isClickable) {
		this.mIsClickable = isClickable;
		return this;
	}
	
	public boolean isClickable(){
		return mIsClickable;
	}

	/**
	 * Equality compares only the icon resource id, so two items with the same icon but different
	 * intents are equal; hashCode uses the same field to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final BreadCrumbTrailItem other = (BreadCrumbTrailItem) obj;
		if(this.mIconId == other.mIconId)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		return prime + this.mIconId;
	}
	
}
