/*
 * Provides one device UUID per process, read from private SharedPreferences or created and saved
 * on first use. Constructing any instance fills the static field; getDeviceUuid returns null until
 * a constructor has run.
 */
package com.obvador.xiaomi.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识: 第一次生成一个随机UUID并保存, 以后一直返回同一个
 */
public class DeviceUuidFactory
{
	static final String PREFS_FILE = "device_id";
	static final String PREFS_DEVICE_ID = "device_uuid";

	/**
	 * Shared by all instances and checked twice, once under the class lock, so concurrent first
	 * constructions read or write the preference only once.
	 */
	static UUID uuid;

	public DeviceUuidFactory(Context context)
	{
		if (uuid == null)
		{
			synchronized (DeviceUuidFactory.class)
			{
				if (uuid == null)
				{
					SharedPreferences prefs = context.getApplicationContext()
							.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					UUID saved = null;
					if (id != null)
					{
						try {
							// A stored value that is not a valid UUID is logged and then replaced
							// by a new random one below.
							saved = UUID.fromString(id);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					if (saved == null)
					{
						saved = UUID.randomUUID();
						// commit writes synchronously, so the id is persisted before the
						// constructor returns.
						prefs.edit().putString(PREFS_DEVICE_ID, saved.toString()).commit();
					}
					uuid = saved;
				}
			}
		}
	}

	public UUID getDeviceUuid()
	{
		return uuid;
	}
}
