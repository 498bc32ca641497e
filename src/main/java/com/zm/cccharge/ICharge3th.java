/*
 * Contract for a payment backend: setup and teardown with a Context, a result notify URL, and
 * payments that report to a handler.
 */
package com.zm.cccharge;

import android.content.Context;
import android.os.Bundle;

public interface ICharge3th {
	public void initSDK(Context atx);
	
	public void deInit(Context atx);
	
	public void setNotifyUrl(String url);
	
	public void pay(int money, String orderid, String body, String params, CCChargeInter.CCChargeInterHandler aHandler);
	
	public void pay(Bundle models, CCChargeInter.CCChargeInterHandler aHandler);
	
}
