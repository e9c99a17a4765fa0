/*
 * Stand-in for the image search at api.qwant.com (DeviceRequest looks up a picture of the phone's model there):
 * /api/search/images (count, offset, q) answers {"data":{"result":{"items":[{"media":<address>}]}}} with the
 * addresses of a few small JPEG pictures that it draws at its start and serves itself, whatever the query.
 */
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImageSearch {

    private static final int WIDTH = 48, HEIGHT = 32;
    private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE};

    private ImageSearch() {
    }

    static void register(Backend backend) throws Exception {
        List<String> pictures = new ArrayList<>();
        for (int i = 0; i < COLOURS.length; i++) {
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < WIDTH; x++) {
                for (int y = 0; y < HEIGHT; y++) {
                    image.setRGB(x, y, COLOURS[i].getRGB());
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            String path = "/images/picture" + i + ".jpg";
            backend.route(path, request -> request.reply(200, "image/jpeg", jpeg.toByteArray()));
            pictures.add("https://api.qwant.com" + path);
        }
        backend.route("/api/search/images", request -> {
            int offset = Math.max(0, Integer.parseInt(request.param("offset")));
            int count = Integer.parseInt(request.param("count"));
            JSONArray items = new JSONArray();
            for (int i = offset; i < pictures.size() && i < offset + count; i++) {
                items.put(new JSONObject().put("media", pictures.get(i)));
            }
            JSONObject result = new JSONObject().put("items", items);
            request.json(new JSONObject().put("data", new JSONObject().put("result", result)));
        });
    }
}
