/*
 * Part of the stand-in for the app's backend server: goods, search, placing an order, addresses, coupons and payment.
 * Goods come from the seed key "goods" (their stock and sales change here), the rest of the shop's settings from
 * "shop". Orders, addresses, coupons and payments are kept per user; a payment turns paid only when the billing
 * stand-in reports it: Alipay's notice to notify_url, or WeChat's answer to the order query.
 */
package stubserver;

import static stubserver.StubServer.cents;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopApi {

	/** an order; placed from the goods page, submitted with the trade password on the order page */
	public static class Order {
		public final int id;
		public final int userId;
		public final String orderSn;
		public final int orderGoodsId;
		public int goodsId;
		public String goodsName;
		public String picture;
		/** the goods variant (config_stock_id) and its values, e.g. "黑色 64G" */
		public int stockId;
		public String attrValue;
		public int goodsNum;
		/** unit price, total (goodsNum x price), down payment and the part financed by the IOU credit */
		public double price;
		public double amount;
		public double firstMoney;
		public double iousMoney;
		public int fenqiTimes;
		public double serverFeilv;
		/** per month: the service fee and the whole payment (iousMoney / fenqiTimes + serverFee) */
		public double serverFee;
		public double monthMoney;
		public int couponId;
		public double couponAmount;
		public String consignee = "";
		public String mobile = "";
		public String area = "";
		public String address = "";
		public int districtId;
		public int invoice = 1;
		/** false until the user submits it with the trade password (ordersubmit); the user sees no draft */
		public boolean submitted;
		/** order_status as the order pages read it: 0 submitted (down payment or signing to come), 1 down payment paid, signing to come; later states belong to signing and the orders part */
		public int status;
		/** zhifu_status: 1 once the down payment is paid */
		public int zhifuStatus;
		public String addTime = "";
		public String payTime = "";

		Order(int id, int userId) {
			this.id = id;
			this.userId = userId;
			this.orderSn = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id);
			this.orderGoodsId = 5000 + id;
		}
	}

	public static class Address {
		public final int id;
		public final int userId;
		public String consignee;
		public String mobile;
		public int districtId;
		public String address;
		public boolean isDefault;

		Address(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	public static class Coupon {
		public final int id;
		public final String name;
		public final int price;
		public final int buyamount;
		public final String apply;
		public final long endTime;
		public boolean used;

		Coupon(int id, JSONObject seed) throws Exception {
			this.id = id;
			this.name = seed.getString("name");
			this.price = seed.getInt("price");
			this.buyamount = seed.getInt("buyamount");
			this.apply = seed.getString("apply");
			this.endTime = System.currentTimeMillis() + seed.getLong("days") * 86400000L;
		}
	}

	/** a payment through Alipay (paytype 1) or WeChat (paytype 2) */
	public static class Payment {
		public final String payNo;
		public final int payId;
		public final int userId;
		public final double amount;
		public final int paytype;
		public final String title;
		public String prepayId = "";
		public boolean paid;
		final Runnable onPaid;

		Payment(String payNo, int payId, int userId, double amount, int paytype, String title, Runnable onPaid) {
			this.payNo = payNo;
			this.payId = payId;
			this.userId = userId;
			this.amount = amount;
			this.paytype = paytype;
			this.title = title;
			this.onPaid = onPaid;
		}
	}

	/*
	 * The user's IOU credit, which the credit part of the server owns (CreditApi points these at its state).
	 * iousStatus as MainFourthPage reads lous_status: 1 not activated (no basic information), 2 under review,
	 * 3 activated, 4 activated without a trade password, 5 refused. Default: activated, with 3000 to spend.
	 */
	public static ToIntFunction<Users.User> iousStatus = user -> 3;
	public static ToDoubleFunction<Users.User> availableCredit = user -> 3000 - iousUsed(user);

	public static final List<Order> orders = Collections.synchronizedList(new ArrayList<Order>());
	public static final Map<String, Payment> payments = Collections.synchronizedMap(new LinkedHashMap<String, Payment>());
	static final Map<Integer, List<Address>> addresses = new HashMap<Integer, List<Address>>();
	static final Map<Integer, List<Coupon>> coupons = new HashMap<Integer, List<Coupon>>();
	static final Map<Integer, Integer> stock = new HashMap<Integer, Integer>();
	/** the goods' sales where they differ from the seed's, by goods id */
	public static final Map<Integer, Integer> sales = new HashMap<Integer, Integer>();
	static int nextId = 0;
	static String alipayKey;

	static void register() {
		StubServer.onReset(() -> {
			synchronized (ShopApi.class) {
				orders.clear();
				payments.clear();
				addresses.clear();
				coupons.clear();
				stock.clear();
				sales.clear();
				nextId = 0;
			}
		});

		StubServer.route("Shopping", "keywords", req -> Reply.plain(new JSONObject()
				.put("error_code", 0).put("message", "成功").put("data", shop().getJSONArray("keywords"))));

		StubServer.route("Shopping", "shoplist", req -> {
			String searched = req.str("goodsname").trim();
			String words = searched.toLowerCase();
			int brand = req.num("brandid");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject goods : goods()) {
				if ((brand == 0 || goods.getInt("brandid") == brand) && goods.getString("name").toLowerCase().contains(words)) {
					found.add(goods);
				}
			}
			String sort = req.str("sort");
			Map<JSONObject, Integer> sold = new HashMap<JSONObject, Integer>();
			for (JSONObject goods : found) {
				sold.put(goods, sales(goods.getInt("goods_id")));
			}
			Comparator<JSONObject> order;
			if (sort.equals("sale_price")) {
				order = Comparator.comparingDouble(goods -> Double.parseDouble(goods.optString("sale_price")));
			} else if (sort.equals("buynumber")) {
				order = Comparator.comparingInt(sold::get);
			} else {
				// promotion: goods with a sale tag first
				order = Comparator.comparingInt(goods -> goods.optString("attribute").isEmpty() ? 1 : 0);
			}
			found.sort(req.str("sort_type").equals("DESC") ? order.reversed() : order);
			int rows = Math.max(1, req.num("list_row", 10));
			int from = (Math.max(1, req.num("p", 1)) - 1) * rows;
			JSONArray list = new JSONArray();
			for (int i = from; i < Math.min(found.size(), from + rows); i++) {
				JSONObject goods = found.get(i);
				int rule = goods.getInt("rule");
				list.put(new JSONObject()
						.put("goods_id", goods.getInt("goods_id"))
						.put("name", goods.getString("name"))
						.put("buynumber", String.valueOf(sales(goods.getInt("goods_id"))))
						.put("sale_price", Double.parseDouble(goods.getString("sale_price")))
						.put("rule", rule)
						.put("picture_path", goods.getString("picture_path"))
						.put("attribute", goods.getString("attribute"))
						.put("permoney", CoreApi.perMoney(Double.parseDouble(goods.getString("sale_price")), rule, goods.getDouble("server_feilv"))));
			}
			return new JSONObject().put("hotword", searched.isEmpty() ? shop().getJSONArray("keywords").getString(0) : searched).put("shopM", list);
		});

		StubServer.route("Shopping", "shopdetail", req -> {
			JSONObject goods = goods(req.num("goods_id"));
			int rule = rule(goods, req.num("rule"));
			int num = Math.max(1, req.num("goods_num"));
			JSONObject variant = variant(goods, req.num("config_stock_id"));
			double price = variant.getDouble("price");
			JSONObject data = new JSONObject();
			data.put("goods_id", goods.getInt("goods_id"));
			data.put("name", goods.getString("name"));
			data.put("market_price", goods.getString("market_price"));
			data.put("sale_price", money(price));
			data.put("buynumber", sales(goods.getInt("goods_id")));
			data.put("picture_path", goods.getString("picture_path"));
			data.put("discount", goods.getDouble("discount"));
			data.put("goods_img_list", goods.getJSONArray("goods_img_list"));
			data.put("rule", rule);
			data.put("attrvalue", new JSONArray(values(goods, variant)));
			data.put("permoney", CoreApi.perMoney(price * num, rule, goods.getDouble("server_feilv")));
			data.put("config_stock_id", variant.getInt("id"));
			data.put("youhuixinxi", goods.getString("youhuixinxi"));
			data.put("goods_num", num);
			data.put("stock", stock(variant.getInt("id")));
			data.put("server_feilv", goods.getDouble("server_feilv"));
			data.put("detail_url", goods.getString("detail_url"));
			return data;
		});

		StubServer.route("Shopping", "selectrule", req -> {
			JSONArray rules = new JSONArray();
			JSONArray seed = goods(req.num("goods_id")).getJSONArray("rules");
			for (int i = 0; i < seed.length(); i++) {
				rules.put(String.valueOf(seed.getInt(i)));
			}
			return rules;
		});

		StubServer.route("Shopping", "selectconfig", req -> {
			JSONObject goods = goods(req.num("goods_id"));
			JSONArray variants = new JSONArray();
			JSONArray seed = goods.getJSONArray("goods_attr");
			for (int i = 0; i < seed.length(); i++) {
				JSONObject variant = seed.getJSONObject(i);
				variants.put(new JSONObject()
						.put("id", variant.getInt("id"))
						.put("attr_value_id", variant.getString("attr_value_id"))
						.put("price", variant.getDouble("price"))
						.put("stock", stock(variant.getInt("id"))));
			}
			return new JSONObject().put("picture", goods.getString("picture_path"))
					.put("attribute", goods.getJSONArray("specs")).put("goods_attr", variants);
		});

		StubServer.route("Shopping", "addorder", req -> {
			Users.User user = req.user();
			buyer(user);
			JSONObject goods = goods(req.num("goods_id"));
			JSONObject variant = variant(goods, req.num("config_stock_id"));
			int num = Math.max(1, req.num("goods_num"));
			inStock(variant, num);
			double credit = Math.max(0, availableCredit.applyAsDouble(user));
			double price = variant.getDouble("price");
			return new JSONObject()
					.put("goods_id", goods.getInt("goods_id"))
					.put("config_stock_id", variant.getInt("id"))
					.put("goods_num", num)
					.put("fenqi_times", rule(goods, req.num("fenqi_times")))
					.put("available_credit", credit)
					.put("price", price)
					.put("server_feilv", goods.getDouble("server_feilv"))
					.put("isshoufu", price * num > credit ? 1 : 0);
		});

		StubServer.route("Shopping", "addordersubmit", req -> {
			Users.User user = req.user();
			buyer(user);
			JSONObject goods = goods(req.num("goods_id"));
			JSONObject variant = variant(goods, req.num("config_stock_id"));
			int num = Math.max(1, req.num("goods_num"));
			inStock(variant, num);
			int times = req.num("fenqi_times");
			if (!hasRule(goods, times)) {
				throw new Reply.Failure(1, "请选择分期期数");
			}
			double amount = cents(variant.getDouble("price") * num);
			if (Math.abs(req.dec("price") - amount) > 0.01) {
				throw new Reply.Failure(1, "商品价格已变动，请重新下单");
			}
			double first = cents(req.dec("first_money"));
			double credit = Math.max(0, availableCredit.applyAsDouble(user));
			if (first > amount) {
				throw new Reply.Failure(1, "首付金额不能大于" + money(amount));
			}
			if (first < cents(amount - credit) || (first > 0 && first < 1)) {
				throw new Reply.Failure(1, "首付金额不能少于" + money(Math.max(1, amount - credit)));
			}
			Order order;
			synchronized (ShopApi.class) {
				order = new Order(++nextId, user.id);
			}
			order.goodsId = goods.getInt("goods_id");
			order.goodsName = goods.getString("name");
			order.picture = goods.getString("picture_path");
			order.stockId = variant.getInt("id");
			order.attrValue = String.join(" ", values(goods, variant));
			order.goodsNum = num;
			order.price = variant.getDouble("price");
			order.amount = amount;
			order.firstMoney = first;
			order.fenqiTimes = times;
			order.serverFeilv = goods.getDouble("server_feilv");
			finance(order, cents(amount - first));
			orders.add(order);
			return new JSONObject().put("order_id", order.id).put("order_goods_id", order.orderGoodsId);
		});

		StubServer.route("Shopping", "orderconfirm", req -> {
			Users.User user = req.user();
			Order order = order(user, req.num("order_id"));
			Address home = order.submitted ? null : defaultAddress(user);
			Coupon coupon = order.submitted ? couponOf(user, order.couponId) : bestCoupon(user, order);
			double ious = order.iousMoney;
			if (!order.submitted && coupon != null) {
				ious = cents(ious - coupon.price);
			}
			double fee = monthFee(order, ious);
			JSONObject data = new JSONObject();
			data.put("order_id", order.id);
			data.put("consignee", home != null ? home.consignee : order.consignee);
			data.put("mobile", home != null ? home.mobile : order.mobile);
			data.put("area", home != null ? areaName(home.districtId) : order.area);
			data.put("address", home != null ? home.address : order.address);
			data.put("districtid", home != null ? home.districtId : order.districtId);
			data.put("goods_name", order.goodsName);
			data.put("goods_picture", order.picture);
			data.put("goods_amount", order.amount);
			data.put("first_money", order.firstMoney);
			data.put("coupon_status", coupon != null ? 1 : 0);
			data.put("coupon_amount", coupon != null ? coupon.price : 0);
			data.put("coupon_id", coupon != null ? coupon.id : 0);
			data.put("ious_money", ious);
			data.put("monthmoney", cents(ious / order.fenqiTimes + fee));
			data.put("fenqi_times", order.fenqiTimes);
			data.put("serverfee", fee);
			data.put("youhuixinxi", goods(order.goodsId).getString("youhuixinxi"));
			data.put("attr_value", order.attrValue);
			data.put("attr_num", String.valueOf(order.goodsNum));
			data.put("weituo", shop().getJSONObject("agreements").getString("weituo"));
			data.put("zhengxin", shop().getJSONObject("agreements").getString("zhengxin"));
			return data;
		});

		StubServer.route("Shopping", "ordersubmit", req -> {
			Users.User user = req.user();
			Order order = order(user, req.num("order_id"));
			if (order.submitted) {
				throw new Reply.Failure(1, "订单已提交");
			}
			String area = areaName(req.num("districtid"));
			if (area == null || req.str("consignee").trim().isEmpty() || req.str("mobile").trim().isEmpty() || req.str("address").trim().isEmpty()) {
				throw new Reply.Failure(1, "请选择收货地址");
			}
			if (user.tradePassword == null) {
				throw new Reply.Failure(100, "请先设置交易密码");
			}
			if (!user.tradePassword.equals(req.str("zhifumima"))) {
				throw new Reply.Failure(4, "交易密码错误");
			}
			Coupon coupon = null;
			if (req.num("coupon_id") > 0) {
				coupon = couponOf(user, req.num("coupon_id"));
				if (coupon == null || coupon.used || coupon.endTime < System.currentTimeMillis() || coupon.buyamount > order.amount || coupon.price >= order.iousMoney) {
					throw new Reply.Failure(1, "优惠券不可用");
				}
			}
			double ious = cents(order.iousMoney - (coupon != null ? coupon.price : 0));
			if (ious > availableCredit.applyAsDouble(user) + 0.001) {
				throw new Reply.Failure(1, "白条可用额度不足");
			}
			synchronized (ShopApi.class) {
				int left = stock(order.stockId);
				if (left < order.goodsNum) {
					throw new Reply.Failure(1, "库存不足");
				}
				stock.put(order.stockId, left - order.goodsNum);
				sales.put(order.goodsId, sales(order.goodsId) + order.goodsNum);
			}
			if (coupon != null) {
				coupon.used = true;
				order.couponId = coupon.id;
				order.couponAmount = coupon.price;
				finance(order, ious);
			}
			order.consignee = req.str("consignee").trim();
			order.mobile = req.str("mobile").trim();
			order.districtId = req.num("districtid");
			order.area = area;
			order.address = req.str("address").trim();
			order.invoice = req.num("invoice");
			order.addTime = now();
			order.status = 0;
			order.submitted = true;
			return new JSONObject().put("order_id", order.id).put("first_money", order.firstMoney);
		});

		StubServer.route("Shopping", "noshoufupay", req -> {
			Order order = order(req.user(), req.num("order_id"));
			if (!order.submitted || order.firstMoney > 0) {
				throw new Reply.Failure(1, "订单需先支付首付");
			}
			return new JSONObject().put("order_id", order.id).put("amount", order.iousMoney);
		});

		StubServer.route("Shopping", "zhifu", req -> {
			Order order = payable(req.user(), req.num("order_id"));
			return new JSONObject().put("first_money", money(order.firstMoney)).put("order_id", order.id);
		});

		StubServer.route("Shopping", "zhifuSubmit", req -> {
			Users.User user = req.user();
			Order order = payable(user, req.num("order_id"));
			if (Math.abs(req.dec("amount") - order.firstMoney) > 0.001) {
				throw new Reply.Failure(1, "支付金额与首付金额不符");
			}
			JSONObject data = newPayment(user, order.firstMoney, req.num("paytype"), order.goodsName + " 首付", () -> {
				order.zhifuStatus = 1;
				order.status = 1;
				order.payTime = now();
			});
			return data.put("order_id", order.id);
		});

		StubServer.route("Repayment", "selectPaytype", req -> shop().getJSONArray("paytypes"));

		StubServer.route("Alipay", "getPaysetting", req -> {
			JSONObject seed = shop().getJSONObject("alipay");
			return new JSONObject().put("setting", new JSONObject()
					.put("partner", seed.getString("partner"))
					.put("seller", seed.getString("seller"))
					.put("seller_id", seed.getString("seller_id"))
					.put("private_key", alipayKey()));
		});

		// Alipay's notice to notify_url once a trade is paid
		StubServer.route("Alipay", "notify", req -> {
			Payment payment = payments.get(req.str("out_trade_no"));
			if (payment == null || payment.paytype != 1 || !req.str("trade_status").equals("TRADE_SUCCESS")
					|| Math.abs(req.dec("total_fee") - payment.amount) > 0.001) {
				return Reply.error(1, "fail");
			}
			paid(payment);
			return "success";
		});

		StubServer.route("Weixinpay", "getPaysetting", req -> {
			JSONObject seed = shop().getJSONObject("weixinpay");
			return new JSONObject().put("appid", seed.getString("appid")).put("mch_id", seed.getString("partnerid"))
					.put("api_key", seed.getString("api_key")).put("notify_url", shop().getString("notify_url"));
		});

		// asks WeChat whether the trade is paid
		StubServer.route("Weixinpay", "orderQuery", req -> {
			Users.User user = req.user();
			Payment payment = payments.get(req.str("out_trade_no"));
			if (payment == null || payment.userId != user.id || payment.paytype != 2) {
				return Reply.error(1, "订单不存在");
			}
			if (!payment.paid && WXAPIFactory.isPaid(payment.prepayId)) {
				paid(payment);
			}
			return payment.paid ? Reply.ok("", "支付成功") : Reply.error(1, "订单未支付");
		});

		StubServer.route("My", "addressInfo", req -> {
			Users.User user = req.user();
			JSONArray list = new JSONArray();
			List<Address> mine = new ArrayList<Address>(addresses(user));
			mine.sort(Comparator.comparingInt(address -> address.isDefault ? 0 : 1));
			for (Address address : mine) {
				JSONObject area = areaOf(address.districtId);
				list.put(new JSONObject()
						.put("id", address.id)
						.put("uid", user.id)
						.put("consignee", address.consignee)
						.put("mobile", address.mobile)
						.put("province", area.getString("province"))
						.put("city", area.getString("city"))
						.put("district", area.getString("district"))
						.put("address", address.address)
						.put("is_default", address.isDefault ? 1 : 0)
						.put("districtId", address.districtId));
			}
			return list;
		});

		StubServer.route("My", "addAddress", req -> {
			Users.User user = req.user();
			checkAddress(req);
			addAddress(user, req.str("consignee").trim(), req.str("mobile").trim(), req.num("district"), req.str("address").trim());
			return Reply.ok("", "添加成功");
		});

		StubServer.route("My", "updateAddress", req -> {
			Users.User user = req.user();
			Address address = address(user, req.num("address_id"));
			checkAddress(req);
			fill(address, req);
			return Reply.ok("", "修改成功");
		});

		StubServer.route("My", "updateDefaultAddress", req -> {
			Users.User user = req.user();
			Address chosen = address(user, req.num("address_id"));
			for (Address address : addresses(user)) {
				address.isDefault = address == chosen;
			}
			return Reply.ok("", "设置成功");
		});

		StubServer.route("Coupon", "index", req -> {
			Users.User user = req.user();
			boolean used = req.num("isused") == 1;
			List<Coupon> list = new ArrayList<Coupon>();
			for (Coupon coupon : coupons(user)) {
				if (coupon.used == used) {
					list.add(coupon);
				}
			}
			int from = (Math.max(1, req.num("page", 1)) - 1) * 10;
			JSONArray page = new JSONArray();
			for (int i = from; i < Math.min(list.size(), from + 10); i++) {
				Coupon coupon = list.get(i);
				long left = coupon.endTime - System.currentTimeMillis();
				page.put(new JSONObject()
						.put("id", coupon.id)
						.put("name", coupon.name)
						.put("price", coupon.price)
						.put("buyamount", coupon.buyamount)
						.put("enddate", "有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(coupon.endTime)))
						.put("apply", coupon.apply)
						.put("end_status", left < 3 * 86400000L ? 1 : 0));
			}
			return page;
		});
	}

	/**
	 * A new payment of the user's through Alipay (paytype 1) or WeChat (paytype 2), answered as the pay calls answer
	 * it; onPaid runs once, when the billing stand-in reports the payment paid.
	 */
	public static JSONObject newPayment(Users.User user, double amount, int paytype, String title, Runnable onPaid) throws Exception {
		if (paytype != 1 && paytype != 2) {
			throw new Reply.Failure(1, "暂不支持该支付方式");
		}
		Payment payment;
		synchronized (ShopApi.class) {
			int id = ++nextId;
			payment = new Payment(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%05d", id), id, user.id, cents(amount), paytype, title, onPaid);
		}
		payments.put(payment.payNo, payment);
		JSONObject data = new JSONObject().put("pay_id", payment.payId).put("pay_no", payment.payNo);
		if (paytype == 1) {
			return data.put("amount", payment.amount).put("title", title).put("description", title)
					.put("notify_url", shop().getString("notify_url"));
		}
		JSONObject seed = shop().getJSONObject("weixinpay");
		// In WeChat Pay a prepayid is handed back by the unified order API. Here it is made
		// locally from a random UUID with a "wx" prefix, and WeChat is never told of the order.
		payment.prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
		Map<String, String> fields = new java.util.TreeMap<String, String>();
		fields.put("appid", seed.getString("appid"));
		fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		fields.put("package", "Sign=WXPay");
		fields.put("partnerid", seed.getString("partnerid"));
		fields.put("prepayid", payment.prepayId);
		fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			data.put(field.getKey(), field.getValue());
			text.append(field.getKey()).append('=').append(field.getValue()).append('&');
		}
		return data.put("sign", md5(text.append("key=").append(seed.getString("api_key")).toString()).toUpperCase());
	}

	/** the orders of a user that they have submitted */
	public static List<Order> ordersOf(Users.User user) {
		List<Order> list = new ArrayList<Order>();
		synchronized (orders) {
			for (Order order : orders) {
				if (order.userId == user.id && order.submitted) {
					list.add(order);
				}
			}
		}
		return list;
	}

	/** how much of the user's IOU credit their submitted orders hold (paid off, cancelled and returned ones hold none) */
	public static double iousUsed(Users.User user) {
		double used = 0;
		for (Order order : ordersOf(user)) {
			if (order.status != 9 && order.status != 11 && order.status != 13) {
				used += order.iousMoney;
			}
		}
		return cents(used);
	}

	public static Order orderById(int id) {
		synchronized (orders) {
			for (Order order : orders) {
				if (order.id == id) {
					return order;
				}
			}
		}
		return null;
	}

	/** the goods' sales so far: the seed's and what submitted orders added */
	public static synchronized int sales(int goodsId) throws Exception {
		Integer count = sales.get(goodsId);
		return count != null ? count : goods(goodsId).getInt("buynumber");
	}

	/** the stock left of a goods variant (config_stock_id) */
	public static synchronized int stock(int stockId) throws Exception {
		Integer left = stock.get(stockId);
		if (left != null) {
			return left;
		}
		for (JSONObject goods : goods()) {
			JSONArray variants = goods.getJSONArray("goods_attr");
			for (int i = 0; i < variants.length(); i++) {
				if (variants.getJSONObject(i).getInt("id") == stockId) {
					return variants.getJSONObject(i).getInt("stock");
				}
			}
		}
		return 0;
	}

	public static synchronized List<Address> addresses(Users.User user) {
		return addresses.computeIfAbsent(user.id, id -> new ArrayList<Address>());
	}

	/** the user's coupons: each user gets the seed's coupons */
	public static synchronized List<Coupon> coupons(Users.User user) throws Exception {
		List<Coupon> list = coupons.get(user.id);
		if (list == null) {
			list = new ArrayList<Coupon>();
			JSONArray seed = shop().getJSONArray("coupons");
			for (int i = 0; i < seed.length(); i++) {
				list.add(new Coupon(++nextId, seed.getJSONObject(i)));
			}
			coupons.put(user.id, list);
		}
		return list;
	}

	/** the province, city and district names of a district id, joined; null when the id is no district */
	public static String areaName(int districtId) throws Exception {
		JSONObject area = areaOf(districtId);
		return area == null ? null : area.getString("province") + area.getString("city") + area.getString("district");
	}

	static JSONObject areaOf(int districtId) throws Exception {
		JSONArray provinces = StubServer.seed().getJSONArray("areas");
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject province = provinces.getJSONObject(i);
			JSONArray cities = province.optJSONArray("son");
			for (int j = 0; cities != null && j < cities.length(); j++) {
				JSONObject city = cities.getJSONObject(j);
				JSONArray districts = city.optJSONArray("son");
				for (int k = 0; districts != null && k < districts.length(); k++) {
					if (districts.getJSONObject(k).getInt("id") == districtId) {
						return new JSONObject().put("province", province.getString("name"))
								.put("city", city.getString("name")).put("district", districts.getJSONObject(k).getString("name"));
					}
				}
			}
		}
		return null;
	}

	static void paid(Payment payment) {
		synchronized (payment) {
			if (payment.paid) {
				return;
			}
			payment.paid = true;
		}
		payment.onPaid.run();
	}

	/** refuses a user who may not buy on credit yet */
	static void buyer(Users.User user) {
		int status = iousStatus.applyAsInt(user);
		if (status == 1) {
			throw new Reply.Failure(300, "激活白条才能购物");
		}
		if (status == 2 || status == 5) {
			throw new Reply.Failure(200, "白条正在审核中");
		}
		if (status == 4 || user.tradePassword == null) {
			throw new Reply.Failure(100, "请先设置交易密码");
		}
	}

	static void inStock(JSONObject variant, int num) throws Exception {
		if (stock(variant.getInt("id")) < num) {
			throw new Reply.Failure(1, "库存不足");
		}
	}

	/** sets the financed part and the monthly figures: fee = feilv*(n+1)/(2n)*financed/100 a month */
	static void finance(Order order, double ious) {
		order.iousMoney = ious;
		order.serverFee = monthFee(order, ious);
		order.monthMoney = cents(ious / order.fenqiTimes + order.serverFee);
	}

	static double monthFee(Order order, double ious) {
		int n = order.fenqiTimes;
		return cents(order.serverFeilv * (n + 1) / (2.0 * n) * ious / 100);
	}

	static Order order(Users.User user, int id) {
		Order order = orderById(id);
		if (order == null || order.userId != user.id) {
			throw new Reply.Failure(1, "订单不存在");
		}
		return order;
	}

	static Order payable(Users.User user, int id) {
		Order order = order(user, id);
		if (!order.submitted || order.firstMoney <= 0) {
			throw new Reply.Failure(1, "该订单无需支付首付");
		}
		if (order.zhifuStatus == 1) {
			throw new Reply.Failure(1, "订单已支付");
		}
		return order;
	}

	static Address defaultAddress(Users.User user) {
		for (Address address : addresses(user)) {
			if (address.isDefault) {
				return address;
			}
		}
		return null;
	}

	static Address address(Users.User user, int id) {
		for (Address address : addresses(user)) {
			if (address.id == id) {
				return address;
			}
		}
		throw new Reply.Failure(1, "地址不存在");
	}

	static void checkAddress(Req req) throws Exception {
		if (req.str("consignee").trim().isEmpty() || req.str("address").trim().isEmpty()) {
			throw new Reply.Failure(1, "请填写收货人和详细地址");
		}
		if (!req.str("mobile").trim().matches("1\\d{10}")) {
			throw new Reply.Failure(1, "手机号格式不正确");
		}
		if (areaOf(req.num("district")) == null) {
			throw new Reply.Failure(1, "请选择所在地区的省、市、区");
		}
	}

	/** a new address of the user's; their first one is the default */
	public static synchronized Address addAddress(Users.User user, String consignee, String mobile, int districtId, String text) {
		Address address = new Address(++nextId, user.id);
		address.consignee = consignee;
		address.mobile = mobile;
		address.districtId = districtId;
		address.address = text;
		List<Address> mine = addresses(user);
		address.isDefault = mine.isEmpty();
		mine.add(address);
		return address;
	}

	static void fill(Address address, Req req) {
		address.consignee = req.str("consignee").trim();
		address.mobile = req.str("mobile").trim();
		address.districtId = req.num("district");
		address.address = req.str("address").trim();
	}

	static Coupon couponOf(Users.User user, int id) throws Exception {
		for (Coupon coupon : coupons(user)) {
			if (coupon.id == id) {
				return coupon;
			}
		}
		return null;
	}

	/** the unused coupon worth most that the order may use: amount reached, still valid, less than what is financed */
	static Coupon bestCoupon(Users.User user, Order order) throws Exception {
		Coupon best = null;
		for (Coupon coupon : coupons(user)) {
			if (!coupon.used && coupon.endTime > System.currentTimeMillis() && coupon.buyamount <= order.amount
					&& coupon.price < order.iousMoney && (best == null || coupon.price > best.price)) {
				best = coupon;
			}
		}
		return best;
	}

	static JSONObject shop() throws Exception {
		return StubServer.seed().getJSONObject("shop");
	}

	static List<JSONObject> goods() throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = StubServer.seed().getJSONArray("goods");
		for (int i = 0; i < all.length(); i++) {
			list.add(all.getJSONObject(i));
		}
		return list;
	}

	static JSONObject goods(int id) throws Exception {
		for (JSONObject goods : goods()) {
			if (goods.getInt("goods_id") == id) {
				return goods;
			}
		}
		throw new Reply.Failure(1, "商品不存在");
	}

	/** the chosen variant; 0 or an unknown id: the first one in stock (else the first) */
	static JSONObject variant(JSONObject goods, int id) throws Exception {
		JSONArray variants = goods.getJSONArray("goods_attr");
		JSONObject first = null;
		for (int i = 0; i < variants.length(); i++) {
			JSONObject variant = variants.getJSONObject(i);
			if (variant.getInt("id") == id) {
				return variant;
			}
			if (first == null && stock(variant.getInt("id")) > 0) {
				first = variant;
			}
		}
		return first != null ? first : variants.getJSONObject(0);
	}

	/** the names of a variant's values, in the order of the spec groups */
	static List<String> values(JSONObject goods, JSONObject variant) throws Exception {
		Map<String, String> names = new HashMap<String, String>();
		JSONArray specs = goods.getJSONArray("specs");
		for (int i = 0; i < specs.length(); i++) {
			JSONArray values = specs.getJSONObject(i).getJSONArray("value");
			for (int j = 0; j < values.length(); j++) {
				names.put(String.valueOf(values.getJSONObject(j).getInt("id")), values.getJSONObject(j).getString("v"));
			}
		}
		List<String> list = new ArrayList<String>();
		for (String id : variant.getString("attr_value_id").split(",")) {
			list.add(names.get(id.trim()));
		}
		return list;
	}

	/** the instalments asked for when the goods offer them, else the goods' usual number */
	static int rule(JSONObject goods, int times) throws Exception {
		return hasRule(goods, times) ? times : goods.getInt("rule");
	}

	static boolean hasRule(JSONObject goods, int times) throws Exception {
		JSONArray rules = goods.getJSONArray("rules");
		for (int i = 0; i < rules.length(); i++) {
			if (rules.getInt(i) == times) {
				return true;
			}
		}
		return false;
	}

	/** an RSA private key (PKCS#8, Base64) for signing Alipay orders, made once */
	static synchronized String alipayKey() throws Exception {
		if (alipayKey == null) {
			// Alipay checks order signatures against the merchant key registered with it. This key
			// is made fresh once per process, so Alipay holds no public key that matches it.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			alipayKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
		}
		return alipayKey;
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** "2999" for a whole amount, else "2999.50" */
	static String money(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
