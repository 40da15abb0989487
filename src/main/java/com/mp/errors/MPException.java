package com.mp.errors;

import java.util.Arrays;

/**
 * Excepcion no verificada de las aplicaciones MP: lleva la aplicacion, el modulo, el numero de
 * error y sus parametros, que se muestran en el mensaje (por ejemplo "MP-ECM-18 []").
 */
public class MPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int number;

	public MPException(String application, String module, int number, Throwable cause, Object... params) {
		super(application + "-" + module + "-" + number + " " + Arrays.deepToString(params), cause);
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
