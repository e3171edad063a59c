/*
 * Part of the stand-in for the app's backend server: accounts, profile, settings, feedback and messages.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the account-side state (settings, messages, notice states, feedback, trade-password
 * resets) in static maps guarded by the class lock, and serves the User, My, Shopping, Index and
 * Message calls registered below.
 */
public class AccountApi {

	/** puts a part's own fields into a user's summary */
	public interface Figures {
		/**
		 * Writes into the same data object the handler returns, so a later figure can overwrite a
		 * key an earlier one set, and any exception it throws fails the whole call.
		 */
		void fill(Users.User user, JSONObject data) throws Exception;
	}

	/**
	 * Other parts of the server put their figures into a user's summary here (bills: loan_message...,
	 * credit: lous_status, lous_message, is_seeedu, basic_status..., groups: organization_start...).
	 * Each runs on the data of My&a=index and of My&a=personalInfo after the defaults (nothing owed).
	 */
	public static final List<Figures> figures = new CopyOnWriteArrayList<Figures>();

	/** push and part-time preferences by user id */
	static final Map<Integer, JSONObject> settings = new HashMap<Integer, JSONObject>();
	/** each user's messages (tab 0), newest last; status 0 unread, 1 read, 2 deleted */
	static final Map<Integer, List<JSONObject>> messages = new HashMap<Integer, List<JSONObject>>();
	/** the seeded notices' state (tab 1) by user id: notice id -> 1 read, 2 deleted */
	static final Map<Integer, Map<Integer, Integer>> noticeState = new HashMap<Integer, Map<Integer, Integer>>();
	/**
	 * Entries in the order they were received; addFeedback appends and feedback() hands out a copy
	 * of the list.
	 */
	static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	/** users who proved who they are (Shopping&a=findpwd) and may set their trade password anew */
	static final Set<Integer> tradeReset = new HashSet<Integer>();
	/**
	 * Pre-incremented in deliver, so the first message after a reset gets id 1001.
	 */
	static int nextMessage = 1000;

	/**
	 * Besides the routes, this hooks the reset and gives CoreApi its unread count, which counts
	 * only tab 0 messages.
	 */
	static void register() {
		StubServer.onReset(AccountApi::reset);
		CoreApi.unreadMessages = user -> unread(user.id);
		StubServer.route("User", "login", AccountApi::login);
		StubServer.route("User", "sendRegisterCode", AccountApi::sendRegisterCode);
		StubServer.route("User", "register", AccountApi::register);
		StubServer.route("User", "sendResetpasswordCode", AccountApi::sendResetCode);
		StubServer.route("User", "resetPassword", AccountApi::resetPassword);
		StubServer.route("My", "index", AccountApi::index);
		StubServer.route("My", "personalInfo", AccountApi::personalInfo);
		StubServer.route("My", "changeHeadImg", AccountApi::changeHeadImg);
		StubServer.route("My", "update_nickname", AccountApi::updateNickname);
		StubServer.route("My", "background_update", AccountApi::backgroundUpdate);
		StubServer.route("My", "default_background", AccountApi::defaultBackground);
		StubServer.route("My", "paymentPassword", AccountApi::paymentPassword);
		StubServer.route("My", "changePaymentPassword", AccountApi::changePaymentPassword);
		StubServer.route("My", "messagecode", AccountApi::phoneCode);
		StubServer.route("My", "updetaPhone", AccountApi::updatePhone);
		StubServer.route("Shopping", "messagecode", AccountApi::tradeCode);
		StubServer.route("Shopping", "findpwd", AccountApi::findTradePassword);
		StubServer.route("Index", "settingPage", AccountApi::settingPage);
		StubServer.route("Index", "setting", AccountApi::setting);
		StubServer.route("Index", "addFeedback", AccountApi::addFeedback);
		StubServer.route("Message", "msgList", AccountApi::msgList);
		StubServer.route("Message", "changeStatus", AccountApi::changeStatus);
	}

	/**
	 * Holds the same class lock as the synchronized handlers, so a reset never interleaves with
	 * one of them.
	 */
	static synchronized void reset() {
		settings.clear();
		messages.clear();
		noticeState.clear();
		feedback.clear();
		tradeReset.clear();
		nextMessage = 1000;
	}

	// ---- accounts ----

