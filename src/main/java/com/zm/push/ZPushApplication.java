/*
 * Saves the application context in a static field on creation, so the push code can reach it
 * without a context argument; getAppContext returns null until onCreate has run.
 */
package com.zm.push;

import android.app.Application;
import android.content.Context;

/**
 * The application class: it keeps the application context for the push code.
 */
public class ZPushApplication extends Application {
	private static Context mAppContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return mAppContext;
	}
}
