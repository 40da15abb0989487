/*
 * Checks file encryption at two levels. Through ContainerManager, a stored document reads back as
 * plaintext via retrieveFileFromRepository, while retrieveFileAsIsFromRepository returns bytes
 * that differ from it, and this still holds after a content update. Directly through
 * EncryptionUtils.aes256ProcessFile, decryption must reject a different secret and a short nonce.
 * Both retrieve calls hand back a file name in the manager's temporal files folder, which the read
 * helper loads and then deletes.
 */
package com.bellavel.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bellavel.ecm.utils.EncryptionUtils;

import java.io.IOException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * With ecm.storeEncryptedFile on (this JVM's settings), files are stored encrypted and read
 * back decrypted or as stored.
 */
class EncryptedFilesTest {

    @Test
    void filesAreStoredEncryptedAndReadBackDecrypted() throws Exception {
        StandIn.createRepository("Cifrado", "cifrado");
        ContainerManager manager = StandIn.forest("cifrado");
        try {
            String id = StandIn.file(manager, "/Cifrado", "secreto.txt", "cmis:document", "texto confidencial");
            String path = "/Cifrado/secreto.txt";

            assertEquals("texto confidencial", new String(read(manager, manager.retrieveFileFromRepository(path)), StandardCharsets.UTF_8));
            byte[] stored = read(manager, manager.retrieveFileAsIsFromRepository(path));
            // Raw bytes are compared rather than strings, so the check holds whatever form the
            // stored content takes.
            assertFalse(Arrays.equals("texto confidencial".getBytes(StandardCharsets.UTF_8), stored));

            manager.updateDataNodeContent(id, StandIn.upload(manager, "texto corregido"), "text/plain", "secreto.txt");
            assertEquals("texto corregido", new String(read(manager, manager.retrieveFileFromRepository(path)), StandardCharsets.UTF_8));
            // The as-is copy must not contain the new text, so content written by
            // updateDataNodeContent is stored encrypted as well, not only the first upload.
            assertFalse(new String(read(manager, manager.retrieveFileAsIsFromRepository(path)), StandardCharsets.UTF_8)
                    .contains("corregido"));
        } finally {
            manager.closeResources();
        }
    }

    @Test
    void decryptionNeedsTheSameSecretAndATwelveByteNonce() throws Exception {
        Path plain = Files.createTempFile("claro", ".txt");
        Path encrypted = Files.createTempFile("cifrado", ".bin");
        Path output = Files.createTempFile("salida", ".txt");
        Files.writeString(plain, "contenido");
        // The nonce is the UTF-8 bytes of the random nonce string. The same array serves the
        // encryption and every decryption, so in the first failing call only the secret differs.
        byte[] nonce = EncryptionUtils.getRandomNonce().getBytes(StandardCharsets.UTF_8);
        EncryptionUtils.aes256ProcessFile(true, "clave".toCharArray(), nonce, plain.toString(), encrypted.toString());

        assertThrows(IOException.class, () -> EncryptionUtils.aes256ProcessFile(false, "otra".toCharArray(), nonce,
                encrypted.toString(), output.toString()));
        // The five bytes of "corto" are refused with IllegalArgumentException, while the same call
        // with the original nonce succeeds below.
        assertThrows(IllegalArgumentException.class, () -> EncryptionUtils.aes256ProcessFile(false, "clave".toCharArray(),
                "corto".getBytes(StandardCharsets.UTF_8), encrypted.toString(), output.toString()));
        EncryptionUtils.aes256ProcessFile(false, "clave".toCharArray(), nonce, encrypted.toString(), output.toString());
        assertEquals("contenido", Files.readString(output));
    }

    /**
     * Loads a file that a retrieve call wrote into the temporal files folder, using the name that
     * call returned. The file is then deleted, so repeated reads in one test leave nothing behind.
     */
    private static byte[] read(ContainerManager manager, String name) throws Exception {
        Path file = Paths.get(manager.getTemporalFilesFolder(), name);
        byte[] content = Files.readAllBytes(file);
        manager.deleteTemporalFile(name);
        return content;
    }
}
