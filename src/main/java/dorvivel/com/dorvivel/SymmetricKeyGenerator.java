package dorvivel.com.dorvivel;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.KeyGenerator;

/**
 * Makes a new random key and writes it, Base64 encoded on one line, to <folder>/secret.key.txt,
 * the file that is then uploaded to the back end as the user's encoded key.
 */
class SymmetricKeyGenerator {

    private String folder, algorithm;
    private int keySize;

    /**
     * The cloud user id and username are not used: the key is random.
     */
    SymmetricKeyGenerator(String folder, int keySize, String algorithm, String cloudUserId, String username) {
        this.folder = folder;
        this.keySize = keySize;
        this.algorithm = algorithm;
    }

    void generateSymmetricKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            // The size must suit the algorithm, for example 128, 192 or 256 for AES. Otherwise the
            // exception below is logged and no file is written.
            generator.init(keySize);
            byte[] key = generator.generateKey().getEncoded();
            File directory = new File(folder);
            // The exists check comes first because mkdirs returns false for a folder that is
            // already there.
            if (!directory.exists() && !directory.mkdirs()) {
                System.out.println(directory + " cannot be created");
                return;
            }
            // Replaces any key file already in the folder.
            FileOutputStream output = new FileOutputStream(new File(directory, "secret.key.txt"));
            // NO_WRAP keeps the key on a single line with no line breaks.
            output.write(Base64.encodeToString(key, Base64.NO_WRAP).getBytes("UTF-8"));
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
