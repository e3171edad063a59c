/*
 * Checks the home tab under Robolectric against the stub server's seeded data: the goods list,
 * brands, auto-turning banner and notice flipper, and the pages each part opens. It also checks
 * how the login button and the unread dot follow the user. Further tests cover the version check
 * with its download and install, the area list and push tags handed to the app, and the offline
 * frame and pull to refresh. Tests change static stub state such as CoreApi.version and the online
 * flag, and relaunch tears the activity down so that a new launch reads that state again.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obvador.xiaomi.dialog.AreaObject;
import com.obvador.xiaomi.pages.GoodsDetailsPage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.MainFirstPage;
import com.obvador.xiaomi.pages.MessageListPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.SearchGoodsPage;
import com.obvador.xiaomi.pages.SearchProductPage;
import com.obvador.xiaomi.pages.WebViewPage;
import com.obvador.xiaomi.widget.FreshHeadView;
import com.obvador.xiaomi.widget.UiPagerView;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.junit.Test;

import stubserver.CoreApi;
import stubserver.StubServer;
import stubserver.Users;

public class HomeTest extends AppHarness {

	@Test
	public void homeShowsTheSeededGoodsBrandsBannersAndNotices() throws Exception {
		launch();
		top(MainFirstPage.class);
		JSONArray goods = StubServer.seed().getJSONArray("goods");
		ListView list = view(R.id.homelist);
		// The adapter holds every seeded goods item, and the list has laid out a row for each.
		assertEquals(goods.length(), list.getAdapter().getCount());
		assertEquals(goods.length(), list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("智能手机 6.1英寸 双卡双待", text(row, R.id.goodsName));
		assertEquals("热卖", text(row, R.id.saleStatus));
		assertEquals("¥2999.00", text(row, R.id.totalPrice));
		assertEquals("356人已购", text(row, R.id.saleNumber));
		// 2999/12 + 0.5*(13/24)*2999/100
		assertEquals("¥258.04 x12期", text(row, R.id.stagePrice));
		// The second item has no sale tag, so its tag view is hidden.
		assertFalse("no sale tag", list.getChildAt(1).findViewById(R.id.saleStatus).isShown());
		assertEquals("每日好货", ((TextView) view(R.id.itemTitle)).getText().toString());

		GridView brands = view(R.id.dailyView);
		assertEquals(4, brands.getChildCount());
		assertEquals("手机数码", text(brands.getChildAt(0), R.id.dailyName));
		assertEquals("个护美妆", text(brands.getChildAt(3), R.id.dailyName));

		UiPagerView banner = view(R.id.pagerView);
		assertEquals(3, banner.getAdapter().getCount());
		View first = banner.getSelectedView();
		// Idling the main looper for five seconds lets the banner's own timer advance it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotSame("the banner turns by itself", first, banner.getSelectedView());

		ViewFlipper notices = view(R.id.dailyFlipper);
		assertTrue(notices.getChildCount() > 0);
		String notice = text(notices.getCurrentView(), R.id.ribaoText);
		assertTrue(notice, StubServer.seed().getJSONArray("notices").toString().contains(notice));
		assertEquals("登录", ((Button) view(R.id.semilBttn)).getText().toString());

		// the reload after a login replaces the notices' timer, and closing the home stops it
		long timers = noticeTimers();
		Users.create("13800138000", "abc123");
		click(R.id.semilBttn);
		type(R.id.phoneEdit, "13800138000");
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		top(MainFirstPage.class);
		await(() -> noticeTimers() == timers);
		agent.getTopInstance().close();
		await(() -> noticeTimers() == timers - 1);
	}

	/**
	 * Counts live threads with the name prefix java.util.Timer gives its threads, which the test
	 * uses to follow the notice flipper's timers.
	 */
	static long noticeTimers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
	}

	/**
	 * Clicks each part of the home and checks the page and extras it opens, first logged out and
	 * then logged in.
	 */
	@Test
	public void eachPartOfTheHomeOpensItsPage() throws Exception {
		launch();
		click(((ListView) view(R.id.homelist)).getChildAt(2));
		// The third row opens goods id 3, and the second brand opens brand id 2 as a browse, not a
		// search.
		assertEquals(3, top(GoodsDetailsPage.class).getExtras().getInt("goods_id"));
		back();
		click(((GridView) view(R.id.dailyView)).getChildAt(1));
		Bundle brand = top(SearchGoodsPage.class).getExtras();
		assertEquals("电脑办公", brand.getString("title"));
		assertEquals(2, brand.getInt("brandid"));
		assertFalse(brand.getBoolean("isSearch"));
		back();
		UiPagerView banner = view(R.id.pagerView);
		click(banner.getSelectedView());
		Bundle web = top(WebViewPage.class).getExtras();
		// the banner turns by itself: the one shown is opened with its own title and link
		JSONArray banners = StubServer.seed().getJSONArray("banners");
		String url = null;
		for (int i = 0; i < banners.length(); i++) {
			if (banners.getJSONObject(i).getString("title").equals(web.getString("title"))) {
				url = banners.getJSONObject(i).getString("url");
			}
		}
		assertEquals(url, web.getString("url"));
		assertFalse(web.getBoolean("isShare"));
		back();
		click(R.id.searchImage);
		top(SearchProductPage.class);
		back();
		click(R.id.messageFrame);
		// Logged out, both the message frame and the login button open the login page.
		top(LoginPage.class);
		back();
		click(R.id.semilBttn);
		top(LoginPage.class);
		back();
		top(MainFirstPage.class);

		login("13800000003");
		relaunch();
		click(R.id.messageFrame);
		top(MessageListPage.class);
		back();
		click(R.id.semilBttn);
		// Logged in, the home button opens step one with styeId 1.
		assertEquals(1, top(PerfectInformationOne.class).getExtras().getInt("styeId"));
	}

	@Test
	public void theGaugeAndMessagesFollowTheUserAndAStaleLoginIsDropped() {
		// The stub's unread count is swapped for one that gives this user 2, and it is restored in
		// finally so later tests see the original.
		Users.User user = login("13800000001");
		ToIntFunction<Users.User> unread = CoreApi.unreadMessages;
		CoreApi.unreadMessages = u -> u == user ? 2 : 0;
		try {
			launch();
			assertEquals("申请", ((Button) view(R.id.semilBttn)).getText().toString());
			assertTrue("unread dot", view(R.id.noRead).isShown());
		} finally {
			CoreApi.unreadMessages = unread;
		}

		// Logging the same user in again on the stub leaves the app's stored token stale; the
		// relaunch drops it and asks for a new login.
		Users.login(user);
		relaunch();
		assertNull("the old token is forgotten", app.getUserToken());
		assertEquals("登录已失效，请重新登录", toast());
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() {
		// A server version of 1.1.0 counts as newer than the app's, so launch offers the update.
		CoreApi.version = "1.1.0";
		launch();
		assertTrue(shows("检测到新版本，是否更新?"));
		click(dialogView(R.id.positive));
		assertFalse(shows("检测到新版本，是否更新?"));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The stub serves a 64 KiB package, and the install intent points at the whole downloaded
		// file.
		assertEquals(64 * 1024, apk.length());
		assertNull("the progress is gone", dialogView(R.id.progress));
	}

	@Test
	public void anEqualVersionAsksNothingAndCancelStopsTheUpdate() {
		launch();
		assertFalse(shows("检测到新版本，是否更新?"));
		// Even without a dialog, the version call was made.
		assertTrue(StubServer.calls().contains("Bugorupdate&versionUpdate"));

		CoreApi.version = "1.1.0";
		relaunch();
		click(dialogView(R.id.negative));
		assertFalse(shows("检测到新版本，是否更新?"));
		assertNull(dialogView(R.id.progress));

		relaunch();
		// The progress dialog's button stops the download; after a second of waiting, nothing has
		// been handed to the installer.
		dialogView(R.id.positive).performClick();
		assertTrue(dialogView(R.id.progress).isShown());
		click(dialogView(R.id.button));
		assertNull(dialogView(R.id.progress));
		sleep(1000);
		settle();
		assertNull("nothing installed", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theAreaListReachesTheApp() {
		launch();
		// The area list loads in the background, so the test waits for its two provinces.
		await(() -> app.getAreaPCD().size() == 2);
		// a province is kept only when all its cities and districts were read
		List<AreaObject> areas = app.getAreaPCD();
		assertEquals("北京市", areas.get(0).name);
		assertEquals("湖北省", areas.get(1).name);
		assertEquals(2, areas.get(1).id);
		assertEquals(1, areas.get(1).level);
		assertEquals(0, areas.get(1).upid);
	}

	@Test
	public void thePushTagsOfTheUserReachJPush() throws Exception {
		Users.User user = login("13800000002");
		user.info.put("push_tags", "school_" + user.id + "_2016");
		launch();
		// The tag written to the user's info on the stub reaches the push library as the only tag.
		await(() -> JPushInterface.getRecordedTags().equals(Collections.singleton("school_" + user.id + "_2016")));
	}

	@Test
	public void withoutNetworkTheRetryFrameShowsAndRetryLoadsTheHome() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = manager.getActiveNetworkInfo();
		// Both the device's network and the stub are offline, so the app shows the retry frame
		// without calling the index.
		shadowOf(manager).setActiveNetworkInfo(null);
		StubServer.setOnline(false);
		launch();
		assertTrue(view(R.id.networkFrame).isShown());
		assertFalse(StubServer.calls().contains("Indexsecond&index"));

		shadowOf(manager).setActiveNetworkInfo(network);
		StubServer.setOnline(true);
		click(R.id.returnText);
		assertFalse(view(R.id.networkFrame).isShown());
		assertTrue(shows("智能手机 6.1英寸 双卡双待"));
	}

	@Test
	public void aFailedLoadToastsAndPullToRefreshLoadsAgain() {
		StubServer.setOnline(false);
		launch();
		assertEquals("网络异常，请稍后重试", toast());
		assertEquals(0, ((ListView) view(R.id.homelist)).getChildCount());

		StubServer.setOnline(true);
		FreshHeadView fresh = view(R.id.freshLayout);
		long time = SystemClock.uptimeMillis();
		fresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moves the finger from y 110 to 1190 in 40-pixel steps, then releases at 1200.
		for (int y = 110; y < 1200; y += 40) {
			fresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		fresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1200, 0));
		settle();
		// After the refresh the list has laid out eight rows.
		assertEquals(8, ((ListView) view(R.id.homelist)).getChildCount());
	}

	/**
	 * Pauses, stops and destroys the current activity and clears the app's current agent before
	 * launching anew, so the next launch starts from a fresh page stack.
	 */
	void relaunch() {
		controller.pause().stop().destroy();
		app.currAgent = null;
		launch();
	}

	/**
	 * The update dialog's views are found in the activity's own window; null means the dialog is
	 * gone.
	 */
	View dialogView(int id) {
		return agent.getWindow().getDecorView().findViewById(id);
	}
}
