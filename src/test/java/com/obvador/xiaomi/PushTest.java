/*
 * Drives notification taps end to end: each test launches the app, fires a JPush notification
 * whose extras carry a target page code, a login flag and two ids, and checks which page ends on
 * top of PageAgent's stack and with which extras. open() is the shared path: it lets the receiver
 * start PageAgent, then delivers that intent to the running controller so the routing happens in
 * the live activity. Tests either log in first or walk through LoginPage, and every routed page is
 * closed before the next notification so top() sees only the new one.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.obvador.xiaomi.pages.AfterProgress;
import com.obvador.xiaomi.pages.BillDetailsPage;
import com.obvador.xiaomi.pages.ElectronSignPage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.MainSecondPage;
import com.obvador.xiaomi.pages.MyOrdersPage;
import com.obvador.xiaomi.pages.MyPartTimePage;
import com.obvador.xiaomi.pages.PasswordSetPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.SchoolIousPage;
import com.obvador.xiaomi.pages.WebViewPage;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Users;

public class PushTest extends AppHarness {

	/** the user opens a notification: JPush hands it to the app's receiver, which brings PageAgent forward */
	void open(String alert, JSONObject extras) {
		// A null payload still goes out as an empty JSON object, so the receiver always gets
		// parseable extras.
		JPushInterface.openNotification(app, alert, extras == null ? "{}" : extras.toString());
		settle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// Even a notification that routes nowhere must start PageAgent; only the page stack is
		// then left unchanged.
		assertEquals(PageAgent.class.getName(), started.getComponent().getClassName());
		// Handing the started intent to the existing controller, rather than building a new
		// activity, makes the route land on the agent that already holds the page stack.
		controller.newIntent(started);
		settle();
	}

	static JSONObject push(int topage, int isneedlogin) throws Exception {
		// The id shows up as order_id and secondid as refundid in the route table below; pageurl
		// is percent-encoded, so the receiver must decode it before opening it.
		return new JSONObject().put("topage", topage).put("isneedlogin", isneedlogin).put("id", 7).put("secondid", 9)
				.put("pageurl", "http%3A%2F%2Fapi.shop.example%2Fact.html%3Fa%3D1");
	}

	@Test
	public void eachRouteOpensThePageItsTopageNames() throws Exception {
		launch();
		Users.User user = login("13800138000");
		// Each row holds a topage code, the page it must open, the int extra to check (null means
		// class only) and its expected value; 10 and 30 both open PerfectInformationOne but differ
		// in styeId, and 51 and 52 share MyPartTimePage.
		Object[][] routes = {
				{10, PerfectInformationOne.class, "styeId", 1}, {30, PerfectInformationOne.class, "styeId", 2},
				{11, ElectronSignPage.class, "commitId", 1}, {31, ElectronSignPage.class, "order_id", 7},
				{33, AfterProgress.class, "refundid", 9}, {12, BillDetailsPage.class, null, 0},
				{32, MyOrdersPage.class, null, 0}, {35, SchoolIousPage.class, null, 0},
				{36, PasswordSetPage.class, null, 0}, {51, MyPartTimePage.class, null, 0}, {52, MyPartTimePage.class, null, 0}};
		for (Object[] route : routes) {
			open("通知", push((Integer) route[0], 1));
			PageSingle page = top((Class<? extends PageSingle>) route[1]);
			if (route[2] != null) {
				assertEquals("topage " + route[0], route[3], page.getExtras().getInt((String) route[2]));
			}
			// Closing everything returns to the home stack, so the next route is the only new page
			// on top.
			page.closeAll();
			settle();
		}

		open("活动", push(1, 0));
		Bundle web = top(WebViewPage.class).getExtras();
		assertEquals("活动", web.getString("title"));
		// The alert text becomes the title and pageurl arrives decoded.
		assertEquals("http://api.shop.example/act.html?a=1", web.getString("url"));
		top().close();
		settle();
		open("活动", push(2, 0));
		// Code 2, unlike 1, appends the logged-in user's id and token to the decoded URL.
		assertEquals("http://api.shop.example/act.html?a=1&userid=" + user.id + "&token=" + user.token,
				top(WebViewPage.class).getExtras().getString("url"));
		top().close();
		settle();

		open("兼职", push(50, 1));
		top(MainSecondPage.class);
	}

	@Test
	public void loggedOutTheLoginComesFirstThenThePage() throws Exception {
		launch();
		Users.create("13800138000", "abc123");
		open("订单", push(32, 1));
		// With isneedlogin 1 and nobody logged in, LoginPage is pushed first; a successful login
		// then goes on to the page that code 32 asked for.
		top(LoginPage.class);
		type(R.id.phoneEdit, "13800138000");
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		top(MyOrdersPage.class);
	}

	@Test
	public void theRegistrationIdGoesWithTheLogin() throws Exception {
		launch();
		String id = app.getJPushToken();
		assertTrue(id != null && id.length() > 0);
		Users.User user = Users.create("13800138000", "abc123");
		click(agent.getTopInstance().findViewById(R.id.menu_fourth));
		click(R.id.userImage);
		top(LoginPage.class);
		type(R.id.phoneEdit, "13800138000");
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		// The registration id read at launch must reach the stub server as devicetoken with the
		// login request.
		assertEquals(id, user.info.getString("devicetoken"));
	}

	@Test
	public void aNotificationWithEmptyExtrasOpensNothing() throws Exception {
		launch();
		int pages = agent.pagestack.size();
		open("空", null);
		// Empty extras carry no topage, so nothing is pushed and the stack size stays the same.
		assertEquals(pages, agent.pagestack.size());
	}
}
