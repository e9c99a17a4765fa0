/*
 * Encrypts a file to a sibling named with ".crypt" appended, and decrypts a file to a chosen
 * output path, using AES keyed by the first 16 bytes of the SHA-1 digest of the key string. The
 * setters must run first: setCryptKey and setFileToCrypt before encryptFile, and setCryptKey,
 * setFileToDecrypt and setDecryptFileOutput before decryptFile. Both methods ask for the plain
 * "AES" transformation, so they pair up under the same provider's default mode and padding.
 */
package dorvivel.com.dorvivel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class Crypt {
    private String cryptKey, fileToBeCrypted, fileToBeDecrypted, fileDecryptedOutput;

    void encryptFile() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        FileInputStream fileInputStream = new FileInputStream(fileToBeCrypted);
        FileOutputStream fileOutputStream = new FileOutputStream(fileToBeCrypted.concat(".crypt"));
        byte[] currentPassByte = cryptKey.getBytes("UTF-8");
        // SHA-1 gives 20 bytes; keeping the first 16 makes an AES-128 key.
        byte[] finalizedPassByte = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(currentPassByte), 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(finalizedPassByte, "AES");
        Cipher cipher = Cipher.getInstance("AES");//not AES/CBC/PKCS7Padding
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
        // The 8-byte buffer only sets the read size; the cipher stream collects whole blocks
        // itself.
        byte[] buffer = new byte[8];
        int read;
        while ((read = fileInputStream.read(buffer)) != -1) {
            cipherOutputStream.write(buffer, 0, read);
        }
        cipherOutputStream.flush();
        // Closing the cipher stream writes the final padded block and closes the file stream under
        // it; flush alone does not emit that block.
        cipherOutputStream.close();
        fileInputStream.close();
    }

    void decryptFile() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        FileInputStream fileInputStream = new FileInputStream(fileToBeDecrypted);
        FileOutputStream fileOutputStream = new FileOutputStream(fileDecryptedOutput);
        byte[] currentPassByte = cryptKey.getBytes("UTF-8");
        byte[] finalizedPassByte = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(currentPassByte), 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(finalizedPassByte, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
        byte[] buffer = new byte[8];
        int read;
        while ((read = cipherInputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, read);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        cipherInputStream.close();
    }

    /**
     * The key string is plain concatenation, so setCryptKey("a.jpg", "42") gives "a.jpg42";
     * decryption needs the same pair.
     */
    void setCryptKey(String fileName, String systemId) {
        cryptKey = fileName + systemId;
    }

    void setFileToCrypt(String fileToCrypt) {
        this.fileToBeCrypted = fileToCrypt;
    }

    void setFileToDecrypt(String fileToDecrypt) {
        fileToBeDecrypted = fileToDecrypt;
    }

    void setDecryptFileOutput(String fileDecryptedOutput) {
        this.fileDecryptedOutput = fileDecryptedOutput;
    }
}
