/*
 * Part of the stand-in for the app's backend server (it cannot be had here): one answer of a call.
 * Safe answers go out as {"safejson": GatewayUtils.jsonEncryption({error_code, message, data})}, plain ones as they are.
 */
package stubserver;

import org.json.JSONObject;

public class Reply {

	final int errorCode;
	final String message;
	final Object data;
	final JSONObject plain;

	Reply(int errorCode, String message, Object data, JSONObject plain) {
		this.errorCode = errorCode;
		this.message = message;
		this.data = data;
		this.plain = plain;
	}

	public static Reply ok(Object data) {
		return new Reply(0, "成功", data, null);
	}

	public static Reply ok(Object data, String message) {
		return new Reply(0, message, data, null);
	}

	public static Reply error(int code, String message) {
		return new Reply(code, message, "", null);
	}

	/** an answer the client reads as plain JSON, not under safejson */
	public static Reply plain(JSONObject json) {
		return new Reply(0, null, null, json);
	}

	/** thrown by a handler to answer with an error code at once */
	public static class Failure extends RuntimeException {
		final Reply reply;

		public Failure(int code, String message) {
			super(message);
			reply = error(code, message);
		}
	}
}
