/*
 * Drives the app's repayment screens under Robolectric against the stub server. Each test creates
 * a borrower or a credit-line user and places a loan or instalment orders through the stub APIs.
 * It then launches the app, pays through the payment stubs and checks the amounts shown against
 * figures worked out from principal, per-period fee and penalty. A payment succeeds only when
 * PayTask.setNextResult or WXAPIFactory.setNextPayResult is set before it; without that the page
 * reports a cancelled payment. borrower seeds a complete application with a bank card, pay runs
 * one PayTask repayment, and tapContaining and tap find shown text and click its nearest clickable
 * ancestor.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvador.xiaomi.pages.BillDetailsPage;
import com.obvador.xiaomi.pages.HistoryBillPage;
import com.obvador.xiaomi.pages.HistoryDetalPage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.IousBillPage;
import com.obvador.xiaomi.pages.IousBillsDetailPage;
import com.obvador.xiaomi.pages.MessageListPage;
import com.obvador.xiaomi.pages.MonthUnpaidPage;
import com.obvador.xiaomi.pages.PayStatusPage;
import com.obvador.xiaomi.pages.PaymentPage;
import com.obvador.xiaomi.pages.RepaymentRecordPage;
import com.obvador.xiaomi.pages.SchoolIousPage;
import com.obvador.xiaomi.pages.StageDetailsPage;
import com.obvador.xiaomi.pages.WebViewPage;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;

import stubserver.AccountApi;
import stubserver.BillApi;
import stubserver.CreditApi;
import stubserver.OrderApi;
import stubserver.ShopApi;
import stubserver.StubServer;
import stubserver.Users;

public class BillTest extends AppHarness {

	/**
	 * Goods ids passed to OrderApi.place, shared by the credit-line tests.
	 */
	static final int EARPHONES = 2, BACKPACK = 6;

	/** a loan of 1200 over 3 instalments: 400 and a fee of 12 each */
	@Test
	public void theLoanBillIsRepaidFromTheHomeButtonAfterTheChecksOfItsAmount() throws Exception {
		Users.User user = borrower();
		CreditApi.Loan loan = BillApi.lend(user, 1200, 3);
		launch();
		// With an open loan the home button turns into the repay button.
		assertEquals("还款", text(R.id.semilBttn));
		click(R.id.semilBttn);
		top(BillDetailsPage.class);
		BillApi.Period first = BillApi.loanBill(loan.loanid).periods.get(0);
		// 1200 is lent and nothing is paid yet; this period is 1200 / 3 = 400 plus a fee of 12, so
		// 412.
		assertEquals("1200.00", text(R.id.amountText));
		assertEquals("最后还款日" + day(first.due), text(R.id.dataText));
		assertEquals("0.00元", text(R.id.huanText));
		assertEquals("1/3期", text(R.id.stageText));
		assertEquals("412.00元", text(R.id.stageMoney));
		assertEquals("含服务费¥12.00", text(R.id.stageMessage));
		assertFalse("nothing paid off yet", view(R.id.billHistory).isShown());
		// Paying everything now would save the fees of the two later periods, 2 x 12 = 24.
		tapContaining("可省服务费¥24.00");

		click(R.id.repayBttn);
		top(PaymentPage.class);
		assertEquals("本期应还¥412.00", ((EditText) view(R.id.repayEdit)).getHint().toString());
		// An amount above this period's 412 is rejected as it is typed: the field is cleared and
		// the cap is shown.
		type(R.id.repayEdit, "500");
		assertEquals("", text(R.id.repayEdit));
		assertEquals("金额最大不超过412.00元", text(R.id.messageText));
		click(R.id.confirmBttn);
		assertEquals("请填写金额", toast());
		// This confirm has no pay result set, so it ends cancelled and records nothing.
		type(R.id.repayEdit, "412");
		click(R.id.confirmBttn);
		await(() -> "支付已取消".equals(toast()));
		assertEquals(0, first.paid, 0.001);

		// With 9000 set as PayTask's next result, the payment is expected to complete and settle
		// the period.
		PayTask.setNextResult("9000");
		click(R.id.confirmBttn);
		await(() -> top() instanceof PayStatusPage);
		assertEquals("您已还款412.00元", text(R.id.messageText));
		assertNotNull(first.settled);
		click(R.id.confirmBttn);
		top(BillDetailsPage.class);
		// Once this period is paid, the page shows the paid state and hides the due-date row.
		assertTrue("this month's is paid", shows("姿势优美  继续保持"));
		assertFalse(view(R.id.dataFrame).isShown());
		assertEquals("the loan goes on", 8, loan.status);
	}

	/** the same loan paid out 40 days ago: its first instalment is overdue */
	@Test
	public void anOverdueLoanBillShowsItsPenalty() throws Exception {
		CreditApi.Loan loan = BillApi.lend(borrower(), 1200, 3);
		// The time moves back 40 days; the long literal matters because 40 x 86400000 =
		// 3,456,000,000 overflows an int.
		loan.time = new Date(loan.time.getTime() - 40 * 86400000L);
		launch();
		click(R.id.semilBttn);
		top(BillDetailsPage.class);
		assertTrue(view(R.id.overdueText).isShown());
		// The penalty text must be a plus sign, a non-zero whole part, two decimals and the
		// penalty label.
		assertTrue(text(R.id.overdueText), text(R.id.overdueText).matches("\\+[1-9]\\d*\\.\\d\\d\\(违约金\\)"));
	}

	@Test
	public void theLoanIsRepaidAheadByWechatFromTheMineTabAndItsHistoryAndScheduleStay() throws Exception {
		Users.User user = borrower();
		CreditApi.Loan loan = BillApi.lend(user, 1200, 3);
		launch();
		mine();
		// The mine tab shows this period's 412 as due.
		assertEquals("本期待还¥412.00", text(R.id.billText));
		click(R.id.billFrame);
		top(BillDetailsPage.class);
		click(R.id.stageFrame);
		top(StageDetailsPage.class);
		ListView rules = view(R.id.listView);
		// The schedule has three rows, none marked paid yet.
		assertEquals(3, rules.getAdapter().getCount());
		assertEquals("1/3期", text(rules.getChildAt(0), R.id.stageText));
		assertEquals("412.00元(含服务费12.00)", text(rules.getChildAt(0), R.id.moneyText));
		assertFalse(rules.getChildAt(0).findViewById(R.id.stageStatus).isShown());
		// The first ClickableSpan in the agreement text is invoked directly, and the opened page's
		// url extra is checked rather than the WebView.
		TextView agree = view(R.id.agreeText);
		((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(agree);
		settle();
		assertEquals("http://api.lender.example/agreement/fuwu.html", top(WebViewPage.class).getExtras().getString("url"));
		back();
		click(R.id.appBack);

		click(R.id.advanceBttn);
		top(PaymentPage.class);
		// Repaying ahead costs the 1200 principal plus only the current period's fee of 12; the
		// other two fees are waived.
		assertEquals("1212.00元", text(R.id.paymentValues));
		// Installing a package with that name makes the second method row usable; the first
		// confirm has no result set, ends cancelled and leaves the last period unpaid.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		ListView methods = view(R.id.listview);
		click(methods.getChildAt(1).findViewById(R.id.repayFrame));
		click(R.id.confirmBttn);
		deliverWechatResult();
		assertEquals("支付已取消", toast());
		assertEquals(0, BillApi.loanBill(loan.loanid).periods.get(2).paid, 0.001);
		// The second confirm is followed by a success result of 0, which leads to the status page.
		click(R.id.confirmBttn);
		WXAPIFactory.setNextPayResult(0);
		deliverWechatResult();
		top(PayStatusPage.class);
		assertEquals("您已还款1212.00元", text(R.id.messageText));
		click(R.id.confirmBttn);
		top(BillDetailsPage.class);
		assertTrue(shows("两不相欠，有需再见"));
		// With everything repaid, the stub no longer holds a loan for the user.
		assertNull("the loan is over", CreditApi.loan(user.id));

		click(R.id.billHistory);
		top(HistoryBillPage.class);
		ListView bills = view(R.id.listView);
		assertEquals(3, bills.getAdapter().getCount());
		// History lists the periods newest first.
		assertEquals("第3/3期", text(bills.getChildAt(0), R.id.stageText));
		assertEquals("已还清", text(bills.getChildAt(0), R.id.statusText));
		// A fresh server login makes the app's token stale, so opening a history row goes through
		// login first and then on to the row's detail page.
		Users.login(user);
		tapRow(bills, 0);
		top(LoginPage.class);
		type(R.id.phoneEdit, user.phone);
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		top(HistoryDetalPage.class);
		// The third period shows its 400 principal with no fee, since early repayment waived it;
		// the log names the method it was paid with.
		assertEquals("400.00", text(R.id.stageMoney));
		assertEquals("含服务费¥0.00", text(R.id.stageMessage));
		ListView log = view(R.id.listView);
		assertEquals("¥400.00", text(log.getChildAt(0), R.id.moneyText));
		assertEquals("微信支付", text(log.getChildAt(0), R.id.statusText));
		click(R.id.stageFrame);
		rules = view(R.id.listView);
		// The schedule now marks each of the three periods paid.
		for (int i = 0; i < 3; i++) {
			assertTrue(rules.getChildAt(i).findViewById(R.id.stageStatus).isShown());
		}
	}

	@Test
	public void aBillMessageOpensTheBillAsTheHomeButtonDoes() throws Exception {
		Users.User user = borrower();
		BillApi.lend(user, 1200, 3);
		// The message is given type 12 and is expected to open the bill page with topage 1, the
		// same page the home button opens.
		AccountApi.deliver(user.id, "账单已出", "本期应还412.00元", 12, "");
		launch();
		click(R.id.messageFrame);
		top(MessageListPage.class);
		tapRow(view(R.id.listView), 0);
		assertEquals(1, top(BillDetailsPage.class).getExtras().getInt("topage"));
		assertEquals("412.00元", text(R.id.stageMoney));
	}

	/** earphones: 399 over 6 instalments of 66.50 and a fee of 1.16 */
	@Test
	public void theIousHomeListsBillsByStateAndABillIsRepaidThenRepaidAhead() throws Exception {
		Users.User user = iousUser("13800000082");
		ShopApi.Order order = OrderApi.place(user, EARPHONES, true);
		ShopApi.Order cancelled = OrderApi.place(user, BACKPACK, true);
		// The second order's status is changed after it is placed, so it shows only under the
		// cancelled tab.
		cancelled.status = 11;
		launch();
		mine();
		click(R.id.iousFrame);
		top(SchoolIousPage.class);
		assertEquals("总额度3000.00元", text(R.id.allCredit));
		// The available credit is checked against the stub's own function rather than a fixed
		// number.
		assertEquals(money(ShopApi.availableCredit.applyAsDouble(user)), text(R.id.availableCredit));
		// This month's due is one period: 66.50 + 1.16 = 67.66.
		assertEquals("67.66", text(R.id.monthText));
		click(R.id.creditText);
		assertTrue(shows("您的可用额度=总额度-已用额度"));
		// The credit explanation is closed through its delete area.
		tap(agent.findViewById(R.id.areaDelete));
		assertFalse(shows("您的可用额度=总额度-已用额度"));

		click(R.id.iousFrame);
		top(IousBillPage.class);
		ListView list = view(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		// Left on the earphones: 6 x 67.66 = 405.96.
		assertEquals("¥405.96", text(list.getChildAt(0), R.id.statuText));
		click(R.id.cancleFrame);
		assertEquals("已取消", text(list.getChildAt(0), R.id.statuText));
		assertEquals(cancelled.goodsName, text(list.getChildAt(0), R.id.titleText));
		click(R.id.payoffFrame);
		assertEquals("暂无已还清的商品哦", text(R.id.nullText));
		click(R.id.repaymentFrame);
		tapRow(list, 0);
		top(IousBillsDetailPage.class);
		assertEquals(order.orderSn, text(R.id.orderId));
		assertEquals("¥67.66x6期", text(R.id.productPrice));
		assertEquals("¥405.96", text(R.id.hasPay));
		// The plan shows three periods until it is expanded to all six; the first is due and the
		// second is not billed yet.
		ListView plan = view(R.id.btlistView);
		assertEquals(3, plan.getAdapter().getCount());
		click(R.id.btMore);
		assertEquals(6, plan.getAdapter().getCount());
		assertEquals("本期待还", text(plan.getChildAt(0), R.id.messageText));
		assertEquals("未出账", text(plan.getChildAt(1), R.id.messageText));
		// Repaying now saves the fees of the other five periods: 5 x 1.16 = 5.80.
		tapContaining("可省服务费¥5.80");

		click(R.id.confirmBttn);
		top(PaymentPage.class);
		assertEquals("应还款67.66元", ((EditText) view(R.id.repayEdit)).getHint().toString());
		// 100 is above the 67.66 due, so confirm refuses it.
		type(R.id.repayEdit, "100");
		click(R.id.confirmBttn);
		assertEquals("还款金额不能大于应还金额67.66元", toast());
		pay("67.66");
		top(IousBillPage.class);
		// After one period, 405.96 - 67.66 = 338.30 remains.
		assertEquals("¥338.30", text(list.getChildAt(0), R.id.statuText));

		tapRow(list, 0);
		assertEquals("¥67.66", text(R.id.hadPay));
		assertEquals("已还清", text(((ListView) view(R.id.btlistView)).getChildAt(0), R.id.messageText));
		assertEquals("支付宝", text(((ListView) view(R.id.jllistView)).getChildAt(0), R.id.messageText));
		click(R.id.advanceBttn);
		// Repaying ahead costs only the five remaining principals, 5 x 66.50 = 332.50, and the
		// last period's fee becomes zero.
		assertEquals("332.50元", text(R.id.paymentValues));
		pay(null);
		top(IousBillPage.class);
		assertEquals("暂无还款中的商品哦", text(R.id.nullText));
		click(R.id.payoffFrame);
		assertEquals("已还清", text(list.getChildAt(0), R.id.statuText));
		assertEquals(0, BillApi.orderBill(order.id).periods.get(5).fee, 0.001);

		click(R.id.appBack);
		top(SchoolIousPage.class);
		// Nothing is due this month once all of it is repaid.
		assertEquals("0.00", text(R.id.monthText));
		click(R.id.recordFrame);
		top(RepaymentRecordPage.class);
		ListView records = view(R.id.listview);
		// Records are listed newest first, and amounts appear in Java's plain double form, so
		// 332.5 has one decimal.
		assertEquals(2, records.getAdapter().getCount());
		assertEquals("¥332.5", text(records.getChildAt(0), R.id.moneyText));
		assertEquals("¥67.66", text(records.getChildAt(1), R.id.moneyText));
	}

	/** the earphones' first instalment is overdue, the second due; the backpack's first due (66.33 + 0.66) */
	@Test
	public void thisMonthsAmountWithItsPenaltyIsRepaidInPartThenAllAhead() throws Exception {
		Users.User user = iousUser("13800000082");
		// The earphones order is backdated 40 days through its addTime string, which makes its
		// first period overdue and its second due.
		ShopApi.Order late = OrderApi.place(user, EARPHONES, true);
		Calendar placed = Calendar.getInstance();
		placed.add(Calendar.DAY_OF_MONTH, -40);
		late.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(placed.getTime());
		ShopApi.Order order = OrderApi.place(user, BACKPACK, true);
		launch();
		mine();
		click(R.id.iousFrame);
		click(R.id.monthFrame);
		top(MonthUnpaidPage.class);
		Date due = BillApi.orderBill(late.id).periods.get(0).due;
		// Whole days from the first due date to today's midnight; the rounding absorbs a
		// difference that is not an exact multiple of 24 hours.
		long days = Math.round((today().getTime() - due.getTime()) / 86400000.0);
		// The penalty is 0.1% of the 67.66 period per day, rounded to cents: 10 days gives 0.6766,
		// shown as 0.68.
		double fine = Math.round(67.66 * 0.001 * days * 100) / 100.0;
		ListView list = view(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// The overdue row holds both due earphones periods, 2 x 67.66 = 135.32, plus the penalty;
		// the backpack row holds its first period, 66.33 + 0.66 = 66.99.
		assertEquals("¥135.32+" + money(fine), text(list.getChildAt(0), R.id.titleText));
		assertEquals("已逾期" + days + "天", text(list.getChildAt(0), R.id.statuText));
		assertEquals("¥66.99", text(list.getChildAt(1), R.id.titleText));
		assertEquals("还款日" + day(BillApi.orderBill(order.id).periods.get(0).due), text(list.getChildAt(1), R.id.statuText));
		double total = 135.32 + fine + 66.99;
		// The page total is compared in float's string form; for example 135.32 + 0.68 + 66.99
		// reads 202.99.
		assertEquals(String.valueOf((float) total), text(R.id.avaliableCredit));
		tapContaining("全部提前还款可省服务费¥5.96");

		tapRow(list, 0);
		top(IousBillsDetailPage.class);
		ListView plan = view(R.id.btlistView);
		assertEquals("¥67.66+" + money(fine), text(plan.getChildAt(0), R.id.accountText));
		click(R.id.appBack);

		click(R.id.repaymentBttn);
		top(PaymentPage.class);
		type(R.id.repayEdit, "300");
		click(R.id.confirmBttn);
		assertEquals("还款金额不能大于应还金额" + money(total) + "元", toast());
		// A part payment of 100 goes to the overdue amount first, so the late order's first period
		// must be settled.
		pay("100");
		top(MonthUnpaidPage.class);
		assertEquals(String.valueOf((float) (total - 100)), text(R.id.avaliableCredit));
		assertNotNull("the overdue one is paid first", BillApi.orderBill(late.id).periods.get(0).settled);

		click(R.id.advanceBttn);
		// Repaying ahead costs what is left this month plus the principals of the periods not yet
		// due, without their fees.
		assertEquals(money(total - 100 + 4 * 66.50 + 66.33 + 66.34) + "元", text(R.id.paymentValues));
		pay(null);
		top(MonthUnpaidPage.class);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(view(R.id.repaymentFrame).isShown());
		// Two payments were made, so there are two records.
		assertEquals(2, BillApi.records(user.id).size());
	}

	@Test
	public void repaymentRecordsArePaged() throws Exception {
		Users.User user = iousUser("13800000082");
		ShopApi.Order order = OrderApi.place(user, EARPHONES, true);
		launch();
		mine();
		click(R.id.iousFrame);
		click(R.id.recordFrame);
		top(RepaymentRecordPage.class);
		// With no repayments, the record page shows its empty text.
		assertEquals("暂无还款记录", text(R.id.nullText));
		click(R.id.appBack);

		// Eleven repayments of 1 to 11 give a first page of ten with the newest (11) first, and
		// one more on the next page.
		for (int i = 1; i <= 11; i++) {
			BillApi.repay(user, order.id, i);
		}
		click(R.id.recordFrame);
		ListView list = view(R.id.listview);
		assertEquals(10, list.getAdapter().getCount());
		// Record amounts print as plain doubles, so 11 shows as 11.0.
		assertEquals("¥11.0", text(list.getChildAt(0), R.id.moneyText));
		assertEquals("还款", text(list.getChildAt(0), R.id.titleText));
		list.setSelection(9);
		settle();
		// The drag ends past the top edge, at -200, to pull up for more.
		drag(view(R.id.freshLayout), 100, 200, 100, -200);
		assertEquals(11, list.getAdapter().getCount());
	}

	// ---- steps ----

	/** a logged-in user whose basic information and bank card the server holds (a loan may be applied for) */
	Users.User borrower() throws Exception {
		// The logged-in user's application gets a name, a school, three ID images and two
		// contacts.
		Users.User user = login("13800000081");
		CreditApi.Apply apply = CreditApi.apply(user.id);
		apply.realname = "张三";
		apply.schoolid = 4;
		apply.idFront = StubServer.imageUrl("front");
		apply.idBack = StubServer.imageUrl("back");
		apply.studentCard = StubServer.imageUrl("student");
		// org.json's lenient parser accepts the unquoted keys and single quotes.
		apply.contacts = new JSONArray("[{relate:'',name:'张建国',phone:'13900139000'},{relate:'紧急联系人',name:'王五',phone:'13800138000'}]");
		// The card is added to the user's cards, and the application points to it by its id of 7.
		CreditApi.Card card = new CreditApi.Card();
		card.id = 7;
		card.banknumber = "6222020200112233445";
		card.bank = "中国工商银行";
		CreditApi.cards(user.id).add(card);
		apply.bankid = card.id;
		return user;
	}

	/** types the amount (null: the page shows it), pays by Alipay and leaves the pay status page */
	void pay(String amount) {
		// A null amount types nothing, for pages that fill in the amount themselves.
		if (amount != null) {
			type(R.id.repayEdit, amount);
		}
		// The result is set before every confirm; the second confirm leaves the status page.
		PayTask.setNextResult("9000");
		click(R.id.confirmBttn);
		await(() -> top() instanceof PayStatusPage);
		click(R.id.confirmBttn);
	}

	/** a tap on the first shown view whose text contains the text (a dialog's too): on it or on its clickable parent */
	void tapContaining(String text) {
		// findViewsWithText takes an ArrayList, hence the concrete list and the cast.
		List<View> found = new java.util.ArrayList<View>();
		// Searches the activity's whole window for views containing the text; hidden matches are
		// skipped, the first shown one is tapped, and the test fails if none is shown.
		agent.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown()) {
				tap(view);
				return;
			}
		}
		fail("not shown: " + text);
	}

	void tap(View view) {
		// Climbs from the view through its View parents to the first one with a click listener. A
		// view whose parent is an AdapterView is skipped, so the climb goes past a list row. The
		// test fails if the root is passed.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
				click(v);
				return;
			}
		}
		fail("nothing to tap at " + view);
	}

	static Date today() {
		// Midnight today in the default zone, the base for counting overdue days.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}

	static String day(Date date) {
		// Formats a date in the default zone in the form the pages use for due dates.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	static String money(double value) {
		// Locale.ROOT keeps a dot as the separator whatever the default locale is, so 332.5 gives
		// 332.50.
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
