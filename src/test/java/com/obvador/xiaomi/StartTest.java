/*
 * Drives the app through its start screens and checks what each kind of start shows and what
 * outlives a restart. The first test pages the guide to its end, enters, and expects the advice
 * page over the main group. It then destroys the activity and relaunches, expecting the first tab
 * alone. The second test walks the four tab buttons and presses back once. The third stores a user
 * token and reads it back through restart(), a second App built over the same base context.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.obvador.xiaomi.pages.AdvicePage;
import com.obvador.xiaomi.pages.GuidePage;
import com.obvador.xiaomi.pages.MainFirstPage;
import com.obvador.xiaomi.pages.MainFourthPage;
import com.obvador.xiaomi.pages.MainGroup;
import com.obvador.xiaomi.pages.MainSecondPage;
import com.obvador.xiaomi.pages.MainThirdPage;
import com.obvador.xiaomi.widget.UiPagerView;

import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest extends AppHarness {

	@Test
	public void firstStartPagesThroughTheGuideIntoTheMainGroupWithTheAdviceOnce() {
		launchAsIs();
		top(GuidePage.class);
		UiPagerView pager = view(R.id.pagerView);
		// The guide has four pages, so index 3 is the last one, the page where the entry button
		// shows.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setPageIndex(3);
		settle();
		assertFalse("the indicator gives way to the entry button", view(R.id.indicator).isShown());
		View enter = null;
		// Several page views can be children of the pager at once, so the loop keeps the one whose
		// R.id.comming view is visible; if none is, enter stays null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View comming = pager.getChildAt(i).findViewById(R.id.comming);
			if (comming.getVisibility() == View.VISIBLE) {
				enter = comming;
			}
		}
		click(enter);
		top(AdvicePage.class);
		// After entering, the advice page sits over MainGroup, so the stack holds two pages and
		// the first-start flag is cleared.
		assertTrue(agent.getPreInstance() instanceof MainGroup);
		assertFalse(app.getFirstStart());
		assertEquals(2, agent.pagestack.size());

		// Destroys the first activity and clears app.currAgent before launching again on the same
		// App; the flag cleared above is why only MainFirstPage is stacked this time.
		controller.pause().stop().destroy();
		app.currAgent = null;
		launchAsIs();
		top(MainFirstPage.class);
		assertEquals("no advice on a later start", 1, agent.pagestack.size());
	}

	@Test
	public void laterStartOpensTheTabsAndBackAsksBeforeLeaving() {
		launch();
		top(MainFirstPage.class);
		// The order ends on menu_first, so the loop finishes back on the first tab; each click
		// must make its page the top one, select its button and show that page's decorView.
		int[] menus = {R.id.menu_second, R.id.menu_third, R.id.menu_fourth, R.id.menu_first};
		Class<?>[] pages = {MainSecondPage.class, MainThirdPage.class, MainFourthPage.class, MainFirstPage.class};
		for (int i = 0; i < menus.length; i++) {
			View menu = agent.getTopInstance().findViewById(menus[i]);
			click(menu);
			assertTrue(pages[i].isInstance(top()));
			assertTrue(menu.isSelected());
			assertTrue(top().decorView.isShown());
		}
		// Back on the first tab, the fourth tab's button must have lost its selection.
		assertFalse(agent.getTopInstance().findViewById(R.id.menu_fourth).isSelected());

		// One back press on the first tab only shows the exit prompt; the agent must not be
		// finishing yet.
		back();
		assertEquals("再按一次退出程序", toast());
		assertFalse(agent.isFinishing());
	}

	@Test
	public void savedLoginSurvivesARestartAndLogoutForgetsIt() throws Exception {
		launch();
		app.setUserToken(new UserToken(42, "13800138000", "tok", "http://img.lakalaec.com/p.png", "", null));
		UserToken user = restart().getUserToken();
		assertNotNull(user);
		assertEquals(42, user.getUserid());
		assertEquals("tok", user.getToken());
		assertEquals("http://img.lakalaec.com/p.png", user.getUserphoto());
		// The empty background must come back as an empty string, not as null.
		assertEquals("", user.getUserbackg());

		// Setting null must also clear the stored copy, since a fresh App over the same storage
		// then finds no token.
		app.setUserToken(null);
		assertNull(restart().getUserToken());
	}

	/** a new App on the same storage, as after the process restarts */
	App restart() throws Exception {
		App restarted = new App();
		// attachBaseContext is protected in ContextWrapper, so reflection gives the new App the
		// old one's base context, and with it the same SharedPreferences, before onCreate runs, in
		// the order the platform uses.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(restarted, app.getBaseContext());
		restarted.onCreate();
		return restarted;
	}
}
