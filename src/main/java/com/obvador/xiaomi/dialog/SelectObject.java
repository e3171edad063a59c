/*
 * Selectable option pairing an id with display text; starts unselected.
 */
package com.obvador.xiaomi.dialog;

public class SelectObject {
	public int id;
	public String content;
	public boolean isSelect;

	public SelectObject(int id, String content) {
		this.id = id;
		this.content = content;
		isSelect = false;
	}
}
