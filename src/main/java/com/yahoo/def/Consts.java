/*
 * Holds app-wide constants: the logging switch, the preferences file name and one of its keys,
 * keys for values passed in Bundles, and custom Intent action strings. Everything is a
 * compile-time constant, so code that reads these values gets them inlined.
 */
package com.yahoo.def;

public final class Consts {
	
	/** 
	 * private constructor, as nobody should creates objects of this class
	 */
	private Consts() {
	}

	// Log settings	
	public static final boolean ENABLE_LOG = false;
					
	public static final String PREF_FILE_NAME = "prefs.dat";
	
	public static final String PREF_MEDIA_CHANGED ="mediachanged";
	
	// Bundle keys
	public static final String BUNDLE_SEARCH_KEY = "com.yahoo.player.SEARCH_KEY";
	/**
	 * Keys carry a package-style prefix, the Android convention that keeps extras from clashing
	 * with keys of other packages; a lookup must use the exact string value.
	 */
	public static final String BUNDLE_TITLE_TEXT = "com.yahoo.player.TITLE_TEXT";
	public static final String BUNDLE_ICON_ID = "com.yahoo.player.ICON_ID";
	public static final String BUNDLE_BACK_ICON_ID = "com.yahoo.player.BACK_ICON_ID";
	public static final String BUNDLE_CYTEVEL_MODE = "com.yahoo.player.CYTEVEL_MODE";
	public static final String BUNDLE_MESSAGE_KEY = "com.yahoo.player.MESSAGE_KEY";
	/**
	 * This key uses the com.yahoo.bredcrumptrail prefix rather than com.yahoo.player.
	 */
	public static final String BUNDLE_BRED_CRUMP_TRAIL = "com.yahoo.bredcrumptrail.BREDCRUMPTRAIL";
	public static final String BUNDLE_EDITED_PLAYLIST ="com.yahoo.player.EDITED_PLAYLIST";
	public static final String BUNDLE_CHECKED_SONGS_LIST = "com.yahoo.player.CHECKED_SONGS_LIST";
	public static final String BUNDLE_PLAYLIST = "com.yahoo.player.PLAYLIST";
	/**
	 * These two keys use the com.yahoo.controlmenu prefix, unlike the player keys around them.
	 */
	public static final String BUNDLE_IS_SEARCH = "com.yahoo.controlmenu.SEARCH";
	public static final String BUNDLE_IS_NOW_PLAYING = "com.yahoo.controlmenu.PLAY";
	public static final String BUNDLE_ALWAYS_SEARCH = "com.yahoo.player.ALWAYS_SEARCH";
	
	// Intent actions
	public static final String ACTION_VIEW_SONGS = "com.yahoo.player.VIEW_SONGS";
	/**
	 * An Intent filter or action check must match these values exactly, and a value can differ
	 * from its constant's name: ACTION_VIEW_PLAYLIST holds VIEW_PLAYLISTS.
	 */
	public static final String ACTION_VIEW_ALBUMS = "com.yahoo.player.VIEW_ALBUMS";
	public static final String ACTION_VIEW_ARTISTS = "com.yahoo.player.VIEW_ARTISTS";
	public static final String ACTION_VIEW_PLAYLIST = "com.yahoo.player.VIEW_PLAYLISTS";
	public static final String ACTION_VIEW_SONGS_SEARCH = "com.yahoo.player.VIEW_SONGS_SEARCH";
	public static final String ACTION_CONTROL_MENU_VIEW = "com.yahoo.player.VIEW_CONTROLS_MENU";
	public static final String ACTION_HOME_VIEW = "com.yahoo.player.HOME_VIEW";
	public static final String ACTION_VIEW_CAPTURES = "com.yahoo.player.VIEW_CAPTURES";
	public static final String ACTION_VIEW_MAILS = "com.yahoo.player.VIEW_MAILS";
	public static final String ACTION_VIEW_RECOGNIZED = "com.yahoo.player.VIEW_RECOGNIZED";
	public static final String ACTION_COMPOSE_MAIL = "com.yahoo.player.COMPOSE_MAIL";
	public static final String ACTION_IDENTIFY_MUSIC = "com.yahoo.player.IDENTIFY_MUSIC";
}
