package com.bellavel.ecm.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionUtils {
	
	private EncryptionUtils() {
		// do nothing
	}

	//**************************************************************
    // Atributos / Constantes
    //**************************************************************
	
	/**
	 * Logger
	 */
    public static final Logger LOGGER = LoggerFactory.getLogger(EncryptionUtils.class);
    
    /**
     * The nonce alphabet has 36 characters and the nonce is 12 long, giving 36^12 ≈ 4.7e18
     * possible values (about 62 bits).
     */
    private static final String RANDOM_NONCE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	private static final int RANDOM_NONCE_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Encripta o desencripta un archivo usando el cifrado AES256-GCM <br>
	 * <br>
	 * @param encrypt <b>true</b> para encriptar <b>false</b> para desencriptar. 
	 * @param password Password para encriptar/desencriptar.
	 * @param nonce Nonce para encriptar/desencriptar. Es necesario de 12 bytes.
	 * @param inputFilePath Ruta del archivo de entrada.
	 * @param outputFilePath Ruta donde se escribe el archivo de salida.
	 * @throws IOException Error procesando los archivos.
	 */
	public static void aes256ProcessFile(boolean encrypt, char[] password, byte[] nonce, String inputFilePath, String outputFilePath) throws IOException {
		// Validar nonce
		if (nonce == null) {
			throw new IllegalArgumentException("'Nonce' nulo");
		} else if (nonce.length != RANDOM_NONCE_LENGTH) {
			throw new IllegalArgumentException("Tama\ufffdo de 'Nonce' incorrecto. Debe ser " + RANDOM_NONCE_LENGTH + ".");
		}
		
		
		LOGGER.info("{} archivo...", encrypt ? "Encriptando" : "Desencriptando");
		
		try {
			// The same 12 nonce bytes serve as the PBKDF2 salt and as the GCM IV, so decryption
			// needs the exact password and nonce used to encrypt.
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// 65536 iterations yield a 256-bit key, which is 32 bytes for AES-256.
			KeySpec spec = new PBEKeySpec(password, nonce, 65536, 256);
			SecretKey tmp = factory.generateSecret(spec);
			// Rewraps the derived bytes so the key carries the "AES" algorithm name the cipher
			// expects.
			SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
			
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A 128-bit tag means the encrypted file is 16 bytes longer than the input; for
			// example, 1000 bytes become 1016.
			GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonce);
			if (encrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
			}
			
			try(FileInputStream in = new FileInputStream(inputFilePath)) {
				try(FileOutputStream out = new FileOutputStream(outputFilePath)) {
					// Con buffer
					byte[] ibuf = new byte[1024];
					int len;
					while ((len = in.read(ibuf)) != -1) {
						// In GCM decryption, update may hold data back and return null or an empty
						// array, hence the null check.
						byte[] obuf = cipher.update(ibuf, 0, len);
						if (obuf != null) {
							out.write(obuf);
						}
					}

					// Encrypting writes the tag here. Decrypting verifies the tag here and throws
					// if it does not match; the output file has already been created by then.
					byte[] obuf = cipher.doFinal();
					if (obuf != null) {
						out.write(obuf);
					}
				}
			}
		} catch (Exception exception) {
			// Every failure, including a wrong password or nonce, surfaces to the caller only as
			// this generic IOException.
			LOGGER.error("Ocurri\ufffd un error {} el archivo.", encrypt ? "encriptando" : "desencriptando", exception);
			throw new IOException("Error en proceso de encriptado/desencriptado");
		}
	}
	
	/**
	 * Devuelve un <b>Nonce</b> totalmente aleatorio.
	 * @return Un <b>Nonce</b> totalmente aleatorio.
	 */
	public static String getRandomNonce() {
		StringBuilder sb = new StringBuilder(RANDOM_NONCE_LENGTH);
		for (int i = 0; i < RANDOM_NONCE_LENGTH; i++) {
			sb.append(RANDOM_NONCE_CHARS.charAt(RANDOM.nextInt(RANDOM_NONCE_CHARS.length())));
		}
		
		return sb.toString();
	}
}
