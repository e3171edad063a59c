/*
 * Holds the money, time and period strings for one repayment schedule row.
 */
package com.obvador.xiaomi.dialog;

public class StageObject {

	String money;
	String time;
	String periods;

	public StageObject(String money, String time, String periods) {
		this.money = money;
		this.time = time;
		this.periods = periods;
	}
}
