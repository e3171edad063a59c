/*
 * Part of the stand-in for the app's backend server: the accounts, their login tokens and the SMS codes
 * (a code is logged instead of sent; a test reads it with lastCode).
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class Users {

	public static class User {
		public final int id;
		public String phone;
		public String password;
		public String token;
		public String nickname = "";
		public String photo = "";
		public String background = "";
		/** the trade (payment) password, null until set */
		public String tradePassword;
		/** what the other parts of the server keep per user */
		public final JSONObject info = new JSONObject();

		User(int id, String phone, String password) {
			this.id = id;
			this.phone = phone;
			this.password = password;
		}
	}

	static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	static final Map<String, String> codes = new LinkedHashMap<String, String>();
	static final Random random = new Random();
	static int nextId = 1000;

	static synchronized void reset() {
		users.clear();
		codes.clear();
		nextId = 1000;
	}

	public static synchronized User create(String phone, String password) {
		User user = new User(++nextId, phone, password);
		users.put(user.id, user);
		return user;
	}

	/** a new token for the user; the old one stops working */
	public static synchronized String login(User user) {
		user.token = UUID.randomUUID().toString().replace("-", "");
		return user.token;
	}

	public static synchronized User byId(int id) {
		return users.get(id);
	}

	public static synchronized User byPhone(String phone) {
		for (User user : users.values()) {
			if (user.phone.equals(phone)) {
				return user;
			}
		}
		return null;
	}

	/** makes and logs an SMS code for the phone */
	public static synchronized String sendCode(String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(phone, code);
		System.out.println("[stub server] SMS code for " + phone + ": " + code);
		return code;
	}

	public static synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** true once for the right code: a used code is gone */
	public static synchronized boolean useCode(String phone, String code) {
		if (code != null && code.length() > 0 && code.equals(codes.get(phone))) {
			codes.remove(phone);
			return true;
		}
		return false;
	}
}
