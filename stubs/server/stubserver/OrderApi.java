/*
 * Part of the stand-in for the app's backend server: orders, after-sales and points.
 * The orders are the shop part's (ShopApi.orders); from their submission on, this part lists them by state, shows
 * their details and timeline, cancels, deletes, reminds, and keeps their shipment and receipt. After-sales requests
 * keep their photos (uploads) and their progress; each user earns points on receiving goods. What the shop does on
 * its side (reviewing the signed contract, shipping, delivering, handling a request and its returned goods) a test
 * asks for with reviewSignature, ship, deliver, reviewRefund and receiveReturn. Texts come from the seed key "orders".
 */
package stubserver;

import static stubserver.StubServer.money;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.put;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, for each ShopApi order, a Track holding its timeline events, shipment trace, deletion
 * flag and earned points; it also keeps at most one Refund per order and a points ledger per user,
 * and reset clears all of them. Every handler is registered through on, which runs it under the
 * OrderApi.class lock that the static test helpers also take. Status changes go through move,
 * which also appends an event. track logs, once, a signature (status 3) that another part made.
 * Statuses 0, 1, 3, 4 and 12 fill the unfinished tab, 5 waits for shipment, 6 is shipped, 7
 * received, 10 in after-sales, 11 cancelled and 13 returned. place, reviewSignature, ship,
 * deliver, reviewRefund and receiveReturn act for the shop in that order; each checks the status
 * it needs and throws IllegalStateException otherwise. Refund ids and points entry ids are drawn
 * from the same counter, nextId.
 */
public class OrderApi {

	/** what this part keeps of an order beyond ShopApi.Order */
	public static class Track {
		/** what happened after the submission and the down payment, oldest first: {operate, add_time, message} */
		public final List<JSONObject> events = new ArrayList<JSONObject>();
		/** the status last seen, to notice the signature the credit part takes (status 3) */
		int seen = -1;
		public String shippingName = "";
		public String invoiceNo = "";
		/** the shipment's trace, oldest first: {remark, accept_time} */
		public final List<JSONObject> trace = new ArrayList<JSONObject>();
		public boolean delivered;
		/** the day the user last asked for the shipment, "" for never */
		public String remindedOn = "";
		public String cancelReason = "";
		public boolean deleted;
		/** the points the receipt earned */
		public int points;
	}

	/** the after-sales request of an order's goods (one per order; applied for again after a refusal or a revoke) */
	public static class Refund {
		public final int id;
		public final int orderId;
		/** 1 return and refund, 0 exchange */
		public int type;
		public String reason = "";
		public String explain = "";
		public int num;
		/** URLs of the uploaded photos */
		public final List<String> photos = new ArrayList<String>();
		/** 0 submitted, 1 approved (goods to send back), 2 refused, 3 revoked, 4 goods sent back, 5 refunded or replacement sent, 6 done */
		public int status;
		public String invoiceNo = "";
		public String invoiceName = "";
		/** the progress, oldest first: {operate, message, status, click_status} */
		public final List<JSONObject> steps = new ArrayList<JSONObject>();

		Refund(int id, int orderId) {
			this.id = id;
			this.orderId = orderId;
		}
	}

	static final Map<Integer, Track> tracks = new HashMap<Integer, Track>();
	/** the request of each order, by order id */
	static final Map<Integer, Refund> refunds = new HashMap<Integer, Refund>();
	/** each user's changes of points, oldest first: {id, uid, source, number, behavior, addtime} */
	static final Map<Integer, List<JSONObject>> points = new HashMap<Integer, List<JSONObject>>();
	static int nextId;

