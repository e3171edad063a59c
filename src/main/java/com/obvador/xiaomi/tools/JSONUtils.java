/*
 * Lenient readers for org.json objects, each returning a fixed default (false, 0, empty string or
 * "[]") when a key is missing. The numeric and text readers also treat an empty string or the text
 * null as missing. Also strips a leading U+FEFF and checks network availability.
 */
package com.obvador.xiaomi.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{
	/**
	 * Removes at most one leading U+FEFF; null and empty input are returned unchanged.
	 */
	public final static String removeBOM(String data)
	{
		if(!TextUtils.isEmpty(data))
		{
			if(data.startsWith("\ufeff"))
				data=data.substring(1);
		}
		
		return data;
	}
	/**
	 * A missing key gives false; a present non-boolean value makes getBoolean throw JSONException.
	 */
	public static boolean getJSONBoolean(JSONObject json, String name) throws JSONException
	{
		boolean value = false;
		if (json.has(name)) 
			value = json.getBoolean(name);
		return value;
	}
	
	/**
	 * Reads the value as text, so both 2.5 and "2.5" parse; other non-numeric text throws
	 * NumberFormatException from Double.valueOf.
	 */
	public static double getJSONDouble(JSONObject json, String name) throws JSONException
	{
		double value = 0;
		if (json.has(name))
		{
			if (!(json.getString(name).equals("")) && !(json.getString(name).equals("null")))
			{
				value=Double.valueOf(json.getString(name));
			}
			
		}
		return value;
	}
	
	
	public static float getJSONFloat(JSONObject json, String name) throws JSONException
	{
		float value = 0;
		if (json.has(name))
		{
			if (!(json.getString(name).equals("")) && !(json.getString(name).equals("null")))
			{
				value=Float.valueOf(json.getString(name));
			}
			
		}
		return value;
	}
	
	/**
	 * "" and "null" give 0 rather than an exception from getInt.
	 */
	public static int getJSONInt(JSONObject json, String name) throws JSONException
	{
		int value = 0;
		if (json.has(name))
		{
			if (!(json.getString(name).equals("")) && !(json.getString(name).equals("null")))
			{
				value = json.getInt(name);
			}
		}
		return value;
	}

	public static String getJSONString(JSONObject json, String name) throws JSONException
	{
		String value = "";
		if (json.has(name))
		{
			value = json.getString(name);
			if (value.equals("null"))
			{
				value = "";
			}
		}
		return value;
	}

	/**
	 * True when the key holds anything except empty text or the text null; e.g. {"data":{}} is
	 * true, since {} reads back as "{}".
	 */
	public static boolean getJSONObjectText(JSONObject json, String name) throws JSONException
	{
		boolean value = false;
		if (json.has(name))
		{
			String valueString = json.getString(name);
			if(!valueString.equals("null") && !valueString.equals(""))
				value = true;
		}
		return value;
	}

	/**
	 * Returns text, not a parsed array; missing, empty or null values give "[]", which parses as
	 * an empty JSONArray.
	 */
	public static String getJSONArrayText(JSONObject json, String name) throws JSONException
	{
		String value = "[]";
		if (json.has(name))
		{
			value = json.getString(name);
			if (value.equals("")) value = "[]";
			else if (value.equals("null")) value = "[]";
			
		}
		return value;
	}

	public static boolean isNetwork(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is checked; no active network, or one that isn't available,
		// gives false.
		NetworkInfo info = manager.getActiveNetworkInfo();

		return info != null && info.isAvailable();
	}
}
