/*
 * Holds the logged-in user's id, name, token, photo, nickname and background, and toString
 * serialises them as a JSON object string. Getters turn null strings into empty strings, so
 * neither callers nor the JSON output see null. Only the id and token are fixed at construction;
 * the profile fields have setters.
 */
package com.obvador.xiaomi;

import org.json.JSONObject;

/**
 * 登录用户信息,toString()即保存的JSON
 */
public class UserToken {

	int userid;
	String username;
	String token;
	String userphoto;
	String nickname;
	String userbackg;

	public UserToken(int userid, String username, String token, String userphoto, String nickname, String userbackg) {
		this.userid = userid;
		this.username = username;
		this.token = token;
		this.userphoto = userphoto;
		this.nickname = nickname;
		this.userbackg = userbackg;
	}

	public int getUserid() {
		return userid;
	}

	public String getUsername() {
		return text(username);
	}

	public String getToken() {
		return text(token);
	}

	public String getUserphoto() {
		return text(userphoto);
	}

	public String getNickname() {
		return text(nickname);
	}

	public String getUserbackg() {
		return text(userbackg);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserphoto(String userphoto) {
		this.userphoto = userphoto;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUserbackg(String userbackg) {
		this.userbackg = userbackg;
	}

	static String text(String s) {
		return (s == null) ? "" : s;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// Getters are used instead of fields so missing values become "" instead of being left
			// out of the JSON.
			json.put("userid", userid);
			json.put("username", getUsername());
			json.put("token", getToken());
			json.put("userphoto", getUserphoto());
			json.put("nickname", getNickname());
			json.put("userbackg", getUserbackg());
		} catch (Exception e) {
			// On failure, the fields put so far are still returned.
			e.printStackTrace();
		}
		return json.toString();
	}
}
