/*
 * Tests the push module's stored data and its native-facing bridge calls under Robolectric. Before
 * each test, the singletons are reset through Host.fresh, StandInServers is started and output is
 * captured. restart() resets memory again while zpush.db stays, so a test can check what comes
 * back from disk. Pushes enter through ZPushJniBridge.setLocalPush as JSON, the way native code
 * hands them over. Results are read back through the bridge getters, the notification-manager
 * shadow, the PushManager log or the raw rows of zpush.db. Host.await polls until an effect of
 * background work shows up.
 */
package com.zm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zm.Host;
import com.zm.push.local.ZPushCustomDataDB;
import com.zm.push.local.ZPushDownloadTaskDB;
import com.zm.push.local.ZPushImageManager;
import com.zm.push.local.ZPushIntegralWall;
import com.zm.push.local.ZPushIntegralWallDB;
import com.zm.push.local.ZPushMessageDB;
import com.zm.push.local.ZPushPromotionDB;
import com.zm.stubs.StandInServers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	/**
	 * A PAST..FUTURE window contains any run time. A window that begins at FUTURE has not started
	 * yet, and one that ends in 2001 is already over.
	 */
	private static final String PAST = "2000-01-01 00:00:00";
	private static final String FUTURE = "2100-01-01 00:00:00";
	private Application app;

	@Before
	public void newProcess() throws Exception {
		StandInServers.start();
		// Output is captured here so that later checks, such as the one for "native zpush init",
		// can read it through Host.out().
		Host.captureOut();
		app = RuntimeEnvironment.getApplication();
		fresh();
	}

	/**
	 * Every class that keeps an instance is listed. restart() relies on this list to make memory
	 * new, so a class left out would keep its state across the restart.
	 */
	private static void fresh() throws ReflectiveOperationException {
		Host.fresh(ZPushMemoryDB.class, ZNoticeManager.class, ZPushHelper.class, ZPushHttp.class,
				ZPushDownloadManager.class, ZPushImageManager.class, ZPushCustomDataDB.class, ZPushDownloadTaskDB.class,
				ZPushIntegralWallDB.class, ZPushMessageDB.class, ZPushPromotionDB.class);
	}

	/** The game starts again: memory is new, zpush.db stays, and initWork loads it. */
	private void restart() throws ReflectiveOperationException {
		fresh();
		// split with limit -1 keeps trailing empty pieces, so the length is always the number of
		// occurrences plus one. For example, "a initPushMsgDb" splits into 2 pieces; without -1 it
		// would split into 1. The wait ends once one more load has been logged than before
		// initWork.
		final int loads = Host.log("ZPush").split("initPushMsgDb", -1).length;
		ZPushHelper.getInstance(app).initWork();
		Host.await("load", () -> Host.log("ZPush").split("initPushMsgDb", -1).length > loads);
	}

	/** The rows of a zpush.db table, each as its columns joined by "|" with the id left out. */
	private List<String> rows(String table) {
		List<String> rows = new ArrayList<>();
		// The database is opened read-only, and try-with-resources closes both the cursor and the
		// database, even when a query fails.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("zpush.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("select * from " + table, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				// Column 0 is skipped. The separator goes before every column except the first one
				// kept, so a row with columns id, a, b reads "a|b".
				for (int i = 1; i < c.getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** A push of this type and content, as native code hands it on; one per millisecond, as pushes come. */
	private static void push(int type, JSONObject content) throws Exception {
		// content goes in as a string, not a nested object, which matches the form native code
		// sends. The 2 ms pause keeps two pushes from falling in the same millisecond.
		ZPushJniBridge.setLocalPush(new JSONObject().put("type", type).put("content", content.toString()).toString());
		Thread.sleep(2);
	}

	private static JSONObject item(String name, String content, String begin, String end) throws Exception {
		return new JSONObject().put("name", name).put("content", content).put("begindate", begin).put("enddate", end);
	}

	private static void notice(JSONObject msg) throws Exception {
		// optString falls back to PAST and FUTURE only where the caller set no bound, so a notice
		// is shown at once by default. put changes the caller's JSONObject in place.
		ZPushJniBridge.setLocalPush(msg.put("showtimebegin", msg.optString("showtimebegin", PAST))
				.put("showtimeend", msg.optString("showtimeend", FUTURE)).toString());
		Thread.sleep(2);
	}

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static String title(Notification n) {
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void startPushBringsStoredItemsBackAndStartsTheService() throws Exception {
		// Stores one of each kind of item, then restarts and checks that each kind is rebuilt from
		// zpush.db. This includes the reward flag, the download's package and its finished flag.
		push(5, item("sale", "half price", PAST, FUTURE));
		push(4, item("w1", "{\"title\":\"coins\"}", PAST, FUTURE));
		push(6, new JSONObject().put("name", "cd1").put("key", "coins").put("value", "100"));
		ZPushJniBridge.setIntegralWallItemReward("w1", 1);
		long id = Long.parseLong(ZPushJniBridge.startDownload("Game 2", "http://push.example:8099/apk/game2.apk", "",
				"com.example.game2"));
		// The download is marked finished before the restart, so the check for 1 afterwards proves
		// the flag was stored on disk.
		ZPushDownloadManager.getInstance(app).setDownloadFinish(id);

		restart();
		assertTrue(Host.out().contains("native zpush init"));
		assertEquals("sale|half price", ZPushJniBridge.getPromotionData(0));
		assertEquals("w1|{\"title\":\"coins\"}", ZPushJniBridge.getIntegralWallItem(0));
		assertTrue(((ZPushIntegralWall) ZPushMemoryDB.getInstance().getListIntegrallWall().get(0)).getAwardSent());
		assertEquals("100", ZPushJniBridge.getCustemDataString("coins"));
		assertEquals("com.example.game2", ZPushDownloadManager.getInstance(app).getDownloadTask(id).getPackage());
		assertEquals(1, ZPushDownloadManager.getInstance(app).getDownloadTask(id).getDownloadFinish());

		ZPushHelper helper = ZPushHelper.getInstance(app);
		helper.detectWork();
		helper.stopWork();
		// Across restart, detectWork and stopWork, the PushManager log holds exactly one start
		// (login type 0 with that key), one enableLbs and the stop, in that order.
		assertEquals("startWork 0 zmpushapikey\nenableLbs\nstopWork\n", Host.log("PushManager"));
		// release empties the in-memory lists, so both counts drop to 0.
		helper.release();
		assertEquals(0, ZPushJniBridge.getPromotionCount());
		assertEquals(0, ZPushJniBridge.getIntegralWallItemCount());
	}

	@Test
	public void bindSendsTheBaseDataAndSetsTheTagsThatComeBack() throws Exception {
		// userid comes from custom data, and the bind request carries it as 42. The tags in the
		// reply, user42 and ver1.0, are passed to setTags.
		ZPushJniBridge.setCustemDataInteger("userid", 42);
		ZPushHttp.getInstance(app).bindZM("7", "bd-1", "ch-1", "1.0");
		Host.await("tags", () -> Host.log("PushManager").contains("setTags"));
		assertEquals("setTags [user42, ver1.0]\n", Host.log("PushManager"));
		List<String> sent = StandInServers.received("/pushapp/gettag");
		// The last request body is read, because earlier requests to the same path may already be
		// recorded.
		JSONObject body = new JSONObject(sent.get(sent.size() - 1));
		assertEquals(42, body.getInt("userid"));
		assertEquals("bd-1", body.getString("baiduuid"));
		assertEquals("com.zm.push", body.getString("packagename"));
		assertEquals("1.0", body.getString("version"));
	}

	@Test
	public void noticesShowAsNotificationsAndComeBackAfterRestart() throws Exception {
		// The icon id is set before any notice is shown and is checked later on the posted
		// notification.
		ZPushHelper.getInstance(app).setNotificaionIconID(android.R.drawable.star_on);
		// The News notice has showcount 1, and Gift has showcount 2. After one showing, News is
		// dropped from stmsg and Gift stays. Gift then shows again after the restart.
		notice(new JSONObject().put("type", 2).put("title", "News").put("content", "Read it")
				.put("url", "http://push.example:8099/news").put("showcount", 1));
		notice(new JSONObject().put("type", 1).put("title", "Gift").put("content", "Come back").put("showcount", 2));
		assertEquals(2, rows("stmsg").size());

		ZPushHelper.getInstance(app).detectWork();
		Host.await("notices", () -> notifications().size() == 2);
		// The order in which notifications are posted is not fixed, so News is picked out by its
		// title.
		Notification news = title(notifications().get(0)).equals("News") ? notifications().get(0) : notifications().get(1);
		assertEquals("Read it", news.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.star_on, news.getSmallIcon().getResId());
		// A notice with a url opens an ACTION_VIEW intent on that url. Gift has no url, and its
		// tap intent is aimed at the app's own package.
		Intent tap = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://push.example:8099/news", tap.getDataString());
		Host.await("news dropped", () -> rows("stmsg").size() == 1);
		assertTrue(rows("stmsg").get(0).contains("Gift"));

		// Clearing the posted notifications means the wait after the restart counts only the new
		// post.
		app.getSystemService(NotificationManager.class).cancelAll();
		restart();
		ZPushHelper.getInstance(app).detectWork();
		Host.await("gift again", () -> notifications().size() == 1);
		assertEquals("Gift", title(notifications().get(0)));
		assertEquals(app.getPackageName(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getPackage());
	}

	@Test
	public void noticesKeepToTheirWindowValidFlagAndOverrideIds() throws Exception {
		notice(new JSONObject().put("type", 1).put("title", "A").put("overrideid", "o1"));
		notice(new JSONObject().put("type", 1).put("title", "B").put("overrideid", "o1"));
		notice(new JSONObject().put("type", 1).put("title", "C").put("overrideid", "o10"));
		notice(new JSONObject().put("type", 1).put("title", "D").put("overrideid", "o10"));
		notice(new JSONObject().put("type", 1).put("title", "Off").put("valid", 0));
		notice(new JSONObject().put("type", 3).put("title", "Later").put("showtimebegin", FUTURE)
				.put("showtimeend", "2101-01-01 00:00:00"));
		// A string that is not JSON must not break the bridge. Seven calls here leave five rows in
		// stmsg.
		ZPushJniBridge.setLocalPush("not json");
		assertEquals(5, rows("stmsg").size());

		// Only B, C and D are posted: Off has valid 0, and Later's window has not begun. Three
		// rows are gone after showing.
		ZNoticeManager.getInstance(app).showNotices();
		List<String> shown = new ArrayList<>();
		for (Notification n : notifications()) {
			shown.add(title(n));
		}
		// Sorting compares only which titles were shown, not the order they were posted in.
		shown.sort(null);
		assertEquals(List.of("B", "C", "D"), shown);
		assertEquals(2, rows("stmsg").size());
	}

	@Test
	public void promotionsAreHeldStoredAndMarkedInvalid() throws Exception {
		push(5, item("sale", "half price", PAST, FUTURE));
		push(5, item("gift", "a hat", PAST, FUTURE));
		assertEquals(2, ZPushJniBridge.getPromotionCount());
		assertEquals("half price", ZPushJniBridge.getPromotionData("sale"));
		assertEquals("gift|a hat", ZPushJniBridge.getPromotionData(1));
		// An index past the end gives "", not an exception.
		assertEquals("", ZPushJniBridge.getPromotionData(2));
		// A second push with the same name replaces the content, and the item keeps position 0 and
		// the count of 2.
		push(5, item("sale", "two for one", PAST, FUTURE));
		assertEquals("sale|two for one", ZPushJniBridge.getPromotionData(0));
		assertEquals(2, ZPushJniBridge.getPromotionCount());
		ZPushJniBridge.setPromotionInvalid("sale");
		// The second column is the valid flag. setPromotionInvalid writes 0 for sale only and
		// leaves the row in the table.
		assertEquals(List.of("sale|0|two for one|" + PAST + "|" + FUTURE, "gift|1|a hat|" + PAST + "|" + FUTURE),
				rows("st_promotion"));
	}

	@Test
	public void datesAndValidFlagsDecideWhatComesBack() throws Exception {
		push(5, item("now", "1", PAST, FUTURE));
		push(5, item("off", "2", PAST, FUTURE));
		push(5, item("later", "3", FUTURE, "2101-01-01 00:00:00"));
		push(5, item("gone", "4", PAST, "2001-01-01 00:00:00"));
		push(4, item("w-now", "5", PAST, FUTURE));
		push(4, item("w-gone", "6", PAST, "2001-01-01 00:00:00"));
		ZPushJniBridge.setPromotionInvalid("off");

		restart();
		// On load, only items that are valid and inside their window come back, so "now" and
		// "w-now" are the only ones. Of the four promotion rows three stay in the table, and of
		// the two wall rows one stays.
		assertEquals(1, ZPushJniBridge.getPromotionCount());
		assertEquals("1", ZPushJniBridge.getPromotionData("now"));
		assertEquals(1, ZPushJniBridge.getIntegralWallItemCount());
		assertEquals("5", ZPushJniBridge.getIntegralWallItem("w-now"));
		assertEquals(3, rows("st_promotion").size());
		assertEquals(1, rows("st_integralwall").size());
	}

	@Test
	public void integralWallHoldsItemsAndDownloadsTheirDdImages() throws Exception {
		// StandInServers serves these bytes at these paths.
		StandInServers.FILES.put("/img/coin.png", "coin-image".getBytes());
		StandInServers.FILES.put("/img/skip.png", "skip-image".getBytes());
		// Only the dd_icon url is downloaded; the plain icon url is not.
		String content = new JSONObject().put("dd_icon", "http://push.example:8099/img/coin.png")
				.put("icon", "http://push.example:8099/img/skip.png").toString();
		push(4, item("w1", content, PAST, FUTURE));
		push(4, item("w2", "{}", PAST, FUTURE));
		assertEquals(2, ZPushJniBridge.getIntegralWallItemCount());
		assertEquals("w1|" + content, ZPushJniBridge.getIntegralWallItem(0));
		assertEquals(content, ZPushJniBridge.getIntegralWallItem("w1"));

		File icon = new File(ZPushJniBridge.getImageAbsPath("http://push.example:8099/img/coin.png"));
		Host.await("dd_ image", icon::exists);
		assertEquals("coin-image", new String(Files.readAllBytes(icon.toPath())));
		// settle gives any stray download of skip.png time to land before the check that it is
		// absent.
		Host.settle(300);
		assertFalse(new File(ZPushJniBridge.getImageAbsPath("http://push.example:8099/img/skip.png")).exists());

		ZPushJniBridge.setIntegralWallItemReward("w1", 1);
		// Items can be made invalid by index (0 is w1) or by name. Both rows then show 0 as the
		// valid flag, and only w1 carries reward 1 in the last column.
		ZPushJniBridge.setIntegralWallItemInvalid(0);
		ZPushJniBridge.setIntegralWallItemInvalid("w2");
		assertEquals(List.of("w1|0|" + content + "|" + PAST + "|" + FUTURE + "|0|1", "w2|0|{}|" + PAST + "|" + FUTURE + "|0|0"),
				rows("st_integralwall"));
	}

	@Test
	public void downloadsAreTrackedAndAnswerOnlyForTheirFinishedInstalledPackage() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game2";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// Only com.example.game2 is installed. This lets the status checks tell
		// finished-and-installed apart from finished only.
		shadowOf(app.getPackageManager()).installPackage(installed);

		// An empty file name is accepted. The id that startDownload returns is itself stored in
		// the row, ahead of the package.
		String id = ZPushJniBridge.startDownload("Game 2", "http://push.example:8099/apk/game2.apk", "", "com.example.game2");
		String absent = ZPushJniBridge.startDownload("Game 3", "http://push.example:8099/apk/game3.apk", "g3.apk",
				"com.example.absent");
		assertEquals(List.of(id + "|com.example.game2|0|0", absent + "|com.example.absent|0|0"), rows("st_download_task"));
		assertEquals(0, ZPushJniBridge.queryIntegralWallItemStatus(id));
		// Before setDownloadFinish, status is 0 and no file url is given for the download.
		assertEquals("", ZPushDownloadManager.getInstance(app).getFileUrlForComplete(Long.parseLong(id)));

		ZPushDownloadManager.getInstance(app).setDownloadFinish(Long.parseLong(id));
		ZPushDownloadManager.getInstance(app).setDownloadFinish(Long.parseLong(absent));
		assertEquals(id + "|com.example.game2|1|0", rows("st_download_task").get(0));
		assertEquals(1, ZPushJniBridge.queryIntegralWallItemStatus(id));
		// absent is finished but its package is not installed, so its status stays 0.
		assertEquals(0, ZPushJniBridge.queryIntegralWallItemStatus(absent));
		assertEquals(1, ZPushJniBridge.queryIntegralWallItemStatusEx("com.example.game2"));
		assertEquals(0, ZPushJniBridge.queryIntegralWallItemStatusEx("com.example.other"));

		// A file name with "../" is refused with "-1", and no row is added: the count stays 2.
		assertEquals("-1", ZPushJniBridge.startDownload("Bad", "http://push.example:8099/apk/x.apk", "../../x.apk", "x"));
		assertEquals(2, rows("st_download_task").size());
	}

	@Test
	public void customDataIsSetReplacedReadAndDeleted() throws Exception {
		ZPushJniBridge.setCustemDataString("name", "first");
		// A second set on the same key replaces the value instead of adding a second entry.
		ZPushJniBridge.setCustemDataString("name", "second");
		assertEquals("second", ZPushJniBridge.getCustemDataString("name"));
		ZPushJniBridge.setCustemDataInteger("level", 5);
		assertEquals(5, ZPushJniBridge.getCustemDataInteger("level"));
		assertEquals("", ZPushJniBridge.getCustemDataString("absent"));
		// A missing key gives "" as a string and -1 as an integer.
		assertEquals(-1, ZPushJniBridge.getCustemDataInteger("absent"));

		// A type 6 push writes custom data too. Its key and value become readable through the same
		// getters, and delCustemData removes both the value in memory and the row.
		push(6, new JSONObject().put("name", "cd1").put("key", "coins").put("value", "100"));
		assertEquals("100", ZPushJniBridge.getCustemDataString("coins"));
		assertEquals(List.of("1|cd1|coins|100"), rows("st_customdata"));
		ZPushJniBridge.delCustemData("coins");
		assertEquals("", ZPushJniBridge.getCustemDataString("coins"));
		assertEquals(List.of(), rows("st_customdata"));
	}

	@Test
	public void showToastShowsTheNativeText() {
		ZPushJniBridge.showToast("from native");
		// The toast appears only after the main looper runs the work that showToast posts to it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from native", ShadowToast.getTextOfLatestToast());
	}
}
