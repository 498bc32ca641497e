/*
 * Records one download for a package: its download id, finish flag and install flag, which
 * toString turns into JSON. ZPushDownloadTaskDB stores it and keys rows on the download id.
 */
package com.zm.push.local;

import android.text.TextUtils;

import org.json.JSONObject;


public class ZPushDownloadTask extends ZPushDBItem {
	private String mPackagename = "";
	private long mDownloadid = 0;
	private int mInstallSucc = 0;
	private int mDownloadFinish = 0;

	public int getDownloadFinish() {
		return mDownloadFinish;
	}

	public long getDownloadid() {
		return mDownloadid;
	}

	public int getInstallSucc() {
		return 0;
	}

	public String getPackage() {
		return mPackagename;
	}

	public void setDownloadFinish(int finish) {
		mDownloadFinish = finish;
	}

	public void setDownloadid(long downloadid) {
		mDownloadid = downloadid;
	}

	public void setInstallSucc(int installsucc) {
		mInstallSucc = installsucc;
	}

	public void setPackage(String packagename) {
		if (!TextUtils.isEmpty(packagename)) {
			mPackagename = packagename;
		}
	}

	/**
	 * Emits the keys downloadid, packagename, downloadfinish and installsucc; a failed put is
	 * ignored and the JSON holds whatever was added before it.
	 */
	public String toString() {
		String str = "";
		JSONObject json = new JSONObject();
		if (json != null) {
			try {
				json.put("downloadid", mDownloadid);
				json.put("packagename", mPackagename);
				json.put("downloadfinish", mDownloadFinish);
				json.put("installsucc", mInstallSucc);
			} catch (Exception e) {
			}

			str = json.toString();
		}

		return str;
	}

}
