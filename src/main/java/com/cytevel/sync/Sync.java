package com.cytevel.sync;

/**
 * Native bindings for database diff, sync and schema update operations.
 */
public class Sync {
    /**
     * Implemented in native code, so the native library must be loaded before any of these methods
     * is called.
     */
    public static native int diff(String path1, String path2, int mode);

    public static native int updateSchema(String db);

    public static native int sync(String syncDir, String diffFile);
}
