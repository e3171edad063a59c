/*
 * Gives the Robolectric tests one base: a server started once per class and reset before each
 * test, the app launched through PageAgent, and helpers that act on the top page. Every helper
 * that acts on the screen ends in settle, which runs the main looper while watching HttpRequest's
 * executor, so a step returns only once replies and page transitions are done. Screen queries walk
 * the window's shown views depth first, so the last match is the one drawn on top. Camera helpers
 * answer the app's capture intent with the default photo PNG. Call launch or launchAsIs before any
 * screen helper, since they set agent and controller.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.pages.MainFourthPage;
import com.obvador.xiaomi.tools.PaperCroper;
import com.obvador.xiaomi.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.CreditApi;
import stubserver.ShopApi;
import stubserver.StubServer;
import stubserver.Users;

/**
 * What the tests share: the stand-in server (fresh for each test), the app started as its user starts it,
 * and small steps on its screens.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppHarness {

	/**
	 * app is set before every test; controller and agent stay null until launchAsIs runs.
	 */
	protected App app;
	protected ActivityController<PageAgent> controller;
	protected PageAgent agent;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves the whole class; its state is wiped per test in freshState.
		StubServer.start();
	}

	@Before
	public void freshState() throws Exception {
		// The reset comes first so no user or order from an earlier test is left on the server.
		StubServer.reset();
		app = (App) RuntimeEnvironment.getApplication();
	}

	/** a later start: straight to the main group, past the splash */
	protected PageAgent launch() {
		// Set before launchAsIs builds the activity, so the start already sees it.
		app.setFirstStart(false);
		return launchAsIs();
	}

	protected PageAgent launchAsIs() {
		controller = Robolectric.buildActivity(PageAgent.class).setup();
		agent = controller.get();
		// Advances 3000 ms of looper time so delayed main-thread work posted during start runs
		// before settle checks for quiet.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		settle();
		return agent;
	}

	/** a user on the server, logged in on the app */
	protected Users.User login(String phone) {
		Users.User user = Users.create(phone, "abc123");
		Users.login(user);
		// The token carries the server user's id, phone and token, so the app's requests are made
		// as that user.
		app.setUserToken(new UserToken(user.id, phone, user.token, "", "", ""));
		return user;
	}

	/** the page on top of the stack; inside the main group, its current tab */
	protected PageSingle top() {
		PageSingle page = agent.getTopInstance();
		// A group whose current tab is null is returned as itself.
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
		// The id is printed in hex, the form resource ids are read in.
		assertTrue("no view " + Integer.toHexString(id) + " on " + top().getClass().getSimpleName(), view != null);
		return (T) view;
	}

	protected void click(int id) {
		click(view(id));
	}

	protected void click(View view) {
		// isShown needs the view and all its parents visible, so tapping a hidden view fails
		// instead of clicking unseen.
		assertTrue("not clickable: " + view, view.isShown());
		view.performClick();
		settle();
	}

	protected void type(int id, String text) {
		TextView edit = view(id);
		// setText fires the field's text watchers as typing would, but no key events.
		edit.setText(text);
		settle();
	}

	protected void back() {
		// Both down and up are sent, since the back handling may act on either.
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
		// quiet counts rounds in a row with no running or queued request; three are needed because
		// a reply handled on the looper can start another request. Example: round 1 a request
		// ends, round 2 its callback runs and queues a new one, busy again, quiet back to 0.
		int quiet = 0;
		// A 15 s wall-clock cap; on timeout the loop just ends without failing, unlike await.
		long end = System.currentTimeMillis() + 15000;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			// Each round moves looper time 400 ms, so three quiet rounds let at least 1.2 s of
			// delays and animations run.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
			boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			// A real sleep gives the executor's threads time to pick up queued work.
			sleep(20);
		}
	}

	static ThreadPoolExecutor requests() {
		try {
			// Reads the private field executor of the HttpRequest instance by reflection; if that
			// field is renamed, every settle throws.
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
			// Checked before each round, so a condition already true skips straight to settle.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			sleep(20);
		}
		// The settle after lets requests started by what made the condition true also finish.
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
			// A substring match, so "1" also finds "10".
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	static void collect(View view, List<String> list) {
		// A hidden view prunes its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Whitespace-only texts are skipped, the rest stored trimmed.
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

	// ---- users the server holds ----

	/** a logged-in user whose IOU is active, with a trade password and an address to ship to */
	protected Users.User iousUser(String phone) {
		Users.User user = login(phone);
		// The server-side user's fields are set directly; the app learns them only through later
		// requests.
		user.tradePassword = "123456";
		CreditApi.apply(user.id).ious = CreditApi.IOUS_ACTIVE;
		ShopApi.addAddress(user, "张三", "13900000001", 10101, "学院路1号");
		return user;
	}

	// ---- steps on the screen ----

	/** the main group's Mine tab */
	protected void mine() {
		// Looked up on the group itself, not through view(), which searches the current tab.
		click(agent.getTopInstance().findViewById(R.id.menu_fourth));
		top(MainFourthPage.class);
	}

	/** the text of the TextView with the id on the top page */
	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** the text of the TextView with the id inside the row (or any other view) */
	static String text(View row, int id) {
		// No null check: an id missing in the row throws NullPointerException.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** the list's row at the position; scrolled into view first, as a user does, when it is not wholly shown */
	protected View row(ListView list, int position) {
		settle();
		// getChildAt indexes the shown children only, so the position is offset by the first
		// visible one; position 7 with 5 first visible gives child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Null means off screen; a bottom below the list's height means clipped, and setSelection
		// scrolls the position to the top.
		if (row == null || row.getBottom() > list.getHeight()) {
			list.setSelection(position);
			settle();
			row = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		return row;
	}

	protected void tapRow(ListView list, int position) {
		// Goes through the list's item click listener with the row and its id, as a tap on the row
		// does.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		settle();
	}

	/** taps the last shown text (a dialog's above its page's) as a finger would: its row or its clickable parent */
	protected void tap(String text) {
		View found = lastShownText(agent.getWindow().getDecorView(), text, null);
		assertNotNull("not shown: " + text, found);
		// Climbs from the text to the nearest ancestor that has a click listener or sits in an
		// AdapterView; whichever comes first wins.
		for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				click(v);
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				// Rows in an AdapterView get taps through the list's item click, not a listener of
				// their own.
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		fail("nothing to tap at " + text);
	}

	/** the last shown TextView under the view whose text is the text, else last */
	static View lastShownText(View view, String text, View last) {
		if (!view.isShown()) {
			return last;
		}
		// Exact equality here, unlike the substring match in shows.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			last = view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Later views in traversal replace earlier ones, so the one drawn last, on top, is
				// kept.
				last = lastShownText(((ViewGroup) view).getChildAt(i), text, last);
			}
		}
		return last;
	}

	/** the last shown view with the id, so a dialog's over its page's */
	protected View shown(int id) {
		return shown(agent.getWindow().getDecorView(), id, null);
	}

	static View shown(View view, int id, View last) {
		if (!view.isShown()) {
			return last;
		}
		if (view.getId() == id) {
			last = view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				last = shown(((ViewGroup) view).getChildAt(i), id, last);
			}
		}
		return last;
	}

	/** a finger moved across the view in small steps, then the frames that let the scroll run to its end */
	protected void drag(View view, float x0, float y0, float x1, float y1) {
		// Ten steps 20 ms apart make a 200 ms gesture, four times quicker than dragSlowly's 20
		// steps of 40 ms.
		moveFinger(view, x0, y0, x1, y1, 10, 20);
		// Scroll animations advance only when the view is drawn, hence frames before settle.
		frames();
		settle();
	}

	/** a finger moved slowly over the view */
	protected void dragSlowly(View view, float fromX, float fromY, float toX, float toY) {
		moveFinger(view, fromX, fromY, toX, toY, 20, 40);
		settle();
	}

	/** down at the start, a move every stepMillis in equal steps, up at the end */
	static void moveFinger(View view, float x0, float y0, float x1, float y1, int steps, long stepMillis) {
		long down = SystemClock.uptimeMillis();
		// All events share one downTime and their event times rise by stepMillis; from y 0 to 500
		// in 10 steps each move goes 50 px.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * stepMillis, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		// The up comes one step after the last move, at the end point.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + (steps + 1) * stepMillis, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** draws frames for a while (Robolectric draws none itself), so that scroll animations run to their end */
	protected void frames() {
		// A 1x1 bitmap suffices: the drawing is wanted only to run the views' draw work; 30 rounds
		// advance 600 ms of looper time.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			agent.getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** a stroke across the signature pad */
	protected void sign() {
		View pad = view(R.id.signature_pad);
		long start = SystemClock.uptimeMillis();
		// The stroke goes from (20,20) through five moves to (170,70), then up at (180,70), timed
		// over 120 ms.
		pad.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 5; i++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 30, 20 + i * 10, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, 180, 70, 0));
		settle();
	}

	/** WeChat answers the pay request: its entry activity starts and hands the answer on */
	protected void deliverWechatResult() {
		// The intent built by the pay API carries the answer; WXPayEntryActivity is started with
		// it as its own activity.
		Intent intent = WXAPIFactory.deliverPayResult(app);
		Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
		settle();
	}

	// ---- the camera and the phone's providers ----

	/** the picture the camera takes, the album gives and the server keeps: the app's default photo */
	static byte[] png() {
		try {
			// The path is relative to the working directory, so tests must run from the module's
			// root.
			return Files.readAllBytes(Paths.get("src/main/res/drawable/ic_photo_default.png"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** the camera: a picture where the page asked for it, and RESULT_OK (needs the MediaScanner set up) */
	protected void takePicture() throws IOException {
		// Takes the next activity started for a result; none started leaves shot null and the next
		// line throws.
		ShadowActivity.IntentForResult shot = shadowOf(agent).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the PNG to the path of EXTRA_OUTPUT, which holds only if that Uri is a file Uri,
		// as MediaScanner answers.
		Files.write(new File(out.getPath()).toPath(), png());
		// The result carries no data, as a camera does when it writes to EXTRA_OUTPUT.
		shadowOf(agent).receiveResult(shot.intent, Activity.RESULT_OK, null);
		settle();
	}

	/** the camera's picture, then the paper crop page's 确定 */
	protected void photograph() throws IOException {
		takePicture();
		// Asserts the crop page came up before its button is clicked.
		top(PaperCroper.class);
		click(R.id.cropSure);
	}

	/**
	 * the media scanner (authority "media"), which the platform asks for a content Uri of a camera's file output
	 * (targetSdkVersion &lt; 30): it answers with the file's own Uri, so the camera writes where the page asked
	 */
	public static class MediaScanner extends EmptyProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is taken as the file's path and answered as a file Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	/** a provider that holds nothing: the stand-ins override what they answer */
	public static class EmptyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// True reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A null cursor: no rows for any query.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