	static void register() {
		StubServer.onReset(() -> {
			synchronized (OrderApi.class) {
				tracks.clear();
				refunds.clear();
				points.clear();
				nextId = 0;
			}
		});

		// the order list by tab: 0 unfinished, 1 to ship, 2 shipped, 3 finished; newest first
		on("Myorder", "index", req -> {
			Users.User user = req.user();
			int tab = req.num("status");
			List<ShopApi.Order> list = new ArrayList<ShopApi.Order>();
			for (ShopApi.Order order : ShopApi.ordersOf(user)) {
				if (!track(order).deleted && tab(order.status) == tab) {
					list.add(order);
				}
			}
			Collections.reverse(list);
			int rows = Math.max(1, req.num("list_row", 10));
			int from = (Math.max(1, req.num("p", 1)) - 1) * rows;
			JSONArray page = new JSONArray();
			for (int i = from; i < Math.min(list.size(), from + rows); i++) {
				ShopApi.Order order = list.get(i);
				Refund refund = refunds.get(order.id);
				page.put(obj("status_message", statusText(order), "order_id", order.id, "order_sn", order.orderSn,
						"order_status", order.status, "chakan_status", chakan(order), "attr_value", order.attrValue,
						"first_money", order.firstMoney, "shouhou_status", shouhou(order),
						"everyMoneyOne", money(order.monthMoney), "fenqi_times", String.valueOf(order.fenqiTimes),
						"everyMoneyTwo", order.iousMoney > 0 ? "(含服务费" + money(order.serverFee) + "元)" : "",
						"goodsoneMoney", money(order.monthMoney) + "x" + order.fenqiTimes, "num", String.valueOf(order.goodsNum),
						"name", order.goodsName, "picture_url", order.picture, "add_time", order.addTime,
						"ious_money", money(order.iousMoney), "refund_id", refund == null ? 0 : refund.id,
						"zhifu_status", order.zhifuStatus));
			}
			return page;
		});

		on("Myorder", "info", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			Refund refund = refunds.get(order.id);
			JSONObject agreements = StubServer.seed().getJSONObject("shop").getJSONObject("agreements");
			String pay = order.firstMoney <= 0 ? "无需首付" : order.zhifuStatus == 1 ? "首付已支付" : "首付待支付";
			return obj("order_id", order.id, "goods_id", order.goodsId, "refund_id", refund == null ? 0 : refund.id,
					"goods_name", order.goodsName, "goodsOneMoney", "¥" + money(order.monthMoney) + "x" + order.fenqiTimes,
					"goods_amount", order.amount, "order_sn", order.orderSn, "order_status", order.status,
					"first_money", order.firstMoney, "firsttime", order.payTime, "attr_value", order.attrValue,
					"picture_url", order.picture, "add_time", order.addTime, "pay_time", order.payTime,
					"address", order.area + order.address, "fenqi_times", order.fenqiTimes, "mobile", order.mobile,
					"consignee", order.consignee, "ious_money", "¥" + money(order.iousMoney),
					"is_shoufu", order.firstMoney > 0 ? "¥" + money(order.firstMoney) : "无首付",
					"everyMoney", order.iousMoney > 0 ? "¥" + money(order.monthMoney) + "x" + order.fenqiTimes + "期" : "无",
					"pay_status", pay, "zhifu_status", order.zhifuStatus, "weituo", agreements.getString("weituo"),
					"zhengxin", agreements.getString("zhengxin"), "ious_paymoney", money(order.iousMoney));
		});

