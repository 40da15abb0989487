/*
 * Maps each named repository error to a fixed integer code, and maps a code back to its constant,
 * falling back to ERROR_UNDEFINED when no constant matches.
 */
package com.bellavel.ecm.exception;

public enum ExceptionNumberEnum {

	// Exception generico
	SUCCESSFULL(0), ERROR_UNDEFINED(1),

	// Errores MP
	ERROR_NODE_NOT_FOUND(7),

	ERROR_NULL_PARAMETER(34),

	//Errores para nombres de Nodos (Carpetas de archivos)
	ERROR_INVALID_NODE_NAME(35),

	ERROR_INVALID_ID(36),

	ERROR_DENY_USER_PERMISSION(37),
	
	ERROR_INVALID_QUERY(39),

	ERROR_DELETE_REPOSITORY(40),

	//Errores para TipoNodo
	ERROR_NODE_TYPE_HAS_CONTENT(41),
	
	//Errores de Manejo de Move de Carpetas
	ERROR_DESTINATION_FOLDER_EQUALS_SOURCE(42),
	ERROR_OBJECT_NOT_IN_SOURCE_FOLDER(43),
	ERROR_OBJECT_IS_NOT_FOLDER(44),
	ERROR_ROOT_DELETION(45),
	ERROR_OBJECT_IS_NOT_FILE(46),
	ERROR_NON_EXISTENT_NODE(47),
	ERROR_INVALID_NODE_ID_TYPE(48),
	ERROR_DESTINATION_FOLDER(49),
	ERROR_DESTINATION_FOLDER_INSIDE_OBJECT(50),
	
	//Usuarios
	ERROR_USER_NOT_FOUND(51),
	ERROR_DELETE_NODE_TYPE_HAS_CHILDREN(52),
	ERROR_REPOSITORY_DOCUMENT_STORE_OFFLINE(53)
	;

	private final int code;

	private ExceptionNumberEnum(int code) {
		this.code = code;
	}
	
	public int getCode(){
		return this.code;
	}
	
	/**
	 * Scans values() in declaration order and returns the first constant with an equal code, so
	 * codes must stay unique for the lookup to be exact. Example: getEnum(47) gives
	 * ERROR_NON_EXISTENT_NODE, while getEnum(38) gives ERROR_UNDEFINED.
	 */
	public static ExceptionNumberEnum getEnum(int errorCode){
		for(ExceptionNumberEnum numeration : values()){
			if(numeration.getCode() == errorCode){
				return numeration;
			}
		}
		return ERROR_UNDEFINED;
	}
	
}
