/*
 * Builds the common JSON fields of an order from device and app data gathered through PhoneUtils,
 * with a fixed prover value of 10.
 */
package com.zm.cccharge;

import android.content.Context;

import com.zm.cccharge.util.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderData {

	/**
	 * 获取订单基础参数
	 */
	public static JSONObject getOrderBase(Context context) {
		JSONObject jsonData = new JSONObject();
		try {
			PhoneUtils phoneUtils = PhoneUtils.getInfo(context);

			jsonData.put("prover", 10);
			jsonData.put("imsi",phoneUtils.getImsi());
			jsonData.put("iccid",phoneUtils.getIccid());
			jsonData.put("imei",phoneUtils.getImei());

			jsonData.put("apkver",phoneUtils.getApkVersion());
			jsonData.put("apkid",phoneUtils.getInteger("dispappletid"));
			jsonData.put("partner",phoneUtils.getChannel());

		} catch (Exception e) {
			// A failure is only logged, and the partly filled object is still returned, holding
			// just the keys put before the failure.
			new JSONException("json input error").printStackTrace();
		}
		
		return jsonData;
	}
	
	


}
