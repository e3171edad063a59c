/*
 * Holds one node of the area tree used by the area selector: its id, name, level, parent id, child
 * list and a selection flag that starts false.
 */
package com.obvador.xiaomi.dialog;

import java.util.List;

public class AreaObject {

	public int id;
	public String name;
	public int level;
	public int upid;
	public boolean isSelect;
	List<AreaObject> childlist;
	
	public AreaObject(int id, String name, int level, int upid,
			List<AreaObject> childlist) {
		super();
		this.id = id;
		this.name = name;
		this.level = level;
		this.upid = upid;
		this.childlist = childlist;
		this.isSelect=false;
	}
	
}
