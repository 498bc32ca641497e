/*
 * Small static helpers for the push code, none of which keeps state. They build the base JSON sent
 * to the push server, split tag lists, take a file name from a URL, check whether a package is
 * installed, and format the current time.
 */
package com.zm.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPushUtils {

	/**
	 * The user id that the game stored as custom data under "userid", -1 when absent.
	 */
	public static int getIMUserid(Context context) {
		// The context argument is not used; the value comes through ZPushJniBridge.
		return ZPushJniBridge.getCustemDataInteger("userid");
	}

	/**
	 * The base data that the push server is sent: the user id, the app's package and version name,
	 * and ext.
	 */
	public static JSONObject makeBasedata(Context context, int userid, String ext) {
		JSONObject json = new JSONObject();
		// A NameNotFoundException leaves out version and ext but keeps the keys already put; a
		// null ext removes the "ext" key, as JSONObject.put does with null.
		try {
			json.put("userid", userid);
			json.put("packagename", context.getPackageName());
			json.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			json.put("ext", ext);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Splits the comma-separated tags that bindZM joins, leaving out empty ones.
	 */
	public static List<String> getTagsList(String tags) {
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(tags)) {
			// Example: " a, ,b" gives ["a", "b"].
			for (String tag : tags.split(",")) {
				if (!TextUtils.isEmpty(tag.trim())) {
					list.add(tag.trim());
				}
			}
		}
		return list;
	}

	/**
	 * Backslashes become slashes, then the part after the last slash is kept, so img\icons\a.png
	 * gives "a.png". URLs with the same last segment share one file.
	 */
	public static String parseFilename(String url) {
		String name = "";
		if (TextUtils.isEmpty(url) == false) {
			url = url.replaceAll("\\\\", "/");

			// A URL ending in a slash gives an empty name.
			int pos = url.lastIndexOf("/");
			if (pos >= 0) {
				name = url.substring(pos + 1, url.length());
			} else {
				name = url;
			}
		}

		return name;
	}

	public static boolean checkAppExist(Context context, String packagename) {
		if (context == null || TextUtils.isEmpty(packagename)) {
			return false;
		}
		try {
			// Flags of 0 ask only whether the package is installed; the exception is the answer
			// that it is not.
			context.getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss", the form that stored dates are compared with.
	 */
	public static String getCurDate() {
		// Fixed-width, zero-padded fields make text order match time order, which the tables rely
		// on when they compare dates as strings; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