	static synchronized Object login(Req req) throws Exception {
		// An unknown phone and a wrong password give the same error, so the reply does not say
		// which one failed.
		Users.User user = Users.byPhone(req.str("phonenumber"));
		if (user == null || !user.password.equals(req.str("password"))) {
			return Reply.error(1, "手机号或密码错误");
		}
		Users.login(user);
		user.info.put("devicetoken", req.str("devicetoken"));
		return new JSONObject().put("userid", user.id).put("username", user.phone)
				.put("token", user.token).put("picurl", user.photo);
	}

	static synchronized Object sendRegisterCode(Req req) {
		// phone() throws on a badly formed number before the registered check runs, so that case
		// gets the format error rather than this one.
		String phone = phone(req, "phonenumber");
		if (Users.byPhone(phone) != null) {
			return Reply.error(1, "该手机号已注册");
		}
		Users.sendCode(phone);
		return Reply.ok("", "验证码已发送");
	}

	/**
	 * The verification code is checked only after the phone, password and duplicate checks pass,
	 * so a request failing one of those never reaches Users.useCode.
	 */
	static synchronized Object register(Req req) throws Exception {
		String phone = phone(req, "phonenumber");
		String password = password(req, "password");
		if (Users.byPhone(phone) != null) {
			return Reply.error(1, "该手机号已注册");
		}
		code(phone, req.str("messagecode"));
		Users.User user = Users.create(phone, password);
		Users.login(user);
		user.info.put("devicetoken", req.str("devicetoken"));
		return Reply.ok(new JSONObject().put("userid", user.id).put("username", user.phone).put("token", user.token), "注册成功");
	}

	static synchronized Object sendResetCode(Req req) {
		String phone = phone(req, "phonenumber");
		if (Users.byPhone(phone) == null) {
			return Reply.error(1, "该手机号未注册");
		}
		Users.sendCode(phone);
		return Reply.ok("", "验证码已发送");
	}

	/**
	 * Same order as register: format, password length and existence first, then the code, and only
	 * then is the password replaced.
	 */
	static synchronized Object resetPassword(Req req) {
		String phone = phone(req, "phonenumber");
		String password = password(req, "password");
		Users.User user = Users.byPhone(phone);
		if (user == null) {
			return Reply.error(1, "该手机号未注册");
		}
		code(phone, req.str("messagecode"));
		user.password = password;
		return Reply.ok("", "密码重置成功，请用新密码登录");
	}

	// ---- profile ----

	// index and personalInfo run the other parts' figures outside this class's lock
	static Object index(Req req) throws Exception {
		Users.User user = req.user();
		// These are the defaults for a user who owes nothing; withFigures then lets the other
		// parts overwrite them.
		JSONObject data = new JSONObject()
				.put("username", user.phone)
				.put("picurl", user.photo)
				.put("nickname", user.nickname)
				.put("background", user.background)
				.put("payment_password", user.tradePassword == null ? "" : user.tradePassword)
				.put("loan_message", "暂无账单")
				.put("loan_status", 0)
				.put("history_bill_start", 0)
				.put("lous_status", 1)
				.put("lous_message", "未开通")
				.put("ious_credit", "0.00")
				.put("is_seeedu", 0)
				.put("organization_start", 0);
		return withFigures(user, data);
	}

	static Object personalInfo(Req req) throws Exception {
		Users.User user = req.user();
		JSONObject data = new JSONObject()
				.put("picurl", user.photo)
				.put("payment_password_status", user.tradePassword == null ? 0 : 1)
				.put("payment_password", user.tradePassword == null ? "" : user.tradePassword)
				.put("basic_prompt", "未完善")
				.put("basic_status", 0)
				.put("user_organization_start", 0)
				.put("organization", 0);
		return withFigures(user, data);
	}

	static JSONObject withFigures(Users.User user, JSONObject data) throws Exception {
		// The figures run in the order they were added; the copy-on-write list lets a part
		// register while a summary is being built.
		for (Figures figure : figures) {
			figure.fill(user, data);
		}
		return data;
	}

	static synchronized Object changeHeadImg(Req req) throws Exception {
		Users.User user = req.user();
		// upload() throws before keepUpload runs, so a missing or empty file leaves the old photo
		// in place.
		user.photo = StubServer.keepUpload(upload(req));
		return Reply.ok(new JSONObject().put("imgstr", user.photo), "头像修改成功");
	}

