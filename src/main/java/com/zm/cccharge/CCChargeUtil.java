/*
 * Static helpers for the charge code: reading string resources, manifest meta-data and files,
 * pulling one field out of a JSON string, building the pipe-separated extra data for MM charges,
 * and showing toasts on the main thread. getChannel reads the mz_channel string resource. For a
 * channel starting with CMCC_MM, it swaps that value for the MM sub-channel, which MMUtil builds
 * by joining the mm_prefix resource with the channel text parsed from mmiap.xml on the class
 * loader's path. Each JSON helper parses the whole string anew on every call and returns a default
 * (0, "" or null) instead of throwing.
 */
package com.zm.cccharge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CCChargeUtil {

	public static class MMUtil {
		private static final String CHANNEL_FILE = "mmiap.xml";
		/**
		 * Empty before the first load and after a failed parse; when the file has several channel
		 * elements, the last one read is kept because each overwrites it.
		 */
		private static String mMMChannelID = "";

		/**
		 * The parsed channel is cached in a static field. The file is read again only while that
		 * cache is empty, so a parse failure (which empties it) retries on the next call.
		 */
		private static String LoadChannelID(Context ctx) {
			if (TextUtils.isEmpty(mMMChannelID) && (ctx != null)) {
				// A missing or empty file returns "" without setting the cache, so a later call
				// looks for the file again.
				String channel_info = getResFileContent(ctx, CHANNEL_FILE);
				if (TextUtils.isEmpty(channel_info)) {
					return "";
				} else {
					XmlPullParser parser;
					try {
						parser = XmlPullParserFactory.newInstance().newPullParser();
						byte[] xmlBytes = channel_info.getBytes();
						parser.setInput(new ByteArrayInputStream(xmlBytes), "utf-8");

						int eventType = parser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlPullParser.START_TAG:
								String tagName = parser.getName();
								if ("channel".equals(tagName)) {
									// nextText reads the element's text and moves to its END_TAG,
									// so the next() below carries on after the element.
									mMMChannelID = parser.nextText();
								}
								break;

							default:
								break;
							}
							eventType = parser.next();
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						mMMChannelID = "";
					} catch (IOException e) {
						e.printStackTrace();
						mMMChannelID = "";
					}
				}
			}
			return mMMChannelID;
		}

		private static String getMMPrefix(Context ctx) {
			if (ctx == null) {
				return "";
			}
			Resources res = ctx.getResources();
			if (res == null) {
				return "";
			}
			String sMMPrefix = "";
			int resID = res.getIdentifier("mm_prefix", "string", ctx.getPackageName());// 此处填入在string.xml中存储的移动短代计费点代号
			// getIdentifier returns 0 when no mm_prefix string exists, which leaves the prefix
			// empty.
			if (resID > 0) {
				sMMPrefix = res.getString(resID);
			}
			return sMMPrefix;
		}

		public static String getMMSubChannel(Context ctx) {
			String sMMPrefix = getMMPrefix(ctx);
			String sChannelID = LoadChannelID(ctx);
			// Example: prefix "30" and channel "0001" give "300001". Either part may be empty, so
			// the result can be just one part or "".
			return sMMPrefix + sChannelID;
		}

		private static String getResFileContent(Context actx, String fileName) {
			String str = null;
			// The resource is looked up through the class loader of the context's class. The
			// method returns null when the resource is absent or when reading fails before the
			// text is built.
			ClassLoader classLoader = actx.getClass().getClassLoader();
			InputStream is = classLoader.getResourceAsStream(fileName);
			if (null != is) {
				StringBuilder outSb = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try {
					while (br.ready()) {
						// readLine strips line endings, so the lines are joined with nothing
						// between them.
						outSb.append(br.readLine());
					}
					br.close();
					str = outSb.toString();
				} catch (IOException e) {
					return str;
				}
			}
			return str;
		}
	}

	public static String GetResourceString(Context app, String key) {
		if (null == app) {
			return "";
		}
		Resources res = app.getResources();
		// getIdentifier returns 0 for an unknown name, which yields "".
		int resID = res.getIdentifier(key, "string", app.getPackageName());
		if (resID > 0) {
			return res.getString(resID);
		}
		return "";
	}

	/**
	 * Builds appid|userid|token|goldid|low byte of feeid|feeid shifted right by 8|, ending with a
	 * pipe. Example: appid 7, userid 42, token "t", expand {"goldid":"g"} and feeid 0x0305 (773)
	 * give "7|42|t|g|5|3|". Ints missing from the Bundle read as 0, and a missing goldid leaves an
	 * empty field. b must not be null.
	 */
	public static String MakeMMChargeExtradata(String sztoken, Bundle b) {
		int userid = b.getInt("userid");
		int appid = b.getInt("appid");
		int feeid = b.getInt("feeid");

		String expand = b.getString("expand");
		String goldid = getJsonValueString(expand, "goldid");

		String str = "";
		str += appid;
		str += "|";
		str += userid;
		str += "|";
		str += sztoken;
		str += "|" + goldid + "|";
		str += (feeid & 0x000000FF);
		str += "|";
		// >> keeps the sign, so a negative feeid gives a negative upper part.
		str += (feeid >> 8);
		str += "|";

		return str;
	}

	/**
	 * Each call shows its own tip. Posting to the main looper lets this be called from any thread.
	 */
	public static void showToast(final Context atx, final String tip) {
		if (atx == null) {
			return;
		}
		Handler handler = new Handler(atx.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(atx, tip, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Both getGoldID and getChargeRefer parse the Bundle's expand string as JSON. They return ""
	 * when the Bundle, the expand string or the key is missing.
	 */
	public static String getGoldID(Bundle b) {
		return b != null ? getJsonValueString(b.getString("expand"), "goldid") : "";
	}

	public static String getChargeRefer(Bundle b) {
		return b != null ? getJsonValueString(b.getString("expand"), "refer") : "";
	}

	public static String getAppName(Context context) {
		return GetResourceString(context, "app_name");
	}

	/**
	 * Returns 0 unless the text contains "sdktype" followed directly by a colon, parses as a JSON
	 * object, and holds an int under that key.
	 */
	public static int parsePaySdkType(String jsonStr) {
		int nRetType = 0;
		if ((jsonStr != null) && (jsonStr.contains("\"sdktype\":"))) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
				nRetType = json.getInt("sdktype");
			} catch (Exception jsonerr) {
				jsonerr.printStackTrace();
			}
		}
		return nRetType;
	}

	public static JSONObject getJsonValueObject(String jsonStr, String key) {
		JSONObject value = null;
		// The contains check is only a quick text filter, and the key may match inside a value. A
		// real miss still ends in the default: optJSONObject gives null here, and the getters
		// below throw, which is caught.
		if ((jsonStr != null) && (jsonStr.contains(key))) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
				value = json.optJSONObject(key);
			} catch (Exception jsonerr) {
				jsonerr.printStackTrace();
			}
		}
		return value;
	}

	public static int getJsonValueInt(String jsonStr, String key) {
		int value = 0;
		if ((jsonStr != null) && (jsonStr.contains(key))) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
				// getInt also accepts numeric strings such as "5"; anything else throws and leaves
				// 0.
				value = json.getInt(key);
			} catch (Exception jsonerr) {
				jsonerr.printStackTrace();
			}
		}
		return value;
	}

	public static String getJsonValueString(String jsonStr, String key) {
		String value = "";
		if ((jsonStr != null) && (jsonStr.contains(key))) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
				// getString turns a non-string value into its text, so 5 becomes "5".
				value = json.getString(key);
			} catch (Exception jsonerr) {
				jsonerr.printStackTrace();
			}
		}
		return value;
	}

	public static String getChannel(Context app) {
		String channelID = "";
		if (app != null) {
			channelID = GetResourceString(app, "mz_channel");
			if (!TextUtils.isEmpty(channelID)) {// 在中国移动计费点情况下，处理channelID
				// Example: a mz_channel of "CMCC_MM_x" is replaced entirely by the MM sub-channel.
				// Any other value is returned as read, and "" comes back when the resource is
				// absent.
				if (channelID.startsWith("CMCC_MM")) {
					channelID = MMUtil.getMMSubChannel(app);
				}
			}
		}
		return channelID;
	}

	/**
	 * Returns null only when the path does not exist; a read error is logged and the buffer is
	 * still turned into a String.
	 */
	public static String getFileContent(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		byte[] buffer = new byte[1 + (int) file.length()];
		FileInputStream fileIS = null;
		try {
			fileIS = new FileInputStream(file);
			fileIS.read(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fileIS != null)
			try {
				fileIS.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return new String(buffer);
	}

	/**
	 * Reads a string from the application's manifest meta-data. It returns null for null input, an
	 * unknown package, no meta-data, no such key, or a value stored as a non-string type.
	 */
	public static String getMetaValue(Context c, String key) {
		if ((c == null) || (key == null)) {
			return null;
		}
		String value = null;
		try {
			ApplicationInfo appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = null;
			if (appInfo != null)
				bundle = appInfo.metaData;
			if (bundle != null) {
				value = bundle.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return value;
	}

	/**
	 * Reads a class-loader resource the same way as MMUtil.getResFileContent, but with the
	 * arguments swapped; it returns null when the resource is absent.
	 */
	public static String getResFileContent(String fileName, Context actx) {
		String str = null;
		ClassLoader classLoader = actx.getClass().getClassLoader();
		InputStream is = classLoader.getResourceAsStream(fileName);
		if (null != is) {
			StringBuilder outSb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				while (br.ready()) {
					outSb.append(br.readLine());
				}
				br.close();
				str = outSb.toString();
			} catch (IOException e) {
				return str;
			}
		}
		return str;
	}
}
