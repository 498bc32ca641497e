// Stand-in for the MM IAP SDK (not available here). init answers 100 (ready). It takes no money:
// an order answers unpaid (code 401) on its own thread, unless a test's own call to setPaid makes
// it answer paid (102) with the order's details.
package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Purchase {
	private static final String TAG = "Purchase";
	private static final Purchase INSTANCE = new Purchase();
	private static boolean sPaid = false;
	private static int sTrade = 0;
	private String mAppId = "";

	public static Purchase getInstance() {
		return INSTANCE;
	}

	/** For tests only: whether the next orders answer paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static String getReason(int code) {
		switch (code) {
		case 100:
			return "init ok";
		case 102:
			return "order ok";
		case 401:
			return "order cancelled";
		default:
			return "error " + code;
		}
	}

	public void setAppInfo(String appid, String appkey) {
		mAppId = appid;
	}

	public void init(Context ctx, OnPurchaseListener listener) {
		Log.i(TAG, "init appid=" + mAppId);
		listener.onInitFinish(100);
	}

	public void order(Context ctx, final String paycode, final int count, final String extra, boolean nextTime,
			final OnPurchaseListener listener) {
		Log.i(TAG, "order paycode=" + paycode + " count=" + count + " extra=" + extra + " paid=" + sPaid);
		final boolean paid = sPaid;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!paid) {
					listener.onBillingFinish(401, null);
					return;
				}
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("OrderId", mAppId + "-" + extra);
				info.put("LeftDay", "0");
				info.put("Paycode", paycode);
				info.put("TradeID", "T" + (++sTrade));
				info.put("OrderType", String.valueOf(count));
				listener.onBillingFinish(102, info);
			}
		}).start();
	}
}
