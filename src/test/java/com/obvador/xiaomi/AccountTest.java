/*
 * Drives the app's account screens end to end under Robolectric against an in-process stub server.
 * Each test seeds users, SMS codes, messages or settings through the stubserver classes, launches
 * the app through AppHarness and works the pages by view id. It then checks both what the screens
 * show and what the stub recorded. Server and app state are compared directly, for example the
 * token in Users against app.getUserToken(). Users.login on a user the app already holds gives
 * that user a new token, which several tests use to make the app's copy stale. SMS codes are read
 * back with Users.lastCode, so the press that sends a code must come first.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.pages.AboutUsPage;
import com.obvador.xiaomi.pages.AdvicePage;
import com.obvador.xiaomi.pages.BackgroundPage;
import com.obvador.xiaomi.pages.CouponListPage;
import com.obvador.xiaomi.pages.FeedBackPage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.MainFourthPage;
import com.obvador.xiaomi.pages.MessageListPage;
import com.obvador.xiaomi.pages.ModifyPhonePage;
import com.obvador.xiaomi.pages.MyInfoPage;
import com.obvador.xiaomi.pages.MyPartTimePage;
import com.obvador.xiaomi.pages.PasswordGetbackPage;
import com.obvador.xiaomi.pages.PasswordModifyPage;
import com.obvador.xiaomi.pages.PasswordResetPage;
import com.obvador.xiaomi.pages.PasswordSetPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.RegisterPage;
import com.obvador.xiaomi.pages.SettingPage;
import com.obvador.xiaomi.pages.WebViewPage;
import com.obvador.xiaomi.tools.ImageCroper;
import com.obvador.xiaomi.widget.SwipeLayout;
import com.obvador.xiaomi.widget.SwitchButton;
import com.obvador.xiaomi.widget.UiPagerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountApi;
import stubserver.CreditApi;
import stubserver.StubServer;
import stubserver.Users;

public class AccountTest extends AppHarness {

	/**
	 * Eleven digits; the login test types only the first ten to get the format error.
	 */
	static final String PHONE = "13800001111";

	/** a 4-digit code other than the one sent */
	static String wrong(String code) {
		// Adds one and wraps within four zero-padded digits, so the result differs from any
		// four-digit numeric code: "0042" gives "0043" and "9999" gives "0000".
		return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
	}

	void tap(View view) {
		// A press and release at the view's centre, made as a drag of zero length so it goes
		// through the view's own touch handling; the settings test toggles the SwitchButton this
		// way.
		dragSlowly(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** the picture the camera took (or the album gave) goes through the crop page and is uploaded */
	void cropAndUpload() {
		// Needs a picture already delivered to the page; callers check the upload's outcome
		// themselves.
		top(ImageCroper.class);
		click(R.id.cropSure);
	}

	@Test
	public void loginFromTheMineTabChecksTheFieldsAndGivesANewToken() {
		// A server login before the app's own login records a token, so the later assertNotEquals
		// shows the app's login was given a new one.
		Users.User user = Users.create(PHONE, "abc123");
		String oldToken = Users.login(user);
		launch();
		mine();
		// Logged out, the mine tab shows the login prompt in place of the profile block and hides
		// the bill line.
		assertTrue(view(R.id.noLogin).isShown());
		assertFalse(view(R.id.hasLogin).isShown());
		assertFalse(view(R.id.billText).isShown());
		// While logged out, the settings row also leads to the login page.
		click(R.id.settingFrame);
		top(LoginPage.class);
		back();
		click(R.id.noLogin);
		top(LoginPage.class);

		// One message per press, in order: empty phone, a ten-digit phone, empty password, a
		// three-character password below the six-to-sixteen range, then a wrong password. The
		// server rejects that last one, the page shows it in its message text rather than as a
		// toast, and no token is kept.
		click(R.id.loginBttn);
		assertEquals("请输入手机号", toast());
		type(R.id.phoneEdit, "1380000111");
		click(R.id.loginBttn);
		assertEquals("手机号格式不正确", toast());
		type(R.id.phoneEdit, PHONE);
		click(R.id.loginBttn);
		assertEquals("请输入密码", toast());
		type(R.id.passwordEdit, "abc");
		click(R.id.loginBttn);
		assertEquals("密码是6-16位", toast());
		type(R.id.passwordEdit, "abc124");
		click(R.id.loginBttn);
		assertEquals("手机号或密码错误", ((TextView) view(R.id.messageText)).getText().toString());
		assertNull(app.getUserToken());

		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		top(MainFourthPage.class);
		// After the right password the app holds the server's current token and the stored
		// password is empty.
		assertNotEquals(oldToken, user.token);
		assertEquals(user.token, app.getUserToken().getToken());
		assertEquals(PHONE, app.getLoginId());
		assertEquals("the password stays off the phone", "", app.getLoginPSW());
		assertTrue(view(R.id.hasLogin).isShown());
		assertFalse(view(R.id.noLogin).isShown());
		assertEquals(PHONE, ((TextView) view(R.id.userhone)).getText().toString());
		// The texts a freshly created user with no bill, credit line or organisation is expected
		// to show.
		assertEquals("暂无账单", ((TextView) view(R.id.billText)).getText().toString());
		assertEquals("未开通", ((TextView) view(R.id.iousText)).getText().toString());
		assertEquals("未连接组织", ((TextView) view(R.id.nameStatus)).getText().toString());

		// With no basic information submitted, the quota row only gives a toast and opens no page.
		click(R.id.quotaFrame);
		assertEquals("您还未提交基本资料", toast());
		// rows and pages are paired by index; each row must open its page, and back must return to
		// the mine tab before the next row is tried.
		int[] rows = {R.id.iousFrame, R.id.partTimeFrame, R.id.couponFrame, R.id.aboutFrame};
		Class<?>[] pages = {PerfectInformationOne.class, MyPartTimePage.class, CouponListPage.class, AboutUsPage.class};
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			assertTrue(pages[i].isInstance(top()));
			back();
			top(MainFourthPage.class);
		}
	}

	@Test
	public void anExpiredTokenSendsTheUserToLogin() {
		// login(PHONE) leaves the app holding a token; the second server login replaces it, so the
		// launch meets a stale token and must end on the login page with the token cleared.
		Users.User user = login(PHONE);
		Users.login(user);
		launch();
		top(LoginPage.class);
		assertEquals("登录已失效，请重新登录", toast());
		assertNull(app.getUserToken());
		// Backing out of the login page lands on the main page, logged out.
		back();
		mine();
		assertTrue(view(R.id.noLogin).isShown());

		click(R.id.noLogin);
		type(R.id.phoneEdit, PHONE);
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		click(R.id.ownFrame);
		top(MyInfoPage.class);
		// The token goes stale again mid-session, so the nickname save must be refused, the user
		// sent to login, and the nickname left unchanged on the server.
		Users.login(user);
		click(R.id.nichengText);
		TextView nickname = view(R.id.nichengEdit);
		nickname.setText("小明");
		nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		top(LoginPage.class);
		assertEquals("登录已失效，请重新登录", toast());
		assertNull(app.getUserToken());
		assertEquals("", user.nickname);

		// Only the password is typed, so the login page must keep the phone; after login the app
		// returns to the profile page it was sent from.
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		top(MyInfoPage.class);
		assertEquals(user.token, app.getUserToken().getToken());
	}

	@Test
	public void registerWithAnSmsCodeAfterReadingTheAgreement() {
		launch();
		mine();
		click(R.id.noLogin);
		click(R.id.registerText);
		top(RegisterPage.class);
		type(R.id.phoneEdit, "123");
		// A three-digit phone is refused before any code is sent.
		click(R.id.codeBttn);
		assertEquals("手机号格式不正确", toast());
		type(R.id.phoneEdit, PHONE);
		click(R.id.codeBttn);
		// The stub keeps the last code sent to a number; the code has four digits and the button
		// stays disabled after sending.
		String code = Users.lastCode(PHONE);
		assertEquals(4, code.length());
		assertFalse(view(R.id.codeBttn).isEnabled());

		// The agreement link is a ClickableSpan inside the text, so the test calls the first
		// span's onClick itself and settles to let the page open.
		TextView agree = view(R.id.agreeText);
		((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(agree);
		settle();
		top(WebViewPage.class);
		assertEquals("《用户服务协议》", ((TextView) view(R.id.appTitle)).getText().toString());
		assertEquals("https://api.lendapp.example/index.php?s=/Home/Xieyi/protoco.html",
				shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
		click(R.id.appBack);
		top(RegisterPage.class);

		// Confirm stays disabled until the agreement box is ticked, even with code and password
		// filled; a wrong code must then create no user.
		type(R.id.codeEdit, wrong(code));
		type(R.id.pwdEdit, "pass1234");
		assertFalse("the agreement is not ticked yet", view(R.id.confirmBttn).isEnabled());
		click(R.id.agreeImage);
		click(R.id.confirmBttn);
		assertEquals("验证码错误或已失效", toast());
		assertNull(Users.byPhone(PHONE));

		// With the right code the account exists with the typed password, and the app holds its
		// token.
		type(R.id.codeEdit, code);
		click(R.id.confirmBttn);
		top(MainFourthPage.class);
		Users.User user = Users.byPhone(PHONE);
		assertEquals("pass1234", user.password);
		assertEquals(user.token, app.getUserToken().getToken());
		assertEquals(PHONE, ((TextView) view(R.id.userhone)).getText().toString());
	}

	@Test
	public void resetTheLoginPasswordBySmsAndTheOldOneStopsWorking() {
		// The user exists only on the server; the app starts logged out.
		Users.create(PHONE, "abc123");
		launch();
		mine();
		click(R.id.noLogin);
		click(R.id.forgetText);
		top(PasswordResetPage.class);
		type(R.id.phoneEdit, PHONE);
		click(R.id.codeBttn);
		// The code is read after the press that sends it.
		type(R.id.codeEdit, Users.lastCode(PHONE));
		type(R.id.pwdEdit, "newpass1");
		click(R.id.commitBttn);
		assertEquals("密码重置成功，请用新密码登录", toast());
		top(LoginPage.class);

		// After the reset the old password must fail and the new one succeed.
		type(R.id.phoneEdit, PHONE);
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		assertEquals("手机号或密码错误", ((TextView) view(R.id.messageText)).getText().toString());
		type(R.id.passwordEdit, "newpass1");
		click(R.id.loginBttn);
		top(MainFourthPage.class);
		assertNotNull(app.getUserToken());
	}

	@Test
	public void theTradePasswordIsSetThenChanged() {
		Users.User user = login(PHONE);
		launch();
		mine();
		click(R.id.ownFrame);
		// A user without a trade password sees the set label on this row; once one is set, the
		// same row shows the modify label.
		assertEquals("设置交易密码", ((TextView) view(R.id.payPsdText)).getText().toString());
		click(R.id.payPsdFrame);
		top(PasswordSetPage.class);
		// Entries that differ disable confirm and show the mismatch message while typing, with no
		// press.
		type(R.id.setEdit, "123456");
		type(R.id.setaginEdit, "123465");
		assertFalse(view(R.id.confirmBttn).isEnabled());
		assertEquals("两次密码输入不一致", ((TextView) view(R.id.messageText)).getText().toString());
		type(R.id.setaginEdit, "123456");
		click(R.id.confirmBttn);
		top(MyInfoPage.class);
		assertEquals("123456", user.tradePassword);
		assertEquals("修改交易密码", ((TextView) view(R.id.payPsdText)).getText().toString());

		click(R.id.payPsdFrame);
		top(PasswordModifyPage.class);
		// The old password is checked as it is typed, so a wrong one shows a message with no
		// press.
		type(R.id.oldPwd, "654321");
		assertEquals("您输入的旧密码不正确", ((TextView) view(R.id.oldMessage)).getText().toString());
		type(R.id.oldPwd, "123456");
		type(R.id.newOnePwd, "888999");
		type(R.id.newTwoPwd, "888999");
		click(R.id.commitBttn);
		assertEquals("交易密码修改成功", toast());
		top(MyInfoPage.class);
		assertEquals("888999", user.tradePassword);
	}

	@Test
	public void theTradePasswordIsRecoveredWithTheIdentityAndAnSmsCode() {
		Users.User user = login(PHONE);
		// The trade password and identity are written straight onto the stub objects;
		// CreditApi.apply(user.id) is called twice, and both writes must reach the same record.
		user.tradePassword = "123456";
		CreditApi.apply(user.id).realname = "张三";
		CreditApi.apply(user.id).idcardnumber = "11010519491231002X";
		launch();
		// The recovery page is started directly on the agent, not reached through the tabs.
		agent.startPagement(new PageIntent(agent, PasswordGetbackPage.class));
		settle();
		type(R.id.nameEdit, "张三");
		// An ID number that differs from the stored one in its last character fails before any
		// code is sent. The lowercase x then passes, so the check ignores the case of that letter.
		type(R.id.numEdit, "110105194912310021");
		click(R.id.codeBttn);
		assertEquals("身份验证未通过", toast());
		type(R.id.numEdit, "11010519491231002x");
		click(R.id.codeBttn);
		String code = Users.lastCode(PHONE);
		// A name changed after the code was sent must still fail at commit, so the name is checked
		// again together with the code.
		type(R.id.nameEdit, "李四");
		type(R.id.codeEdit, code);
		click(R.id.commitBttn);
		assertEquals("姓名或身份证号与认证信息不符", toast());
		type(R.id.nameEdit, "张三");
		type(R.id.codeEdit, code);
		// Passing the checks leads to the set page; saving there returns to the recovery page and
		// writes the new trade password.
		click(R.id.commitBttn);
		top(PasswordSetPage.class);
		type(R.id.setEdit, "246810");
		type(R.id.setaginEdit, "246810");
		click(R.id.confirmBttn);
		top(PasswordGetbackPage.class);
		assertEquals("246810", user.tradePassword);
	}

	@Test
	public void theBoundPhoneChangesWithAnSmsCode() {
		Users.User user = login(PHONE);
		launch();
		mine();
		click(R.id.userImage);
		click(R.id.mobileFrame);
		top(ModifyPhonePage.class);
		// A four-digit number is refused before any code is sent.
		type(R.id.phoneEdit, "2345");
		click(R.id.codeBttn);
		assertEquals("手机号格式不正确", toast());
		type(R.id.phoneEdit, "13900002222");
		click(R.id.codeBttn);
		// The wrong code is derived from the code sent to the new number, so it must be rejected.
		type(R.id.codeEdit, wrong(Users.lastCode("13900002222")));
		click(R.id.confirmBttn);
		assertEquals("验证码错误或已失效", toast());
		type(R.id.codeEdit, Users.lastCode("13900002222"));
		click(R.id.confirmBttn);
		// On success the server moves the account to the new number and frees the old one; a
		// dialog stays up until its positive button is pressed.
		assertTrue(shows("下次直接用新手机号登陆，密码不变"));
		assertEquals("13900002222", user.phone);
		assertNull(Users.byPhone(PHONE));
		click(agent.container.findViewById(R.id.positiveBttn));
		top(MyInfoPage.class);
		assertFalse(shows("下次直接用新手机号登陆"));
	}

	@Test
	public void theProfileChangesItsAvatarFromTheAlbumAndItsNickname() throws Exception {
		Users.User user = login(PHONE);
		launch();
		mine();
		click(R.id.userImage);
		top(MyInfoPage.class);
		// Without basic information the bank card row only gives a toast; the login password row
		// opens the reset page.
		click(R.id.backCardFrame);
		assertEquals("请完善基本信息", toast());
		click(R.id.loginPsdFrame);
		top(PasswordResetPage.class);
		back();

		// The picture sheet closes once the album is chosen, and the page starts a pick activity
		// for its result.
		click(R.id.headFrame);
		assertTrue(shows("从相册选择"));
		click(agent.container.findViewById(R.id.albumLayout));
		assertFalse(shows("从相册选择"));
		ShadowActivity.IntentForResult pick = shadowOf(agent).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// Robolectric serves the picked content URI from a stream of PNG bytes, and the pick
		// result then carries that URI so the crop page can read it.
		shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
		shadowOf(agent).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		settle();
		cropAndUpload();
		top(MyInfoPage.class);
		// The toast goes into the failure message so an upload error shows why; the stub must hold
		// bytes for the new photo URL, and the app's token must carry it.
		assertTrue(toast() + " " + user.photo, user.photo.startsWith("http://img.lakalaec.com/upload/"));
		assertTrue(StubServer.upload(user.photo).length > 0);
		assertEquals(user.photo, app.getUserToken().getUserphoto());

		// The nickname is committed by the IME done action rather than by a button; afterwards the
		// mine tab shows the nickname in place of the phone.
		click(R.id.nichengText);
		TextView nickname = view(R.id.nichengEdit);
		nickname.setText("小明");
		nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals("昵称修改成功", toast());
		assertEquals("小明", user.nickname);
		assertEquals("小明", ((TextView) view(R.id.nichengText)).getText().toString());
		back();
		assertEquals("小明", ((TextView) view(R.id.userhone)).getText().toString());
	}

	@Test
	public void theBackgroundComesFromTheCameraOrGoesBackToTheDefault() throws Exception {
		Users.User user = login(PHONE);
		launch();
		mine();
		click(R.id.ownFrame);
		click(R.id.backgFrame);
		top(BackgroundPage.class);
		// The camera step needs a provider for the "media" authority, so MediaScanner is
		// registered before the camera row is pressed.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		click(R.id.cameraFrame);
		takePicture();
		cropAndUpload();
		assertEquals("背景设置成功", toast());
		top(MainFourthPage.class);
		// The uploaded background is held by the stub and copied into the app's token.
		assertTrue(StubServer.upload(user.background).length > 0);
		assertEquals(user.background, app.getUserToken().getUserbackg());

		click(R.id.ownFrame);
		click(R.id.backgFrame);
		// Restoring the default clears the background to an empty string on both sides.
		click(R.id.defaultFrame);
		assertEquals("已恢复默认背景", toast());
		top(MainFourthPage.class);
		assertEquals("", user.background);
		assertEquals("", app.getUserToken().getUserbackg());
	}

	@Test
	public void settingsSaveThePushSwitchAndThePartTimePreferences() {
		Users.User user = login(PHONE);
		launch();
		mine();
		click(R.id.settingFrame);
		top(SettingPage.class);
		// The push switch starts on, and a tap turns it off.
		SwitchButton push = view(R.id.jpushSwitch);
		assertTrue(push.getChecked());
		tap(push);
		assertFalse(push.getChecked());
		// One duration option and two dates are chosen. After saving, the stub's record must hold
		// the switch as 0, the duration flag as 1 and the chosen indexes as arrays.
		click(R.id.durationSwitch);
		click(R.id.checkTwo);
		click(R.id.dateSwitch);
		click(R.id.dateCheckSix);
		click(R.id.dateCheckEight);
		click(R.id.saveText);
		assertEquals("保存成功", toast());
		top(MainFourthPage.class);
		// Both the settings load and the save endpoint must have reached the stub over its secure
		// channel.
		assertTrue("over TLS", StubServer.secureCalls().contains("Index&settingPage") && StubServer.secureCalls().contains("Index&setting"));
		JSONObject saved = AccountApi.settings(user.id);
		assertEquals(0, saved.optInt("receive_message"));
		assertEquals(1, saved.optInt("parttime_hours"));
		assertEquals("[2]", saved.optJSONArray("parttime_hours_s").toString());
		assertEquals("[6,8]", saved.optJSONArray("parttime_date_s").toString());

		// Reopening the page must load the saved values back into the controls.
		click(R.id.settingFrame);
		assertFalse(((SwitchButton) view(R.id.jpushSwitch)).getChecked());
		assertTrue(((CheckBox) view(R.id.checkTwo)).isChecked());
		assertFalse(((CheckBox) view(R.id.checkOne)).isChecked());
		assertTrue(((CheckBox) view(R.id.dateCheckEight)).isChecked());
	}

	@Test
	public void settingsCallServiceClearTheCacheAndLogOut() throws Exception {
		login(PHONE);
		launch();
		mine();
		click(R.id.settingFrame);
		// The service row starts a dial intent for the hotline number rather than placing a call.
		click(R.id.customFrame);
		Intent dial = shadowOf(agent).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
		// With no such client installed, the share row shows an alert dialog that its button
		// dismisses.
		click(R.id.sinaFrame);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("您的手机暂未安装新浪客户端",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertmessage)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.alertBttn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A 2048-byte file is placed in the cache so the clear has something to remove. The size
		// text is polled until it reads zero, because the clear finishes later.
		File cached = new File(app.getCacheDir(), "old.txt");
		Files.write(cached.toPath(), new byte[2048]);
		top(SettingPage.class);
		click(R.id.cacheFrame);
		await(() -> "0 B".equals(((TextView) view(R.id.cacheText)).getText().toString()));
		assertFalse(cached.exists());

		// Logging out returns to the main page with no token and the login prompt shown.
		click(R.id.exitOut);
		top(MainFourthPage.class);
		assertNull(app.getUserToken());
		assertTrue(view(R.id.noLogin).isShown());
	}

	@Test
	public void feedbackIsSentFromAboutUsWithoutLogin() {
		// No login is made, so the stored feedback must carry userid 0.
		launch();
		mine();
		click(R.id.aboutFrame);
		top(AboutUsPage.class);
		assertTrue(shows("版本 "));
		click(R.id.opinionFrame);
		top(FeedBackPage.class);
		// An empty message is refused before sending.
		click(R.id.commitBttn);
		assertEquals("请填写建议", toast());
		type(R.id.messageEdit, "希望增加夜间模式");
		type(R.id.phoneEdit, "13800009999");
		click(R.id.commitBttn);
		assertEquals("感谢您的反馈", toast());
		top(AboutUsPage.class);
		JSONObject kept = AccountApi.feedback().get(0);
		assertEquals("希望增加夜间模式", kept.optString("content"));
		assertEquals("13800009999", kept.optString("phone"));
		assertEquals(0, kept.optInt("userid"));
		click(R.id.appBack);
		top(MainFourthPage.class);
	}

	@Test
	public void theAdviceTurnsItsTipsAndTheLastOneCloses() {
		launch();
		// The advice page is started directly; its pager holds tips that the button turns.
		agent.startPagement(new PageIntent(agent, AdvicePage.class));
		settle();
		UiPagerView pager = view(R.id.pagerView);
		// The first two presses turn to the next tip and keep the page on top; the third closes it
		// onto the first main page.
		for (int i = 0; i < 2; i++) {
			click(pager.getSelectedView().findViewById(R.id.adviceBttn));
			top(AdvicePage.class);
		}
		click(pager.getSelectedView().findViewById(R.id.adviceBttn));
		top(com.obvador.xiaomi.pages.MainFirstPage.class);
	}

	@Test
	public void messagesAndNoticesShowUnreadDotsAndPageWithPullAndLoadMore() {
		Users.User user = login(PHONE);
		// Twelve messages give one full page of ten and a second page of two.
		for (int i = 1; i <= 12; i++) {
			AccountApi.deliver(user.id, "消息" + i, "内容" + i, 0, "");
		}
		launch();
		click(R.id.messageFrame);
		top(MessageListPage.class);
		ListView list = view(R.id.listView);
		// The list shows the newest message first.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("消息12", titleAt(list, 0));
		assertTrue(view(R.id.messageImage).isShown());
		assertTrue(view(R.id.noticeIamge).isShown());

		// Scrolling to the last row and dragging up loads the next page; the oldest message ends
		// at position 11.
		list.setSelection(9);
		settle();
		View fresh = view(R.id.freshLayout);
		dragSlowly(fresh, 100, 300, 100, 20);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("消息1", titleAt(list, 11));

		// A pull down from the top reloads the first page, which drops back to ten rows with the
		// new message first.
		AccountApi.deliver(user.id, "消息13", "内容13", 0, "");
		list.setSelection(0);
		settle();
		dragSlowly(fresh, 100, 20, 100, 420);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("消息13", titleAt(list, 0));

		// The notice tab lists the three notices the stub holds.
		click(R.id.noticeFrame);
		assertTrue(view(R.id.noticeFrame).isSelected());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("分期购开学季", titleAt(list, 0));
	}

	@Test
	public void aTappedMessageIsReadAndOpensItsPageAndASwipeDeletesIt() {
		Users.User user = login(PHONE);
		// The second message has type 1 and a URL, so tapping it opens a web page; it is delivered
		// last and so listed first.
		AccountApi.deliver(user.id, "账单已出", "点击查看", 0, "");
		AccountApi.deliver(user.id, "活动", "点击查看活动", 1, "http://api.campus-shop.example/act.html");
		launch();
		// Unread messages show a dot on the home tab before the list is opened.
		assertTrue("the home tab's unread dot", view(R.id.noRead).isShown());
		click(R.id.messageFrame);
		ListView list = view(R.id.listView);
		assertEquals("活动", titleAt(list, 0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		top(WebViewPage.class);
		assertEquals("http://api.campus-shop.example/act.html", shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
		back();
		top(MessageListPage.class);
		// Returning marks the tapped row read by selecting its title; the other message stays
		// unread on the server and in the tab's dot.
		assertTrue(list.getChildAt(0).findViewById(R.id.titleText).isSelected());
		assertTrue("one message is still unread", view(R.id.messageImage).isShown());
		assertEquals(1, AccountApi.unread(user.id));

		View row = list.getChildAt(1);
		// A slow horizontal drag across the second row, from near its right edge to near its left,
		// opens its SwipeLayout and reveals the delete button.
		dragSlowly(list, row.getWidth() - 20, row.getTop() + row.getHeight() / 2f, 20, row.getTop() + row.getHeight() / 2f);
		assertTrue("the row slid open", ((SwipeLayout) list.getChildAt(1)).getScrollX() > 0);
		click(list.getChildAt(1).findViewById(R.id.deleteBtn));
		// Deleting the unread message leaves none unread, so both the tab dot and the home dot go
		// away.
		assertEquals("删除成功", toast());
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(view(R.id.messageImage).isShown());
		assertEquals(0, AccountApi.unread(user.id));
		back();
		assertFalse(view(R.id.noRead).isShown());
	}

	static String titleAt(ListView list, int position) {
		// Builds the row straight from the adapter with a null convertView, so rows off the screen
		// can be read too, such as position 11 of 12.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.titleText)).getText().toString();
	}
}
