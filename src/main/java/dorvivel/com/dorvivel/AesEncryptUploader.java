package dorvivel.com.dorvivel;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * S3Uploader that stores a file under its name encrypted with AesEncryption, inside a folder
 * the caller has already encoded.
 */
class AesEncryptUploader extends S3Uploader {

    private String algorithm;

    /**
     * The cloud user id and username are not kept: the callers pass their join as the key of
     * each call.
     */
    AesEncryptUploader(Context context, String endpoint, String key, String secret, String bucket,
                       String algorithm, String cloudUserId, String username) {
        super(context, endpoint, key, secret, bucket);
        this.algorithm = algorithm;
    }

    /**
     * Queues the upload of the file to folder/getEncryptedFileName(aesKey, fileName).
     */
    void uploadFile(String aesKey, String folder, String fileName, File file) throws UnsupportedEncodingException {
        uploadFile(folder + "/" + getEncryptedFileName(aesKey, fileName), file);
    }

    /**
     * The same key and file name always give the same name, so the object can be found again by
     * encoding the plain file name once more.
     */
    String getEncryptedFileName(String aesKey, String fileName) throws UnsupportedEncodingException {
        return new AesEncryption(algorithm, aesKey).encodeAesString(aesKey, fileName);
    }
}
