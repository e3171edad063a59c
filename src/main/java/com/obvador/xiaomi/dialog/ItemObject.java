/*
 * Pairs a numeric type id with its display name.
 */
package com.obvador.xiaomi.dialog;

public class ItemObject {
	
	public int typeId;
	public String typeName;

	public ItemObject(int typeId,String typeName){
		this.typeId=typeId;
		this.typeName=typeName;
	}
}
