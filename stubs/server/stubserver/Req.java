/*
 * Part of the stand-in for the app's backend server: one request, its fields (form fields, with the
 * safejson payload decrypted through the app's own GatewayUtils) and its uploaded files.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Req {

	public final String c;
	public final String a;
	public final String host;
	/** all fields: plain form fields and the decrypted safejson ones */
	public final JSONObject p;
	/** uploaded files by field name, in the order sent */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** true when the fields came encrypted under safejson */
	public boolean safe;

	Req(String c, String a, String host, JSONObject p) {
		this.c = c;
		this.a = a;
		this.host = host;
		this.p = p;
	}

	public String str(String key) {
		return p.optString(key, "");
	}

	public int num(String key) {
		return num(key, 0);
	}

	public int num(String key, int def) {
		try {
			return Integer.parseInt(p.optString(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double dec(String key) {
		try {
			return Double.parseDouble(p.optString(key, "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** the logged-in user named by userid and token; error_code 2 when the token is not valid */
	public Users.User user() {
		Users.User user = Users.byId(num("userid", -1));
		if (user == null || user.token == null || !user.token.equals(str("token"))) {
			throw new Reply.Failure(2, "登录已失效，请重新登录");
		}
		return user;
	}

	/** the user when userid and token are valid, else null (for calls that also serve guests) */
	public Users.User userOrNull() {
		Users.User user = Users.byId(num("userid", -1));
		return (user != null && user.token != null && user.token.equals(str("token"))) ? user : null;
	}
}
