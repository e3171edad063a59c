package com.obvador.xiaomi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvador.xiaomi.object.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Users;

/**
 * What the tests share: the stand-in server (fresh for each test), the app started as its user starts it,
 * and small steps on its screens.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppHarness {

	protected App app;
	protected ActivityController<PageAgent> controller;
	protected PageAgent agent;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void freshState() throws Exception {
		StubServer.reset();
		app = (App) RuntimeEnvironment.getApplication();
	}

	/** a later start: straight to the main group, past the splash */
	protected PageAgent launch() {
		app.setFirstStart(false);
		return launchAsIs();
	}

	protected PageAgent launchAsIs() {
		controller = Robolectric.buildActivity(PageAgent.class).setup();
		agent = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		settle();
		return agent;
	}

	/** a user on the server, logged in on the app */
	protected Users.User login(String phone) {
		Users.User user = Users.create(phone, "abc123");
		Users.login(user);
		app.setUserToken(new UserToken(user.id, phone, user.token, "", "", ""));
		return user;
	}

	/** the page on top of the stack; inside the main group, its current tab */
	protected PageSingle top() {
		PageSingle page = agent.getTopInstance();
		return (page instanceof PageGroup && ((PageGroup) page).current != null) ? ((PageGroup) page).current : page;
	}

	@SuppressWarnings("unchecked")
	protected <T extends PageSingle> T top(Class<T> type) {
		PageSingle page = top();
		assertTrue("on top: " + page.getClass().getSimpleName() + ", expected " + type.getSimpleName(), type.isInstance(page));
		return (T) page;
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		View view = top().findViewById(id);
		assertTrue("no view " + Integer.toHexString(id) + " on " + top().getClass().getSimpleName(), view != null);
		return (T) view;
	}

	protected void click(int id) {
		click(view(id));
	}

	protected void click(View view) {
		assertTrue("not clickable: " + view, view.isShown());
		view.performClick();
		settle();
	}

	protected void type(int id, String text) {
		TextView edit = view(id);
		edit.setText(text);
		settle();
	}

	protected void back() {
		agent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		agent.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** runs the main looper until the app's requests have come back and the page transitions are over */
	protected void settle() {
		ThreadPoolExecutor executor = requests();
		int quiet = 0;
		long end = System.currentTimeMillis() + 15000;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
			boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			sleep(20);
		}
	}

	static ThreadPoolExecutor requests() {
		try {
			java.lang.reflect.Field field = HttpRequest.class.getDeclaredField("executor");
			field.setAccessible(true);
			return (ThreadPoolExecutor) field.get(HttpRequest.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** runs the main looper until the condition holds (for work on threads of their own) */
	protected void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			sleep(20);
		}
		settle();
	}

	/** every text shown on the screen, top to bottom */
	protected List<String> texts() {
		List<String> list = new ArrayList<String>();
		collect(agent.getWindow().getDecorView(), list);
		return list;
	}

	protected boolean shows(String text) {
		for (String shown : texts()) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	static void collect(View view, List<String> list) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				list.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), list);
			}
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