	static synchronized Object updateNickname(Req req) throws Exception {
		Users.User user = req.user();
		// Only surrounding spaces are removed, so a nickname of spaces alone is refused.
		String nickname = req.str("nickname").trim();
		if (nickname.length() == 0) {
			return Reply.error(1, "请输入昵称");
		}
		user.nickname = nickname;
		return Reply.ok(new JSONObject().put("nickname", nickname), "昵称修改成功");
	}

	static synchronized Object backgroundUpdate(Req req) throws Exception {
		Users.User user = req.user();
		user.background = StubServer.keepUpload(upload(req));
		return Reply.ok(new JSONObject().put("background", user.background), "背景设置成功");
	}

	static synchronized Object defaultBackground(Req req) {
		// An empty background is what index reports back in place of an uploaded one.
		req.user().background = "";
		return Reply.ok("", "已恢复默认背景");
	}

	static byte[] upload(Req req) {
		// Only the part named file0 counts; BillApi.call stores a file under the same name.
		byte[] file = req.files.get("file0");
		if (file == null || file.length == 0) {
			throw new Reply.Failure(1, "请选择图片");
		}
		return file;
	}

	// ---- trade password and phone ----

	static synchronized Object paymentPassword(Req req) {
		Users.User user = req.user();
		// The format is checked first, so a malformed password is refused even when one is already
		// set.
		String password = tradePassword(req, "payment_password");
		// A second setting is allowed only after findTradePassword; the permission is removed
		// below, so it works once.
		if (user.tradePassword != null && !tradeReset.contains(user.id)) {
			return Reply.error(1, "交易密码已设置");
		}
		tradeReset.remove(user.id);
		user.tradePassword = password;
		return Reply.ok("", "交易密码设置成功");
	}

	static synchronized Object changePaymentPassword(Req req) {
		Users.User user = req.user();
		if (user.tradePassword == null) {
			return Reply.error(1, "请先设置交易密码");
		}
		// The old password must match exactly; on a wrong one, or a malformed new one below, the
		// stored password is unchanged.
		if (!user.tradePassword.equals(req.str("old_password"))) {
			return Reply.error(1, "原交易密码不正确");
		}
		user.tradePassword = tradePassword(req, "new_password");
		return Reply.ok("", "交易密码修改成功");
	}

	static synchronized Object tradeCode(Req req) {
		// The code goes to the current phone, which is where findTradePassword later checks it.
		Users.sendCode(req.user().phone);
		return Reply.ok("", "验证码已发送");
	}

	/** the name and ID number must be those given in the credit application */
	static Object findTradePassword(Req req) {
		// Not synchronized as a whole; only the tradeReset update takes the class lock.
		Users.User user = req.user();
		CreditApi.Apply apply = CreditApi.apply(user.id);
		if (apply.realname.length() == 0) {
			return Reply.error(1, "请先完善基本信息");
		}
		// The ID number is compared case-insensitively, so a trailing x matches X.
		if (!apply.realname.equals(req.str("name")) || !apply.idcardnumber.equalsIgnoreCase(req.str("idcard"))) {
			return Reply.error(1, "姓名或身份证号与认证信息不符");
		}
		code(user.phone, req.str("messagecode"));
		synchronized (AccountApi.class) {
			tradeReset.add(user.id);
		}
		return Reply.ok("", "身份验证通过");
	}

	static synchronized Object phoneCode(Req req) {
		Users.User user = req.user();
		// The new number is checked first (well formed, not the current one, not registered), and
		// the code is sent to it.
		Users.sendCode(newPhone(user, req));
		return Reply.ok("", "验证码已发送");
	}

	static synchronized Object updatePhone(Req req) {
		Users.User user = req.user();
		// newPhone runs again here, so a number registered by someone else after the code was sent
		// is still refused.
		String phone = newPhone(user, req);
		code(phone, req.str("messagecode"));
		user.phone = phone;
		return Reply.ok("", "手机号修改成功");
	}

	static String newPhone(Users.User user, Req req) {
		String phone = phone(req, "phone");
		if (phone.equals(user.phone)) {
			throw new Reply.Failure(1, "新手机号与原手机号相同");
		}
		if (Users.byPhone(phone) != null) {
			throw new Reply.Failure(1, "该手机号已注册");
		}
		return phone;
	}

