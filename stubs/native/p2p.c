/*
 * Stand-in for libp2p, the product's native peer-to-peer engine, which cannot be had here.
 * It exports every native method of com.cytevel.p2p: the engine "starts" on the ports it is
 * given and reports them back, and it reaches no peer, so requests lead nowhere.
 */
#include <jni.h>

static jboolean running = JNI_FALSE;
static jint p2p_port, http_port;

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PPeerInfo_oneTimeInitialization(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PResourceInfo_oneTimeInitialization(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PService_postResourceRequest(JNIEnv *env, jclass c,
		jstring session, jobjectArray resources, jobjectArray peers) {}

JNIEXPORT jint JNICALL Java_com_cytevel_p2p_P2PService_start(JNIEnv *env, jclass c, jstring user,
		jshort p2p, jshort http, jshort stun_port, jint stun_ip, jint server, jint debug,
		jstring stun_user, jint flags)
{
	p2p_port = (unsigned short) p2p;
	http_port = (unsigned short) http;
	running = JNI_TRUE;
	return 0; /* P2P_SERVICE_ERROR_NONE */
}

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PService_stop(JNIEnv *env, jclass c) { running = JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_isRunning(JNIEnv *env, jclass c) { return running; }

JNIEXPORT jint JNICALL Java_com_cytevel_p2p_P2PService_getHttpPort(JNIEnv *env, jclass c) { return http_port; }

JNIEXPORT jint JNICALL Java_com_cytevel_p2p_P2PService_getP2pPort(JNIEnv *env, jclass c) { return p2p_port; }

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PService_terminateP2PSession(JNIEnv *env, jclass c, jstring session) {}

JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_postStreamingResourceRequest(JNIEnv *env, jclass c,
		jstring session, jobject resource, jobjectArray peers, jstring cache, jlong size)
{
	return JNI_FALSE; /* no peer to stream from */
}

JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_terminateP2PStreamingContext(JNIEnv *env, jclass c, jstring session)
{
	return JNI_TRUE;
}
