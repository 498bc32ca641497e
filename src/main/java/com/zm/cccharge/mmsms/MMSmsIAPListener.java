/*
 * Receives the SMS purchase SDK's init and billing callbacks and forwards each as a message to the
 * SmsIAPHandler given at construction, so the results are handled on that handler's thread.
 */
package com.zm.cccharge.mmsms;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.zm.cccharge.mmsms.MMSmsCharge.SmsIAPHandler;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.PurchaseCode;
import mm.sms.purchasesdk.SMSPurchase;

public class MMSmsIAPListener implements OnSMSPurchaseListener {
	private final String TAG="IAPListener";  
	private SmsIAPHandler mIAPHandler = null;
	public MMSmsIAPListener(Context  context, SmsIAPHandler handler ) {
		mIAPHandler = handler;
	}

	@Override
	public void onBillingFinish(int code,  HashMap info) {
		Log.d(TAG,"billing finish, status code = " + code);  
		String result = "支付失败";
		Message msg = mIAPHandler.obtainMessage(SmsIAPHandler.BILL_FINISH);
		msg.arg1 = SmsIAPHandler.MMSMSPayResultCodeFailed;
		// Success needs both an order or auth code and a non-null info map; every other code, a
		// cancel included, is sent as the failure code -1 with the failure text.
		if((code == PurchaseCode.ORDER_OK || code == PurchaseCode.AUTH_OK) && info != null){
			result = "支付成功";
			msg.arg1 = SmsIAPHandler.MMSMSPayResultCodeSucc;			
		}
		
		msg.obj = result;
		msg.sendToTarget();
	}
	@Override
	public void onInitFinish(int code) {
		Log.d(TAG,"Init finish, status code = " + code);
		
		// arg1 is the SDK's code; the handler marks init successful only for INIT_OK.
		Message msg = mIAPHandler.obtainMessage(SmsIAPHandler.INIT_FINISH);
		msg.arg1 = code;
		msg.obj = "初始化结果：" + SMSPurchase.getReason(code);
		msg.sendToTarget(); 
	}
}
