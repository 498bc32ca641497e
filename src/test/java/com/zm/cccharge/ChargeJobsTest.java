/*
 * Tests the charging layer under Robolectric. Most tests start a pay through AEECCCharge with a
 * bundle filled the way the native caller fills it. The order server run by StandInServers answers
 * the order request, the chosen SDK class logs its call, and the test reads the result from the
 * captured "native payResult" output. The sdktype in the expand JSON picks the route: 0 goes to
 * ZmappSDK, 1 to the MM SMS or IAP SDK, and 4 to UnipayCharge. The remaining tests call
 * CCChargeUtil, JsonBean and the SDK listeners directly.
 */
package com.zm.cccharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.unicom.dcLoader.Utils;
import com.zm.Host;
import com.zm.cccharge.jsonrpc.JsonBean;
import com.zm.cccharge.mm.IAPHandler;
import com.zm.cccharge.mm.IAPListener;
import com.zm.cccharge.mm.MMCharge;
import com.zm.cccharge.mmsms.MMSmsCharge;
import com.zm.cccharge.unipay.UnipayCharge;
import com.zm.stubs.StandInServers;
import com.zmapp.sdk.ZmappSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.purchasesdk.Purchase;
import mm.sms.purchasesdk.SMSPurchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so main-looper work only runs when a test idles the looper or waits
 * through Host.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeJobsTest {
	/**
	 * Path on the order server; tests read the JSON bodies received on it to check what the order
	 * request carried.
	 */
	private static final String ORDER = "/order/OrderReq";
	/**
	 * Notify URL the tests expect to be handed to the SDKs; it is asserted for ZmappSDK and
	 * Unipay.
	 */
	private static final String NOTIURL = "https://order.example:8989/order/notify";
	private Activity game;

	/**
	 * Clears the paid flag of every SDK so a test only sees a successful pay when it sets that
	 * SDK's flag itself. Init runs last because it needs the activity and the phone-state
	 * permission.
	 */
	@Before
	public void startCharging() throws Exception {
		StandInServers.start();
		Host.captureOut();
		ZmappSDK.setPaid(false);
		Purchase.setPaid(false);
		SMSPurchase.setPaid(false);
		Utils.setPaid(false);
		CCChargeInter.mExtendCharge = null; // as a new game process starts, apart from the last test's order task
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted before chargeInit so that init can read phone state.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AEECCCharge.chargeInit(game);
	}

	/** A pay bundle filled as the game's native code fills it. */
	private static Bundle bundle(int money, String expand) {
		// Fills the bundle through AEECCCharge's own put helpers rather than Bundle setters,
		// matching the native path.
		Bundle b = AEECCCharge.obtainBundle();
		AEECCCharge.putBundleInt(b, "money", money);
		AEECCCharge.putBundleInt(b, "userid", 1001);
		AEECCCharge.putBundleInt(b, "appid", 7);
		// A feeid of 0x0305 packs a low byte of 5 and a high byte of 3; the order request sends it
		// whole as chargeseq.
		AEECCCharge.putBundleInt(b, "feeid", 0x0305);
		AEECCCharge.putBundleString(b, "expand", expand);
		return b;
	}

	private static String pay(int money, String expand) {
		return pay(bundle(money, expand));
	}

	/** Starts the pay and returns what reaches payResult. */
	private static String pay(Bundle b) {
		// startPay returns before the result arrives, so this waits for the output line. The regex
		// then takes the text after the first "native payResult" match, so each test should expect
		// one result per pay.
		AEECCCharge.startPay(b);
		Host.await("payResult", () -> Host.out().contains("native payResult"));
		Matcher m = Pattern.compile("native payResult (.*)").matcher(Host.out());
		m.find();
		return m.group(1);
	}

	private static JSONObject lastOrderRequest() throws Exception {
		// Counts here can include requests made before the current test, which is why tests
		// compare against a size they took earlier.
		List<String> requests = StandInServers.received(ORDER);
		return new JSONObject(requests.get(requests.size() - 1));
	}

	@Test
	public void chargeInitStartsTheZmAndMmSmsSdks() {
		assertTrue(Host.log("ZmappSDK").contains("initSDK appkey=zmappkey0001 channel=MM_0000000001"));
		assertTrue(Host.log("SMSPurchase").contains("smsInit appid=300000000001 skin=2"));
	}

	@Test
	public void zmPayTakesTheServersOrderAndReportsPaid() throws Exception {
		ZmappSDK.setPaid(true);
		// The money of 6 reaches the order request as fee 600, which is the amount times 100.
		assertEquals("code=0 msg=支付请求已发送,请稍后查看您的账户",
				pay(6, "{\"sdktype\":0,\"goldid\":\"60\",\"refer\":\"shop\"}"));

		JSONObject req = lastOrderRequest();
		assertEquals(10, req.getInt("prover"));
		assertEquals(1001, req.getInt("apkid"));
		assertEquals("1.0", req.getString("apkver"));
		assertEquals("MM_0000000001", req.getString("partner"));
		assertEquals(1001, req.getInt("uid"));
		assertEquals(0x0305, req.getInt("chargeseq"));
		assertEquals(600, req.getInt("fee"));
		assertEquals("60", req.getString("ext"));
		assertEquals(0, req.getInt("sdkindx"));
		assertEquals(7, req.getInt("appid"));
		assertEquals("shop", req.getString("refer"));
		// ZmappSDK receives the order id Base64-encoded in its expand field. The decoded id begins
		// with appid 7 and userid 1001.
		String orderId = new String(Base64.decode(ZmappSDK.lastPayment().getExpand(), Base64.DEFAULT));
		assertTrue(orderId, orderId.startsWith("7-1001-773-"));
		assertEquals(NOTIURL, ZmappSDK.lastPayment().getNotify());
	}

	@Test
	public void zmQuickPayGoesThroughPayFasterAndAnswersUnpaid() {
		Bundle b = bundle(2, "{\"sdktype\":0,\"orderid\":\"quick-1\"}");
		AEECCCharge.putBundleInt(b, "quickpay", 1);
		// The quickpay flag routes the pay to payFaster. ZmappSDK's paid flag stays false here, so
		// the answer is code -1.
		assertEquals("code=-1 msg=支付失败，错误码-1", pay(b));
		assertTrue(Host.log("ZmappSDK").contains("payFaster"));
	}

	@Test
	public void mmSmsLeasePayOrdersThePaycodeWithTheOrderId() throws Exception {
		// Idles the main looper so queued init work runs before the SMS pay is made.
		shadowOf(Looper.getMainLooper()).idle();
		SMSPurchase.setPaid(true);
		assertEquals("code=0 msg=支付成功", pay(6, "{\"sdktype\":1,\"paycode\":\"300001\"}"));
		// sdkindx 1 in the order request marks the MM route, where the ZmappSDK tests send 0.
		assertEquals(1, lastOrderRequest().getInt("sdkindx"));
		assertTrue(Host.log("SMSPurchase"), Host.log("SMSPurchase").contains("smsOrder paycode=300001 orderid=7-1001-773-"));
	}

	@Test
	public void mmSmsAnswersInitFailureBeforeTheSdkHasAnswered() throws Exception {
		// Resets MMSmsCharge and re-runs init without idling the looper, so the SMS SDK has not
		// yet answered init when the pay starts.
		Host.fresh(MMSmsCharge.class);
		AEECCCharge.chargeInit(game);
		int requests = StandInServers.received(ORDER).size();
		assertEquals("code=-1 msg=支付初始化失败，请重试。",
				pay(6, "{\"sdktype\":1,\"paycode\":\"300001\",\"orderid\":\"given-1\"}"));
		// No new order request and no smsOrder call are made, because the pay is refused before
		// the order step even though an orderid is given.
		assertEquals(requests, StandInServers.received(ORDER).size());
		assertFalse(Host.log("SMSPurchase").contains("smsOrder"));
	}

	@Test
	public void mmIapPaysOnceInitHasAnsweredAndReportsThePayment() throws Exception {
		Purchase.setPaid(true);
		int reports = StandInServers.received("/imorder/sdkcb").size();
		// A reserved block with an appid and leaypay 0 selects the IAP Purchase SDK instead of
		// SMS. Its count of 2 shows up as ordertype=2 in the report sent to /imorder/sdkcb.
		assertEquals("code=0 msg=系统已接受支付请求,请稍后查看您的账户", pay(6, "{\"sdktype\":1,\"paycode\":\"3000001\","
				+ "\"reserved\":{\"appid\":\"300000000009\",\"appkey\":\"K9\",\"leaypay\":0,\"count\":2}}"));
		List<String> sent = StandInServers.received("/imorder/sdkcb");
		assertEquals(reports + 1, sent.size());
		String report = sent.get(sent.size() - 1);
		assertTrue(report, report.matches("type=MMarket&uid=1001&ext=7-1001-773-\\d+&orderid=300000000009-7-1001-773-\\d+"
				+ "&leftday=0&paycode=3000001&tradeid=T\\d+&ordertype=2"));
		assertTrue(Host.log("Purchase").contains("order paycode=3000001 count=2 extra=7-1001-773-"));
	}

	@Test
	public void leasePayOneChoosesTheSmsSdk() {
		shadowOf(Looper.getMainLooper()).idle();
		// With leaypay 1 the same reserved block goes to the SMS SDK, and the given orderid is
		// passed on unchanged.
		pay(6, "{\"sdktype\":1,\"paycode\":\"300002\",\"orderid\":\"lease-1\","
				+ "\"reserved\":{\"appid\":\"300000000009\",\"appkey\":\"K9\",\"leaypay\":1}}");
		assertTrue(Host.log("SMSPurchase").contains("smsOrder paycode=300002 orderid=lease-1"));
		assertFalse(Host.log("Purchase").contains("300002"));
	}

	@Test
	public void mmIapCodesMapToPaidCancelledAndFailed() {
		final List<Integer> succcodes = new ArrayList<>();
		final List<Integer> results = new ArrayList<>();
		MMCharge charge = new MMCharge(game, "300000000009", "K9") {
			@Override
			public void onPayFinishResp(Message msg) {
				succcodes.add(msg.getData().getInt("succcode"));
				super.onPayFinishResp(msg);
			}
		};
		// Collects the codes passed to the AEE handler so they can be compared with the succcode
		// given to onPayFinishResp.
		charge.SetAEEChargeHandler((code, msg) -> results.add(code));
		IAPListener listener = new IAPListener(game, new IAPHandler(game, charge));
		listener.setMMCharge(charge);
		HashMap<String, String> info = new HashMap<>();
		info.put("OrderId", "o1");
		int reports = StandInServers.received("/imorder/sdkcb").size();
		// Codes 102 and 104 map to succcode 1 and result 0, code 401 to succcode -2 and result -1,
		// and 999 to succcode 0 and result -1. Only the two paid codes send a report, hence
		// reports + 2.
		for (int code : new int[] {102, 104, 401, 999}) {
			listener.onBillingFinish(code, info);
		}
		assertEquals(List.of(1, 1, -2, 0), succcodes);
		assertEquals(List.of(0, 0, -1, -1), results);
		assertEquals(reports + 2, StandInServers.received("/imorder/sdkcb").size());
	}

	@Test
	public void unipaySendsItsSdkParamsThenPays() throws Exception {
		Utils.setPaid(true);
		assertEquals("code=0 msg=支付请求已发送，请稍后查询账户信息", pay(6, "{\"sdktype\":4,\"paycode\":\"9000001|001\","
				+ "\"reserved\":{\"uappid\":\"u100\",\"ucpid\":\"cp1\",\"uprmcode\":\"p1\",\"ucompany\":\"ZM\","
				+ "\"uphone\":\"4000000000\",\"itemname\":\"gold\"}}"));
		JSONObject param = lastOrderRequest().getJSONObject("sdkparam");
		assertEquals("u100", param.getString("sdkappid"));
		// channelid comes from the bundled assets/premessable.txt, whose content the settings test
		// reads as "zm0001". serviceid is the part of paycode after the "|".
		assertEquals("zm0001", param.getString("channelid"));
		assertEquals("001", param.getString("serviceid"));
		assertTrue(param.has("macaddress"));
		assertTrue(param.has("ipaddress"));
		// Unipay is given the money as 6, not the 600 sent to the order server. The vac and custom
		// codes are the two halves of the paycode.
		assertTrue(Host.log("Unipay"), Host.log("Unipay").matches("(?s).*pay vac=9000001 custom=001 item=gold money=6 "
				+ "order=7-1001-773-\\d+ uid=1001 notify=" + NOTIURL + " .*"));
	}

	@Test
	public void unipaySplitsThePaycodeAndMapsStatuses() {
		Bundle b = new Bundle();
		b.putString("expand", "{\"paycode\":\"A1|B2\"}");
		UnipayCharge.UnipayTask task = new UnipayCharge.UnipayTask(6, "o1", b);
		assertEquals("A1", task.getVacCode());
		assertEquals("B2", task.getCustomCode());
		b.putString("expand", "{\"paycode\":\"A1\"}");
		task = new UnipayCharge.UnipayTask(6, "o1", b);
		// A paycode with no "|" leaves both the vac code and the custom code empty.
		assertEquals("", task.getVacCode());
		assertEquals("", task.getCustomCode());

		final List<String> results = new ArrayList<>();
		UnipayCharge.AddPayTask(game, 6, "o1", b);
		shadowOf(Looper.getMainLooper()).idle();
		UnipayCharge.SetAEEChargeHandler((code, msg) -> results.add(code + ":" + msg));
		UnipayCharge.PayResultListener listener = new UnipayCharge.PayResultListener();
		// Status 1 maps to code 0 with a fixed message, status 3 to -2 as cancelled, and status 2
		// and the unknown status 9 to -1 with the SDK's own message.
		listener.PayResult("A1", 1, 0, "ok");
		listener.PayResult("A1", 2, 5, "no money");
		listener.PayResult("A1", 3, 0, "x");
		listener.PayResult("A1", 9, 7, "odd");
		assertEquals(List.of("0:支付请求已发送，请稍后查询账户信息", "-1:no money", "-2:支付取消", "-1:odd"), results);
	}

	@Test
	public void givenOrderIdSkipsTheOrderServer() {
		int requests = StandInServers.received(ORDER).size();
		// An orderid already in expand is used as is, and no order request is sent.
		pay(3, "{\"sdktype\":0,\"orderid\":\"given-2\"}");
		assertEquals(requests, StandInServers.received(ORDER).size());
		assertEquals("given-2", new String(Base64.decode(ZmappSDK.lastPayment().getExpand(), Base64.DEFAULT)));
	}

	@Test
	public void refusedOrderShowsTheFailureAndPaysNothing() throws Exception {
		// A zero amount goes out as fee 0. The order server's refusal shows a toast and never
		// reaches payResult.
		AEECCCharge.startPay(bundle(0, "{\"sdktype\":0,\"goldid\":\"60\"}"));
		Host.await("order failure toast", () -> "创建订单失败，请重试。".equals(ShadowToast.getTextOfLatestToast()));
		// Waits a little longer so that any late payResult would show up before the assertion.
		Host.settle(300);
		assertEquals(0, lastOrderRequest().getInt("fee"));
		assertFalse(Host.out().contains("native payResult"));
	}

	@Test
	public void aSecondPayWhileTheOrderIsRequestedIsIgnored() throws Exception {
		int requests = StandInServers.received(ORDER).size();
		AEECCCharge.startPay(bundle(6, "{\"sdktype\":0,\"goldid\":\"60\"}"));
		// Started while the first order is still pending, so it is dropped. Only one order
		// request, carrying fee 600, and one payResult follow.
		AEECCCharge.startPay(bundle(3, "{\"sdktype\":0,\"goldid\":\"30\"}"));
		Host.await("payResult", () -> Host.out().contains("native payResult"));
		Host.settle(500);
		assertEquals(requests + 1, StandInServers.received(ORDER).size());
		assertEquals(600, lastOrderRequest().getInt("fee"));
		assertEquals(1, Host.out().split("native payResult", -1).length - 1);
		assertTrue(Host.log("ZmappSDK").contains("pay amount=6 "));
	}

	@Test
	public void anOrderAnsweredAfterTheTimeoutPaysNothing() throws Exception {
		// The order answer is held back longer than the charge's own timeout, so the timeout toast
		// appears first.
		StandInServers.delayNextOrder(31000);
		AEECCCharge.startPay(bundle(6, "{\"sdktype\":0,\"goldid\":\"60\"}"));
		Host.settle(29000);
		Host.await("the order timeout", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("创建订单超时，请重试。", ShadowToast.getTextOfLatestToast());
		// A retry right after the timeout goes through. The extra settle shows that the late order
		// answer adds no second payResult and does not replace the retry's order id.
		assertEquals("code=-1 msg=支付失败，错误码-1", pay(3, "{\"sdktype\":0,\"orderid\":\"retry-1\"}"));
		Host.settle(5000);
		assertEquals(1, Host.out().split("native payResult", -1).length - 1);
		assertEquals("retry-1", new String(Base64.decode(ZmappSDK.lastPayment().getExpand(), Base64.DEFAULT)));
	}

	@Test
	public void settingsComeFromResourcesMetaDataAndBundledFiles() {
		assertEquals("MM_0000000001", CCChargeUtil.getChannel(game));
		assertEquals("zmappkey0001", CCChargeUtil.GetResourceString(game, "mz_appkey"));
		assertEquals("", CCChargeUtil.GetResourceString(game, "no_such_string"));
		// A null context gives "" rather than failing; a missing string does the same.
		assertEquals("", CCChargeUtil.GetResourceString(null, "mz_appkey"));
		assertEquals("ZM Game", CCChargeUtil.getAppName(game));
		assertEquals("zmpushapikey", CCChargeUtil.getMetaValue(game, "api_key"));
		assertNull(CCChargeUtil.getMetaValue(game, "dispappletid"));
		assertEquals("zm0001", CCChargeUtil.getResFileContent("assets/premessable.txt", game));
		assertNull(CCChargeUtil.getResFileContent("no-such-file.txt", game));
	}

	@Test
	public void sdktypeIsReadOnlyFromItsExactKey() {
		assertEquals(4, CCChargeUtil.parsePaySdkType("{\"sdktype\":4}"));
		// Only the exact text "sdktype": with no spaces is read. A spaced key, a non-number value
		// or null input all give 0.
		assertEquals(0, CCChargeUtil.parsePaySdkType("{\"sdktype\" : 4}"));
		assertEquals(0, CCChargeUtil.parsePaySdkType("{\"sdktype\":\"x\"}"));
		assertEquals(0, CCChargeUtil.parsePaySdkType(null));
	}

	@Test
	public void feeidPacksLowAndHighParts() {
		Bundle b = new Bundle();
		b.putInt("userid", 1001);
		b.putInt("appid", 7);
		b.putInt("feeid", 0x0305);
		b.putString("expand", "{\"goldid\":\"60\"}");
		assertEquals("7|1001|tok|60|5|3|", CCChargeUtil.MakeMMChargeExtradata("tok", b));
		b.putInt("feeid", -1);
		// A feeid of -1 gives 255 as its low byte, while the high part stays -1.
		assertEquals("7|1001|tok|60|255|-1|", CCChargeUtil.MakeMMChargeExtradata("tok", b));
	}

	@Test
	public void jsonHelpersFallBackToDefaults() throws Exception {
		String json = "{\"n\":3,\"s\":\"v\",\"o\":{\"k\":1}}";
		assertEquals(3, CCChargeUtil.getJsonValueInt(json, "n"));
		// A key holding a non-int gives 0, a non-object document gives "", and a missing object
		// gives null.
		assertEquals(0, CCChargeUtil.getJsonValueInt(json, "s"));
		assertEquals("v", CCChargeUtil.getJsonValueString(json, "s"));
		assertEquals("", CCChargeUtil.getJsonValueString("[\"s\"]", "s"));
		assertEquals(1, CCChargeUtil.getJsonValueObject(json, "o").getInt("k"));
		assertNull(CCChargeUtil.getJsonValueObject(json, "absent"));

		assertEquals(3, new JsonBean(json).get("n"));
		assertTrue(new JsonBean("[1]").isList());
		// Unparsable text and an empty object both count as empty.
		assertTrue(new JsonBean("not json").isEmpty());
		assertTrue(new JsonBean("{}").isEmpty());

		File file = File.createTempFile("content", ".txt");
		Files.write(file.toPath(), "abc".getBytes());
		// getFileContent appends a "\0" to the file's text and returns null for a missing file.
		assertEquals("abc\0", CCChargeUtil.getFileContent(file.getPath()));
		assertNull(CCChargeUtil.getFileContent(file.getPath() + ".missing"));
	}
}
