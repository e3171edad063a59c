/*
 * Robolectric UI tests for shopping: search, brand listing and sorting, goods details and specs,
 * the checks before buying, placing and confirming an instalment order, addresses, the trade
 * password, Alipay and WeChat payment, coupons, and paying from My Orders. activeBuyers swaps
 * ShopApi's static credit functions for every test, and restoreCredit puts the saved ones back
 * afterwards, so a test may reassign iousStatus freely. The step methods chain: buyer logs in and
 * launches, openGoods opens a home row, placeOrder fills the instalment dialog, password sets the
 * trade digits, and orderToPay runs them all up to the PaymentPage.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvador.xiaomi.pages.AddAddressPage;
import com.obvador.xiaomi.pages.AddressListPage;
import com.obvador.xiaomi.pages.AuditStatePage;
import com.obvador.xiaomi.pages.CouponListPage;
import com.obvador.xiaomi.pages.ElectronSignPage;
import com.obvador.xiaomi.pages.GoodsDetailsPage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.ModifyAddressPage;
import com.obvador.xiaomi.pages.MyOrdersPage;
import com.obvador.xiaomi.pages.OrderFirmPage;
import com.obvador.xiaomi.pages.PasswordGetbackPage;
import com.obvador.xiaomi.pages.PasswordSetPage;
import com.obvador.xiaomi.pages.PayStatusPage;
import com.obvador.xiaomi.pages.PaymentPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.SearchGoodsPage;
import com.obvador.xiaomi.pages.SearchProductPage;
import com.obvador.xiaomi.pages.WebViewPage;
import com.obvador.xiaomi.widget.PagesLayout;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ShopApi;
import stubserver.StubServer;
import stubserver.Users;

public class ShopTest extends AppHarness {

	static final String PHONE = "13800000055";
	/**
	 * Trade password given to the buyer; the submit tests type it to pass and 654321 to fail.
	 */
	static final String TRADE = "123456";

	/**
	 * Originals of the stub's credit functions, saved before the swap and put back after each
	 * test.
	 */
	ToIntFunction<Users.User> iousStatus;
	ToDoubleFunction<Users.User> availableCredit;

	/** the credit part of the server is another's: here every buyer's IOU is active with 3000 to spend */
	@Before
	public void activeBuyers() {
		// Saving comes before the swap; in the other order the lambdas would be saved, and the
		// originals would be lost for later tests.
		iousStatus = ShopApi.iousStatus;
		availableCredit = ShopApi.availableCredit;
		ShopApi.iousStatus = user -> 3;
		// Available credit is worked out on each call from what the user has used, so after a 2950
		// order it reads 50.
		ShopApi.availableCredit = user -> 3000 - ShopApi.iousUsed(user);
	}

	@After
	public void restoreCredit() {
		ShopApi.iousStatus = iousStatus;
		ShopApi.availableCredit = availableCredit;
	}

	/**
	 * Search needs a word: an empty search only toasts. A match opens SearchGoodsPage and closes
	 * the search page, and the results bar keeps the word. A hot word searches directly. A word
	 * with no match shows the empty text, hides the sort bar and empties the adapter.
	 */
	@Test
	public void searchFromHomeByWordOrHotWordAndSearchAgainFromTheResults() {
		launch();
		click(R.id.searchImage);
		top(SearchProductPage.class);
		assertTrue(shows("跑步鞋"));
		click(R.id.searchBttn);
		assertEquals("请输入搜索内容", toast());
		type(R.id.searchWords, "耳机");
		click(R.id.searchBttn);
		top(SearchGoodsPage.class);
		// agent.pagestack holds the open pages; two means home plus results, with the search page
		// finished.
		assertEquals("the search page closed itself", 2, agent.pagestack.size());
		ListView list = view(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("无线蓝牙耳机 降噪版", text(list.getChildAt(0), R.id.goodsName));
		assertEquals("812人已购", text(list.getChildAt(0), R.id.saleNumber));
		assertEquals("the bar keeps the word searched", "耳机", text(R.id.searchText));

		click(R.id.searchText);
		top(SearchProductPage.class);
		// A hot word is tapped by its text, which searches without typing.
		tap("手机");
		top(SearchGoodsPage.class);
		assertEquals("智能手机 6.1英寸 双卡双待", text(list.getChildAt(0), R.id.goodsName));
		assertEquals(1, list.getAdapter().getCount());

		click(R.id.searchText);
		type(R.id.searchWords, "冰箱");
		click(R.id.searchBttn);
		assertEquals("没有搜索到相关商品", text(R.id.nullText));
		assertFalse(view(R.id.barLayout).isShown());
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * The first brand cell opens results sorted by promotion, with the first hot keyword in the
	 * bar since no word was given. Each sort frame toggles: the first price click puts ¥399.00
	 * first and the second puts ¥2999.00 first; sales go 356 then 812. A sales figure raised on
	 * the stub shows after a pull to refresh.
	 */
	@Test
	public void brandGoodsSortByPromotionPriceAndSalesAndRefresh() {
		launch();
		GridView brands = view(R.id.dailyView);
		click(brands.getChildAt(0));
		top(SearchGoodsPage.class);
		assertEquals("手机数码", text(R.id.titleText));
		assertEquals("no word: the first hot keyword", "手机", text(R.id.searchText));
		ListView list = view(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(view(R.id.promoteFrame).isSelected());
		assertEquals("热卖", text(list.getChildAt(0), R.id.saleStatus));
		assertEquals("¥2999.00", text(list.getChildAt(0), R.id.totalPrice));

		click(R.id.priceFrame);
		assertTrue(view(R.id.priceFrame).isSelected());
		assertEquals("¥399.00", text(list.getChildAt(0), R.id.totalPrice));
		click(R.id.priceFrame);
		assertEquals("¥2999.00", text(list.getChildAt(0), R.id.totalPrice));
		click(R.id.salesFrame);
		assertEquals("356人已购", text(list.getChildAt(0), R.id.saleNumber));
		click(R.id.salesFrame);
		assertEquals("812人已购", text(list.getChildAt(0), R.id.saleNumber));

		// Key 1 of ShopApi.sales is set to 1000; the slow downward drag reloads, and the assertion
		// expects the new count on the top row.
		ShopApi.sales.put(1, 1000);
		dragSlowly(view(R.id.freshLayout), 100, 20, 100, 420);
		assertEquals("1000人已购", text(list.getChildAt(0), R.id.saleNumber));

		// tapRow opens the second row, which the next assertion expects to be the earphones.
		tapRow(list, 1);
		top(GoodsDetailsPage.class);
		assertEquals("无线蓝牙耳机 降噪版", text(R.id.nameText));
	}

	/**
	 * The phone's page opens at 12 instalments. By the formula given below, that is 2999/12 +
	 * 0.5*(13/24)*2999/100 = 249.92 + 8.12 = 258.04. Picking a spec changes the price, and a stage
	 * picked after the seed data changes shows the new price. A failed spec load toasts and
	 * empties the groups, and swiping past the pictures moves the tab layout to the detail.
	 */
	@Test
	public void goodsDetailsPickInstalmentsAndSpecAndSwipeToTheDetail() throws Exception {
		launch();
		openGoods(0);
		assertEquals("智能手机 6.1英寸 双卡双待", text(R.id.nameText));
		assertEquals("¥2999.00", text(R.id.priceText));
		assertEquals("9.1折", text(R.id.loseText));
		assertEquals("原价￥3299", text(R.id.yuanJia));
		assertEquals("销量356笔", text(R.id.xiaoLiang));
		assertEquals("分期购机送手机壳", text(R.id.youMessage));
		assertEquals("有货", text(R.id.stockText));
		assertEquals("12期", text(R.id.stageText));
		assertEquals("¥258.04", text(R.id.payMonth));
		assertEquals(2, ((com.obvador.xiaomi.widget.UiPagerView) view(R.id.pagerView)).getAdapter().getCount());

		click(R.id.stageFrame);
		assertTrue(shows("3期"));
		// At 6 periods the sum is 2999/6 = 499.83 plus 0.5*(7/12)*29.99 = 8.75, giving 508.58, and
		// both stage labels change.
		tap("6期");
		assertEquals("6期", text(R.id.stageText));
		assertEquals("x6期", text(R.id.monthText));
		// 2999/6 + 0.5*(7/12)*2999/100
		assertEquals("¥508.58", text(R.id.payMonth));

		click(R.id.dataFrame);
		assertTrue(shown(R.id.lableBttn).isShown());
		assertEquals("¥2999.00", ((TextView) shown(R.id.goodsPrice)).getText().toString());
		// Picking the 128G spec updates the dialog price before confirming; the chosen 6-period
		// stage survives the confirm.
		tap("128G");
		assertEquals("¥3499.00", ((TextView) shown(R.id.goodsPrice)).getText().toString());
		click(shown(R.id.sureBttn));
		assertEquals("¥3499.00", text(R.id.priceText));
		assertTrue(text(R.id.dataText), text(R.id.dataText).contains("128G"));
		assertEquals("6期", text(R.id.stageText));

		// a price with cents is worked out as well
		StubServer.seed().getJSONArray("goods").getJSONObject(0).getJSONArray("goods_attr").getJSONObject(1).put("price", 3499.5);
		click(R.id.stageFrame);
		tap("3期");
		assertEquals("¥3499.50", text(R.id.priceText));
		click(R.id.stageFrame);
		tap("6期");
		assertEquals("6期", text(R.id.stageText));

		// a spec load that fails empties the shown groups
		StubServer.setOnline(false);
		// With the stub offline, the spec dialog still opens, toasts the network error and lists
		// no groups; the stub is put back online before the swipes.
		click(R.id.dataFrame);
		assertEquals("网络异常，请稍后重试", toast());
		assertEquals(0, ((ListView) shown(R.id.groupView)).getChildCount());
		StubServer.setOnline(true);
		back();

		// The tab layout's scroll shows which half is in view: 0 for the pictures and its own
		// width for the detail.
		PagesLayout tabs = view(R.id.tabLayout);
		View pager = view(R.id.pagerView);
		// The first leftward drag is taken by the two-picture pager, so the tabs stay at 0; the
		// second, from the last picture, scrolls them by one width.
		dragSlowly(pager, pager.getWidth() - 10, 50, 10, 50);
		assertEquals(0, tabs.getScrollX());
		dragSlowly(pager, pager.getWidth() - 10, 50, 10, 50);
		assertEquals(tabs.getWidth(), tabs.getScrollX());
		click(R.id.dataBack);
		assertEquals(0, tabs.getScrollX());
	}

	/**
	 * Buying is checked in turn. Without login the page opens LoginPage. IOU status 1 asks the
	 * buyer to activate; cancel closes the prompt and activate opens PerfectInformationOne. Status
	 * 2 opens AuditStatePage, and status 3 opens PasswordSetPage, because login() here, unlike
	 * buyer(), gives the user no trade password. No order is made, and the order dialog never
	 * appears.
	 */
	@Test
	public void buyingIsRefusedAsTheServerSaysBeforeTheOrderDialog() {
		launch();
		openGoods(0);
		click(R.id.fenBttn);
		top(LoginPage.class);
		back();

		login(PHONE);
		// Reassigning the static function mid-test is undone by restoreCredit.
		ShopApi.iousStatus = u -> 1;
		click(R.id.fenBttn);
		assertTrue(shows("童鞋，激活校米白条才能购物"));
		tap("算了");
		assertFalse(shows("童鞋，激活校米白条才能购物"));
		click(R.id.fenBttn);
		tap("激活");
		top(PerfectInformationOne.class);
		back();

		ShopApi.iousStatus = u -> 2;
		click(R.id.fenBttn);
		top(AuditStatePage.class);
		back();

		ShopApi.iousStatus = u -> 3;
		click(R.id.fenBttn);
		top(PasswordSetPage.class);
		back();
		assertTrue(ShopApi.orders.isEmpty());
		assertNull(shown(R.id.placeBttn));
	}

	/**
	 * The laptop costs 4599 against 3000 of credit. The dialog forces a down payment of at least
	 * 1599, which is 4599 − 3000, and rejects 1000 with an error. Placing makes an unsubmitted
	 * order with 3000 on credit, and the confirm page applies a 50 coupon, leaving 2950.
	 * Confirming needs the agreements ticked, and a correct password without an address only
	 * toasts.
	 */
	@Test
	public void placeAnOrderAndReviewItWithoutAgreementOrAddress() {
		buyer();
		openGoods(2);
		click(R.id.fenBttn);
		assertEquals("当前可用额度¥3000.00", ((TextView) shown(R.id.orderMessage)).getText().toString());
		assertTrue(shown(R.id.hasFirst).isSelected());
		assertNull("no way round the down payment", shown(R.id.noFirst));
		assertEquals("不得低于1599.00元", ((TextView) shown(R.id.firstPay)).getHint().toString());
		((TextView) shown(R.id.firstPay)).setText("1000");
		click(shown(R.id.placeBttn));
		assertEquals("首付金额不能少于1599.00", ((TextView) shown(R.id.errorText)).getText().toString());
		((TextView) shown(R.id.firstPay)).setText("1599");
		click(shown(R.id.placeBttn));
		top(OrderFirmPage.class);

		ShopApi.Order order = ShopApi.orders.get(0);
		// Before the coupon, the credit part is 4599 − 1599 = 3000.
		assertEquals(4599, order.amount, 0.001);
		assertEquals(3000, order.iousMoney, 0.001);
		assertFalse(order.submitted);
		assertEquals("轻薄笔记本电脑 14英寸", text(R.id.nameText));
		assertEquals("¥4599.00", text(R.id.orderTotal));
		assertEquals("¥1599.00", text(R.id.firstPay));
		assertEquals("共使用1张，已优惠50.0元", text(R.id.couponsText));
		// The 50 coupon comes off the credit part: 3000 − 50 = 2950.
		assertEquals("¥2950.00", text(R.id.iousPay));
		// 24 instalments: 2950/24 + 0.5*(25/48)*2950/100 = 122.92 + 7.68
		assertEquals("¥130.60(含服务费7.68元)x24期", text(R.id.monthPay));
		// An invoice is chosen by default; noInvoice clears it.
		assertTrue(view(R.id.hasInvoice).isSelected());
		click(R.id.noInvoice);
		assertFalse(view(R.id.hasInvoice).isSelected());

		click(R.id.confirmBttn);
		assertEquals("请阅读并同意《委托付款服务协议》《征信授权书》", toast());
		click(R.id.agreeImage);
		click(R.id.confirmBttn);
		// The password goes through; the missing address is what stops submission, so the order
		// stays unsubmitted.
		password(TRADE);
		assertEquals("请选择收货地址", toast());
		assertFalse(order.submitted);

		click(R.id.couposFrame);
		top(CouponListPage.class);
		back();
		TextView agree = view(R.id.agreeText);
		// The agreement text carries two spans: the second opens the credit authorisation page by
		// url, and the first passes its bracketed title.
		ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[1].onClick(agree);
		top(WebViewPage.class);
		assertEquals("http://api.shop.example/agreement/zhengxin.html", top().getExtras().getString("url"));
		back();
		links[0].onClick(agree);
		assertEquals("《委托付款服务协议》", top(WebViewPage.class).getExtras().getString("title"));
	}

	/**
	 * Area data loads in the background, so the test waits for getAreaPCD before using the picker.
	 * Two addresses are added, and the first becomes the default. Making the second the default
	 * puts it first in the list and flips the stub's flags, so list rows and saved indexes no
	 * longer match: row 1 is saved.get(0). Editing that address changes its name and district, and
	 * selecting it fills the order page.
	 */
	@Test
	public void addressesAddDefaultEditAndPickOneForTheOrder() throws Exception {
		Users.User user = buyer();
		await(() -> !app.getAreaPCD().isEmpty());
		openGoods(1);
		placeOrder(null);
		click(R.id.addressFrame);
		top(AddressListPage.class);
		assertTrue(view(R.id.nullLoan).isShown());

		addAddress("张三", "13900000001", "学院路1号", "北京市", "北京市", "海淀区");
		addAddress("李四", "13900000002", "珞喻路2号", "湖北省", "武汉市", "洪山区");
		List<ShopApi.Address> saved = ShopApi.addresses(user);
		assertEquals(2, saved.size());
		assertTrue("the first is the default", saved.get(0).isDefault);
		ListView list = view(R.id.listview);
		assertEquals("北京市北京市海淀区", text(list.getChildAt(0), R.id.areaText));
		assertTrue(list.getChildAt(0).findViewById(R.id.defaultLayout).isSelected());

		click(list.getChildAt(1).findViewById(R.id.defaultLayout));
		assertEquals("设置成功", toast());
		assertTrue(saved.get(1).isDefault);
		assertFalse(saved.get(0).isDefault);
		// The new default moves to the top row.
		assertEquals("李四", text(list.getChildAt(0), R.id.consigneeText));

		click(list.getChildAt(1).findViewById(R.id.modifyImage));
		top(ModifyAddressPage.class);
		assertEquals("张三", text(R.id.nameEdit));
		type(R.id.nameEdit, "张小三");
		click(R.id.areaFrame);
		tap("湖北省");
		tap("宜昌市");
		tap("西陵区");
		assertEquals("湖北省宜昌市西陵区", text(R.id.areaText));
		click(R.id.commitBttn);
		top(AddressListPage.class);
		assertEquals("修改成功", toast());
		assertEquals("张小三", saved.get(0).consignee);
		assertEquals("湖北省宜昌市西陵区", ShopApi.areaName(saved.get(0).districtId));
		assertEquals("张小三", text(list.getChildAt(1), R.id.consigneeText));

		// Selecting a row returns to OrderFirmPage with that address filled in.
		click(list.getChildAt(1).findViewById(R.id.selectLayout));
		top(OrderFirmPage.class);
		assertEquals("张小三", text(R.id.userName));
		assertEquals("13900000001", text(R.id.userPhone));
		assertEquals("湖北省宜昌市西陵区学院路1号", text(R.id.addressText));
	}

	/**
	 * A wrong password opens a retry dialog offering forgot and retry. Retrying with the right
	 * password submits and opens PaymentPage for the 1599 down payment, with Alipay first of two
	 * methods. On the stub the order is submitted but unpaid, the coupon is used, stock and sales
	 * change, and 2950 of credit is taken.
	 */
	@Test
	public void submitWithTheTradePasswordRetryAfterAWrongOneThenPay() throws Exception {
		Users.User user = buyer();
		ShopApi.addAddress(user, "张三", "13900000001", 10101, "学院路1号");
		openGoods(2);
		placeOrder("1599");
		assertEquals("北京市北京市海淀区学院路1号", text(R.id.addressText));
		click(R.id.agreeImage);
		click(R.id.confirmBttn);
		password("654321");
		assertTrue(shows("交易密码错误，请重试"));
		tap("忘记密码");
		top(PasswordGetbackPage.class);
		back();
		tap("重试");
		password(TRADE);

		top(PaymentPage.class);
		assertEquals("支付", text(R.id.appTitle));
		assertEquals("1599元", text(R.id.paymentValues));
		ListView methods = view(R.id.listview);
		assertEquals(2, methods.getAdapter().getCount());
		assertTrue(methods.getChildAt(0).findViewById(R.id.repayFrame).isSelected());
		assertEquals("支付宝支付", text(methods.getChildAt(0), R.id.repText));

		ShopApi.Order order = ShopApi.orders.get(0);
		assertTrue(order.submitted);
		assertEquals(0, order.status);
		assertEquals(0, order.zhifuStatus);
		assertEquals("张三", order.consignee);
		assertEquals(2950, order.iousMoney, 0.001);
		assertEquals(50, order.couponAmount, 0.001);
		assertTrue(ShopApi.coupons(user).get(0).used);
		assertEquals(3001, order.stockId);
		assertEquals(4, ShopApi.stock(3001));
		assertEquals(99, ShopApi.sales(3));
		// 3000 − 2950 = 50 credit left, read through the stub's iousUsed.
		assertEquals(50, 3000 - ShopApi.iousUsed(user), 0.001);
	}

	/**
	 * The Alipay stub cancels unless told otherwise. The first confirm therefore leaves
	 * zhifuStatus 0 yet records one payment, with total_fee 1599.0 in the order info. With result
	 * 9000 queued, the next confirm succeeds, sets zhifuStatus and status to 1, and opens signing
	 * with commitId 2.
	 */
	@Test
	public void alipayCancelledLeavesTheOrderUnpaidAndPaidGoesOnToSigning() throws Exception {
		ShopApi.Order order = orderToPay();
		click(R.id.confirmBttn);
		// The pay result arrives later, so the test waits for the toast.
		await(() -> "支付已取消".equals(toast()));
		top(PaymentPage.class);
		assertEquals(0, order.zhifuStatus);
		assertEquals(1, ShopApi.payments.size());
		assertTrue(PayTask.getLastOrderInfo().contains("total_fee=\"1599.0\""));

		PayTask.setNextResult("9000");
		click(R.id.confirmBttn);
		await(() -> top() instanceof ElectronSignPage);
		assertEquals("支付成功", toast());
		assertEquals(1, order.zhifuStatus);
		assertEquals(1, order.status);
		assertEquals(2, top().getExtras().getInt("commitId"));
		assertEquals(order.id, top().getExtras().getInt("order_id"));
	}

	/**
	 * Picking the second method without WeChat installed only toasts. After a package with
	 * WeChat's name is installed in the shadow package manager, confirm sends a pay request. A
	 * result delivered through the entry activity cancels by default; with result 0 queued, the
	 * next one succeeds and opens signing, with two payments recorded in all.
	 */
	@Test
	public void wechatPayResultComesBackThroughItsEntryActivity() throws Exception {
		ShopApi.Order order = orderToPay();
		ListView methods = view(R.id.listview);
		click(methods.getChildAt(1).findViewById(R.id.repayFrame));
		click(R.id.confirmBttn);
		assertEquals("您的手机暂未安装微信客户端", toast());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
		click(R.id.confirmBttn);
		assertEquals("Sign=WXPay", WXAPIFactory.getLastPayReq().packageValue);
		deliverWechatResult();
		assertEquals("支付已取消", toast());
		assertEquals(0, order.zhifuStatus);

		click(R.id.confirmBttn);
		WXAPIFactory.setNextPayResult(0);
		deliverWechatResult();
		top(ElectronSignPage.class);
		assertEquals(1, order.zhifuStatus);
		assertEquals(2, ShopApi.payments.size());
	}

	/**
	 * The earphones default to no down payment, so the dialog has no amount field and the confirm
	 * page hides it. The 10 coupon leaves 389 on credit, and the password leads straight to
	 * signing with no PaymentPage.
	 */
	@Test
	public void anOrderWithoutDownPaymentGoesStraightToSigning() {
		Users.User user = buyer();
		ShopApi.addAddress(user, "张三", "13900000001", 10101, "学院路1号");
		openGoods(1);
		click(R.id.fenBttn);
		assertTrue(shown(R.id.noFirst).isSelected());
		assertNull("no down payment to type", shown(R.id.firstFrame));
		click(shown(R.id.placeBttn));
		top(OrderFirmPage.class);
		assertFalse(view(R.id.firstFrame).isShown());
		assertEquals("共使用1张，已优惠10.0元", text(R.id.couponsText));
		assertEquals("¥389.00", text(R.id.iousPay));
		click(R.id.agreeImage);
		click(R.id.confirmBttn);
		password(TRADE);
		top(ElectronSignPage.class);
		assertEquals(2, top().getExtras().getInt("commitId"));
		ShopApi.Order order = ShopApi.orders.get(0);
		assertTrue(order.submitted);
		assertEquals(0, order.firstMoney, 0.001);
		assertEquals(389, order.iousMoney, 0.001);
	}

	/**
	 * The Mine tab lists two unused coupons, and only the second is marked as ending soon. Marking
	 * one used on the stub and switching tabs moves it from the unused list to the used list.
	 */
	@Test
	public void couponsFromTheMineTab() throws Exception {
		Users.User user = login(PHONE);
		launch();
		click(agent.getTopInstance().findViewById(R.id.menu_fourth));
		click(R.id.couponFrame);
		top(CouponListPage.class);
		assertTrue(view(R.id.noFrame).isSelected());
		ListView list = view(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("新人专享券", text(list.getChildAt(0), R.id.statuText));
		assertEquals("满1000元可用", text(list.getChildAt(0), R.id.titleText));
		assertEquals("50元", text(list.getChildAt(0), R.id.rateText));
		assertFalse("not about to end", list.getChildAt(0).findViewById(R.id.dayText).isSelected());
		assertTrue("ends in two days", list.getChildAt(1).findViewById(R.id.dayText).isSelected());

		click(R.id.hasFrame);
		assertEquals("暂无已使用优惠券", text(R.id.nullText));
		// The flag is flipped on the stub's own object; the tab clicks reload from it.
		ShopApi.coupons(user).get(1).used = true;
		click(R.id.noFrame);
		assertEquals(1, list.getAdapter().getCount());
		click(R.id.hasFrame);
		assertEquals("开学满减券", text(list.getChildAt(0), R.id.statuText));
	}

	/** needs the orders area's MyOrdersPage: its row offers 支付 for an order whose down payment is unpaid */
	@Test
	public void payingAnOrderFromMyOrdersEndsOnThePayStatusPage() throws Exception {
		// Back from PaymentPage lands on MyOrdersPage, where the row's pay button reopens payment;
		// success ends on PayStatusPage, whose confirm returns to the list.
		ShopApi.Order order = orderToPay();
		back();
		top(MyOrdersPage.class);
		tap("支付");
		top(PaymentPage.class);
		assertEquals("1599元", text(R.id.paymentValues));
		PayTask.setNextResult("9000");
		click(R.id.confirmBttn);
		await(() -> top() instanceof PayStatusPage);
		assertEquals("支付成功", text(R.id.statusText));
		assertEquals("您已还款1599.00元", text(R.id.messageText));
		assertEquals(1, order.zhifuStatus);
		click(R.id.confirmBttn);
		top(MyOrdersPage.class);
	}

	// ---- steps ----

	/** a logged-in user with a trade password, on the home tab */
	Users.User buyer() {
		// tradePassword is set directly on the stub's user, so buying brings up no set-password
		// page.
		Users.User user = login(PHONE);
		user.tradePassword = TRADE;
		launch();
		return user;
	}

	/** a submitted order of the laptop with 1599 down, on its PaymentPage */
	ShopApi.Order orderToPay() {
		Users.User user = buyer();
		// The address is added before the order so that submitting is not stopped for lack of one.
		ShopApi.addAddress(user, "张三", "13900000001", 10101, "学院路1号");
		openGoods(2);
		placeOrder("1599");
		click(R.id.agreeImage);
		click(R.id.confirmBttn);
		password(TRADE);
		top(PaymentPage.class);
		return ShopApi.orders.get(0);
	}

	/** the home tab's goods row */
	void openGoods(int row) {
		// Home rows map to goods as the other tests assert: 0 the phone, 1 the earphones, 2 the
		// laptop.
		ListView list = view(R.id.homelist);
		click(list.getChildAt(row));
		top(GoodsDetailsPage.class);
	}

	/** 分期, then 下单 with this down payment (null: as the dialog offers) */
	void placeOrder(String firstPay) {
		click(R.id.fenBttn);
		// With null the dialog's own offer is kept; otherwise the typed amount is set, and the UI
		// settles before placing.
		if (firstPay != null) {
			((TextView) shown(R.id.firstPay)).setText(firstPay);
			settle();
		}
		click(shown(R.id.placeBttn));
		top(OrderFirmPage.class);
	}

	/**
	 * No confirm is clicked: the digits are set and the UI settled, and the tests expect the
	 * dialog to act on them.
	 */
	void password(String digits) {
		((TextView) shown(R.id.pswdEdit)).setText(digits);
		settle();
	}

	/**
	 * area lists province, city and district, which are tapped in that order in the picker.
	 */
	void addAddress(String name, String mobile, String street, String... area) {
		click(R.id.addBttn);
		top(AddAddressPage.class);
		type(R.id.nameEdit, name);
		type(R.id.mobileText, mobile);
		type(R.id.addressEdit, street);
		click(R.id.areaFrame);
		for (String level : area) {
			tap(level);
		}
		click(R.id.commitBttn);
		assertEquals("添加成功", toast());
		top(AddressListPage.class);
	}
}
