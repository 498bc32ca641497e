/*
 * Base record for stored push items, holding a name and a validity flag plus the JSON key names
 * shared by subclasses and their stores. setData fills both fields from a JSON object, and
 * subclasses add their own fields.
 */
package com.zm.push.local;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPushDBItem {
	
	public static final String KEYWORD_NAME = "name" ;
	public static final String KEYWORD_VALID = "valid";
	public static final String KEYWORD_BEGINDATE = "begindate";
	public static final String KEYWORD_ENDDATE = "enddate";
	public static final String KEYWORD_TASKSUCC = "tasksucc";
	public static final String KEYWORD_AWARDSENT = "awardsent";
	
	public static final String KEYWORD_CONTENT = "content";
	public static final String KEYWORD_KEY = "key";
	public static final String KEYWORD_VALUE = "value";
	public static final String KEYWORD_ICONURL = "iconurl";
	
	private String mName = "";
	private boolean mIsValid = true;
	
	public boolean isTimeup()
	{
		return true;
	}
	
	public String getName() {
		return mName;
	}
	
	
	public boolean isValid() {
		return mIsValid;
	}
	
	
	/**
	 * A valid value of 1 sets true and any other integer sets false; missing keys keep the current
	 * value, and a type error stops parsing at that key.
	 */
	public void setData( JSONObject json )
	{
		try
		{
			if( json != null )
			{
				if( json.has(KEYWORD_NAME))
					setName(json.getString(KEYWORD_NAME));
				if( json.has(KEYWORD_VALID))
					setValid( json.getInt(KEYWORD_VALID) == 1);
			}
		}catch( JSONException e)
		{
			e.printStackTrace();
		} 
	}
	
	/**
	 * Empty names are ignored, so the previous name is kept.
	 */
	public void setName(String name) {
		if(!TextUtils.isEmpty(name)){
			this.mName = name;
		}
	}
	
	
	public void setValid(boolean isValid) {
		this.mIsValid = isValid;
	}
	
}
