package com.bellavel.ecm.utils;

import com.bellavel.ecm.config.ConfigFile;
import com.bellavel.ecm.logger.ECMLogger;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import org.apache.commons.io.FileUtils;

public class TemporalFileUtils {
	
	//**************************************************************
    // Atributos / Constantes
    //**************************************************************
	
	private static final String RANDOM_FILENAME_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	private static final int RANDOM_FILENAME_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private TemporalFileUtils() {
		// do nothing
	}
	
	/**
	 * Devuelve la ruta completa a la carpeta de archivos temporales. 
	 * Se creará la carpeta si no existe.
	 * @return La carpeta temporal.
	 */
	public static File getTemporalFilesFolder() {
		// exists() is also true for a plain file, so a file at this path is returned as is.
		String folderPath = ConfigFile.getTemporalFilesFolder();
		File folder = new File(folderPath);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				throw new IllegalStateException("No se pudo crear el directorio temporal " + folderPath);
			}
		}
		
		return folder;
	}
	
	/**
	 * Devuelve un nombre de archivo aleatorio para usar con archivos temporales.
	 * @param fileName Nombre de archivo original.
	 * @return Un nombre de archivo aleatorio basado en el nombre de archivo {@code fileName}
	 * pero intentando preservar la extensión.
	 */
	public static String getRandomFileName(String fileName) {
		// Whitespace-only names are rejected as well as null or empty ones.
		if (fileName == null || fileName.trim().isEmpty()) {
			throw new IllegalArgumentException("Nombre de archivo nulo o vacío");
		}

		// Obtener extensión si hay
		String fileExtension = "";
		// Only the last dot counts, and the dot itself is kept. "informe.tar.gz" becomes 12 random
		// characters plus ".gz", and a name with no dot gets no extension.
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex > -1) {
			fileExtension = fileName.substring(dotIndex, fileName.length());
		}


		// The random part has 36^12 possible values, and no check is made against existing files.
		StringBuilder sb = new StringBuilder(RANDOM_FILENAME_LENGTH);
		for (int i = 0; i < RANDOM_FILENAME_LENGTH; i++) {
			sb.append(RANDOM_FILENAME_CHARS.charAt(RANDOM.nextInt(RANDOM_FILENAME_CHARS.length())));
		}
		
		return sb.toString() + fileExtension;
	}
	
	/**
	 * Devuelve la ruta completa a un archivo de la carpeta de archivos temporales. 
	 * @param fileName Nombre de archivo.
	 * @return La ruta completa al archivo en la carpeta de archivos temporales.
	 */
	public static File getTemporalFile(String fileName) {
		// Calling this creates the temporary folder if it is missing.
		return new File(getTemporalFilesFolder(), fileName);
	}
	
	/**
	 * Borra un archivo de la carpeta de archivos temporales. 
	 * No provoca error aunque aquel no exista.
	 * @param fileName Nombre de archivo.
	 */
	public static void deleteTemporalFile(String fileName) {
		// A null name is ignored so callers can clean up without checking.
		if (fileName == null) {
			return;
		}
		
		File temporalFile = getTemporalFile(fileName);
		if (temporalFile.exists()) {
			try {
				// forceDelete also removes directories recursively. A failure is only logged,
				// never thrown.
				FileUtils.forceDelete(temporalFile);
			} catch (IOException e) {
				ECMLogger.mainLogger.error("No se pudo borrar archivo temporal " + fileName, e);
			}
		}
	}
}
