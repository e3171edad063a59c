/*
 * Part of the stand-in for the app's backend server: bills, IOU credit and repayment.
 * A bill is made of instalments: one for the user's loan once it is paid out (CreditApi's loan in status 8), one
 * for each order whose IOU is signed (ShopApi's orders). An instalment falls due a month after another from the loan's
 * application or the order's submission; it is billed (due this month) once its day is at most a month away, and
 * overdue after its day, with a penalty a day (seed key "bills"). Repayments go through the shop's payments and are
 * recorded only when the billing stand-in reports them paid; repaying ahead waives the fees of the instalments not
 * yet billed. A loan repaid in full ends (the home tab offers a new one); an IOU repaid in full frees its order.
 */
package stubserver;

import static stubserver.StubServer.cents;
import static stubserver.StubServer.money;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.put;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillApi {

	/** one instalment */
	public static class Period {
		/** 1-based */
		public final int index;
		public final Date due;
		public final double principal;
		/** the service fee; 0 once waived by repaying ahead */
		public double fee;
		/** what was paid towards it, the penalty first */
		public double paid;
		/** when it was paid off, null while open */
		public Date settled;
		/** the penalty as it stood when paid off */
		double penalty;
		/** its repayments: {date, amount, desc} */
		public final List<JSONObject> log = new ArrayList<JSONObject>();

		Period(int index, Date due, double principal, double fee) {
			this.index = index;
			this.due = due;
			this.principal = principal;
			this.fee = fee;
		}
	}

	/** the bill of a loan (loan set) or of an order's IOU (order set) */
	public static class Bill {
		public final int userId;
		public final CreditApi.Loan loan;
		public final ShopApi.Order order;
		public final double money;
		public final List<Period> periods = new ArrayList<Period>();
		/** the repayments of this bill: {amount, addtime, payname} */
		public final List<JSONObject> log = new ArrayList<JSONObject>();

		Bill(int userId, CreditApi.Loan loan, ShopApi.Order order, double money, int times, Date start, double fee) {
			this.userId = userId;
			this.loan = loan;
			this.order = order;
			this.money = money;
			double principal = cents(money / times);
			Calendar due = Calendar.getInstance();
			due.setTime(day(start));
			for (int i = 1; i <= times; i++) {
				due.add(Calendar.MONTH, 1);
				periods.add(new Period(i, due.getTime(), i < times ? principal : cents(money - principal * (times - 1)), fee));
			}
		}
	}

	/** loan bills by loanid, in the order they began */
	static final Map<Integer, Bill> loanBills = new LinkedHashMap<Integer, Bill>();
	/** IOU bills by order id */
	static final Map<Integer, Bill> orderBills = new HashMap<Integer, Bill>();
	/** each user's IOU repayments, oldest first: {id, addtime, amount, payname} */
	static final Map<Integer, List<JSONObject>> records = new HashMap<Integer, List<JSONObject>>();
	static int nextRecord;

	static void register() {
		StubServer.onReset(() -> {
			synchronized (BillApi.class) {
				loanBills.clear();
				orderBills.clear();
				records.clear();
				nextRecord = 0;
			}
		});
		// the home gauge of a loan being repaid shows what is due, and the Mine tab the bill's line
		Function<Users.User, JSONObject> loanData = CoreApi.loanData;
		CoreApi.loanData = user -> gauge(user, loanData.apply(user));
		AccountApi.figures.add(BillApi::figures);

		// ---- the IOU (白条) ----
		on("Ious", "index", req -> {
			Users.User user = req.user();
			double due = 0;
			for (Bill bill : iousBills(user)) {
				due += open(bill) ? billedLeft(bill) : 0;
			}
			return obj("id", user.id, "ious_credit", CreditApi.iousTotal(user),
					"available_credit", Math.max(0, ShopApi.availableCredit.applyAsDouble(user)),
					"amount", cents(due), "status", iousBills(user).isEmpty() ? 0 : 1);
		});
		// 0 repaying, 1 paid off, 2 cancelled; newest first
		on("Ious", "iousList", req -> {
			int tab = req.num("ious_status");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Bill bill : iousBills(req.user())) {
				if ((cancelled(bill) ? 2 : settled(bill) ? 1 : 0) == tab) {
					list.add(obj("order_id", bill.order.id, "money", "¥" + money(tab == 0 ? left(bill) : bill.money),
							"add_time", bill.order.addTime, "goods_name", bill.order.goodsName));
				}
			}
			Collections.reverse(list);
			return new JSONArray(list);
		});
		on("Ious", "iousDetail", req -> {
			Bill bill = iousBill(req.user(), req.num("order_id"));
			ShopApi.Order order = bill.order;
			double paid = 0;
			JSONArray periods = new JSONArray();
			for (Period p : bill.periods) {
				paid += p.paid;
				int status = p.settled != null ? 3 : overdue(p) ? 2 : billed(p) ? 1 : 0;
				String[] texts = {"未出账", "本期待还", "已逾期" + overdueDays(p) + "天", "已还清"};
				periods.put(obj("yuqiMoney", penalty(p), "status", status, "status_message", texts[status],
						"lastgivemoney", date(p.due), "everyMoney", cents(p.principal + p.fee), "qishu", p.index + "/" + bill.periods.size() + "期"));
			}
			int status = cancelled(bill) ? 13 : settled(bill) ? 9 : order.status;
			JSONObject info = obj("hadTotal", "¥" + money(paid), "order_id", order.id, "ious_money", "¥" + money(bill.money),
					"order_sn", order.orderSn, "thenMoney", "¥" + money(left(bill)), "add_time", order.addTime,
					"signature_time", order.addTime, "picture_url", order.picture, "goods_name", order.goodsName,
					"oneMoney", "¥" + money(order.monthMoney) + "x" + order.fenqiTimes, "attr_value", order.attrValue,
					"order_status", status, "periodsmoney", open(bill) ? billedLeft(bill) : 0);
			JSONObject data = obj("orderinfo", info, "renturnIous", periods, "renturnmoneylog", new JSONArray(bill.log));
			if (open(bill) && saving(bill) > 0) {
				data.put("minusmoney", obj("repaydate", "提前还清此白条", "money", "可省服务费¥" + money(saving(bill))));
			}
			return data;
		});
		on("Ious", "thisMonthMoney", req -> {
			JSONArray goods = new JSONArray();
			double total = 0, save = 0;
			for (Bill bill : iousBills(req.user())) {
				if (!open(bill)) {
					continue;
				}
				save += saving(bill);
				double due = billedLeft(bill);
				if (due <= 0) {
					continue;
				}
				double fine = 0;
				Period first = null;
				for (Period p : bill.periods) {
					if (p.settled == null && billed(p)) {
						fine += Math.max(0, penalty(p) - p.paid);
						first = first == null ? p : first;
					}
				}
				total += due;
				goods.put(obj("order_id", bill.order.id, "faxiAmount", cents(fine), "yinghuanMoney", cents(due - fine),
						"days", overdue(first) ? "已逾期" + overdueDays(first) + "天" : "还款日" + date(first.due),
						"goods_name", bill.order.goodsName));
			}
			return obj("goodsList", goods, "daihuanMoney", cents(total), "savemoney", save > 0 ? "全部提前还款可省服务费¥" + money(save) : "");
		});
		on("Ious", "repaymentRecord", req -> {
			List<JSONObject> list = new ArrayList<JSONObject>(records(req.user().id));
			Collections.reverse(list);
			int rows = Math.max(1, req.num("list_row", 10));
			int from = (Math.max(1, req.num("p", 1)) - 1) * rows;
			return new JSONArray(list.subList(Math.min(from, list.size()), Math.min(from + rows, list.size())));
		});
		// this month's amount of one IOU (typeId 3) or of all of them (typeId 2)
		on("Ious", "repaymentOneSubmit", req -> {
			Users.User user = req.user();
			Bill bill = openIous(user, req.num("order_id"));
			return repayment(req, user, due(Collections.singletonList(bill)), Collections.singletonList(bill), false, "白条还款");
		});
		on("Ious", "repaymentMoreSubmit", req -> {
			Users.User user = req.user();
			List<Bill> bills = openIous(user);
			return repayment(req, user, due(bills), bills, false, "白条还款");
		});
		// all that is left, ahead: of one IOU (typeId 7) or of all of them (typeId 8)
		on("Ious", "advanceMoney", req -> obj("amount", money(payoff(openIous(req.user(), req.num("order_id"))))));
		on("Ious", "repaymentSubmitMoney", req -> {
			Users.User user = req.user();
			Bill bill = openIous(user, req.num("order_id"));
			return repayment(req, user, -payoff(bill), Collections.singletonList(bill), true, "白条提前还款");
		});
		on("Ious", "advanceMoreMoney", req -> {
			double total = 0;
			for (Bill bill : openIous(req.user())) {
				total += payoff(bill);
			}
			return obj("amount", money(total));
		});
		on("Ious", "alearyMoreSubmit", req -> {
			Users.User user = req.user();
			List<Bill> bills = openIous(user);
			double total = 0;
			for (Bill bill : bills) {
				total += payoff(bill);
			}
			return repayment(req, user, -cents(total), bills, true, "白条提前还款");
		});

		// ---- the loan ----
		// error_code is the bill's state: 0 a bill due, 4 this month's paid, 5 nothing owed
		on("Repayment", "index", req -> {
			Users.User user = req.user();
			Bill bill = loanBill(user);
			JSONObject flags = obj("is_history", history(user).isEmpty() ? 0 : 1, "is_seeedu", CreditApi.basicDone(user) ? 1 : 0);
			if (bill == null) {
				return new Reply(5, "借款已全部还清", flags, null);
			}
			Period p = current(bill);
			if (!billed(p)) {
				return new Reply(4, "本期账单已还清", flags, null);
			}
			JSONObject data = obj("loanid", bill.loan.loanid, "amount", bill.money, "hadpay_amount", paid(bill),
					"faxi_amount", fine(p), "lastdate", date(p.due), "is_fenqi", bill.periods.size() > 1 ? 1 : 0, "faxi_text", fineText(p),
					"is_history", flags.get("is_history"), "is_seeedu", flags.get("is_seeedu"),
					"bill_info", billInfo(bill, p), "repaylog", new JSONArray(p.log));
			if (saving(bill) > 0) {
				data.put("discountfee", obj("txt_1", "提前还清全部借款", "txt_2", "可省服务费¥" + money(saving(bill))));
			}
			return data;
		});
		on("Repayment", "repaymentTwo", req -> {
			double due = due(Collections.singletonList(openLoan(req.user())));
			return obj("amount", money(due), "amounttext", "本期应还¥" + money(due), "minmoney", 0.01, "maxmoney", due);
		});
		on("Repayment", "repaymentSubmit", req -> {
			Users.User user = req.user();
			Bill bill = openLoan(user);
			return repayment(req, user, due(Collections.singletonList(bill)), Collections.singletonList(bill), false, "借款还款");
		});
		on("Repayment", "prepaymentTwo", req -> obj("amount", money(payoff(openLoan(req.user())))));
		on("Repayment", "prepaymentSubmit", req -> {
			Users.User user = req.user();
			Bill bill = openLoan(user);
			return repayment(req, user, -payoff(bill), Collections.singletonList(bill), true, "借款提前还款");
		});
		// the instalments paid off, newest first
		on("Repayment", "historyList", req -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Object[] entry : history(req.user())) {
				Bill bill = (Bill) entry[0];
				Period p = (Period) entry[1];
				list.add(obj("loanid", bill.loan.loanid, "title", month(p) + "账单", "is_fenqi", bill.periods.size() > 1 ? 1 : 0,
						"periods", p.index, "periodstxt", "第" + p.index + "/" + bill.periods.size() + "期", "desc", "已还清"));
			}
			Collections.reverse(list);
			return new JSONArray(list);
		});
		on("Repayment", "historyView", req -> {
			Users.User user = req.user();
			Bill bill = loanBills.get(req.num("loanid"));
			int index = req.num("periods");
			if (bill == null || bill.userId != user.id || index < 1 || index > bill.periods.size()) {
				throw new Reply.Failure(1, "账单不存在");
			}
			Period p = bill.periods.get(index - 1);
			return obj("loanid", bill.loan.loanid, "amount", bill.money, "hadpay_amount", p.paid,
					"is_fenqi", bill.periods.size() > 1 ? 1 : 0, "faxi_text", penalty(p) > 0 ? "含违约金¥" + money(penalty(p)) : "",
					"bill_info", billInfo(bill, p), "repaylog", new JSONArray(p.log));
		});
		on("Repayment", "repayRule", req -> {
			Users.User user = req.user();
			Bill bill = loanBills.get(req.num("loanid"));
			if (bill == null || bill.userId != user.id) {
				throw new Reply.Failure(1, "借款不存在");
			}
			JSONArray rules = new JSONArray();
			double fees = 0, fines = 0;
			for (Period p : bill.periods) {
				fees += p.fee;
				fines += penalty(p);
				rules.put(obj("isfinish", p.settled != null ? 1 : 0, "date", date(p.due),
						"periods", p.index + "/" + bill.periods.size() + "期", "amount", p.principal, "fee", p.fee));
			}
			JSONObject credit = StubServer.seed().getJSONObject("credit");
			return obj("amount", bill.money, "faxi_amount", cents(fines), "realmoney", bill.money, "fee", cents(fees),
					"realmoney_desc", "到账金额", "fuwu_title", credit.getString("fuwu_title"), "fuwu_url", credit.getString("fuwu_url"),
					"shouquanshu_title", credit.getString("shouquanshu_title"), "shouquanshu_url", credit.getString("shouquanshu_url"),
					"rulelist", rules);
		});
	}

	// ---- as the user and the billing would, for the tests ----

	/**
	 * A loan of the user's paid out: applied for (the basic information and a bank card must be there), approved,
	 * signed and paid out, through the credit part's own calls and its reviewer.
	 */
	public static CreditApi.Loan lend(Users.User user, int money, int fenqitimes) throws Exception {
		call("Applyforloan", "moneysubmit", user, null, "money", String.valueOf(money), "bankid",
				CreditApi.apply(user.id).bankid, "fenqitimes", fenqitimes);
		CreditApi.reviewLoan(user.id, true);
		call("TakeCash", "autograph", user, StubServer.png("signature"));
		CreditApi.reviewLoan(user.id, true);
		CreditApi.reviewLoan(user.id, true);
		return CreditApi.loan(user.id);
	}

	/** a repayment of this month's amount of an order's IOU, made by the user and paid through Alipay */
	public static void repay(Users.User user, int orderId, double amount) throws Exception {
		JSONObject pay = (JSONObject) call("Ious", "repaymentOneSubmit", user, null, "order_id", orderId, "amount", amount, "paytype", 1);
		call("Alipay", "notify", user, null, "out_trade_no", pay.getString("pay_no"), "total_fee", pay.getDouble("amount"),
				"trade_status", "TRADE_SUCCESS");
	}

	/** the bill of an order's IOU, null when it has none */
	public static synchronized Bill orderBill(int orderId) {
		ShopApi.Order order = ShopApi.orderById(orderId);
		return order != null && hasBill(order) ? bill(order) : null;
	}

	/** the bill of a loan, null before it is paid out */
	public static synchronized Bill loanBill(int loanid) {
		return loanBills.get(loanid);
	}

	public static synchronized List<JSONObject> records(int userId) {
		List<JSONObject> list = records.get(userId);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			records.put(userId, list);
		}
		return list;
	}

	// ---- repayments ----

	/**
	 * A payment of the amount asked for: at most max (what is due), or exactly -max (all that is left, ahead).
	 * Once paid it goes to the bills' instalments in turn.
	 */
	static Object repayment(Req req, Users.User user, double max, List<Bill> bills, boolean ahead, String title) throws Exception {
		double amount = cents(req.dec("amount"));
		if (max == 0 || bills.isEmpty()) {
			throw new Reply.Failure(1, "本期账单已还清，无需还款");
		}
		if (amount <= 0) {
			throw new Reply.Failure(1, "请填写金额");
		}
		if (ahead && Math.abs(amount + max) > 0.001) {
			throw new Reply.Failure(1, "提前还款金额应为" + money(-max) + "元");
		}
		if (!ahead && amount > max + 0.001) {
			throw new Reply.Failure(1, "还款金额不能大于应还金额" + money(max) + "元");
		}
		int paytype = req.num("paytype");
		return ShopApi.newPayment(user, amount, paytype, title, () -> {
			synchronized (BillApi.class) {
				paid(user, bills, amount, paytype == 2 ? "微信支付" : "支付宝", ahead);
			}
		});
	}

	static void paid(Users.User user, List<Bill> bills, double amount, String payname, boolean ahead) {
		String now = ShopApi.now();
		double rest = amount;
		for (Bill bill : bills) {
			double part = 0;
			for (Period p : bill.periods) {
				if (rest < 0.005 || (!ahead && !billed(p))) {
					break;
				}
				if (p.settled != null) {
					continue;
				}
				if (!billed(p)) {
					p.fee = 0;
				}
				double pay = Math.min(rest, left(p));
				p.paid = cents(p.paid + pay);
				rest = cents(rest - pay);
				part += pay;
				p.log.add(obj("date", now, "amount", "¥" + money(pay), "desc", payname));
				if (left(p) < 0.005) {
					p.penalty = penalty(p);
					p.settled = new Date();
				}
			}
			if (part > 0) {
				bill.log.add(obj("amount", cents(part), "addtime", now, "payname", payname));
			}
			if (settled(bill)) {
				finished(bill);
			}
		}
		if (bills.get(0).order != null) {
			records(user.id).add(obj("id", String.valueOf(++nextRecord), "addtime", now, "amount", amount, "payname", payname));
		}
	}

	/** a bill repaid in full: the loan ends, the received order is done */
	static void finished(Bill bill) {
		if (bill.loan != null) {
			synchronized (CreditApi.class) {
				if (CreditApi.loans.get(bill.userId) == bill.loan) {
					CreditApi.loans.remove(bill.userId);
				}
			}
		} else if (bill.order.status == 7) {
			bill.order.status = 9;
		}
	}

	// ---- the bills ----

	/** the user's loan bill being repaid, made when the loan was paid out; null when there is none */
	static Bill loanBill(Users.User user) {
		CreditApi.Loan loan = CreditApi.loan(user.id);
		if (loan == null || loan.status != 8) {
			return null;
		}
		Bill bill = loanBills.get(loan.loanid);
		if (bill == null) {
			double fee = cents(loan.money * StubServer.seed().optJSONObject("credit").optDouble("fee_rate"));
			bill = new Bill(user.id, loan, null, loan.money, loan.fenqitimes, loan.time, fee);
			loanBills.put(loan.loanid, bill);
		}
		return bill;
	}

	static Bill openLoan(Users.User user) {
		Bill bill = loanBill(user);
		if (bill == null) {
			throw new Reply.Failure(1, "暂无待还借款");
		}
		return bill;
	}

	/** an order has an IOU bill once it is signed, unless its signature was refused */
	static boolean hasBill(ShopApi.Order order) {
		return order.submitted && order.iousMoney > 0 && order.status != 4 && CreditApi.orderSignature(order.id) != null;
	}

	static Bill bill(ShopApi.Order order) {
		Bill bill = orderBills.get(order.id);
		if (bill == null) {
			Date start;
			try {
				start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(order.addTime);
			} catch (Exception e) {
				start = new Date();
			}
			bill = new Bill(order.userId, null, order, order.iousMoney, order.fenqiTimes, start, order.serverFee);
			orderBills.put(order.id, bill);
		}
		return bill;
	}

	static List<Bill> iousBills(Users.User user) {
		List<Bill> list = new ArrayList<Bill>();
		for (ShopApi.Order order : ShopApi.ordersOf(user)) {
			if (hasBill(order)) {
				list.add(bill(order));
			}
		}
		return list;
	}

	static Bill iousBill(Users.User user, int orderId) {
		ShopApi.Order order = ShopApi.orderById(orderId);
		if (order == null || order.userId != user.id || !hasBill(order)) {
			throw new Reply.Failure(1, "该订单暂无白条账单");
		}
		return bill(order);
	}

	static Bill openIous(Users.User user, int orderId) {
		Bill bill = iousBill(user, orderId);
		if (!open(bill)) {
			throw new Reply.Failure(1, cancelled(bill) ? "该白条已取消" : "该白条已还清");
		}
		return bill;
	}

	static List<Bill> openIous(Users.User user) {
		List<Bill> list = new ArrayList<Bill>();
		for (Bill bill : iousBills(user)) {
			if (open(bill)) {
				list.add(bill);
			}
		}
		return list;
	}

	/** the paid-off instalments of the user's loans, oldest first: {bill, period} */
	static List<Object[]> history(Users.User user) {
		List<Object[]> list = new ArrayList<Object[]>();
		for (Bill bill : loanBills.values()) {
			for (Period p : bill.periods) {
				if (bill.userId == user.id && p.settled != null) {
					list.add(new Object[] {bill, p});
				}
			}
		}
		return list;
	}

	static boolean cancelled(Bill bill) {
		return bill.order != null && (bill.order.status == 11 || bill.order.status == 13);
	}

	static boolean settled(Bill bill) {
		return current(bill) == null;
	}

	static boolean open(Bill bill) {
		return !cancelled(bill) && !settled(bill);
	}

	/** the first instalment not paid off, null when all are */
	static Period current(Bill bill) {
		for (Period p : bill.periods) {
			if (p.settled == null) {
				return p;
			}
		}
		return null;
	}

	// ---- figures ----

	static boolean billed(Period p) {
		Calendar ahead = Calendar.getInstance();
		ahead.setTime(day(new Date()));
		ahead.add(Calendar.MONTH, 1);
		return !p.due.after(ahead.getTime());
	}

	static boolean overdue(Period p) {
		return p.settled == null && p.due.before(day(new Date()));
	}

	static int overdueDays(Period p) {
		return overdue(p) ? (int) Math.round((day(new Date()).getTime() - p.due.getTime()) / 86400000.0) : 0;
	}

	/** the penalty: penalty_rate of the instalment a day overdue */
	static double penalty(Period p) {
		if (p.settled != null) {
			return p.penalty;
		}
		return cents((p.principal + p.fee) * StubServer.seed().optJSONObject("bills").optDouble("penalty_rate") * overdueDays(p));
	}

	/** what is left of an instalment */
	static double left(Period p) {
		return p.settled != null ? 0 : cents(p.principal + p.fee + penalty(p) - p.paid);
	}

	static double left(Bill bill) {
		double sum = 0;
		for (Period p : bill.periods) {
			sum += left(p);
		}
		return cents(sum);
	}

	/** what is due now: the billed instalments' rest */
	static double billedLeft(Bill bill) {
		double sum = 0;
		for (Period p : bill.periods) {
			sum += billed(p) ? left(p) : 0;
		}
		return cents(sum);
	}

	static double due(List<Bill> bills) {
		double sum = 0;
		for (Bill bill : bills) {
			sum += billedLeft(bill);
		}
		return cents(sum);
	}

	/** all that is left when repaid ahead: the billed instalments' rest, and the principal of the others */
	static double payoff(Bill bill) {
		double sum = 0;
		for (Period p : bill.periods) {
			sum += billed(p) ? left(p) : p.settled != null ? 0 : p.principal - p.paid;
		}
		return cents(sum);
	}

	/** the fees that repaying ahead waives */
	static double saving(Bill bill) {
		double sum = 0;
		for (Period p : bill.periods) {
			sum += p.settled == null && !billed(p) ? p.fee : 0;
		}
		return cents(sum);
	}

	static double paid(Bill bill) {
		double sum = 0;
		for (Period p : bill.periods) {
			sum += p.paid;
		}
		return cents(sum);
	}

	static JSONObject billInfo(Bill bill, Period p) {
		return obj("title", month(p) + "账单", "fenqi", p.index + "/" + bill.periods.size() + "期",
				"amount", cents(p.principal + p.fee + penalty(p)), "servicefee", "含服务费¥" + money(p.fee));
	}

	/** the penalty still owed on an overdue instalment */
	static double fine(Period p) {
		return overdue(p) ? Math.max(0, penalty(p) - p.paid) : 0;
	}

	static String fineText(Period p) {
		if (penalty(p) > 0) {
			return "已逾期" + overdueDays(p) + "天，违约金¥" + money(penalty(p));
		}
		double rate = StubServer.seed().optJSONObject("bills").optDouble("penalty_rate") * 100;
		return "逾期将按每日" + String.format(Locale.ROOT, "%.1f", rate) + "%收取违约金";
	}

	/** the home gauge while the loan is repaid: what is due, its day, the penalty */
	static JSONObject gauge(Users.User user, JSONObject data) {
		if (data.optInt("status") != 8) {
			return data;
		}
		synchronized (BillApi.class) {
			Bill bill = loanBill(user);
			Period p = bill == null ? null : current(bill);
			if (p != null) {
				double fine = fine(p);
				put(data, "amount", billed(p) ? cents(billedLeft(bill) - fine) : 0);
				put(data, "lastdate", date(p.due));
				put(data, "is_yuqi", overdue(p) ? 1 : 0);
				put(data, "faxi_amount", fine);
				put(data, "nextpay_text", (billed(p) ? "最后还款日 " : "下期还款日 ") + date(p.due));
			}
		}
		return data;
	}

	/** the Mine tab's line of the loan bill */
	static void figures(Users.User user, JSONObject data) throws Exception {
		if (!data.has("loan_message")) {
			return;
		}
		synchronized (BillApi.class) {
			Bill bill = loanBill(user);
			if (bill != null) {
				double due = billedLeft(bill);
				data.put("loan_message", due > 0 ? "本期待还¥" + money(due) : "本期已还清").put("loan_status", 1);
			}
			data.put("history_bill_start", history(user).isEmpty() ? 0 : 1);
		}
	}

	// ---- helpers ----

	/** a call's handler, run one at a time with the payments' and the tests' own reads of this state */
	static void on(String c, String a, StubServer.Handler handler) {
		StubServer.route(c, a, req -> {
			synchronized (BillApi.class) {
				return handler.handle(req);
			}
		});
	}

	/** another call of the server's, made as the user would make it */
	static Object call(String c, String a, Users.User user, byte[] file, Object... fields) throws Exception {
		Req req = new Req(c, a, "", obj(fields).put("userid", user.id).put("token", user.token));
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

	static Date day(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}

	static String date(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	static String month(Period p) {
		return new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(p.due);
	}
}
