// Stand-in for the push service SDK (not available here): it runs no service and only logs, under
// the tag PushManager, what it is given.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class PushManager {
	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork " + loginType + " " + apiKey);
	}

	public static void stopWork(Context context) {
		Log.i(TAG, "stopWork");
	}

	public static void enableLbs(Context context) {
		Log.i(TAG, "enableLbs");
	}

	public static void setTags(Context context, List<String> tags) {
		Log.i(TAG, "setTags " + tags);
	}
}
