/*
 * Back end stand-in endpoints of the users' encoded keys (the secret.key.txt the app makes; state in Accounts):
 * app_files/encoded_key.php with userId (a cloud user id) and action "upload" (multipart, file field
 * encoded_secret_key) keeps that user's key and answers "1"; with action "download" it answers "1" when the user
 * has one, else "0"; files/sk/<userId>/secret.key.txt answers the key's bytes, or 404.
 */
package standin.server;

import java.nio.charset.StandardCharsets;

final class EncodedKeys {

    private static final String FOLDER = "/files/sk/";
    private static final String NAME = "/secret.key.txt";

    private EncodedKeys() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/app_files/encoded_key.php", request -> {
            String userId = String.valueOf(request.param("userId"));
            Request.Part key = request.file("encoded_secret_key");
            synchronized (accounts) {
                if ("upload".equals(request.param("action")) && key != null) {
                    accounts.encodedKeys.put(userId, key.bytes);
                }
                request.text(accounts.encodedKeys.containsKey(userId) ? "1" : "0");
            }
        });
        backend.route(FOLDER, request -> {
            String path = request.path();
            String userId = path.endsWith(NAME) ? path.substring(FOLDER.length(), path.length() - NAME.length()) : "";
            byte[] key;
            synchronized (accounts) {
                key = accounts.encodedKeys.get(userId);
            }
            if (key == null) {
                request.reply(404, "text/plain", ("No key " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                request.reply(200, "text/plain", key);
            }
        });
    }
}
