/*
 * Back end stand-in endpoints of the profile pictures, kept in memory by username: upload_profile_photo.php
 * (multipart: field username, file field avatar) stores one; check_user_profile_image.php (username) answers
 * "success" when there is one; files/avatars/<username>_avatar.jpg answers its bytes, or 404.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Avatars {

    private static final String FOLDER = "/files/avatars/";
    private static final String SUFFIX = "_avatar.jpg";

    private Avatars() {
    }

    static void register(Backend backend) {
        Map<String, byte[]> avatars = new ConcurrentHashMap<>();
        backend.route("/upload_profile_photo.php", request -> {
            Request.Part avatar = request.file("avatar");
            if (request.param("username") == null || avatar == null) {
                request.text("Error: username and avatar are needed");
                return;
            }
            avatars.put(request.param("username"), avatar.bytes);
            request.text("success");
        });
        backend.route("/check_user_profile_image.php", request ->
                request.text(avatars.containsKey(String.valueOf(request.param("username"))) ? "success" : "none"));
        backend.route(FOLDER, request -> {
            String name = request.path().substring(FOLDER.length());
            byte[] avatar = name.endsWith(SUFFIX)
                    ? avatars.get(name.substring(0, name.length() - SUFFIX.length())) : null;
            if (avatar == null) {
                request.reply(404, "text/plain", ("No avatar " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                request.reply(200, "image/jpeg", avatar);
            }
        });
    }
}