	static String phone(Req req, String key) {
		String phone = req.str(key).trim();
		// Eleven digits, a 1 and then 3 to 9: 13800000000 passes, 12345678901 fails.
		if (!phone.matches("1[3-9]\\d{9}")) {
			throw new Reply.Failure(1, "手机号格式不正确");
		}
		return phone;
	}

	static String password(Req req, String key) {
		String password = req.str(key);
		// Between 6 and 16 characters inclusive, counted untrimmed.
		if (password.length() < 6 || password.length() > 16) {
			throw new Reply.Failure(1, "请输入6-16位登录密码");
		}
		return password;
	}

	static String tradePassword(Req req, String key) {
		String password = req.str(key);
		// Exactly six digits; 12345 or 12345a fail.
		if (!password.matches("\\d{6}")) {
			throw new Reply.Failure(1, "交易密码为6位数字");
		}
		return password;
	}

	static void code(String phone, String code) {
		// Every caller gives up with this failure before changing anything.
		if (!Users.useCode(phone, code)) {
			throw new Reply.Failure(1, "验证码错误或已失效");
		}
	}

	// ---- settings and feedback ----

	/** the user's push and part-time preferences (as Index&a=settingPage answers them) */
	public static synchronized JSONObject settings(int userId) {
		// Made on first use with push on and no part-time choices, then stored, so later calls get
		// and change the same object.
		JSONObject s = settings.get(userId);
		if (s == null) {
			try {
				s = new JSONObject().put("receive_message", 1).put("parttime_hours", 0).put("parttime_date", 0)
						.put("parttime_hours_s", new JSONArray()).put("parttime_date_s", new JSONArray());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			settings.put(userId, s);
		}
		return s;
	}

	static synchronized Object settingPage(Req req) throws Exception {
		// Copied through its text so the service fields added next do not end up stored in the
		// user's settings.
		JSONObject data = new JSONObject(settings(req.user().id).toString());
		// Read from the seed on every call; a missing key makes getJSONObject or getString throw.
		JSONObject service = StubServer.seed().getJSONObject("account").getJSONObject("service");
		return data.put("qq", service.getString("qq")).put("phone", service.getString("phone")).put("weibo", service.getString("weibo"));
	}

	static synchronized Object setting(Req req) throws Exception {
		JSONObject s = settings(req.user().id);
		for (String key : new String[] {"receive_message", "parttime_hours", "parttime_date"}) {
			// A missing key gives -1 and any value other than 0 or 1 is skipped, so the previous
			// setting stays.
			int value = req.num(key, -1);
			if (value == 0 || value == 1) {
				s.put(key, value);
			}
		}
		// Both lists are replaced on every call, not merged; hours keep choices 1 to 4, dates 1 to
		// 8.
		s.put("parttime_hours_s", choices(req.str("parttime_hours_s"), 4));
		s.put("parttime_date_s", choices(req.str("parttime_date_s"), 8));
		return Reply.ok("", "保存成功");
	}

	/** "1,3," -> [1,3], keeping only 1..max */
	static JSONArray choices(String text, int max) {
		JSONArray list = new JSONArray();
		// With max 4, "1,3,9,x,1" gives [1,3,1]: 9 is out of range, x fails to parse, and
		// duplicates are kept.
		for (String part : text.split(",")) {
			try {
				int value = Integer.parseInt(part.trim());
				if (value >= 1 && value <= max) {
					list.put(value);
				}
			} catch (NumberFormatException e) {
				// an empty part after the trailing comma
			}
		}
		return list;
	}

	static synchronized Object addFeedback(Req req) throws Exception {
		String content = req.str("content").trim();
		if (content.length() == 0) {
			return Reply.error(1, "请填写建议");
		}
		// A request that names a userid goes through req.user(); one without it is kept as a
		// guest's with userid 0.
		Users.User user = req.str("userid").length() == 0 ? null : req.user();
		feedback.add(new JSONObject().put("userid", user == null ? 0 : user.id).put("type", req.num("type"))
				.put("phone", req.str("phone").trim()).put("content", content));
		return Reply.ok("", "感谢您的反馈");
	}

	/** the feedback kept so far: {userid (0 for a guest), type, phone, content} */
	public static synchronized List<JSONObject> feedback() {
		// A new list, but its entries are the stored objects themselves.
		return new ArrayList<JSONObject>(feedback);
	}

	// ---- messages ----

	/** delivers a message to the user, as the server does when something happens (topage names the page it opens) */
	public static void deliver(int userId, String title, String content, int topage, String pageurl) {
		// Messages sent this way link to nothing by id, with guanlianid and secondid 0.
		deliver(userId, title, content, topage, pageurl, 0, 0);
	}

	public static synchronized void deliver(int userId, String title, String content, int topage, String pageurl, int guanlianid, int secondid) {
		try {
			// Every new message starts unread and is timed to the minute.
			JSONObject message = new JSONObject().put("id", ++nextMessage).put("title", title).put("content", content)
					.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()))
					.put("topage", topage).put("pageurl", pageurl).put("status", 0)
					.put("guanlianid", guanlianid).put("secondid", secondid);
			userMessages(userId).add(message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the user's unread messages (as msg_noreads counts them; the notices are counted apart) */
	public static synchronized int unread(int userId) {
		return unread(listOf(userId, 0));
	}

	/** the user's messages (tag 0) or notices (tag 1), newest first, deleted ones left out, with this user's status */
	static List<JSONObject> listOf(int userId, int tag) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			if (tag == 0) {
				List<JSONObject> own = userMessages(userId);
				// Walked backwards because messages are kept newest last.
				for (int i = own.size() - 1; i >= 0; i--) {
					if (own.get(i).getInt("status") != 2) {
						list.add(own.get(i));
					}
				}
			} else {
				JSONArray notices = StubServer.seed().getJSONObject("account").getJSONArray("notices");
				Map<Integer, Integer> state = noticeState(userId);
				for (int i = 0; i < notices.length(); i++) {
					JSONObject notice = new JSONObject(notices.getJSONObject(i).toString());
					Integer status = state.get(notice.getInt("id"));
					// A notice with no state yet is unread (0); one marked 2 is dropped.
					if (status == null || status != 2) {
						list.add(notice.put("status", status == null ? 0 : status).put("guanlianid", 0).put("secondid", 0));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	static int unread(List<JSONObject> list) {
		int count = 0;
		for (JSONObject item : list) {
			// An item without a status counts as unread, since optInt gives 0.
			if (item.optInt("status") == 0) {
				count++;
			}
		}
		return count;
	}

	static List<JSONObject> userMessages(int userId) {
		List<JSONObject> list = messages.get(userId);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			messages.put(userId, list);
		}
		return list;
	}

	static Map<Integer, Integer> noticeState(int userId) {
		Map<Integer, Integer> state = noticeState.get(userId);
		if (state == null) {
			state = new HashMap<Integer, Integer>();
			noticeState.put(userId, state);
		}
		return state;
	}

	static synchronized Object msgList(Req req) throws Exception {
		Users.User user = req.user();
		// Any tag other than 1 means messages.
		int tag = req.num("tag") == 1 ? 1 : 0;
		int page = Math.max(1, req.num("p", 1));
		int rows = Math.max(1, req.num("list_row", 10));
		List<JSONObject> list = listOf(user.id, tag);
		JSONArray datalist = new JSONArray();
		// Page 2 of 10 rows takes items 10 to 19; a page past the end gives an empty datalist.
		for (int i = (page - 1) * rows; i < list.size() && i < page * rows; i++) {
			datalist.put(list.get(i));
		}
		// Both unread counts cover the whole lists, not just this page.
		return new JSONObject().put("msg_noreads", unread(listOf(user.id, 0))).put("sys_nums", unread(listOf(user.id, 1)))
				.put("datalist", datalist);
	}

	static synchronized Object changeStatus(Req req) throws Exception {
		Users.User user = req.user();
		int id = req.num("msgid");
		int tag = req.num("tag") == 1 ? 1 : 0;
		int status = req.num("status");
		// Only read (1) or deleted (2) may be set, so an item cannot be made unread again.
		if (status != 1 && status != 2) {
			return Reply.error(1, "参数错误");
		}
		// Deleted items are not listed, so deleting the same id twice ends in 消息不存在.
		for (JSONObject item : listOf(user.id, tag)) {
			if (item.getInt("id") == id) {
				if (tag == 0) {
					item.put("status", status);
				} else {
					noticeState(user.id).put(id, status);
				}
				return Reply.ok("", status == 2 ? "删除成功" : "成功");
			}
		}
		return Reply.error(1, "消息不存在");
	}
}
