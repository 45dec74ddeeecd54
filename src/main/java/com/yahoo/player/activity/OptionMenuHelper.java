/*
 * Adds the app's shared option-menu items, each with a fixed item id, title and icon, and can move
 * the now-playing item. The public add methods place items at DEFAULT_ORDER. Exit, now-playing and
 * settings delegate to private overloads that take an explicit order, and order() uses the
 * now-playing overload to re-add that item at a position chosen from the menu's current size.
 * order() reads menu.size() when it is called, so its result depends on how many items were added
 * before it.
 */
package com.yahoo.player.activity;

import android.view.Menu;

import com.yahoo.player.R;

/**
 * Helper methods that add the shared option menu items and order them.
 */
public class OptionMenuHelper {

    /**
     * Android sorts option items by ascending order value, so order() can place now-playing ahead
     * of the items at 100 (position 2) or after them (103 or 105).
     */
    private static final int DEFAULT_ORDER = 100;

    /**
     * These item ids are handed to the menu and compared by callers; MENU_FROM_ARTISTS works out
     * to Menu.FIRST + 13, between MENU_FROM_ALBUM and MENU_VERSION.
     */
    public static final int MENU_EXIT = Menu.FIRST;
    public static final int MENU_NOW_PLAYING = Menu.FIRST + 1;
    public static final int MENU_SHOW_SEARCH = Menu.FIRST + 2;
    public static final int MENU_HIDE_SEARCH = Menu.FIRST + 3;
    public static final int MENU_ADD_TO_PLAYLIST = Menu.FIRST + 5;
    public static final int MENU_SETTINGS = Menu.FIRST + 6;
    public static final int MENU_DELETE_PLAYLIST = Menu.FIRST + 10;
    public static final int MENU_FROM_ALBUM = Menu.FIRST + 12;
    public static final int MENU_FROM_ARTISTS = MENU_FROM_ALBUM + 1;
    public static final int MENU_VERSION = Menu.FIRST + 14;
    public static final int MENU_SEARCH_ARTWORKS = Menu.FIRST + 15;
    public static final int MENU_EDIT_PLAYLIST = Menu.FIRST + 16;

    /**
     * This public form uses DEFAULT_ORDER; the private overload below takes the position.
     */
    public static void addExitItem(Menu m) {
        OptionMenuHelper.addExitItem(m, DEFAULT_ORDER);
    }

    private static void addExitItem(Menu m, int pos) {
        m.add(Menu.NONE, MENU_EXIT, pos, R.string.menu_quit)
                .setIcon(R.drawable.menu_quit_icon_selector);
    }

    public static void addNowPlaying(Menu m) {
        OptionMenuHelper.addNowPlaying(m, DEFAULT_ORDER);
    }

    /**
     * order() also calls this overload, with its computed position, when it re-adds the item.
     */
    private static void addNowPlaying(Menu m, int pos) {
        m.add(Menu.NONE, MENU_NOW_PLAYING, pos, R.string.menu_now_playing).setIcon(
                R.drawable.menu_nowplaying_icon_selector);
    }

    public static void addSettings(Menu m) {
        OptionMenuHelper.addSettings(m, DEFAULT_ORDER);
    }

    private static void addSettings(Menu m, int pos) {
        // Settings is added as a submenu rather than a plain item, so MENU_SETTINGS is the id of
        // the submenu's entry in this menu.
        m.addSubMenu(Menu.NONE, MENU_SETTINGS, pos, R.string.menu_settings).setIcon(
                R.drawable.menu_settings_icon_selector);
    }

    public static void addHideSearch(Menu menu) {
        menu.add(Menu.NONE, MENU_HIDE_SEARCH, DEFAULT_ORDER, R.string.menu_hide_search).setIcon(
                R.drawable.menu_search_icon_selector);
    }

    public static void addShowSearch(Menu menu) {
        menu.add(Menu.NONE, MENU_SHOW_SEARCH, DEFAULT_ORDER, R.string.menu_show_search).setIcon(
                R.drawable.menu_search_icon_selector);
    }

    public static void addAddToPlaylist(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_TO_PLAYLIST, DEFAULT_ORDER, R.string.menu_add_to_playlist)
                .setIcon(R.drawable.menu_new_playlist_icon_selector);
    }

    public static void addDeletePlaylist(Menu menu) {
        menu.add(Menu.NONE, MENU_DELETE_PLAYLIST, DEFAULT_ORDER, R.string.menu_delete_playlist)
                .setIcon(R.drawable.menu_delete_icon_selector);

    }

    public static void addEditPlaylist(Menu menu) {
        menu.add(Menu.NONE, MENU_EDIT_PLAYLIST, DEFAULT_ORDER, R.string.menu_edit_playlist)
                .setIcon(R.drawable.menu_edit_playlist_icon_selector);
    }

    public static void addFromAlbum(Menu menu) {
        menu.add(Menu.NONE, MENU_FROM_ALBUM, DEFAULT_ORDER, R.string.menu_from_album)
                .setIcon(R.drawable.menu_album_icon_selector);
    }

    public static void addFromArtist(Menu menu) {
        menu.add(Menu.NONE, MENU_FROM_ARTISTS, DEFAULT_ORDER, R.string.menu_from_artist).setIcon(R.drawable.menu_artist_icon_selector);
    }

    public static void addVersion(Menu menu) {
        menu.add(Menu.NONE, MENU_VERSION, DEFAULT_ORDER, R.string.menu_version);
    }
    
    public static void addSearchArtwork(Menu menu) {
        // The title is a literal string rather than a string resource, unlike the other items.
        menu.add(Menu.NONE, MENU_SEARCH_ARTWORKS, DEFAULT_ORDER, "Search Artworks").setIcon(R.drawable.menu_search_artwork_icon_selector);
    }

    /**
     * Re-adds the "now playing" item with an order that depends on the menu size.
     */
    public static void order(Menu menu) {
        // size is read before the removal, so it includes the now-playing item itself. A menu of 4
        // items re-adds it at 103, of 5 at 105, of 6 or more at 103, and of 3 or fewer at 2, ahead
        // of every item at DEFAULT_ORDER.
        int size = menu.size();
        int position = 2;
        if (size > 5) {
            position = DEFAULT_ORDER + 3;
        } else if (size == 5) {
            position = DEFAULT_ORDER + 5;
        } else if (size == 4) {
            position = DEFAULT_ORDER + 3;
        }

        // A menu without a now-playing item is left unchanged. MenuItem offers no setter for its
        // order, so removing the item and adding it back is how its position changes.
        if (menu.findItem(MENU_NOW_PLAYING) != null) {
            menu.removeItem(MENU_NOW_PLAYING);
            OptionMenuHelper.addNowPlaying(menu, position);
        }
    }
}
