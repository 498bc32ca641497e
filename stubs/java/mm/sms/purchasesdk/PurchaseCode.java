// Stand-in for the MM SMS SDK (not available here): its result codes.
package mm.sms.purchasesdk;

public class PurchaseCode {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 101;
	public static final int AUTH_OK = 102;
	public static final int ORDER_FAIL = 103;
}
