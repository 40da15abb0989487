/*
 * Builds an exception from an error number, an optional cause and message parameters, always
 * tagged with the same two category codes from ECMConstants.
 */
package com.bellavel.ecm.exception;

import com.mp.errors.MPException;

public class RepositoryException extends MPException {

	public RepositoryException(int number, Object... params) {
		this(number, null, params);
	}
	
	public RepositoryException(int number, Exception cause, Object... params) {
		super(ECMConstants.ERRORS_APP_MP, ECMConstants.ERRORS_MP_ECM, number, cause, params);
	}
	
	/**
	 * Uses the enum's integer code, so passing ERROR_NODE_NOT_FOUND behaves like the int
	 * constructor given 7.
	 */
	public RepositoryException(ExceptionNumberEnum enume, Object... params) {
		this(enume.getCode(),null,params);
	}
	
	public RepositoryException(ExceptionNumberEnum enume, Exception cause, Object... params) {
		super(ECMConstants.ERRORS_APP_MP, ECMConstants.ERRORS_MP_ECM, enume.getCode(), cause, params);
	}

}
