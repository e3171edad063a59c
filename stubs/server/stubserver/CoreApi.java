/*
 * Part of the stand-in for the app's backend server: what runs at start and the home tab: version check, areas, push tags, crash reports, home data.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreApi {

	/** the version the server offers; null: the seed's (a test sets a newer one) */
	public static volatile String version;
	/** the crash reports received, each {version, content} */
	public static final List<JSONObject> crashes = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** a logged-in user's loandata on the home gauge; the credit part of the server sets its own */
	public static Function<Users.User, JSONObject> loanData = user -> loanData(1, "0", "0", 0, 0);
	/** a logged-in user's number of unread messages; the messages part of the server sets its own */
	public static ToIntFunction<Users.User> unreadMessages = user -> 0;

	static void register() {
		StubServer.onReset(() -> {
			version = null;
			crashes.clear();
		});

		StubServer.route("Bugorupdate", "versionUpdate", req -> {
			JSONObject seed = StubServer.seed().getJSONObject("version");
			JSONObject data = new JSONObject();
			data.put("version", version != null ? version : seed.getString("version"));
			data.put("downloadaddress", seed.getString("downloadaddress"));
			return Reply.plain(new JSONObject().put("error_code", 0).put("message", "成功").put("data", data));
		});

		StubServer.route("Bugorupdate", "bugAdd", req -> {
			crashes.add(new JSONObject().put("version", req.str("version")).put("content", req.str("content")));
			return "";
		});

		StubServer.route("Applyforloan", "getpcd", req -> StubServer.seed().getJSONArray("areas"));

		// the client sends only userid (no token)
		StubServer.route("User", "setPushTags", req -> {
			Users.User user = Users.byId(req.num("userid", -1));
			if (user == null) {
				return Reply.error(1, "用户不存在");
			}
			return new JSONObject().put("push_tags", pushTags(user));
		});

		StubServer.route("Index", "index", req -> {
			JSONObject data = new JSONObject();
			if (req.str("userid").length() == 0) {
				data.put("msgnoreads", 0);
				data.put("loandata", loanData(0, "0", "0", 0, 0));
			} else {
				Users.User user = req.user();
				data.put("msgnoreads", unreadMessages.applyAsInt(user));
				data.put("loandata", loanData.apply(user));
			}
			return data;
		});

		StubServer.route("Indexsecond", "index", req -> {
			JSONObject seed = StubServer.seed();
			JSONArray goods = new JSONArray();
			JSONArray all = seed.getJSONArray("goods");
			for (int i = 0; i < all.length(); i++) {
				JSONObject item = all.getJSONObject(i);
				int rule = item.getInt("rule");
				goods.put(new JSONObject()
						.put("goods_id", item.getInt("goods_id"))
						.put("name", item.getString("name"))
						.put("attribute", item.getString("attribute"))
						.put("sale_price", item.getString("sale_price"))
						.put("rule", rule)
						.put("picture_path", item.getString("picture_path"))
						.put("buynumber", String.valueOf(ShopApi.sales(item.getInt("goods_id"))))
						.put("permoney", perMoney(Double.parseDouble(item.getString("sale_price")), rule, item.getDouble("server_feilv"))));
			}
			JSONObject data = new JSONObject();
			data.put("title", "每日好货");
			data.put("zhuanchang", seed.getJSONArray("brands"));
			data.put("everydaygoods", goods);
			data.put("banner", seed.getJSONArray("banners"));
			data.put("ribao", seed.getJSONArray("notices"));
			return data;
		});
	}

	/** the push tag of a user: the one kept in user.info, else one of their own */
	public static String pushTags(Users.User user) {
		return user.info.optString("push_tags", "user_" + user.id);
	}

	/** a loandata object as the home gauge reads it, with no bill due */
	public static JSONObject loanData(int status, String minmoney, String maxmoney, double jindu, double amount) {
		Map<String, Object> loan = new LinkedHashMap<String, Object>();
		loan.put("status", status);
		loan.put("minmoney", minmoney);
		loan.put("maxmoney", maxmoney);
		loan.put("jindu", jindu);
		loan.put("amount", amount);
		loan.put("lastdate", "");
		loan.put("is_fenqi", 0);
		loan.put("is_yuqi", 0);
		loan.put("faxi_amount", 0);
		loan.put("nextpay_text", "");
		return new JSONObject(loan);
	}

	/** the monthly payment of an amount over n instalments: amount/n plus the service fee feilv*(n+1)/(2n)*amount/100 */
	public static double perMoney(double amount, int n, double feilv) {
		double fee = feilv * (n + 1) / (2.0 * n) * amount / 100;
		return Math.round((amount / n + fee) * 100) / 100.0;
	}
}
