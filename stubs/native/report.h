/* Part of the stand-ins for the game's native side: prints a line on Java's System.out, since a
 * native printf is lost under the test runner. */
#ifndef STUB_REPORT_H
#define STUB_REPORT_H
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *text) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* Writes String.valueOf(obj) into buf. */
static void describe(JNIEnv *env, jobject obj, char *buf, size_t size) {
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string,
			(*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), obj);
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}
#endif
