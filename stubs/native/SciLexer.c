/*
 * Stand-in for SciLexer.dll: loading it registers the "Scintilla" window class, as the DLL does
 * on Windows; the window itself is stubs/java/scilexer/ScintillaWindow.java.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass cls;
	jmethodID method;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	cls = (*env)->FindClass(env, "scilexer/ScintillaWindow");
	if (cls == NULL)
		return JNI_ERR;
	method = (*env)->GetStaticMethodID(env, cls, "register", "()V");
	if (method == NULL)
		return JNI_ERR;
	(*env)->CallStaticVoidMethod(env, cls, method);
	return JNI_VERSION_1_6;
}
