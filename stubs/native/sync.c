/*
 * Stand-in for libsync, the product's native database-diff engine, which cannot be had here.
 * With no peer there is never anything to merge: a diff writes nothing (0), a schema update and a
 * sync change nothing (0).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_cytevel_sync_Sync_diff(JNIEnv *env, jclass c, jstring a, jstring b, jint mode) { return 0; }

JNIEXPORT jint JNICALL Java_com_cytevel_sync_Sync_updateSchema(JNIEnv *env, jclass c, jstring db) { return 0; }

JNIEXPORT jint JNICALL Java_com_cytevel_sync_Sync_sync(JNIEnv *env, jclass c, jstring dir, jstring diff) { return 0; }
