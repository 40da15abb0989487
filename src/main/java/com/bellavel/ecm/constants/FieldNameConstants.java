package com.bellavel.ecm.constants;

/**
 * Clase que contiene los nombres de los parametros que se usan en la factoria de
 * repositorios.
 */
public final class FieldNameConstants {
	/**
	 * The string values, not the constant names, are the parameter keys. NODE_NAME maps to "name"
	 * and TYPE_ID maps to "id".
	 */
	public final static String NODE_PATH = "nodePath";
	public final static String NODE_ID = "nodeId";
	public final static String NODE_NAME = "name";
	public final static String NODE_TYPE_ID = "nodeType";
	public final static String OBJECT_ID = "objectId";
	public final static String FILE_MIME_TYPE = "mimeType";
	public final static String TYPE_ID = "id";
	public final static String FILE_NAME = "fileName";
	public final static String FILE_DATA = "data";
	public final static String DESTINATION_FOLDER = "targetFolder";
	public final static String SOURCE_FOLDER = "sourceFolder";
	public final static String FOLDER_ID = "folderId";

	private FieldNameConstants() {
	}
}
