/*
 * Generated permission name constant for receiving push messages.
 */
package com.obvador.xiaomi;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.obvador.xiaomi.permission.JPUSH_MESSAGE";
  }
}
