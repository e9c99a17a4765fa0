/*
 * Works on a reduced copy, so the averaging loop touches far fewer pixels than the full picture
 * has, and returns a new bitmap with the input's width and height. The class keeps no state
 * between calls, so one instance can blur any number of pictures.
 */
package dorvivel.com.dorvivel;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blur of the editor: the picture is scaled down, box-blurred and scaled back up.
 */
class BlurBuilder {

    /**
     * At 0.4 a 1000x500 picture is blurred at 400x200, so the 4-pixel radius spreads over about 10
     * pixels once the result is scaled back up.
     */
    private static final float SCALE = 0.4f;
    private static final int RADIUS = 4;

    Bitmap blur(Context context, Bitmap image) {
        // Math.max keeps each side at least 1: a 1x1 input rounds to 0 and becomes 1, so the
        // bitmap is valid and every window holds at least one pixel.
        int width = Math.max(1, Math.round(image.getWidth() * SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * SCALE));
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the borders: a corner pixel averages a 5x5 block (25
                // pixels) instead of 9x9 (81), and count follows the real size.
                for (int dy = Math.max(0, y - RADIUS); dy <= Math.min(height - 1, y + RADIUS); dy++) {
                    for (int dx = Math.max(0, x - RADIUS); dx <= Math.min(width - 1, x + RADIUS); dx++) {
                        int p = pixels[dy * width + dx];
                        // The unsigned shift keeps alpha from turning negative; 81 samples of at
                        // most 255 fit easily in an int.
                        a += p >>> 24;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        count++;
                    }
                }
                // Each average stays in 0..255, so the shifted channels never overlap.
                blurred[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(blurred, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(output, image.getWidth(), image.getHeight(), true);
    }
}
