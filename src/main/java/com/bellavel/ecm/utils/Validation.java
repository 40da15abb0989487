package com.bellavel.ecm.utils;

import com.bellavel.ecm.exception.ExceptionNumberEnum;
import com.bellavel.ecm.exception.RepositoryException;
import com.bellavel.ecm.node.MPDataNode;

import java.lang.reflect.Array;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Validation {

    private Validation() {
    	// do nothing
    }


    /**
     * Comprueba si el objeto es nulo o vacio
     * @param obj Objeto a comprobar
     * @return true si el objeto es nulo, una cadena en blanco, un array vacio o una lista vacia
     */
    public static boolean isNullOrEmpty(Object obj) {
        // Any type other than String, array or List counts as non-empty, including other
        // collections and maps.
        boolean result = false;
        if (obj == null) {
            result = true;
        } else if (obj instanceof String) {
            String objString = (String) obj;
            // A whitespace-only string counts as empty.
            if (objString.trim().equals("")) {
                result = true;
            }
        } else if (obj.getClass().isArray()) {
            // Uses reflection so that primitive arrays such as int[] are covered too.
            result = Array.getLength(obj) == 0;
        } else if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            if (list.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Comprueba si el parametro es nulo o vacio, devotlviendo la excepcion con mensaje apropiado
     * @param fieldName El nombre del campo
     * @param parameter El valor del parametro
     */
    public static void validateParameter(String fieldName, Object parameter) {
        if (isNullOrEmpty(parameter)) {
            throw new RepositoryException(ExceptionNumberEnum.ERROR_NULL_PARAMETER, new Object[]{fieldName});
        }
    }

    /**
     * Validamos el nombre del documento/carpeta
     * @param fieldName El nombre del campo
     * @param parameter El nombre del documento/carpeta
     */
    public static void validateName(String fieldName, String parameter) {
        // Null or blank input fails first with ERROR_NULL_PARAMETER rather than the name error.
        validateParameter(fieldName, parameter);
        // The first character must be a letter (including Spanish accented letters and Ñ) or a
        // digit. After that, spaces, '_', '.', '-' and '@' are also allowed. "Informe 2.pdf"
        // passes, while ".oculto" and "a/b" fail.
        Pattern p = Pattern.compile("[a-zA-Z0-9ÁÉÍÓÚáéíóúÑñ][a-zA-Z0-9ÁÉÍÓÚáéíóúÑñ\\s_\\.\\-@]*");
        Matcher m = p.matcher(parameter);
        if (!m.matches()) {
            throw new RepositoryException(ExceptionNumberEnum.ERROR_INVALID_NODE_NAME, new Object[]{fieldName});
        }
    }

    /**
     * Validamos el formato del identificador del documento
     * @param fieldName El nombre del campo
     * @param parameter El identificador del documento
     */
    public static void validateId(String fieldName, String parameter) {
        validateParameter(fieldName, parameter);
        // Accepts exactly "/" or an alphanumeric start followed by letters, digits or hyphens.
        // "abc-123" passes, while "-abc" and "a_b" fail.
        Pattern p = Pattern.compile("([/]|[a-zA-Z0-9][a-zA-Z0-9-]*)");
        Matcher m = p.matcher(parameter);
        if (!m.matches()) {
            throw new RepositoryException(ExceptionNumberEnum.ERROR_INVALID_NODE_NAME, new Object[]{fieldName});
        }
    }

    /**
     * Validamos el formato del type del documento
     * @param fieldName El nombre del campo
     * @param idType El type del documento
     */
    public static void validateIdTypeNode(String fieldName, String idType) {
    	validateParameter(fieldName, idType);
    	// matches() requires the whole string to fit, and the first character must be a letter or
    	// digit. A hyphen stays out: the name goes unquoted into the CND, whose reader splits at it.
    	Pattern p = Pattern.compile("([a-zA-Z0-9][a-zA-Z0-9:_]*)");
    	Matcher m = p.matcher(idType);
    	if (!m.matches()) {
    		throw new RepositoryException(ExceptionNumberEnum.ERROR_INVALID_NODE_ID_TYPE, new Object[]{fieldName});
    	}
    }
    
    /**
	 * Indica si el nodo es una carpeta
	 * @param node Nodo.
	 * @return true si {@code node} es una carpeta, false si no.
	 */
	public static boolean isFolder(MPDataNode node) {
		if (node == null) {
			throw new IllegalArgumentException("Nodo nulo");
		}
		
		// Any node that is not a file is treated as a folder.
		return !node.isFile();
	}
	
	/**
	 * Valida que el nodo sea una carpeta.
	 * @param node Nodo.
	 * @throws RepositoryException si {@code node} no es una carpeta.
	 */
	public static void validateFolder(MPDataNode node) {
		// A null node throws IllegalArgumentException from isFolder rather than
		// RepositoryException. A null identifier is reported as "".
		if (!isFolder(node)) {
			throw new RepositoryException(ExceptionNumberEnum.ERROR_OBJECT_IS_NOT_FOLDER, new Object[]{node.getIdentifier() != null ? node.getIdentifier() : ""});
		}
	}
}
