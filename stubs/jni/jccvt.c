/*
 * Stand-in for the native game core (libjccvt), which is not rebuilt here. Every native method
 * of com.jc.jccvt writes one line, its name and its arguments (arrays by their size), to the file
 * named by the environment variable JCCVT_LOG, or to stderr when it is unset. jcOnStart also
 * reports the game resolution back through jccvt.userLcdSize, as the core does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logCall(const char *format, ...)
{
	const char *path = getenv("JCCVT_LOG");
	FILE *out = path ? fopen(path, "a") : stderr;
	va_list args;

	if (out == NULL)
		return;
	va_start(args, format);
	vfprintf(out, format, args);
	va_end(args);
	fputc('\n', out);
	if (out == stderr)
		fflush(out);
	else
		fclose(out);
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_jc_jccvt_##name

NATIVE(jcOnStart)(JNIEnv *env, jclass cls, jint width, jint height)
{
	jmethodID userLcdSize = (*env)->GetStaticMethodID(env, cls, "userLcdSize", "(II)V");

	logCall("jcOnStart %d %d", width, height);
	(*env)->CallStaticVoidMethod(env, cls, userLcdSize, width, height);
}

NATIVE(jcOnResume)(JNIEnv *env, jclass cls) { logCall("jcOnResume"); }
NATIVE(jcOnFlushLcd)(JNIEnv *env, jclass cls) { logCall("jcOnFlushLcd"); }
NATIVE(jcOnDestroy)(JNIEnv *env, jclass cls) { logCall("jcOnDestroy"); }
NATIVE(jcOnPause)(JNIEnv *env, jclass cls) { logCall("jcOnPause"); }
NATIVE(jcOnEndFreeCharge)(JNIEnv *env, jclass cls) { logCall("jcOnEndFreeCharge"); }

NATIVE(jcOnTouchEvent)(JNIEnv *env, jclass cls, jint index, jint action, jint x, jint y)
{
	logCall("jcOnTouchEvent %d %d %d %d", index, action, x, y);
}

NATIVE(jcSetupView)(JNIEnv *env, jclass cls, jint width, jint height) { logCall("jcSetupView %d %d", width, height); }
NATIVE(jcOnPurchase)(JNIEnv *env, jclass cls, jint id, jint state) { logCall("jcOnPurchase %d %d", id, state); }
NATIVE(jcOnFreeCharge)(JNIEnv *env, jclass cls, jint state) { logCall("jcOnFreeCharge %d", state); }
NATIVE(jcOnPopup)(JNIEnv *env, jclass cls, jint buttonID) { logCall("jcOnPopup %d", buttonID); }
NATIVE(jcOnFeedback)(JNIEnv *env, jclass cls, jint feedbackID) { logCall("jcOnFeedback %d", feedbackID); }

NATIVE(jcGetPathName)(JNIEnv *env, jclass cls, jbyteArray name, jint size)
{
	logCall("jcGetPathName [%d] %d", (*env)->GetArrayLength(env, name), size);
}

NATIVE(jcGetSystemProperty)(JNIEnv *env, jclass cls, jbyteArray property, jint size)
{
	logCall("jcGetSystemProperty [%d] %d", (*env)->GetArrayLength(env, property), size);
}

NATIVE(jcGetResource)(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
	logCall("jcGetResource [%d] %d", (*env)->GetArrayLength(env, data), size);
}

NATIVE(jcLoadImage)(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height)
{
	logCall("jcLoadImage [%d] %d %d", (*env)->GetArrayLength(env, pixels), width, height);
}
