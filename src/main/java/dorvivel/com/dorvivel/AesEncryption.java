package dorvivel.com.dorvivel;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic encryption of names under a key (the cloud user id joined to the username), so
 * the same name always gives the same S3 folder or object name. The cipher key is the SHA-256
 * of the key text. Also holds the names of the backup categories, the folders under the
 * user's encoded name.
 */
class AesEncryption {

    /**
     * The category names are used as plain text. Only the user name above them and the file names
     * are encoded.
     */
    final String PHOTOS = "Photos";
    final String DOCUMENTS = "Documents";
    final String CALENDARS = "Calendars";
    final String MESSAGES = "Messages";
    final String CALL_LOGS = "CallLogs";
    final String CONTACTS = "Contacts";
    final String CLOUD = "Cloud";
    final String DATABASES = "Databases";
    final String WHATSAPP = "WhatsApp";
    final String INBOX = "Inbox";
    final String DRAFT = "Draft";
    final String SENT = "Sent";

    private String algorithm;

    AesEncryption(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * The key given here is not kept: every method takes the key it uses.
     */
    AesEncryption(String algorithm, String key) {
        this(algorithm);
    }

    /**
     * URL-safe Base64 without padding, usable as a path segment (no "/", "+" or "=").
     */
    String encodeAesString(String key, String text) throws UnsupportedEncodingException {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, text.getBytes("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Undoes encodeAesString; gives "" for a text that was not encoded under this key.
     */
    String decodeAesString(String key, String text) throws UnsupportedEncodingException {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key,
                    Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)), "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Standard Base64, which callers URL-encode before sending it.
     */
    String encrypt(String key, String text) throws UnsupportedEncodingException {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    private byte[] cipher(int mode, String key, byte[] input) throws UnsupportedEncodingException {
        try {
            // Hashing the key text always gives a 32-byte key, whatever its length. With "AES"
            // this is a 256-bit key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            // There is no IV, so equal key and text always give equal bytes. Folder and object
            // lookup by name depends on this. Decoding must use the same algorithm.
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, algorithm));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Any cipher failure, including a wrong key on decryption, gives empty bytes. Callers
            // then get "" instead of an exception.
            return new byte[0];
        }
    }
}
