/*
 * Back end stand-in file files/promo_video.mp4 on the vendor's host (cloud.vendor.example), the promo video
 * VideoActivity plays: a placeholder, an MP4 file holding only its file-type box and no tracks (Robolectric's
 * media player decodes nothing).
 */
package standin.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class PromoVideo {

    private PromoVideo() {
    }

    static void register(Backend backend) {
        ByteBuffer ftyp = ByteBuffer.allocate(24);
        ftyp.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        byte[] video = ftyp.array();
        backend.route("/files/promo_video.mp4", request -> request.reply(200, "video/mp4", video));
    }
}
