/*
 * Reads device, SIM, network and package facts through the context it wraps, each by a fresh
 * system lookup with nothing cached. A caller gets an instance from getInfo and asks it for one
 * value at a time. The telephony values need the phone-state permission, and the package lookups
 * declare NameNotFoundException.
 */
package com.zm.cccharge.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zm.cccharge.CCChargeUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Phone and app facts for order requests. Lookups that need a permission the app lacks throw.
 */
public class PhoneUtils {
	private final Context mContext;

	private PhoneUtils(Context context) {
		mContext = context;
	}

	/**
	 * Each call makes a new wrapper around the context it is given, so no instance is shared.
	 */
	public static PhoneUtils getInfo(Context context) {
		return new PhoneUtils(context);
	}

	private TelephonyManager getTelephony() {
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getImsi() {
		return getTelephony().getSubscriberId();
	}

	public String getIccid() {
		return getTelephony().getSimSerialNumber();
	}

	public String getImei() {
		return getTelephony().getDeviceId();
	}

	public String getApkVersion() throws PackageManager.NameNotFoundException {
		return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
	}

	/**
	 * An integer meta-data value of the application, 0 when absent.
	 */
	public int getInteger(String key) throws PackageManager.NameNotFoundException {
		// Bundle.getInt yields 0 for a missing key or for a value that is not an integer.
		return mContext.getPackageManager()
				.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);
	}

	public String getChannel() {
		return CCChargeUtil.getChannel(mContext);
	}

	public String getMacAddress() {
		// The Wi-Fi service is taken from the application context, so the lookup does not hold
		// onto an activity.
		WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/**
	 * The first IPv4 address that is not a loopback one, "" when there is none.
	 */
	public String getLocalIpAddress() throws SocketException {
		// Interfaces are walked in the order the platform lists them, so when there are several
		// IPv4 addresses the first one found wins.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				// An address of four bytes is IPv4, so IPv6 addresses, which have sixteen, are
				// passed over.
				if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
					return address.getHostAddress();
				}
			}
		}
		return "";
	}
}
