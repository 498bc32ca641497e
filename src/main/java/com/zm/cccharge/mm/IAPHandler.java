/*
 * Runs on the main looper and forwards purchase callbacks by copying each message into a fresh one
 * and sending it to the notify handler that MMCharge supplies.
 */
package com.zm.cccharge.mm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class IAPHandler extends Handler {
	public static final int INIT_FINISH = 10000;
	public static final int BILL_FINISH = 10001;
	public static final int QUERY_FINISH = 10002;
	public static final int UNSUB_FINISH = 10003;

	private Context mCtx = null;
	private MMCharge mMMCharge = null;

	public IAPHandler(Context ctx, MMCharge h) {
		super(ctx.getMainLooper());

		mCtx = ctx;
		mMMCharge = h;
	}

	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		if (mMMCharge == null)
			return;

		Message m = Message.obtain();

		// Only init and billing results carry arg1 and obj across; any other code is forwarded
		// with just its what value.
		switch (msg.what) {
		case INIT_FINISH:
			m.arg1 = msg.arg1;
			m.obj = msg.obj;
			break;
		case BILL_FINISH:
			m.arg1 = msg.arg1;
			m.setData(msg.getData());
			m.obj = msg.obj;
			break;
		}
		m.what = msg.what;
		Handler h = mMMCharge.GetNotifyHandler();

		if (h != null)
			h.sendMessage(m);
	}
}
