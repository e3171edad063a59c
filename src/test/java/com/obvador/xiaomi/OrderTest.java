/*
 * Robolectric UI tests that drive the My Orders area of the app against the stub server: order
 * tabs with paging, cancelling and deleting, signing the contract, order details and timeline,
 * logistics, confirming receipt with points, and after-sales requests. Each test first makes a
 * buyer and seeds orders straight through OrderApi (place, ship, deliver and the review calls).
 * Only then does it open the orders page, so server state is in place before the screen that shows
 * it. Assertions read both the views and the stub's own records (order.status, OrderApi.track,
 * OrderApi.refund), so a tap must change server data and not only the UI. The shared user field is
 * set by buyer() and read by every seeding call after it.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.pages.AfterProgress;
import com.obvador.xiaomi.pages.AfterServiceList;
import com.obvador.xiaomi.pages.AfterServicePage;
import com.obvador.xiaomi.pages.ElectronSignPage;
import com.obvador.xiaomi.pages.GoodsDetailsPage;
import com.obvador.xiaomi.pages.IousBillsDetailPage;
import com.obvador.xiaomi.pages.LogisticsDetail;
import com.obvador.xiaomi.pages.MainFourthPage;
import com.obvador.xiaomi.pages.MifennMarketPage;
import com.obvador.xiaomi.pages.MifennRecordPage;
import com.obvador.xiaomi.pages.MyOrdersPage;
import com.obvador.xiaomi.pages.OrdersStatusDetails;
import com.obvador.xiaomi.pages.ReturnLogistics;
import com.obvador.xiaomi.pages.WebViewPage;
import com.obvador.xiaomi.widget.UiPagerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.CreditApi;
import stubserver.OrderApi;
import stubserver.ShopApi;
import stubserver.StubServer;
import stubserver.Users;

public class OrderTest extends AppHarness {

	static final String PHONE = "13800000066";
	/**
	 * Goods ids handed to OrderApi.place; the details and after-sales tests expect the earphones
	 * at ¥399.00, and the tab test expects the backpack at ¥199.00.
	 */
	static final int EARPHONES = 2, BACKPACK = 6;

	/**
	 * Buyer for the current test; it is null until buyer() runs, so each test calls buyer() before
	 * any OrderApi.place.
	 */
	Users.User user;

	/**
	 * Eleven orders are placed so that the first tab holds one page of ten, with one order left
	 * over for load-more. ShopApi.orders.get(10) is the eleventh placed, and the assertions expect
	 * it in the top row, newest first.
	 */
	@Test
	public void ordersByTabWithPullToRefreshAndLoadMore() throws Exception {
		buyer();
		for (int i = 0; i < 11; i++) {
			OrderApi.place(user, BACKPACK, false);
		}
		myOrders();
		// The unfinished-orders tab is the one selected on opening.
		assertTrue(view(R.id.no_plish).isSelected());
		ListView list = view(R.id.listView);
		assertEquals(10, list.getCount());
		ShopApi.Order newest = ShopApi.orders.get(10);
		View row = list.getChildAt(0);
		assertEquals("订单编号    " + newest.orderSn, text(row, R.id.orderId));
		assertEquals("待签名", text(row, R.id.orderStatu));
		assertEquals("双肩背包 防泼水", text(row, R.id.goodsName));
		// The row text itself is passed as the failure message, so a mismatch prints the whole
		// text.
		assertTrue(text(row, R.id.billDetail), text(row, R.id.billDetail).startsWith("月供¥" + String.format("%.2f", newest.monthMoney)));
		assertTrue(text(row, R.id.billDetail).endsWith("x3期"));
		assertTrue(text(row, R.id.payDetail), text(row, R.id.payDetail).contains("订单总额") && text(row, R.id.payDetail).endsWith("¥199.00"));
		assertEquals("取消订单", text(row, R.id.bttnLeft));
		assertEquals("签名", text(row, R.id.bttnRight));
		// This order's row offers only the left and right buttons; the center one is hidden.
		assertFalse(row.findViewById(R.id.bttnCenter).isShown());

		// Scrolling to the last row first puts the list at its bottom edge, where the upward drag
		// on the refresh layout is taken as load-more. Page two holds the one remaining order,
		// making 11.
		list.setSelection(9);
		settle();
		drag(view(R.id.freshLayout), 100, 200, 100, -200);
		assertEquals("load-more brings the second page", 11, list.getCount());

		// A twelfth order placed after the list loaded; it only appears once a refresh at the top
		// reloads page one.
		ShopApi.Order later = OrderApi.place(user, BACKPACK, false);
		list.setSelection(0);
		settle();
		// A downward drag at the top refreshes: the list drops back to ten rows and the new order
		// comes first.
		drag(view(R.id.freshLayout), 100, 30, 100, 430);
		assertEquals("a refresh starts again at page 1", 10, list.getCount());
		assertEquals("订单编号    " + later.orderSn, text(list.getChildAt(0), R.id.orderId));

		// The other tabs are empty for this buyer, each with its own empty-state text.
		click(R.id.shipped);
		assertTrue(view(R.id.nullLoan).isShown());
		assertEquals("暂无待发货的商品哦", text(R.id.nullText));
		click(R.id.received);
		assertEquals("暂无已完成的商品哦", text(R.id.nullText));
		click(R.id.appBack);
		top(MainFourthPage.class);
	}

	/**
	 * Cancelling needs a reason or a note: the first press with neither only toasts, and the
	 * status stays 0. The saved cancelReason joins the chosen reason's label and the note with a
	 * comma, and the order's goods count goes back into stock.
	 */
	@Test
	public void cancelNeedsAReasonOrANoteThenTheCancelledOrderIsDeleted() throws Exception {
		buyer();
		ShopApi.Order order = OrderApi.place(user, EARPHONES, false);
		// Stock before the cancel, compared below with this figure plus order.goodsNum.
		int stock = ShopApi.stock(order.stockId);
		myOrders();
		ListView list = view(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.bttnLeft));
		assertTrue(shows("取消原因"));
		assertTrue(shows("信息填写错误，重新下单"));
		click(shown(R.id.seeBtn));
		assertEquals("请选择取消原因或添加备注", toast());
		assertEquals(0, order.status);

		ListView reasons = (ListView) shown(R.id.listView);
		// Ticking the first reason marks its image as selected.
		click(reasons.getChildAt(0).findViewById(R.id.infoImg));
		assertTrue(reasons.getChildAt(0).findViewById(R.id.infoImg).isSelected());
		((TextView) shown(R.id.mf_ed)).setText("买重了");
		click(shown(R.id.seeBtn));
		assertEquals("订单已取消", toast());
		assertFalse(shows("取消原因"));
		assertEquals(11, order.status);
		assertEquals("不想买了，买重了", OrderApi.track(order.id).cancelReason);
		assertEquals("the goods go back on sale", stock + order.goodsNum, ShopApi.stock(order.stockId));
		assertEquals("暂无未完成的商品哦", text(R.id.nullText));

		// The cancelled order moves to the received tab, where its right button deletes it. The
		// stub keeps the record with its deleted flag set, and the list empties.
		click(R.id.received);
		View row = list.getChildAt(0);
		assertEquals("已取消", text(row, R.id.orderStatu));
		assertFalse(row.findViewById(R.id.bttnLeft).isShown());
		click(row.findViewById(R.id.bttnRight));
		assertEquals("订单已删除", toast());
		assertTrue(OrderApi.track(order.id).deleted);
		assertEquals(0, list.getCount());
	}

	/**
	 * Signing from the list opens ElectronSignPage with the order id and commitId 2; after commit
	 * the status is 3 and the row offers only cancel. A refused review lets the buyer sign again.
	 * An accepted one moves the order to the shipped tab, where a second reminder gets a different
	 * toast from the first.
	 */
	@Test
	public void signFromTheListSignAgainWhenRefusedThenRemindTheShipment() throws Exception {
		buyer();
		ShopApi.Order order = OrderApi.place(user, EARPHONES, false);
		myOrders();
		ListView list = view(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		top(ElectronSignPage.class);
		assertEquals(order.id, top().getExtras().getInt("order_id"));
		assertEquals(2, top().getExtras().getInt("commitId"));
		sign();
		click(R.id.commitBttn);
		top(MyOrdersPage.class);
		assertEquals(3, order.status);
		assertNotNull(CreditApi.orderSignature(order.id));
		View row = list.getChildAt(0);
		assertEquals("合同审核中", text(row, R.id.orderStatu));
		assertEquals("取消订单", text(row, R.id.bttnLeft));
		assertFalse(row.findViewById(R.id.bttnRight).isShown());

		// The review happens on the stub side; switching tabs reloads the list so the new state
		// shows.
		OrderApi.reviewSignature(order.id, false);
		click(R.id.no_plish);
		assertEquals("合同未通过", text(list.getChildAt(0), R.id.orderStatu));
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		top(ElectronSignPage.class);
		sign();
		click(R.id.commitBttn);
		assertEquals(3, order.status);

		OrderApi.reviewSignature(order.id, true);
		click(R.id.shipped);
		row = list.getChildAt(0);
		assertEquals("待发货", text(row, R.id.orderStatu));
		click(row.findViewById(R.id.bttnRight));
		assertEquals("已提醒卖家尽快发货", toast());
		// A second reminder on the same order is answered with the come-back-tomorrow toast.
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		assertEquals("如未发货，请明日再提醒", toast());
	}

	/**
	 * An order placed with true as the third argument and then shipped appears under the receipt
	 * tab. Its details show address, goods and pay plan, and the status view lists four steps,
	 * newest first, with only the top one selected. The test also checks that both calls used TLS,
	 * that the phone opens the dialer, and that the goods frame and first agreement link open
	 * their pages. Confirming receipt sets status 7 and empties the receipt tab on return.
	 */
	@Test
	public void detailsShowTheOrderTheTimelineGoodsServicePhoneAndAgreements() throws Exception {
		buyer();
		ShopApi.Order order = OrderApi.place(user, EARPHONES, true);
		OrderApi.ship(order.id);
		myOrders();
		click(R.id.receipt);
		ListView list = view(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.ordresItem));
		top(OrdersStatusDetails.class);
		assertEquals("订单详情", text(R.id.appTitle));
		assertTrue(view(R.id.orderDetails).isSelected());
		assertEquals("张三", text(R.id.userName));
		assertEquals("北京市北京市海淀区学院路1号", text(R.id.orderAdress));
		assertEquals("无线蓝牙耳机 降噪版", text(R.id.goodsMessage));
		assertEquals(order.orderSn, text(R.id.orderId));
		assertEquals("¥399.00", text(R.id.totalMoney));
		assertEquals("无首付", text(R.id.hasFirst));
		assertEquals("¥399.00", text(R.id.payMessage));
		assertEquals("¥" + String.format("%.2f", order.monthMoney) + "x6期", text(R.id.monthPay));
		assertEquals("无需首付", text(R.id.payStatus));
		assertFalse(view(R.id.firstFrame).isShown());
		assertEquals("查看物流", text(R.id.bttnCenter));
		assertEquals("确认收货", text(R.id.bttnRight));
		assertFalse(view(R.id.bttnLeft).isShown());

		click(R.id.orderStatus);
		assertEquals("订单状态", text(R.id.appTitle));
		ListView steps = view(R.id.listView);
		assertEquals(4, steps.getCount());
		// StubServer.secureCalls lists the endpoints reached over TLS; both the details request
		// and the status request must be in it.
		assertTrue("over TLS", StubServer.secureCalls().contains("Myorder&info") && StubServer.secureCalls().contains("Myorder&orderStatus"));
		assertEquals("商家已发货", text(steps.getChildAt(0), R.id.statuTitle));
		assertTrue(steps.getChildAt(0).findViewById(R.id.statuImage).isSelected());
		assertEquals("合同审核通过", text(steps.getChildAt(1), R.id.statuTitle));
		assertEquals("已签署合同", text(steps.getChildAt(2), R.id.statuTitle));
		assertEquals("订单已提交", text(row(steps, 3), R.id.statuTitle));

		click(R.id.order_phone);
		// Dialing is checked through the next Intent started by the agent's shadow, so no real
		// dialer runs.
		Intent dial = shadowOf(agent).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-0000000", dial.getDataString());
		click(R.id.orderDetails);
		click(R.id.goodsFrame);
		assertEquals(EARPHONES, top(GoodsDetailsPage.class).getExtras().getInt("goods_id"));
		back();
		TextView agree = view(R.id.agreeText);
		// The agreement text holds clickable spans; calling the first span's onClick directly
		// takes the same path as a tap on it.
		ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class);
		links[0].onClick(agree);
		assertEquals("http://api.shop.example/agreement/weituo.html", top(WebViewPage.class).getExtras().getString("url"));
		back();

		click(R.id.bttnRight);
		assertTrue(shows("你确认已经收到货了吗？"));
		click(shown(R.id.positiveBttn));
		assertEquals("确认收货成功，获得399积分", toast());
		assertEquals(7, order.status);
		click(R.id.appBack);
		top(MyOrdersPage.class);
		assertEquals("the list reloads after a change", "暂无待收货的商品哦", text(R.id.nullText));
	}

	/**
	 * Logistics follow the stub's shipment: right after ship the page shows one trace entry. After
	 * deliver it shows two, with the newest (signed for) first and selected.
	 */
	@Test
	public void logisticsOfAShippedOrderFollowTheShipment() throws Exception {
		buyer();
		ShopApi.Order order = OrderApi.place(user, EARPHONES, true);
		OrderApi.ship(order.id);
		myOrders();
		click(R.id.receipt);
		ListView list = view(R.id.listView);
		assertEquals("已发货", text(list.getChildAt(0), R.id.orderStatu));
		click(list.getChildAt(0).findViewById(R.id.bttnCenter));
		top(LogisticsDetail.class);
		OrderApi.Track track = OrderApi.track(order.id);
		assertEquals(order.orderSn, text(R.id.orderId));
		assertEquals("运输中", text(R.id.orderState));
		assertEquals(track.shippingName, text(R.id.logistCompany));
		assertEquals(track.invoiceNo, text(R.id.logistId));
		ListView trace = view(R.id.listView);
		assertEquals(1, trace.getCount());
		// Going back and reopening the page is what loads it again after the stub delivers.
		back();

		OrderApi.deliver(order.id);
		click(list.getChildAt(0).findViewById(R.id.bttnCenter));
		assertEquals("已签收", text(R.id.orderState));
		trace = view(R.id.listView);
		assertEquals(2, trace.getCount());
		assertEquals("【北京市北京市海淀区】快件已签收，签收人：张三", text(trace.getChildAt(0), R.id.titleText));
		assertTrue(trace.getChildAt(0).findViewById(R.id.statuImage).isSelected());
	}

	/**
	 * A received order earns points equal to its 399 price. The test then walks to the points
	 * market, taps the banner, redeems the first goods and reads the points record. That record
	 * has a single entry carrying today's date, the order number and +399.
	 */
	@Test
	public void receiptEarnsPointsShownInThePointsRecordFromTheMarket() throws Exception {
		buyer();
		ShopApi.Order order = received();
		click(R.id.received);
		ListView list = view(R.id.listView);
		View row = list.getChildAt(0);
		assertEquals("已收货", text(row, R.id.orderStatu));
		assertEquals("查看物流", text(row, R.id.bttnLeft));
		assertEquals("查看白条", text(row, R.id.bttnCenter));
		assertEquals("申请售后", text(row, R.id.bttnRight));
		// OrderApi.points reads the stub's balance, which matches the 399 in the receipt toast.
		assertEquals(399, OrderApi.points(user));
		click(row.findViewById(R.id.bttnCenter));
		assertEquals(order.id, top(IousBillsDetailPage.class).getExtras().getInt("order_id"));
		// Two back presses leave the bill page and then the orders page, returning to the Mine tab
		// where marketFrame lives.
		click(R.id.appBack);
		click(R.id.appBack);

		click(R.id.marketFrame);
		top(MifennMarketPage.class);
		UiPagerView banner = view(R.id.pagerView);
		assertEquals(3, banner.getAdapter().getCount());
		// The banner is tapped with raw touch events through tap(View).
		tap(banner);
		assertEquals("http://img.lakalaec.com/ad/57ab6dc2-43f2-4087-81e2-b5ab5681642d.jpg", top(WebViewPage.class).getExtras().getString("url"));
		back();
		ListView goods = view(R.id.listview);
		assertEquals(10, goods.getCount());
		click(goods.getChildAt(0).findViewById(R.id.oldMoney));
		assertEquals("兑换成功", toast());
		click(goods.getChildAt(0).findViewById(R.id.goodsRelative));
		top(MifennRecordPage.class);
		ListView record = view(R.id.listView);
		assertEquals(1, record.getCount());
		// The expected date is formatted with the same pattern at test time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(record.getChildAt(0), R.id.dayText));
		assertEquals("确认收货 订单" + order.orderSn, text(record.getChildAt(0), R.id.login_title));
		assertEquals("+399", text(record.getChildAt(0), R.id.loginText));
		assertEquals("399", text(R.id.mifeeText));
	}

	/**
	 * The after-sales form checks its fields in order: service type, then reason, then
	 * explanation, with one toast each, and the status stays 7 throughout. After one photo,
	 * submitting stores type 1, both chosen reasons joined by a comma, the text and one uploaded
	 * photo, and it sets the order to 10. Revoking sets the refund to 3 and the order back to 7.
	 */
	@Test
	public void afterSalesNeedTypeReasonAndExplanationTakePhotosAndCanBeRevoked() throws Exception {
		buyer();
		ShopApi.Order order = received();
		openAfterSales();
		ListView list = view(R.id.listView);
		assertEquals("未申请售后", text(list.getChildAt(0), R.id.goodsStatus));
		assertFalse(list.getChildAt(0).findViewById(R.id.bttnCenter).isShown());
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		top(AfterServicePage.class);
		assertEquals("无线蓝牙耳机 降噪版", text(R.id.goodsName));
		assertEquals("¥399.00", text(R.id.goodsPrice));
		assertEquals("1", text(R.id.numText));

		click(R.id.commitBttn);
		assertEquals("请选择服务类型", toast());
		click(R.id.returnGoods);
		click(R.id.commitBttn);
		assertEquals("请选择申请原因", toast());
		click(R.id.qualityBttn);
		click(R.id.errorBttn);
		click(R.id.commitBttn);
		assertEquals("请填写问题描述", toast());
		assertEquals(7, order.status);
		type(R.id.explainEdit, "左耳没有声音");
		// The remaining-characters counter is checked after the six characters typed.
		assertEquals("74", text(R.id.explainNum));

		// The MediaScanner provider is registered under the media authority before the camera flow
		// runs.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		click(R.id.image1);
		photograph();
		top(AfterServicePage.class);
		// After one photo, the first slot shows its delete mark and the second slot appears.
		assertTrue(view(R.id.deleImage1).isShown());
		assertTrue(view(R.id.image2Frame).isShown());

		click(R.id.commitBttn);
		top(AfterServiceList.class);
		assertEquals("售后申请已提交", toast());
		OrderApi.Refund refund = OrderApi.refund(order.id);
		assertEquals(1, refund.type);
		assertEquals("质量问题,商品错发", refund.reason);
		assertEquals("左耳没有声音", refund.explain);
		assertEquals(1, refund.photos.size());
		// The photo name stored on the refund maps to non-empty bytes on the stub server.
		assertTrue(StubServer.upload(refund.photos.get(0)).length > 0);
		assertEquals(10, order.status);
		View row = list.getChildAt(0);
		assertEquals("退货退款", text(row, R.id.goodsStatus));
		assertEquals("撤销", text(row, R.id.bttnCenter));
		assertEquals("查看进度", text(row, R.id.bttnRight));

		click(row.findViewById(R.id.bttnCenter));
		assertEquals("售后申请已撤销", toast());
		assertEquals(3, refund.status);
		assertEquals(7, order.status);
		assertFalse(list.getChildAt(0).findViewById(R.id.bttnCenter).isShown());
		assertEquals("申请售后", text(list.getChildAt(0), R.id.bttnRight));
	}

	/**
	 * Once the stub approves an exchange request, progress shows two steps, and the top one asks
	 * for return logistics. The return form requires an invoice number; after submit the refund
	 * status is 4 and the top step changes. When the stub receives the return, the top step asks
	 * the buyer to confirm the exchanged goods. Confirming sets refund status 6, and the order
	 * stays at 7.
	 */
	@Test
	public void progressTakesTheReturnShipmentAndTheRefundReceived() throws Exception {
		buyer();
		ShopApi.Order order = received();
		openAfterSales();
		ListView list = view(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		click(R.id.exchangeGoods);
		click(R.id.advertBttn);
		type(R.id.explainEdit, "颜色不对");
		click(R.id.commitBttn);
		top(AfterServiceList.class);
		// Approval is made on the stub; opening progress afterwards is what loads the new state.
		OrderApi.reviewRefund(order.id, true);
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		top(AfterProgress.class);
		ListView steps = view(R.id.listview);
		assertEquals(2, steps.getCount());
		assertEquals("审核通过，请填写退货物流", text(steps.getChildAt(0), R.id.titleText));

		click(steps.getChildAt(0).findViewById(R.id.titleText));
		top(ReturnLogistics.class);
		click(R.id.sureBttn);
		assertEquals("请填写快递单号", toast());
		type(R.id.logistId, "SF1234567890");
		type(R.id.logistName, "顺丰速运");
		click(R.id.sureBttn);
		top(AfterProgress.class);
		assertEquals("退货物流已提交", toast());
		OrderApi.Refund refund = OrderApi.refund(order.id);
		assertEquals(4, refund.status);
		assertEquals("SF1234567890", refund.invoiceNo);
		assertEquals("商品已寄回", text(steps.getChildAt(0), R.id.titleText));

		OrderApi.receiveReturn(order.id);
		// Going back to the list and reopening progress reloads the steps after receiveReturn.
		back();
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		steps = view(R.id.listview);
		assertEquals("换货已寄出，请确认收货", text(steps.getChildAt(0), R.id.titleText));
		click(steps.getChildAt(0).findViewById(R.id.titleText));
		assertEquals("已确认收到", toast());
		assertEquals(6, refund.status);
		assertEquals("售后完成", text(steps.getChildAt(0), R.id.titleText));
		assertEquals("an exchange leaves the order received", 7, order.status);
	}

	// ---- steps ----

	/** a logged-in user whose IOU is active, with a trade password and an address */
	void buyer() {
		// iousUser comes from the harness; the user it returns is kept in the field for the
		// seeding calls.
		user = iousUser(PHONE);
	}

	/** the Mine tab's 我的订单 */
	void myOrders() {
		// The app is launched fresh, and the fourth bottom tab is clicked on the top activity
		// before orderFrame, so each test enters the orders page the same way.
		launch();
		click(agent.getTopInstance().findViewById(R.id.menu_fourth));
		click(R.id.orderFrame);
		top(MyOrdersPage.class);
	}

	/** a delivered order of earphones, received from the list */
	ShopApi.Order received() throws Exception {
		// Placed with true and delivered before the list opens, so the order sits under the
		// receipt tab. The confirm dialog, the toast and status 7 are asserted here, so each
		// caller starts from the same received state.
		ShopApi.Order order = OrderApi.place(user, EARPHONES, true);
		OrderApi.deliver(order.id);
		myOrders();
		click(R.id.receipt);
		ListView list = view(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		assertTrue(shows("你确认已经收到货了吗？"));
		click(shown(R.id.positiveBttn));
		assertEquals("确认收货成功，获得399积分", toast());
		assertEquals(7, order.status);
		return order;
	}

	void openAfterSales() {
		// After receipt the order is under the received tab, and that tab's first-row right button
		// opens the after-sales list.
		click(R.id.received);
		ListView list = view(R.id.listView);
		click(list.getChildAt(0).findViewById(R.id.bttnRight));
		top(AfterServiceList.class);
	}

	/** a tap on the view */
	void tap(View view) {
		// Both events share down as their down time, so the view treats them as one gesture. The
		// up comes 50 ms later at the same point (50,50), and settle lets the queued click run.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		settle();
	}
}
