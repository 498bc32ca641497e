// Stand-in for the MM SMS SDK (not available here). smsInit answers INIT_OK. It sends no SMS and
// takes no money: an order answers ORDER_FAIL unless a test's own call to setPaid makes it answer
// ORDER_OK with the paycode and a trade id.
package mm.sms.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class SMSPurchase {
	private static final String TAG = "SMSPurchase";
	private static final SMSPurchase INSTANCE = new SMSPurchase();
	private static boolean sPaid = false;
	private String mAppId = "";
	private int mSkin = 0;

	public static SMSPurchase getInstance() {
		return INSTANCE;
	}

	/** For tests only: whether the next orders answer paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static String getReason(int code) {
		return code == PurchaseCode.INIT_OK ? "init ok" : "code " + code;
	}

	public void setAppInfo(String appid, String appkey, int skin) {
		mAppId = appid;
		mSkin = skin;
	}

	public void smsInit(Context ctx, OnSMSPurchaseListener listener) {
		Log.i(TAG, "smsInit appid=" + mAppId + " skin=" + mSkin);
		listener.onInitFinish(PurchaseCode.INIT_OK);
	}

	public void smsOrder(Context ctx, String paycode, OnSMSPurchaseListener listener, String orderid) {
		Log.i(TAG, "smsOrder paycode=" + paycode + " orderid=" + orderid + " paid=" + sPaid);
		if (!sPaid) {
			listener.onBillingFinish(PurchaseCode.ORDER_FAIL, null);
			return;
		}
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("Paycode", paycode);
		info.put("TradeID", orderid);
		listener.onBillingFinish(PurchaseCode.ORDER_OK, info);
	}
}
