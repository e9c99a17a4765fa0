/*
 * Back end stand-in endpoint get_s3_credentials.php: hands out the S3 stand-in's endpoint, keys and bucket
 * (read by S3ClientCredentials into the s3_* preferences).
 */
package standin.server;

import org.json.JSONObject;

final class S3Credentials {

    private S3Credentials() {
    }

    static void register(Backend backend) {
        backend.route("/get_s3_credentials.php", request -> request.json(new JSONObject()
                .put("endpoint", "https://" + backend.s3.endpoint())
                .put("key", backend.s3.key)
                .put("secret", backend.s3.secret)
                .put("bucket", backend.s3.bucket)));
    }
}