		// the timeline, newest first
		on("Myorder", "orderStatus", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			list.add(event("订单已提交", order.addTime, "订单编号" + order.orderSn + "，"
					+ (order.firstMoney > 0 ? "请支付首付<font color='#199de8'>¥" + money(order.firstMoney) + "</font>" : "请签署合同")));
			if (!order.payTime.isEmpty()) {
				list.add(event("首付已支付", order.payTime, "首付<font color='#199de8'>¥" + money(order.firstMoney) + "</font>已支付，请签署合同"));
			}
			list.addAll(track(order).events);
			Collections.reverse(list);
			return new JSONArray(list);
		});

		on("Myorder", "cancelReason", req -> {
			return orders().getJSONArray("cancel_reasons");
		});

		// flag 1 cancels an order not yet approved, flag 2 deletes a finished or cancelled one from the list
		on("Myorder", "cancelorder", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			Track track = track(order);
			if (req.num("flag") == 2) {
				if (order.status != 9 && order.status != 11) {
					throw new Reply.Failure(1, "该订单不能删除");
				}
				track.deleted = true;
				return Reply.ok("", "订单已删除");
			}
			if (tab(order.status) != 0) {
				throw new Reply.Failure(1, "该订单不能取消");
			}
			String title = "";
			JSONArray reasons = orders().getJSONArray("cancel_reasons");
			for (int i = 0; i < reasons.length(); i++) {
				if (reasons.getJSONObject(i).getInt("type") == req.num("reasontype")) {
					title = reasons.getJSONObject(i).getString("title");
				}
			}
			String note = req.str("reason").trim();
			if (title.isEmpty() && note.isEmpty()) {
				throw new Reply.Failure(1, "请选择取消原因或添加备注");
			}
			track.cancelReason = title.isEmpty() ? note : note.isEmpty() ? title : title + "，" + note;
			synchronized (ShopApi.class) {
				// the goods go back on sale
				ShopApi.stock.put(order.stockId, ShopApi.stock(order.stockId) + order.goodsNum);
				ShopApi.sales.put(order.goodsId, ShopApi.sales(order.goodsId) - order.goodsNum);
			}
			move(order, 11, "订单已取消", "取消原因：" + track.cancelReason + (order.zhifuStatus == 1 ? "<br>首付款将原路退回" : ""));
			return Reply.ok("", "订单已取消");
		});

		// once a day the user may ask for the shipment of an approved order
		on("Myorder", "remindReceipt", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			if (order.status != 5) {
				throw new Reply.Failure(1, "该订单无需提醒发货");
			}
			Track track = track(order);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (today.equals(track.remindedOn)) {
				return Reply.ok(obj("status", 1), "今天已提醒过卖家");
			}
			track.remindedOn = today;
			return Reply.ok(obj("status", 0), "已提醒卖家尽快发货");
		});

		// receiving the goods earns points: points_per_yuan for each yuan of the order
		on("Myorder", "confirmReceipt", req -> {
			Users.User user = req.user();
			ShopApi.Order order = mine(user, req.num("order_id"));
			if (order.status != 6) {
				throw new Reply.Failure(1, "订单尚未发货");
			}
			Track track = track(order);
			track.points = (int) Math.floor(order.amount * orders().getDouble("points_per_yuan"));
			move(order, 7, "已确认收货", "交易完成，获得<font color='#199de8'>" + track.points + "</font>积分");
			addPoints(user, "确认收货 订单" + order.orderSn, "+", track.points);
			return Reply.ok("", "确认收货成功，获得" + track.points + "积分");
		});

		on("Myorder", "selectLogistics", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			Track track = track(order);
			if (track.invoiceNo.isEmpty()) {
				throw new Reply.Failure(1, "暂无物流信息");
			}
			List<JSONObject> trace = new ArrayList<JSONObject>(track.trace);
			Collections.reverse(trace);
			return obj("order_id", order.id, "order_sn", order.orderSn, "shipping_status", track.delivered ? 2 : 1,
					"invoice_no", track.invoiceNo, "shipping_name", track.shippingName,
					"status_name", track.delivered ? "已签收" : "运输中", "Logisticinfo", new JSONArray(trace));
		});

		// the after-sales records of an order: its goods with their request (status -1 when there is none)
		on("Refund", "seeRefund", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			Refund refund = refunds.get(order.id);
			return new JSONArray().put(obj("refundid", refund == null ? 0 : refund.id, "order_id", order.id,
					"order_goods_id", order.orderGoodsId, "goods_name", order.goodsName,
					"refundnum", refund == null ? order.goodsNum : refund.num, "status", refund == null ? -1 : refund.status,
					"shouhou_status", shouhou(order), "type_name", refund == null ? "未申请售后" : typeName(refund),
					"attr_value", order.attrValue, "picture_url", order.picture));
		});

		// the goods an application is for
		on("Refund", "refundApplay", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			return obj("order_id", order.id, "picture_url", order.picture, "order_goods_id", order.orderGoodsId,
					"goods_name", order.goodsName, "attr_value", order.attrValue, "goods_amount", money(order.price),
					"num", String.valueOf(order.goodsNum));
		});

		// an application with up to three photos (multipart: file0, file1, file2)
		on("Refund", "apply", req -> {
			ShopApi.Order order = mine(req.user(), req.num("order_id"));
			Refund refund = refunds.get(order.id);
			if (order.status != 7 || (refund != null && refund.status != 2 && refund.status != 3)) {
				throw new Reply.Failure(1, refund != null && order.status == 10 ? "售后申请正在处理中" : "该订单不能申请售后");
			}
			if (req.num("refund_id") != 0 && (refund == null || refund.id != req.num("refund_id"))) {
				throw new Reply.Failure(1, "售后记录不存在");
			}
			int type = req.num("type", -1);
			if (type != 0 && type != 1) {
				throw new Reply.Failure(1, "请选择服务类型");
			}
			if (req.str("reason").trim().isEmpty()) {
				throw new Reply.Failure(1, "请选择申请原因");
			}
			String explain = req.str("explain").trim();
			if (explain.isEmpty()) {
				throw new Reply.Failure(1, "请填写问题描述");
			}
			if (explain.length() > 80) {
				throw new Reply.Failure(1, "问题描述不能超过80字");
			}
			int num = req.num("refundnum");
			if (num < 1 || num > order.goodsNum) {
				throw new Reply.Failure(1, "申请数量有误");
			}
			if (req.files.size() > 3) {
				throw new Reply.Failure(1, "最多上传3张图片");
			}
			if (refund == null) {
				refund = new Refund(++nextId, order.id);
				refunds.put(order.id, refund);
			}
			refund.type = type;
			refund.reason = req.str("reason").trim();
			refund.explain = explain;
			refund.num = num;
			refund.photos.clear();
			for (byte[] photo : req.files.values()) {
				refund.photos.add(StubServer.keepUpload(photo));
			}
			refund.invoiceNo = "";
			refund.invoiceName = "";
			step(refund, 0, "售后申请已提交", typeName(refund) + "，原因：" + refund.reason + "，等待商家审核", 1);
			move(order, 10, "申请售后", typeName(refund) + "申请已提交");
			return Reply.ok("", "售后申请已提交");
		});

		on("Refund", "seeRefundstatus", req -> {
			Refund refund = refundOf(req.user(), req.num("refundid"));
			List<JSONObject> list = new ArrayList<JSONObject>(refund.steps);
			Collections.reverse(list);
			return new JSONArray(list);
		});

		on("Refund", "cancelRefund", req -> {
			Refund refund = refundOf(req.user(), req.num("refundid"));
			if (refund.status != 0 && refund.status != 1 && refund.status != 2) {
				throw new Reply.Failure(1, "该售后申请不能撤销");
			}
			step(refund, 3, "售后申请已撤销", "您已撤销" + typeName(refund) + "申请", 1);
			ShopApi.Order order = ShopApi.orderById(refund.orderId);
			if (order.status == 10) {
				move(order, 7, "售后已撤销", "您已撤销" + typeName(refund) + "申请");
			}
			return Reply.ok("", "售后申请已撤销");
		});

		// the goods sent back: the courier and its number
		on("Refund", "saveLogistics", req -> {
			Refund refund = refundOf(req.user(), req.num("refundid"));
			if (refund.status != 1) {
				throw new Reply.Failure(1, "当前无需填写退货物流");
			}
			String number = req.str("invoice_no").trim();
			String company = req.str("invoice_name").trim();
			if (number.isEmpty() || company.isEmpty()) {
				throw new Reply.Failure(1, "请填写快递公司和快递单号");
			}
			refund.invoiceNo = number;
			refund.invoiceName = company;
			step(refund, 4, "商品已寄回", company + "，单号" + number + "，等待商家收货", 1);
			return Reply.ok("", "退货物流已提交");
		});

		// the user got the refund (or the replacement): the request is done
		on("Refund", "RefundReceipt", req -> {
			Users.User user = req.user();
			Refund refund = refundOf(user, req.num("refundid"));
			if (refund.status != 5) {
				throw new Reply.Failure(1, "商家尚未处理完成");
			}
			step(refund, 6, "售后完成", typeName(refund) + "已完成", 1);
			ShopApi.Order order = ShopApi.orderById(refund.orderId);
			if (refund.type == 1) {
				move(order, 13, "退货退款完成", "首付已退回，白条已撤销");
				Track track = track(order);
				if (track.points > 0) {
					addPoints(user, "退货退款 订单" + order.orderSn, "-", track.points);
					track.points = 0;
				}
			} else {
				move(order, 7, "换货完成", "新商品已收到");
			}
			return Reply.ok("", "已确认收到");
		});

		on("IntegralShop", "integralInfo", req -> {
			Users.User user = req.user();
			JSONArray days = new JSONArray();
			JSONArray day = null;
			String time = "";
			List<JSONObject> list = new ArrayList<JSONObject>(points(user.id));
			Collections.reverse(list);
			for (JSONObject entry : list) {
				String date = entry.getString("addtime").substring(0, 10);
				if (day == null || !date.equals(time)) {
					time = date;
					day = new JSONArray();
					days.put(obj("time", time, "list", day));
				}
				day.put(entry);
			}
			return obj("integral", String.valueOf(points(user)), "info", days);
		});
	}

	// ---- what the shop does on its side, for the tests ----

	/**
	 * An order the user placed (one of the goods, no down payment, the goods' usual instalments) and submitted with
	 * their trade password to their default address, and signed when signed is true: made through the shop's and the
	 * credit part's own calls (addordersubmit, ordersubmit, qianming), for a test that starts from the order list.
	 */
	public static ShopApi.Order place(Users.User user, int goodsId, boolean signed) throws Exception {
		JSONObject goods = ShopApi.goods(goodsId);
		JSONObject variant = ShopApi.variant(goods, 0);
		JSONObject placed = (JSONObject) call("Shopping", "addordersubmit", user, null, "goods_id", goodsId,
				"config_stock_id", variant.getInt("id"), "goods_num", 1, "fenqi_times", goods.getInt("rule"),
				"price", variant.getDouble("price"), "first_money", 0);
		ShopApi.Address home = ShopApi.defaultAddress(user);
		int id = placed.getInt("order_id");
		call("Shopping", "ordersubmit", user, null, "order_id", id, "districtid", home.districtId, "consignee", home.consignee,
				"mobile", home.mobile, "address", home.address, "invoice", 1, "zhifumima", user.tradePassword, "coupon_id", 0);
		if (signed) {
			call("Shopping", "qianming", user, StubServer.png("signature"), "order_id", id);
		}
		return ShopApi.orderById(id);
	}

	/** the shop's review of a signed order's contract: passed, the order waits for its shipment (5); else it is to sign again (4) */
	public static synchronized void reviewSignature(int orderId, boolean pass) {
		ShopApi.Order order = ShopApi.orderById(orderId);
		track(order);
		if (order.status != 3) {
			throw new IllegalStateException("order " + orderId + " is not signed");
		}
		if (pass) {
			move(order, 5, "合同审核通过", "等待商家发货");
		} else {
			move(order, 4, "合同审核未通过", "签名不清晰，请重新签名");
		}
	}

	/** the shop ships the order (a signed one passes the contract review first): a courier, a number and the first trace */
	public static synchronized void ship(int orderId) throws Exception {
		ShopApi.Order order = ShopApi.orderById(orderId);
		if (order.status == 3) {
			reviewSignature(orderId, true);
		}
		if (order.status != 5) {
			throw new IllegalStateException("order " + orderId + " is not ready to ship");
		}
		Track track = track(order);
		JSONArray express = orders().getJSONArray("express");
		JSONObject courier = express.getJSONObject(orderId % express.length());
		track.shippingName = courier.getString("name");
		track.invoiceNo = courier.getString("prefix") + String.format("%010d", 1200000000L + orderId);
		track.trace.add(obj("remark", "【" + orders().getString("warehouse") + "】商家已发货，" + track.shippingName + "已揽收",
				"accept_time", ShopApi.now()));
		move(order, 6, "商家已发货", track.shippingName + "，运单号" + track.invoiceNo);
	}

	/** the courier hands the order over (shipping it first when it is not yet) */
	public static synchronized void deliver(int orderId) throws Exception {
		ShopApi.Order order = ShopApi.orderById(orderId);
		if (order.status == 3 || order.status == 5) {
			ship(orderId);
		}
		Track track = track(order);
		if (order.status != 6 || track.delivered) {
			throw new IllegalStateException("order " + orderId + " is not on its way");
		}
		track.delivered = true;
		track.trace.add(obj("remark", "【" + order.area + "】快件已签收，签收人：" + order.consignee, "accept_time", ShopApi.now()));
		track.events.add(event("快件已签收", ShopApi.now(), "签收人：" + order.consignee + "，请确认收货"));
	}

	/** the shop's review of an after-sales request: approved, the goods are to be sent back; refused, the order is as received */
	public static synchronized void reviewRefund(int orderId, boolean pass) throws Exception {
		Refund refund = refunds.get(orderId);
		if (refund == null || refund.status != 0) {
			throw new IllegalStateException("no request under review for order " + orderId);
		}
		if (pass) {
			step(refund, 1, "审核通过，请<span>填写退货物流</span>", "请将商品寄回：" + orders().getString("return_address"), 0);
		} else {
			step(refund, 2, "审核未通过", "商品不符合售后条件，如有疑问请联系客服", 1);
			move(ShopApi.orderById(orderId), 7, "售后审核未通过", "商品不符合售后条件");
		}
	}

	/** the shop got the goods back: it refunds the down payment and cancels the IOU, or sends a replacement */
	public static synchronized void receiveReturn(int orderId) throws Exception {
		Refund refund = refunds.get(orderId);
		if (refund == null || refund.status != 4) {
			throw new IllegalStateException("no goods sent back for order " + orderId);
		}
		ShopApi.Order order = ShopApi.orderById(orderId);
		if (refund.type == 1) {
			step(refund, 5, "退款已退回，请<span>确认收到</span>", "首付¥" + money(order.firstMoney) + "已原路退回，白条¥"
					+ money(order.iousMoney) + "已撤销", 0);
		} else {
			step(refund, 5, "换货已寄出，请<span>确认收货</span>", "新商品已寄出，请注意查收", 0);
		}
	}

	public static synchronized Track track(int orderId) {
		return track(ShopApi.orderById(orderId));
	}

	/** the after-sales request of an order, null when there is none */
	public static synchronized Refund refund(int orderId) {
		return refunds.get(orderId);
	}

	/** the user's points now */
	public static synchronized int points(Users.User user) throws JSONException {
		int total = 0;
		for (JSONObject entry : points(user.id)) {
			total += ("-".equals(entry.getString("behavior")) ? -1 : 1) * entry.getInt("number");
		}
		return total;
	}

	// ---- helpers ----

	/** a call's handler, run one at a time with the tests' own reads of this state */
	static void on(String c, String a, StubServer.Handler handler) {
		StubServer.route(c, a, req -> {
			synchronized (OrderApi.class) {
				return handler.handle(req);
			}
		});
	}

	/** another part's call, made as the user would make it */
	static Object call(String c, String a, Users.User user, byte[] file, Object... fields) throws Exception {
		JSONObject p = obj(fields).put("userid", user.id).put("token", user.token);
		Req req = new Req(c, a, "", p);
		if (file != null) {
			req.files.put("file0", file);
		}
		Object out = StubServer.routes.get(c + "&" + a).handle(req);
		if (out instanceof Reply) {
			if (((Reply) out).errorCode != 0) {
				throw new IllegalStateException(c + "&" + a + ": " + ((Reply) out).message);
			}
			return ((Reply) out).data;
		}
		return out;
	}

	/** this part's record of the order; notices the signature the credit part took since */
	static Track track(ShopApi.Order order) {
		Track track = tracks.get(order.id);
		if (track == null) {
			track = new Track();
			tracks.put(order.id, track);
		}
		if (order.status == 3 && track.seen != 3) {
			track.events.add(event(track.seen == 4 ? "已重新签署合同" : "已签署合同", ShopApi.now(), "电子合同已提交，等待审核"));
		}
		track.seen = order.status;
		return track;
	}

	static void move(ShopApi.Order order, int status, String operate, String message) {
		Track track = track(order);
		order.status = status;
		track.seen = status;
		track.events.add(event(operate, ShopApi.now(), message));
	}

	/** the user's submitted order, not deleted */
	static ShopApi.Order mine(Users.User user, int id) {
		ShopApi.Order order = ShopApi.orderById(id);
		if (order == null || order.userId != user.id || !order.submitted || track(order).deleted) {
			throw new Reply.Failure(1, "订单不存在");
		}
		return order;
	}

	static Refund refundOf(Users.User user, int id) {
		for (Refund refund : refunds.values()) {
			if (refund.id == id) {
				mine(user, refund.orderId);
				return refund;
			}
		}
		throw new Reply.Failure(1, "售后记录不存在");
	}

	/** a step of a request's progress; the step the user has just taken is no longer to be tapped */
	static void step(Refund refund, int status, String operate, String message, int clickStatus) {
		for (JSONObject step : refund.steps) {
			put(step, "click_status", 1);
		}
		refund.status = status;
		refund.steps.add(obj("operate", operate, "message", message + "\n" + ShopApi.now(), "status", status, "click_status", clickStatus));
	}

	static void addPoints(Users.User user, String source, String behavior, int number) {
		points(user.id).add(obj("id", ++nextId, "uid", user.id, "source", source, "number", number, "behavior", behavior,
				"addtime", ShopApi.now()));
	}

	static List<JSONObject> points(int userId) {
		List<JSONObject> list = points.get(userId);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			points.put(userId, list);
		}
		return list;
	}

	/** the list tab an order status belongs to */
	static int tab(int status) {
		switch (status) {
		case 0: case 1: case 3: case 4: case 12:
			return 0;
		case 5:
			return 1;
		case 6:
			return 2;
		default:
			return 3;
		}
	}

	static String statusText(ShopApi.Order order) {
		switch (order.status) {
		case 0:
			return order.firstMoney > 0 && order.zhifuStatus == 0 ? "待支付首付" : "待签名";
		case 1:
			return "待签名";
		case 3:
			return "合同审核中";
		case 4:
			return "合同未通过";
		case 5:
			return "待发货";
		case 6:
			return "已发货";
		case 7:
			return "已收货";
		case 9:
			return "已还清";
		case 10:
			return "售后处理中";
		case 11:
			return "已取消";
		case 13:
			return "已退货退款";
		default:
			return "";
		}
	}

	/** shouhou_status: 2 while after-sales may be asked for (the goods received, not returned) */
	static int shouhou(ShopApi.Order order) {
		return order.status == 7 || order.status == 10 ? 2 : 0;
	}

	/** chakan_status: 3 when the order has a shipment to look at, else 0 */
	static int chakan(ShopApi.Order order) {
		return track(order).invoiceNo.isEmpty() ? 0 : 3;
	}

	static String typeName(Refund refund) {
		return refund.type == 1 ? "退货退款" : "换货";
	}

	static JSONObject event(String operate, String time, String message) {
		return obj("operate", operate, "add_time", time, "message", message);
	}

	static JSONObject orders() throws JSONException {
		return StubServer.seed().getJSONObject("orders");
	}
}
