/*
 * Stand-in for the native "panonwclient" library behind jp.co.dalrator.panorama.PanoNwClient:
 * the panorama streaming engine of MoviePlayerPCE, which can't be had here. A real engine opens
 * the content URL in initComplete, reads the stream's parameters from it and then pushes video
 * and audio frames to the PanoNwClient.Handler from its own threads.
 *
 * This one has no stream behind it and delivers no frames. It accepts the calls and returns
 * their status codes: init hands out a session handle, the settings before initComplete are
 * taken, and initComplete answers PANONWCLIENT_LIVETIMEOUT, as an engine whose stream sent
 * nothing (it answers at once rather than waiting the timeout out). The session therefore never
 * becomes ready, so the calls that need a ready session answer PANONWCLIENT_STATUSERROR; stop
 * and exit end it. Built by build/prepare-android.sh into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define PANONWCLIENT_OK             0x00000000
#define PANONWCLIENT_INTERNALERROR  0x00100001
#define PANONWCLIENT_ALLOCERROR     0x00100002
#define PANONWCLIENT_STATUSERROR    0x00100003
#define PANONWCLIENT_LIVETIMEOUT    0x00100004

#define FN(name) JNICALL Java_jp_co_dalrator_panorama_PanoNwClient_##name

JNIEXPORT jlong FN(init)(JNIEnv *env, jclass cls, jobject moduleObj, jobject handler, jstring url,
		jlong startPosition, jstring ctx, jlong maxPictureSize)
{
	void *session;
	jmethodID setValue = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, moduleObj), "setValue", "(J)V");
	if (setValue == NULL)
		return PANONWCLIENT_INTERNALERROR;
	/* The session handle is the address of a small allocation, freed by exit. */
	session = malloc(1);
	if (session == NULL)
		return PANONWCLIENT_ALLOCERROR;
	(*env)->CallVoidMethod(env, moduleObj, setValue, (jlong)(intptr_t)session);
	return PANONWCLIENT_OK;
}

JNIEXPORT jlong FN(setParamByNumeric)(JNIEnv *env, jclass cls, jlong obj, jlong id, jlong value)
{
	return PANONWCLIENT_OK;
}

JNIEXPORT jlong FN(setParamByString)(JNIEnv *env, jclass cls, jlong obj, jlong id, jstring value)
{
	return PANONWCLIENT_OK;
}

JNIEXPORT jlong FN(setContentUrl)(JNIEnv *env, jclass cls, jlong obj, jstring url)
{
	return PANONWCLIENT_OK;
}

JNIEXPORT jlong FN(initComplete)(JNIEnv *env, jclass cls, jlong obj)
{
	return PANONWCLIENT_LIVETIMEOUT;
}

JNIEXPORT jlong FN(getParamByNumeric)(JNIEnv *env, jclass cls, jlong obj, jlong id, jobject value)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(getParamByString)(JNIEnv *env, jclass cls, jlong obj, jlong id, jobject value)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(setDynamicParamByString)(JNIEnv *env, jclass cls, jlong obj, jlong id, jstring value)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(setDynamicParamByNumeric)(JNIEnv *env, jclass cls, jlong obj, jlong id, jlong value)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(play)(JNIEnv *env, jclass cls, jlong obj, jlong contentId, jlong framePerSec, jobject view)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(getViewInfo)(JNIEnv *env, jclass cls, jlong obj, jlong viewId, jobject viewType,
		jobject streamType, jobject cameraNo)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(getCameraId)(JNIEnv *env, jclass cls, jlong obj, jlong id, jobject cameraId)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(pause)(JNIEnv *env, jclass cls, jlong obj, jlong flag)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(seek)(JNIEnv *env, jclass cls, jlong obj, jlong percent)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(viewChange)(JNIEnv *env, jclass cls, jlong obj, jobject view)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(cameraChange)(JNIEnv *env, jclass cls, jlong obj, jlong cameraId)
{
	return PANONWCLIENT_STATUSERROR;
}

JNIEXPORT jlong FN(stop)(JNIEnv *env, jclass cls, jlong obj)
{
	return PANONWCLIENT_OK;
}

JNIEXPORT jlong FN(exit)(JNIEnv *env, jclass cls, jlong obj)
{
	free((void *)(intptr_t)obj);
	return PANONWCLIENT_OK;
}
