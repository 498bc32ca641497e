/*
 * Holds a key/value record built from a JSON string: the inherited name and valid flag come from
 * setData, then key and value are read when present.
 */
package com.zm.push.local;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPushCustomData extends ZPushDBItem {
	
	private String mKey = "";
	private String mValue = "";
	
	/**
	 * Null or empty input, or JSON that fails to parse, yields an item with empty key and value
	 * and with valid left true.
	 */
	public static ZPushCustomData creator(String data){
		ZPushCustomData customData = new ZPushCustomData();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				if(json != null){
					customData.setData(json);
					if (json.has(KEYWORD_KEY))
						customData.setKey(json.getString(KEYWORD_KEY));
					if (json.has(KEYWORD_VALUE))
						customData.setValue(json.getString(KEYWORD_VALUE));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return customData;
	}
	
	
	public String getKey() {
		return mKey;
	}
	
	
	public String getValue() {
		return mValue;
	}
	
	
	/**
	 * Empty or null keys are ignored, so the earlier key is kept.
	 */
	public void setKey(String key) {
		if(!TextUtils.isEmpty(key)){
			mKey = key;
		}
	}
	
	
	public void setValue(String value) {
		if(!TextUtils.isEmpty(value)){
			mValue = value;
		}
	}
	
}
