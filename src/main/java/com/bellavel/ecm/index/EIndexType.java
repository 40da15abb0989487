/*
 * Names the two index kinds and maps their lowercase string ids back to constants.
 */
package com.bellavel.ecm.index;

public enum EIndexType {

	PROPERTY("property"), LUCENE("lucene");
	
	private String id;
	
	private EIndexType(String id){
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}
	
	/**
	 * Case-sensitive match; an unknown or null id returns null.
	 */
	public static EIndexType getIndexType(String id) {
		for (EIndexType type : EIndexType.values()) {
			if (type.getId().equals(id)) {
				return type;
			}
		}
		return null;
	}
	
}
