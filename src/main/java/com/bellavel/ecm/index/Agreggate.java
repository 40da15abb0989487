/*
 * Serializable aggregate rule held in an index definition: the include and the path are fixed at
 * construction, while the primary type and the relative-node flag are set later and stay null
 * until then.
 */
package com.bellavel.ecm.index;

import java.io.Serializable;

public class Agreggate implements Serializable{

	private static final long serialVersionUID = -851315754783414742L;

	private final String aggregateNodeInclude;
	
	private final String path;
	
	private String primaryType;
	/**
	 * Boxed Boolean, so null means not set rather than false.
	 */
	private Boolean relativeNode;

	public Agreggate(String aggregateNodeInclude, String path) {
		this.aggregateNodeInclude = aggregateNodeInclude;
		this.path = path;
	}
	
	public String getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(String primaryType) {
		this.primaryType = primaryType;
	}

	public Boolean getRelativeNode() {
		return relativeNode;
	}

	public void setRelativeNode(Boolean relativeNode) {
		this.relativeNode = relativeNode;
	}

	public String getAggregateNodeInclude() {
		return aggregateNodeInclude;
	}

	public String getPath() {
		return path;
	}
	
}
