/*
 * Stand-in for libShineApp.so, the game's native engine, which is not part of this project.
 * It implements only the natives that the Java code calls: each logs its name and arguments
 * through android.util.Log under the tag "ShineEngine" and returns a plain value.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *format, ...) {
	char line[512];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "ShineEngine"),
			(*env)->NewStringUTF(env, line));
}

static void logCallWithText(JNIEnv *env, const char *name, jint value, jstring text) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	logCall(env, "%s %d %s", name, value, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

#define ENGINE(name) Java_com_alrilin_sdk_TheActivity_##name

JNIEXPORT jboolean JNICALL ENGINE(nativeOnCreate)(JNIEnv *env, jclass c) {
	logCall(env, "nativeOnCreate");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL ENGINE(nativeOnResume)(JNIEnv *env, jclass c) {
	logCall(env, "nativeOnResume");
}

JNIEXPORT void JNICALL ENGINE(nativeOnPause)(JNIEnv *env, jclass c) {
	logCall(env, "nativeOnPause");
}

JNIEXPORT void JNICALL ENGINE(nativeOnStop)(JNIEnv *env, jclass c) {
	logCall(env, "nativeOnStop");
}

JNIEXPORT void JNICALL ENGINE(nativeOnTouch)(JNIEnv *env, jclass c, jint pointer, jint action,
		jfloat x, jfloat y) {
	logCall(env, "nativeOnTouch %d %d %.1f %.1f", pointer, action, x, y);
}

JNIEXPORT void JNICALL ENGINE(nativeOnKey)(JNIEnv *env, jclass c, jint device, jint action,
		jint key) {
	logCall(env, "nativeOnKey %d %d %d", device, action, key);
}

JNIEXPORT void JNICALL ENGINE(nativeOnJoystickMove)(JNIEnv *env, jclass c, jint axis, jfloat x,
		jfloat y) {
	logCall(env, "nativeOnJoystickMove %d %.1f %.1f", axis, x, y);
}

JNIEXPORT void JNICALL ENGINE(nativeAssertResult)(JNIEnv *env, jclass c, jint button) {
	logCall(env, "nativeAssertResult %d", button);
}

JNIEXPORT void JNICALL ENGINE(nativeDownloadResult)(JNIEnv *env, jclass c, jboolean success,
		jstring url) {
	logCallWithText(env, "nativeDownloadResult", success, url);
}

JNIEXPORT jint JNICALL ENGINE(purchaseResult)(JNIEnv *env, jobject activity, jint result,
		jstring productId) {
	logCallWithText(env, "purchaseResult", result, productId);
	return 0;
}

JNIEXPORT void JNICALL ENGINE(surfaceCreated)(JNIEnv *env, jobject activity, jobject holder) {
	logCall(env, "surfaceCreated");
}

JNIEXPORT void JNICALL ENGINE(surfaceChanged)(JNIEnv *env, jobject activity, jobject holder,
		jint format, jint width, jint height) {
	logCall(env, "surfaceChanged %d %d %d", format, width, height);
}

JNIEXPORT void JNICALL ENGINE(surfaceDestroyed)(JNIEnv *env, jobject activity, jobject holder) {
	logCall(env, "surfaceDestroyed");
}
