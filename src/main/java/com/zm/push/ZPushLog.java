/*
 * Writes info and error lines to the Android log under the single tag "ZPush".
 */
package com.zm.push;

import android.util.Log;

public class ZPushLog {
	public static final String TAG = "ZPush";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
