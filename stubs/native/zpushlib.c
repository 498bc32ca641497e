/* Stand-in for the game's native side of com.zm.push (libzpushlib.so): it reports each call. */
#include "report.h"

JNIEXPORT void JNICALL Java_com_zm_push_ZPushJniBridge_nativeInit(JNIEnv *env, jclass cls) {
	report(env, "native zpush init");
}

JNIEXPORT void JNICALL Java_com_zm_push_ZPushJniBridge_nativeOnCommMessage(JNIEnv *env, jclass cls, jint cmd,
		jobject param1, jobject param2) {
	char first[512], second[512], line[1100];
	describe(env, param1, first, sizeof first);
	describe(env, param2, second, sizeof second);
	snprintf(line, sizeof line, "native zpush message cmd=%d %s %s", (int) cmd, first, second);
	report(env, line);
}
