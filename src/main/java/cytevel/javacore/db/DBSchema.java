/*
 * Names the tables for songs, artists, albums, playlists and their entries, uploads, recognitions
 * and listens as shared constants. Code elsewhere, such as createHotPlaylist, builds its SQL from
 * these constants, so each table name is spelled one way.
 */
package cytevel.javacore.db;

/**
 * Storage schema
 */
public class DBSchema {
    public static final String SONG_TABLE = "songs";
    public static final String CONST_SONG_TABLE = "const_songs";
    public static final String ARTIST_TABLE = "artists";
    public static final String ALBUM_TABLE = "albums";
    public static final String PLAYLIST_TABLE = "playlists";
    public static final String PLAYLIST_SONGS_TABLE = "playlist_songs";
    public static final String UPLOADS_TABLE = "song_uploads";
    public static final String RECOGNIZED_TABLE = "recognized_songs";
    public static final String LISTEN_TABLE = "song_listens";
}
