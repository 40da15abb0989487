package com.bellavel.ecm.exception;

/**
 * Clase de constantes para Exception de ECM
 */
public class ECMConstants {

	/**
	 * Application and module codes that every RepositoryException passes to MPException.
	 */
	public final static String ERRORS_APP_MP = "MP";
	public final static String ERRORS_MP_ECM = "ECM";

	private ECMConstants() {
	}

}
