package com.bellavel.ecm.index;

import java.io.Serializable;

/**
 * Indice creado por la libreria para un tipo de nodo: de propiedad o lucene.
 */
public class MpIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nombre sin el prefijo "mp_" del nodo del indice.
	 */
	private String name;

	private EIndexType type;

	private String nodeType;

	/**
	 * Propiedad indexada; solo para los indices de propiedad.
	 */
	private String property;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EIndexType getType() {
		return type;
	}

	public void setType(EIndexType type) {
		this.type = type;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}
}
