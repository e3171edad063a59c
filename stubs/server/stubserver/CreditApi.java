/*
 * Part of the stand-in for the app's backend server: the credit application, bank cards, e-signature, audit and quota.
 * Per user it keeps the application's steps (identity, school, ID-card and student-card photos, contacts), the bank
 * cards, the loan with its audit state and signature, and the IOU activation with its review timeline. A test moves an
 * audit on as a reviewer would, with reviewLoan and reviewIous. Limits and instalments come from the seed key "credit".
 */
package stubserver;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.money;

import com.obvador.xiaomi.tools.RegHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditApi {

	/** lous_status of the IOU (白条) as the Mine tab routes it */
	public static final int IOUS_NONE = 1, IOUS_REVIEWING = 2, IOUS_ACTIVE = 3, IOUS_NO_PASSWORD = 4, IOUS_REJECTED = 5;

	/** what one user has filled in for the application */
	public static class Apply {
		public String realname = "";
		public String idcardnumber = "";
		/** the card chosen in step one, -1 for none */
		public int bankid = -1;
		public int schoolid;
		public int entryyear;
		public String dormitory = "";
		/** the ID card's front and back, the student card: URLs of the uploads, "" for none */
		public String idFront = "";
		public String idBack = "";
		public String studentCard = "";
		/** [{relate, name, phone}]: the parent first, then the emergency contact */
		public JSONArray contacts = new JSONArray();
		/** the IOU review: 0 not asked, IOUS_REVIEWING, IOUS_ACTIVE (passed) or IOUS_REJECTED */
		public int ious;
		/** the IOU review's steps, oldest first: {status, title, message} */
		public final List<JSONObject> schedule = new ArrayList<JSONObject>();
	}

	public static class Card {
		public int id;
		public String banknumber;
		public String bank;
		public String img;

		JSONObject json() {
			return obj("id", id, "banknumber", banknumber, "bank", bank, "img", img);
		}
	}

	/**
	 * A loan application. status: 2 under review, 3 refused, 4 approved (to withdraw), 5 signed (withdrawal under
	 * review), 6 signature refused, 7 approved (being paid out), 8 paid out (repaying). No loan means status 1.
	 */
	public static class Loan {
		public int loanid;
		public int status = 2;
		public double money;
		public int fenqitimes;
		public int bankid;
		public Date time = new Date();
		/** URL of the signed contract's signature, "" before signing */
		public String signature = "";

		/** what each instalment costs: an equal share of the money plus the monthly fee */
		public double perPeriod() {
			return round(money / fenqitimes + money * feeRate());
		}

		public double total() {
			return round(money + money * feeRate() * fenqitimes);
		}
	}

	static final Map<Integer, Apply> applies = new HashMap<Integer, Apply>();
	static final Map<Integer, List<Card>> cards = new HashMap<Integer, List<Card>>();
	static final Map<Integer, Loan> loans = new HashMap<Integer, Loan>();
	/** the IOU signature of an order, by order id */
	static final Map<Integer, String> orderSignatures = new HashMap<Integer, String>();
	static int nextCardId;
	static int nextLoanId;

	static void register() {
		StubServer.onReset(() -> {
			synchronized (CreditApi.class) {
				applies.clear();
				cards.clear();
				loans.clear();
				orderSignatures.clear();
				nextCardId = 100;
				nextLoanId = 5000;
			}
		});
		// the other parts of the server read the user's loan, IOU and basic information from here
		CoreApi.loanData = CreditApi::loandata;
		ShopApi.iousStatus = CreditApi::lousStatus;
		ShopApi.availableCredit = CreditApi::iousAvailable;
		AccountApi.figures.add(CreditApi::figures);

		// step one: identity and bank card
		on("Applyforloan", "stepone", req -> {
			Users.User user = req.user();
			Apply apply = apply(user.id);
			Card card = card(user.id, apply.bankid);
			return obj("realname", apply.realname, "idcardnumber", apply.idcardnumber,
					"banknumber", card == null ? "" : card.banknumber, "bank", card == null ? "" : card.bank,
					"img", card == null ? "" : card.img, "bankid", card == null ? -1 : card.id,
					"xinshen_status", identityLocked(user) ? 1 : 0);
		});
		on("Applyforloan", "steponesubmit", req -> {
			Users.User user = req.user();
			Apply apply = apply(user.id);
			String name = req.str("realname").trim();
			String number = req.str("idcardnumber").trim().toUpperCase(Locale.ROOT);
			if (identityLocked(user) && !(name.equals(apply.realname) && number.equals(apply.idcardnumber))) {
				throw new Reply.Failure(1, "身份信息审核中，不能修改");
			}
			if (!RegHelper.checkNameChese(name)) {
				throw new Reply.Failure(1, "请输入真实中文姓名");
			}
			if (!RegHelper.IDCardValidate(number)) {
				throw new Reply.Failure(1, "身份证号码有误，请重新输入");
			}
			int bankid = req.num("bankid", -1);
			if (bankid > 0 && card(user.id, bankid) == null) {
				throw new Reply.Failure(1, "银行卡不存在");
			}
			apply.realname = name;
			apply.idcardnumber = number;
			apply.bankid = bankid > 0 ? bankid : -1;
			return Reply.ok("", "保存成功");
		});

		// step two: school
		on("Applyforloan", "steptwo", req -> {
			Apply apply = apply(req.user().id);
			JSONObject school = school(apply.schoolid);
			int districtid = school == null ? 0 : school.optInt("districtid");
			return obj("area", areaText(districtid), "school", school == null ? "" : school.optString("name"),
					"entryyear", apply.entryyear, "dormitory", apply.dormitory, "schoolid", apply.schoolid,
					"districtid", districtid);
		});
		on("Applyforloan", "school", req -> {
			JSONArray list = new JSONArray();
			JSONArray schools = StubServer.seed().optJSONArray("schools");
			for (int i = 0; i < schools.length(); i++) {
				JSONObject school = schools.optJSONObject(i);
				if (school.optInt("districtid") == req.num("districtid")) {
					list.put(obj("schoolid", school.optInt("schoolid"), "name", school.optString("name")));
				}
			}
			return plain(list);
		});
		on("Applyforloan", "entryyear", req -> {
			JSONArray years = new JSONArray();
			for (int year : entryYears()) {
				years.put(String.valueOf(year));
			}
			return plain(years);
		});
		on("Applyforloan", "steptwosubmit", req -> {
			Users.User user = req.user();
			Apply apply = apply(user.id);
			if (school(req.num("schoolid")) == null) {
				throw new Reply.Failure(1, "请选择所在学校");
			}
			if (!entryYears().contains(req.num("entryyear"))) {
				throw new Reply.Failure(1, "请选择入学时间");
			}
			if (req.str("dormitory").trim().isEmpty()) {
				throw new Reply.Failure(1, "请填写宿舍地址");
			}
			apply.schoolid = req.num("schoolid");
			apply.entryyear = req.num("entryyear");
			apply.dormitory = req.str("dormitory").trim();
			// the part-time jobs and the groups know the user's school and city by name
			List<String> area = areaNames(school(apply.schoolid).optInt("districtid"));
			user.info.put("school", school(apply.schoolid).optString("name")).put("city", area.size() > 1 ? area.get(1) : "");
			return Reply.ok("", "保存成功");
		});

		// step three: documents and contacts, each with its progress "done/total"
		on("Applyforloan", "stepthree", req -> {
			Apply apply = apply(req.user().id);
			return new JSONArray()
					.put(obj("name", "身份证", "number", idCards(apply) + "/2"))
					.put(obj("name", "学生证", "number", (apply.studentCard.isEmpty() ? 0 : 1) + "/1"))
					.put(obj("name", "联系人", "number", contacts(apply) + "/2"));
		});
		on("Applyforloan", "idcard", req -> {
			Apply apply = apply(req.user().id);
			return new JSONArray().put(apply.idFront).put(apply.idBack);
		});
		on("Applyforloan", "idcardsubmit", req -> {
			Apply apply = apply(req.user().id);
			byte[] front = upload(req, 0);
			byte[] back = upload(req, 1);
			if (front == null || back == null || front.length == 0 || back.length == 0) {
				throw new Reply.Failure(1, "请拍照二代身份证正反面");
			}
			apply.idFront = StubServer.keepUpload(front);
			apply.idBack = StubServer.keepUpload(back);
			return Reply.ok("", "上传成功");
		});
		on("Applyforloan", "studentcard", req -> {
			Apply apply = apply(req.user().id);
			return apply.studentCard.isEmpty() ? new JSONArray() : new JSONArray().put(apply.studentCard);
		});
		on("Applyforloan", "studentcardsubmit", req -> {
			Apply apply = apply(req.user().id);
			byte[] image = upload(req, 0);
			if (image == null || image.length == 0) {
				throw new Reply.Failure(1, "请上传您的学生证正面原件");
			}
			apply.studentCard = StubServer.keepUpload(image);
			return Reply.ok("", "上传成功");
		});
		on("Applyforloan", "contact", req -> apply(req.user().id).contacts);
		on("Applyforloan", "contactsubmit", req -> {
			Apply apply = apply(req.user().id);
			JSONArray sent = req.p.optJSONArray("data");
			if (sent == null) {
				sent = new JSONArray(req.str("data").isEmpty() ? "[]" : req.str("data"));
			}
			// the page lists the contacts last first: keep them in the page's order, the parent first
			JSONArray list = new JSONArray();
			for (int i = sent.length() - 1; i >= 0; i--) {
				JSONObject contact = sent.optJSONObject(i);
				if (contact.optString("name").trim().isEmpty() || !RegHelper.isMobileNO(contact.optString("phone"))) {
					throw new Reply.Failure(1, "请填写联系人姓名和正确的手机号");
				}
				list.put(obj("relate", contact.optString("relate"), "name", contact.optString("name").trim(),
						"phone", contact.optString("phone")));
			}
			if (list.length() != 2) {
				throw new Reply.Failure(1, "请添加父亲/母亲和紧急联系人");
			}
			apply.contacts = list;
			return Reply.ok("", "提交成功");
		});

		// bank cards
		on("Applyforloan", "bankcardList", req -> {
			JSONArray list = new JSONArray();
			for (Card card : cards(req.user().id)) {
				list.put(card.json());
			}
			return list;
		});
		on("Applyforloan", "bankcardDelete", req -> {
			Users.User user = req.user();
			Card card = card(user.id, req.num("bankid"));
			if (card == null) {
				throw new Reply.Failure(1, "银行卡不存在");
			}
			cards(user.id).remove(card);
			if (apply(user.id).bankid == card.id) {
				apply(user.id).bankid = -1;
			}
			return Reply.ok("", "删除成功");
		});
		on("Applyforloan", "selectbank", req -> plain(StubServer.seed().optJSONArray("banks")));
		on("Applyforloan", "addMybankcard", req -> {
			Users.User user = req.user();
			String number = req.str("banknumber").replace(" ", "");
			JSONArray banks = StubServer.seed().optJSONArray("banks");
			int bank = -1;
			for (int i = 0; i < banks.length(); i++) {
				if (banks.optString(i).equals(req.str("bank"))) {
					bank = i;
				}
			}
			if (bank < 0) {
				throw new Reply.Failure(1, "请选择银行");
			}
			if (!RegHelper.checkBankCard(number)) {
				throw new Reply.Failure(1, "请填写正确银行卡号");
			}
			for (Card card : cards(user.id)) {
				if (card.banknumber.equals(number)) {
					throw new Reply.Failure(1, "该银行卡已添加");
				}
			}
			Card card = new Card();
			card.id = ++nextCardId;
			card.banknumber = number;
			card.bank = banks.optString(bank);
			card.img = StubServer.imageUrl("bank" + bank);
			cards(user.id).add(card);
			return Reply.ok(card.json(), "添加成功");
		});

		// the loan: limits, instalments, application and its status
		on("Applyforloan", "money", req -> {
			Users.User user = req.user();
			return obj("describe", "借款金额为100的整数倍", "minmoney", minMoney(), "maxmoney", maxMoney(user));
		});
		on("Applyforloan", "newfenqitimes", req -> {
			if (Users.byId(req.num("userid", -1)) == null) {
				throw new Reply.Failure(2, "登录已失效，请重新登录");
			}
			double money = req.dec("money");
			if (money <= 0) {
				throw new Reply.Failure(1, "请输入申请金额");
			}
			JSONArray list = new JSONArray();
			for (int times : periods()) {
				Loan loan = new Loan();
				loan.money = money;
				loan.fenqitimes = times;
				list.put(obj("fenqitimes", times, "fenqitimes_txt", "每期¥" + money(loan.perPeriod())));
			}
			return list;
		});
		on("Applyforloan", "moneysubmit", req -> {
			Users.User user = req.user();
			Apply apply = apply(user.id);
			if (!basicDone(user)) {
				throw new Reply.Failure(1, "请先完善个人信息");
			}
			int status = loanStatus(user);
			if (status != 1 && status != 3) {
				throw new Reply.Failure(1, "您已有一笔借款申请");
			}
			double money = req.dec("money");
			if (money % 100 != 0 || money < minMoney() || money > maxMoney(user)) {
				throw new Reply.Failure(1, "申请金额为" + minMoney() + "~" + maxMoney(user) + "元之间100的整数倍");
			}
			if (!periods().contains(req.num("fenqitimes"))) {
				throw new Reply.Failure(1, "请选择借款期数");
			}
			int bankid = req.num("bankid", -1) > 0 ? req.num("bankid", -1) : apply.bankid;
			if (card(user.id, bankid) == null) {
				throw new Reply.Failure(1, "请添加银行卡");
			}
			Loan loan = new Loan();
			loan.loanid = ++nextLoanId;
			loan.money = money;
			loan.fenqitimes = req.num("fenqitimes");
			loan.bankid = bankid;
			loans.put(user.id, loan);
			return Reply.ok(obj("loanid", loan.loanid), "申请已提交");
		});
		on("Applyforloan", "applystatus", req -> {
			Users.User user = req.user();
			Loan loan = loans.get(user.id);
			if (loan == null) {
				return Reply.ok(obj("status", 1), "暂无借款申请");
			}
			JSONObject data = obj("money", money(loan.money) + "元", "time", day(loan.time), "rule", rule(loan),
					"status", loan.status, "fenqitimes", String.valueOf(loan.fenqitimes),
					"fenqi_money", "¥" + money(loan.perPeriod()));
			return Reply.ok(data, statusText(loan.status));
		});
		on("My", "myAvailableCredit", req -> {
			Users.User user = req.user();
			double loanTotal = loanTotal();
			double loanUsed = loanUsed(user);
			double iousTotal = iousTotal(user);
			double iousHad = iousTotal > 0 ? ShopApi.iousUsed(user) : 0;
			JSONObject loandata = obj("total", money(loanTotal), "total_txt", "借款总额度 ¥" + money(loanTotal),
					"canuse", money(loanTotal - loanUsed), "haduse", money(loanUsed));
			JSONObject ioudata = obj("total", money(iousTotal),
					"total_txt", iousTotal > 0 ? "白条总额度 ¥" + money(iousTotal) : "白条未激活",
					"canuse", money(iousTotal - iousHad), "haduse", money(iousHad));
			return obj("total", money(loanTotal + iousTotal), "loandata", loandata, "ioudata", ioudata);
		});

		// withdrawing the approved loan
		on("TakeCash", "repaymentRule", req -> {
			Loan loan = loan(req.user(), 4);
			Calendar due = Calendar.getInstance();
			JSONArray rules = new JSONArray();
			for (int i = 1; i <= loan.fenqitimes; i++) {
				due.add(Calendar.MONTH, 1);
				double money = i < loan.fenqitimes ? loan.perPeriod() : round(loan.total() - loan.perPeriod() * (loan.fenqitimes - 1));
				rules.put(obj("money", money(money), "time", day(due.getTime()), "periods", i + "/" + loan.fenqitimes));
			}
			return obj("realmoney", money(loan.money), "realmoney_total", money(loan.total()),
					"fenqitimes", String.valueOf(loan.fenqitimes), "this_time", rules.optJSONObject(0).optString("time"),
					"rule", rule(loan), "str", statusText(loan.status), "rule_info", rules);
		});
		on("TakeCash", "cancelLoan", req -> {
			Users.User user = req.user();
			loan(user, 4);
			loans.remove(user.id);
			return Reply.ok("", "借款申请已取消");
		});
		on("TakeCash", "bankCardInfo", req -> {
			Users.User user = req.user();
			Loan loan = loans.get(user.id);
			Card card = card(user.id, loan != null ? loan.bankid : apply(user.id).bankid);
			JSONObject credit = credit();
			return obj("banknumber", card == null ? "" : card.banknumber, "bank", card == null ? "" : card.bank,
					"banc_img", card == null ? "" : card.img, "fuwu_title", credit.optString("fuwu_title"),
					"fuwu_url", credit.optString("fuwu_url"), "shouquanshu_title", credit.optString("shouquanshu_title"),
					"shouquanshu_url", credit.optString("shouquanshu_url"));
		});
		on("TakeCash", "autograph", req -> {
			Users.User user = req.user();
			Loan loan = loans.get(user.id);
			if (loan == null || (loan.status != 4 && loan.status != 6)) {
				throw new Reply.Failure(1, "当前借款无需签名");
			}
			byte[] image = upload(req, 0);
			if (image == null || image.length == 0) {
				throw new Reply.Failure(1, "请签名再提交");
			}
			loan.signature = StubServer.keepUpload(image);
			loan.status = 5;
			return Reply.ok(obj("loanid", loan.loanid), "签名已提交");
		});
		// the IOU of an order: signed once submitted (and its down payment paid), or again after a refused signature
		on("Shopping", "qianming", req -> {
			Users.User user = req.user();
			ShopApi.Order order = ShopApi.orderById(req.num("order_id"));
			if (order == null || order.userId != user.id || !order.submitted) {
				throw new Reply.Failure(1, "订单不存在");
			}
			if (order.status != 0 && order.status != 1 && order.status != 4) {
				throw new Reply.Failure(1, "该订单无需签名");
			}
			if (order.status == 0 && order.firstMoney > 0 && order.zhifuStatus == 0) {
				throw new Reply.Failure(1, "请先支付首付");
			}
			byte[] image = upload(req, 0);
			if (image == null || image.length == 0) {
				throw new Reply.Failure(1, "请签名再提交");
			}
			orderSignatures.put(order.id, StubServer.keepUpload(image));
			order.status = 3;
			return Reply.ok("", "签名已提交");
		});

		// the IOU (白条): activation and its review
		on("Shopping", "active", req -> {
			Users.User user = req.user();
			Apply apply = apply(user.id);
			if (apply.ious == IOUS_REVIEWING || apply.ious == IOUS_ACTIVE) {
				throw new Reply.Failure(1, apply.ious == IOUS_ACTIVE ? "白条已激活" : "白条激活申请审核中");
			}
			if (!basicDone(user)) {
				throw new Reply.Failure(1, "请先完善个人信息");
			}
			apply.ious = IOUS_REVIEWING;
			apply.schedule.add(step(1, "提交申请", "白条激活申请已提交 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date())));
			apply.schedule.add(step(2, "资料审核中", "预计<span>1个工作日</span>内完成审核"));
			return Reply.ok("", "激活申请已提交");
		});
		on("Ious", "iousSchedule", req -> {
			Apply apply = apply(req.user().id);
			JSONArray list = new JSONArray();
			for (int i = apply.schedule.size() - 1; i >= 0; i--) {
				list.put(apply.schedule.get(i));
			}
			return list;
		});
	}

	/** a call's handler, run one at a time with the tests' own reads of this state */
	static void on(String c, String a, StubServer.Handler handler) {
		StubServer.route(c, a, req -> {
			synchronized (CreditApi.class) {
				return handler.handle(req);
			}
		});
	}

	/** the index-th file of an upload, in the order sent (file0, file1... or file[0], file[1]...), null when missing */
	static byte[] upload(Req req, int index) {
		List<byte[]> files = new ArrayList<byte[]>(req.files.values());
		return index < files.size() ? files.get(index) : null;
	}

	static Reply plain(JSONArray data) {
		return Reply.plain(obj("error_code", 0, "message", "成功", "data", data));
	}

	// ---- as a reviewer would ----

	/**
	 * The reviewer's decision on the user's loan: an application under review (2) is approved (4) or refused (3);
	 * a signed withdrawal (5) is approved (7) or its signature refused (6); an approved one (7) is paid out (8).
	 */
	public static synchronized void reviewLoan(int userid, boolean pass) {
		Loan loan = loans.get(userid);
		if (loan == null || (loan.status != 2 && loan.status != 5 && loan.status != 7)) {
			throw new IllegalStateException("no loan under review for user " + userid);
		}
		loan.status = loan.status == 2 ? (pass ? 4 : 3) : loan.status == 5 ? (pass ? 7 : 6) : 8;
	}

	/** the reviewer's decision on the user's IOU activation */
	public static synchronized void reviewIous(int userid, boolean pass) {
		Apply apply = apply(userid);
		if (apply.ious != IOUS_REVIEWING) {
			throw new IllegalStateException("no IOU activation under review for user " + userid);
		}
		apply.ious = pass ? IOUS_ACTIVE : IOUS_REJECTED;
		apply.schedule.add(pass ? step(4, "审核通过", "白条额度<span>¥" + money(credit().optDouble("ious_total")) + "</span>已开通")
				: step(3, "审核未通过", "资料不完整，<span>点击重新提交资料</span>"));
	}

	// ---- the user's state, for the tests and the other parts of the server ----

	public static synchronized Apply apply(int userid) {
		Apply apply = applies.get(userid);
		if (apply == null) {
			apply = new Apply();
			applies.put(userid, apply);
		}
		return apply;
	}

	public static synchronized List<Card> cards(int userid) {
		List<Card> list = cards.get(userid);
		if (list == null) {
			list = new ArrayList<Card>();
			cards.put(userid, list);
		}
		return list;
	}

	/** the user's loan, null when there is none */
	public static synchronized Loan loan(int userid) {
		return loans.get(userid);
	}

	/** the loan status the home tab routes on: 1 when there is no loan, else the loan's status */
	public static synchronized int loanStatus(Users.User user) {
		Loan loan = loans.get(user.id);
		return loan == null ? 1 : loan.status;
	}

	/** the home tab's loandata: status, the limits, the loan's amount and its share of the limit */
	public static synchronized JSONObject loandata(Users.User user) {
		Loan loan = loans.get(user.id);
		double amount = loan == null ? 0 : loan.money;
		JSONObject data = CoreApi.loanData(loanStatus(user), String.valueOf(minMoney()), String.valueOf((int) loanTotal()),
				amount / loanTotal(), amount);
		try {
			return data.put("is_fenqi", loan != null && loan.fenqitimes > 1 ? 1 : 0);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** lous_status: IOUS_NONE, IOUS_REVIEWING, IOUS_ACTIVE, IOUS_NO_PASSWORD (passed, no trade password yet) or IOUS_REJECTED */
	public static synchronized int lousStatus(Users.User user) {
		Apply apply = apply(user.id);
		if (apply.ious == IOUS_ACTIVE) {
			return user.tradePassword == null ? IOUS_NO_PASSWORD : IOUS_ACTIVE;
		}
		return apply.ious == 0 ? IOUS_NONE : apply.ious;
	}

	/** the IOU limit: the seed's once the activation passed, else 0 */
	public static synchronized double iousTotal(Users.User user) {
		return apply(user.id).ious == IOUS_ACTIVE ? credit().optDouble("ious_total") : 0;
	}

	/** the IOU credit left for shopping: the limit less what the user's orders hold */
	public static double iousAvailable(Users.User user) {
		double total = iousTotal(user);
		return total > 0 ? total - ShopApi.iousUsed(user) : 0;
	}

	/** the Mine tab's and the profile's figures of the IOU and the basic information */
	static void figures(Users.User user, JSONObject data) throws Exception {
		if (data.has("lous_status")) {
			int status = lousStatus(user);
			String[] texts = {"", "未开通", "审核中", "可用额度¥" + money(iousAvailable(user)), "请设置交易密码", "审核未通过"};
			data.put("lous_status", status).put("lous_message", texts[status]).put("ious_credit", money(iousTotal(user)))
					.put("is_seeedu", basicDone(user) ? 1 : 0);
		}
		if (data.has("basic_status")) {
			data.put("basic_status", basicDone(user) ? 1 : 0).put("basic_prompt", basicDone(user) ? "已完善" : "未完善");
		}
	}

	/** true when every step of the basic information is done (identity, school, ID card, student card, contacts) */
	public static synchronized boolean basicDone(Users.User user) {
		Apply apply = apply(user.id);
		return !apply.realname.isEmpty() && apply.schoolid > 0 && idCards(apply) == 2 && !apply.studentCard.isEmpty()
				&& contacts(apply) == 2;
	}

	/** the signature image uploaded for an order's IOU, null when not signed */
	public static synchronized String orderSignature(int orderId) {
		return orderSignatures.get(orderId);
	}

	// ---- figures ----

	static Loan loan(Users.User user, int status) {
		Loan loan = loans.get(user.id);
		if (loan == null || loan.status != status) {
			throw new Reply.Failure(1, "暂无可取现的借款");
		}
		return loan;
	}

	static double feeRate() {
		return credit().optDouble("fee_rate");
	}

	static double loanTotal() {
		return credit().optDouble("loan_total");
	}

	static int minMoney() {
		return credit().optInt("minmoney");
	}

	/** the credit left for a new loan, in whole hundreds */
	static int maxMoney(Users.User user) {
		return (int) ((loanTotal() - loanUsed(user)) / 100) * 100;
	}

	/** the money of a loan that holds the limit: applied for, approved, withdrawn or being repaid */
	static double loanUsed(Users.User user) {
		Loan loan = loans.get(user.id);
		return loan == null || loan.status == 3 ? 0 : loan.money;
	}

	static List<Integer> periods() {
		List<Integer> list = new ArrayList<Integer>();
		JSONArray array = credit().optJSONArray("fenqitimes");
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optInt(i));
		}
		return list;
	}

	/** this year and the five before it */
	static List<Integer> entryYears() {
		List<Integer> list = new ArrayList<Integer>();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < 6; i++) {
			list.add(year - i);
		}
		return list;
	}

	static boolean identityLocked(Users.User user) {
		int status = loanStatus(user);
		int ious = apply(user.id).ious;
		return (status != 1 && status != 3) || ious == IOUS_REVIEWING || ious == IOUS_ACTIVE;
	}

	static int idCards(Apply apply) {
		return (apply.idFront.isEmpty() ? 0 : 1) + (apply.idBack.isEmpty() ? 0 : 1);
	}

	static int contacts(Apply apply) {
		int done = 0;
		for (int i = 0; i < apply.contacts.length(); i++) {
			JSONObject contact = apply.contacts.optJSONObject(i);
			done += contact.optString("name").isEmpty() || contact.optString("phone").isEmpty() ? 0 : 1;
		}
		return done;
	}

	static Card card(int userid, int bankid) {
		for (Card card : cards(userid)) {
			if (card.id == bankid) {
				return card;
			}
		}
		return null;
	}

	static JSONObject school(int schoolid) {
		JSONArray schools = StubServer.seed().optJSONArray("schools");
		for (int i = 0; i < schools.length(); i++) {
			if (schools.optJSONObject(i).optInt("schoolid") == schoolid) {
				return schools.optJSONObject(i);
			}
		}
		return null;
	}

	/** the names from the province down to the district, joined as the area picker joins them */
	static String areaText(int districtid) {
		return String.join("", areaNames(districtid));
	}

	/** the province's, the city's and the district's names of a district in the seed's areas; empty when not there */
	static List<String> areaNames(int districtid) {
		List<String> names = new ArrayList<String>();
		JSONArray areas = StubServer.seed().optJSONArray("areas");
		if (areas != null) {
			areaPath(areas, districtid, names);
		}
		return names;
	}

	static boolean areaPath(JSONArray nodes, int id, List<String> names) {
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.optJSONObject(i);
			names.add(node.optString("name"));
			JSONArray sons = node.optJSONArray("son");
			if (node.optInt("id") == id || (sons != null && areaPath(sons, id, names))) {
				return true;
			}
			names.remove(names.size() - 1);
		}
		return false;
	}

	static JSONObject credit() {
		return StubServer.seed().optJSONObject("credit");
	}

	static JSONObject step(int status, String title, String message) {
		return obj("status", status, "title", title, "message", message);
	}

	static String statusText(int status) {
		switch (status) {
			case 2: return "借款申请审核中";
			case 3: return "审核未通过，请重新提交资料";
			case 4: return "恭喜您，借款申请已通过";
			case 5: return "取现申请审核中";
			case 6: return "电子签名未通过，请重新签名";
			case 7: return "审核通过，正在放款";
			default: return "借款已放款";
		}
	}

	static String rule(Loan loan) {
		return "分" + loan.fenqitimes + "期，每期¥" + money(loan.perPeriod());
	}

	static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}
}
