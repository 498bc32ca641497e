/* Stand-in for the game's native side of com.zm.cccharge (libCCharge.so): it reports each call. */
#include "report.h"

JNIEXPORT jboolean JNICALL Java_com_zm_cccharge_AEECCCharge_payResult(JNIEnv *env, jclass cls, jint result,
		jobject msg) {
	char text[1024], line[1100];
	describe(env, msg, text, sizeof text);
	snprintf(line, sizeof line, "native payResult code=%d msg=%s", (int) result, text);
	report(env, line);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zm_cccharge_AEECCCharge_init(JNIEnv *env, jclass cls) {
	report(env, "native CCharge init");
}
