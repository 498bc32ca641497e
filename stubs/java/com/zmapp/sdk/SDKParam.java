// Stand-in for the ZM pay SDK (not available here): the app key and channel given at init.
package com.zmapp.sdk;

public class SDKParam {
	String mAppKey = "";
	String mChannelId = "";

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public void setChannelId(String channelId) {
		mChannelId = channelId;
	}
}
