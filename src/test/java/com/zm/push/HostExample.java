/*
 * Drives the charge and push code through the same static calls that the game's native code makes,
 * inside Robolectric, and prints what comes out. It starts StandInServers, builds an activity and
 * grants READ_PHONE_STATE, then initialises charging and starts three payments of different
 * sdktype. Next it starts push work, stores custom data, hands over one notice and one promotion,
 * runs detection and binds. Last, it prints the push-service log, the posted notifications, the
 * promotions and the custom data. run() idles the main looper between steps, so work the calls
 * post to it gets executed, as it would between game frames.
 */
package com.zm.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zm.cccharge.AEECCCharge;
import com.zm.stubs.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host game: the Java calls stand where the game's native code would call. Run it with
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void playTheGame() throws Exception {
		StandInServers.start();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The grant comes before chargeInit, so every later call already sees READ_PHONE_STATE as
		// held.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		AEECCCharge.chargeInit(game);
		run(500);
		// The expand JSON is what differs between the three payments: sdktype 0 carries only
		// goldid and refer, 1 adds a paycode, and 4 adds a paycode and a nested reserved object.
		pay(0, "{\"sdktype\":0,\"goldid\":\"60\",\"refer\":\"shop\"}");
		pay(1, "{\"sdktype\":1,\"paycode\":\"30000000000101\",\"goldid\":\"61\"}");
		pay(4, "{\"sdktype\":4,\"paycode\":\"9000001|001\",\"goldid\":\"62\",\"reserved\":{\"uappid\":\"u100\","
				+ "\"ucpid\":\"cp1\",\"uprmcode\":\"p1\",\"ucompany\":\"ZM\",\"uphone\":\"4000000000\",\"itemname\":\"gold\"}}");

		ZPushHelper push = ZPushHelper.getInstance(game);
		push.initWork();
		run(500);
		// userid is stored before bindZM because the bind request takes userid from the custom
		// data (PushJobsTest checks this with 42).
		ZPushJniBridge.setCustemDataInteger("userid", 1001);
		// The 2000 to 2100 show window contains any time the example runs, so the type 1 notice is
		// due at once.
		ZPushJniBridge.setLocalPush("{\"type\":1,\"title\":\"Gift\",\"content\":\"Come back for a gift\","
				+ "\"showtimebegin\":\"2000-01-01 00:00:00\",\"showtimeend\":\"2100-01-01 00:00:00\"}");
		// For type 5 the content is itself a JSON string inside the outer JSON, hence the doubled
		// escaping; its name "sale" is what getPromotionData("sale") reads back below.
		ZPushJniBridge.setLocalPush("{\"type\":5,\"content\":\"{\\\"name\\\":\\\"sale\\\",\\\"content\\\":\\\"half price\\\","
				+ "\\\"begindate\\\":\\\"2000-01-01 00:00:00\\\",\\\"enddate\\\":\\\"2100-01-01 00:00:00\\\"}\"}");
		// detectWork is the call that posts due notices as notifications; the wait that follows
		// gives that work and the bind reply time to arrive.
		push.detectWork();
		ZPushHttp.getInstance(game).bindZM("7", "bd-user-1", "bd-channel-1", "1.0");
		run(2000);
		// The push SDK here logs every call it gets under the tag PushManager, so these lines show
		// what the push code asked of it.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushManager")) {
			System.out.println("push service: " + item.msg);
		}
		for (Notification n : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - "
					+ n.extras.getString(Notification.EXTRA_TEXT));
		}
		// By index, getPromotionData gives "name|content"; by name, it gives the content only.
		System.out.println("promotions: " + ZPushJniBridge.getPromotionCount() + ", first: "
				+ ZPushJniBridge.getPromotionData(0) + ", sale: " + ZPushJniBridge.getPromotionData("sale"));
		ZPushJniBridge.setCustemDataString("level", "12");
		System.out.println("custom data level=" + ZPushJniBridge.getCustemDataString("level") + " userid="
				+ ZPushJniBridge.getCustemDataInteger("userid"));
	}

	/**
	 * Every payment uses the same bundle fields and values; only expand changes. The bundle is
	 * built only through AEECCCharge's helpers, as native code would build it. The two-second run
	 * afterwards lets the payment's answer arrive before the next payment starts.
	 */
	private void pay(int sdktype, String expand) throws InterruptedException {
		Bundle bundle = AEECCCharge.obtainBundle();
		AEECCCharge.putBundleInt(bundle, "money", 6);
		AEECCCharge.putBundleInt(bundle, "userid", 1001);
		AEECCCharge.putBundleInt(bundle, "appid", 7);
		AEECCCharge.putBundleInt(bundle, "feeid", 0x0305);
		AEECCCharge.putBundleString(bundle, "desc", "60 gold");
		AEECCCharge.putBundleString(bundle, "expand", expand);
		System.out.println("game: startPay sdktype " + sdktype);
		AEECCCharge.startPay(bundle);
		run(2000);
	}

	/** Lets the main looper run for a while, as the game's main thread would. */
	private static void run(long millis) throws InterruptedException {
		// The wait is measured in wall-clock time: with a 20 ms sleep, run(500) idles the looper
		// about 25 times.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
