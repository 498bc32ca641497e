/*
 * Parses a JSON string once and keeps the top-level value as either an array or an object, so
 * callers can check which one arrived with isList and read it with get, getArray or getObject.
 */
package com.zm.cccharge.jsonrpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonBean {
	private JSONTokener tokener;

	private JSONArray array;

	private JSONObject obj;

	/**
	 * 构造函数
	 * 
	 * @param text
	 *            ： json格式的字符串
	 */
	public JsonBean(String text) {
		tokener = new JSONTokener(text);
		
		Object value = null;
		try {
			value = tokener.nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A parse error or a scalar top-level value leaves both fields null, and isEmpty then
		// reports the bean as empty.
		if (value instanceof JSONArray)
			array = (JSONArray) value;
		else if (value instanceof JSONObject)
			obj = (JSONObject) value;
	}

	public Object get(String name) {
		Object result = null;
		try {
			result = obj.get(name);
		} catch (JSONException e) {
		}
		return result;
	}

	public JSONArray getArray() {
		return array;
	}

	public JSONObject getObject() {
		return obj;
	}

	public boolean isEmpty() {
		if ((obj == null) && (array == null))
			return true;

		if (((obj != null) && (obj.length() <= 0))
				|| ((array != null) && (array.length() <= 0)))
			return true;

		return false;
	}

	public boolean isList() {
		return (array != null);
	}
	
	public void setArray(JSONArray arr){
		array = arr;
	}
}
