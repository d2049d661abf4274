/*
 * Stand-in for sted.dll, the JNI library behind com.rallemex.internal.win32.SC. On Windows it
 * calls Scintilla's direct function; here each native that the project calls is handed to the
 * stand-in Scintilla window in Java (stubs/java/scilexer/ScintillaWindow.java).
 */
#include <jni.h>
#include <stdarg.h>

static jint call(JNIEnv *env, const char *name, const char *sig, ...)
{
	va_list args;
	jclass cls = (*env)->FindClass(env, "scilexer/ScintillaWindow");
	jmethodID method;
	jint result;
	if (cls == NULL)
		return 0;
	method = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (method == NULL)
		return 0;
	va_start(args, sig);
	result = (*env)->CallStaticIntMethodV(env, cls, method, args);
	va_end(args);
	return result;
}

JNIEXPORT jint JNICALL Java_com_rallemex_internal_win32_SC_invoke__IIIII(JNIEnv *env, jclass cls,
		jint fn, jint ptr, jint msg, jint wParam, jint lParam)
{
	return call(env, "invoke", "(IIIII)I", fn, ptr, msg, wParam, lParam);
}

JNIEXPORT jint JNICALL Java_com_rallemex_internal_win32_SC_invoke__IIII_3B(JNIEnv *env, jclass cls,
		jint fn, jint ptr, jint msg, jint wParam, jbyteArray lParam)
{
	return call(env, "invoke", "(IIII[B)I", fn, ptr, msg, wParam, lParam);
}

JNIEXPORT jint JNICALL Java_com_rallemex_internal_win32_SC_invokeGet(JNIEnv *env, jclass cls,
		jint fn, jint ptr, jint msg, jint wParam, jbyteArray buffer)
{
	return call(env, "invoke", "(IIII[B)I", fn, ptr, msg, wParam, buffer);
}

JNIEXPORT jint JNICALL Java_com_rallemex_internal_win32_SC_invoke__III_3B_3B(JNIEnv *env, jclass cls,
		jint fn, jint ptr, jint msg, jbyteArray wParam, jbyteArray lParam)
{
	return call(env, "invoke", "(III[B[B)I", fn, ptr, msg, wParam, lParam);
}

JNIEXPORT jint JNICALL Java_com_rallemex_internal_win32_SC_getText(JNIEnv *env, jclass cls,
		jint fn, jint ptr, jint startPos, jint endPos, jbyteArray buffer, jint size)
{
	return call(env, "getText", "(IIII[BI)I", fn, ptr, startPos, endPos, buffer, size);
}

JNIEXPORT jint JNICALL Java_com_rallemex_internal_win32_SC_getNotification(JNIEnv *env, jclass cls,
		jint lParam, jintArray buf, jint size)
{
	return call(env, "getNotification", "(I[II)I", lParam, buf, size);
}
