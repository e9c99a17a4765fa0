/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, carrying ciphertext as
 * Base64 without line breaks. Both directions derive the key with getKey and build the same fixed
 * 16-byte IV, so decrypt reverses encrypt only for the same password, and equal inputs always give
 * equal output. Empty input throws NullPointerException with a message, while a cryptographic
 * failure is printed and yields an empty string.
 */
package dorvivel.com.dorvivel;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Constants {
    /**
     * Output length follows the padded block count: "hi" is 2 bytes, pads to one 16-byte block and
     * encodes to 24 Base64 characters, while 16 bytes of text pad to 32 and give 44.
     */
    public static String encrypt(String password, String text) throws NullPointerException {
        if (password.length() == 0) {
            throw new NullPointerException("Please give Password");
        }

        if (text.length() == 0) {
            throw new NullPointerException("Please give text");
        }

        try {
            SecretKeySpec key = getKey(password);
            byte[] clean = text.getBytes("UTF8");

            // Generating IV.
            int ivSize = 16;
            byte[] iv = new byte[ivSize];
            Arrays.fill(iv, (byte) 0x00);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

            byte[] encryptedData = cipher.doFinal(clean);

            return Base64.encodeToString(encryptedData, Base64.NO_WRAP);

        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decrypt(String password, String text) throws NullPointerException {
        if (password.length() == 0) {
            throw new NullPointerException("Please give Password");
        }

        if (text.length() == 0) {
            throw new NullPointerException("Please give text");
        }

        try {
            SecretKeySpec key = getKey(password);

            // Generating IV.
            int ivSize = 16;
            byte[] iv = new byte[ivSize];
            Arrays.fill(iv, (byte) 0x00);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            byte[] decodedText = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            byte[] decrypted = cipher.doFinal(decodedText);

            // Bytes become text in the platform default charset, UTF-8 on Android, matching the
            // UTF-8 encoding in encrypt.
            return new String(decrypted);

        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a 32-byte (AES-256) key: the password's UTF-8 bytes fill the front and the rest stays
     * zero, so "secret" gives 6 bytes then 26 zeros; bytes past the 32nd are dropped, so passwords
     * sharing their first 32 bytes give the same key.
     */
    public static SecretKeySpec getKey(String password) throws UnsupportedEncodingException {
        int keySize = 32;
        byte[] keyBytes = new byte[keySize];
        Arrays.fill(keyBytes, (byte) 0x0);
        byte[] passwordBytes = password.getBytes("UTF-8");
        int length = passwordBytes.length < keyBytes.length ? passwordBytes.length : keyBytes.length;
        System.arraycopy(passwordBytes, 0, keyBytes, 0, length);
        return new SecretKeySpec(keyBytes, "AES");
    }
}
