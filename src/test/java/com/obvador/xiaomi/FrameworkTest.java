/*
 * Drives the app's own page stack, dialog handling and HTTP client through AppHarness. It checks
 * three things: how pages hand results back, how back presses unwind a dialog before its page, and
 * how encrypted requests are answered. Each test calls launch(), opens pages from agent or from
 * another page, and calls settle() before asserting on the top page, the dialog or the collected
 * answers.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.obvador.xiaomi.dialog.ConfirmDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.pages.MainGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Reply;
import stubserver.StubServer;

public class FrameworkTest extends AppHarness {

	/**
	 * Keeps the last result delivered to it; until onPagementResult runs the fields hold 0, 0 and
	 * null, so the assertions also prove that the callback fired.
	 */
	public static class Opener extends PageSingle {
		int code;
		int result;
		Bundle data;

		@Override
		public void onPagementResult(int requestCode, int resultCode, Bundle resultData) {
			code = requestCode;
			result = resultCode;
			data = resultData;
		}
	}

	public static class Child extends PageSingle {
	}

	@Test
	public void pagesStackResultsComeBackAndCloseAllReturnsToTheRoot() {
		launch();
		agent.startPagement(new PageIntent(agent, Opener.class));
		settle();
		Opener opener = top(Opener.class);
		// Request code 7 must come back unchanged in Opener.code once Child closes.
		opener.startPagementForResult(new PageIntent(opener, Child.class), 7);
		settle();
		Child child = top(Child.class);
		assertFalse("the page below is out of sight", opener.decorView.isShown());
		Bundle data = new Bundle();
		data.putBoolean("done", true);
		// The result is set before close(), so it travels with the close back to the opener.
		child.setResult(PageSingle.RESULT_OK, data);
		child.close();
		settle();
		assertSame(opener, top());
		assertEquals(7, opener.code);
		assertEquals(PageSingle.RESULT_OK, opener.result);
		assertTrue(opener.data.getBoolean("done"));

		opener.startPagement(new PageIntent(opener, Child.class));
		opener.startPagement(new PageIntent(opener, Child.class));
		settle();
		// Three pages sit above MainGroup here: Opener and two Child pages. closeAll() unwinds
		// every one of them.
		opener.closeAll();
		settle();
		assertEquals(1, agent.pagestack.size());
		assertTrue(agent.getTopInstance() instanceof MainGroup);
		assertEquals("one container child per page: the closed pages' views are gone", 1, agent.container.getChildCount());
	}

	@Test
	public void backHidesTheDialogFirstThenClosesThePage() {
		launch();
		agent.startPagement(new PageIntent(agent, Opener.class));
		settle();
		Opener opener = top(Opener.class);
		ConfirmDialog dialog = new ConfirmDialog(opener);
		dialog.setMessage("sure?");
		// show() runs twice, yet one back press below hides the dialog, so the repeat adds no
		// second entry above the page.
		dialog.show();
		dialog.show();
		settle();
		assertTrue(shows("sure?"));
		assertSame(dialog, opener.getTopDialog());

		back();
		assertFalse(shows("sure?"));
		assertSame(opener, top());
		back();
		assertTrue(agent.getTopInstance() instanceof MainGroup);
	}

	@Test
	public void safeRequestsGoEncryptedAndAnswerOnTheMainThreadUnlessCancelled() throws Exception {
		// Only safe requests are echoed; a plain one gets error 1, which would reach onErrorResult
		// and change the count checked below.
		StubServer.route("Probe", "echo", req -> {
			if (!req.safe) {
				return Reply.error(1, "plain");
			}
			// version is read from the request although the test sends only name, so the client
			// adds it, and the assertion compares it with App.getVersionName().
			return new JSONObject().put("name", req.str("name")).put("version", req.str("version"));
		});
		launch();
		final List<String> answers = new ArrayList<String>();
		HttpRequest.ResultListener listener = new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				// Checked inside the callback: answers must arrive on the main looper.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				answers.add(result);
			}

			@Override
			public void onErrorResult(String error) {
				answers.add("error");
			}
		};
		HttpRequest.getInstance().executePost(true, "https://api.shop.example/api.php?c=Probe&a=echo",
				new JSONObject().put("name", "小米"), listener);
		HttpSubtask cancelled = HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Probe&a=echo",
				new JSONObject().put("name", "x"), listener);
		// Cancelled before settle(), so its reply never reaches the listener and answers ends with
		// a single entry.
		cancelled.cancle();
		settle();
		assertEquals(1, answers.size());
		// The answer wraps the encrypted payload in safejson; decrypting it yields error_code and
		// the echoed data.
		JSONObject reply = new JSONObject(GatewayUtils.jsonDecrypt(new JSONObject(answers.get(0)).getString("safejson")));
		assertEquals(0, reply.getInt("error_code"));
		assertEquals("小米", reply.getJSONObject("data").getString("name"));
		assertEquals(App.getVersionName(), reply.getJSONObject("data").getString("version"));

		// With the server offline the error path runs and appends its marker at index 1.
		StubServer.setOnline(false);
		HttpRequest.getInstance().executePost(true, "http://api.shop.example/api.php?c=Probe&a=echo", new JSONObject(), listener);
		settle();
		assertEquals("error", answers.get(1));
	}
}
