/*
 * Rotates the hue of a bitmap. getPixels copies all pixels into one int array, and each RGB triple
 * is multiplied by a 3x3 matrix built from the angle's cosine and sine. The clamped results go
 * into a new ARGB_8888 bitmap, leaving the source unchanged.
 */
package dorvivel.com.dorvivel;

import android.graphics.Bitmap;

/**
 * Photo filters of the editor.
 */
class ProcessingImage {

    /**
     * Gives a copy of the picture with every colour's hue turned by the given degrees.
     */
    Bitmap TintThePicture(int degrees, Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // At 0 degrees cos is 1 and sin is 0, so the matrix below is the identity: m[0] = 0.213 +
        // 0.787 = 1 and m[1] = 0.715 - 0.715 = 0.
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        // Hue rotation matrix of the luminance-preserving kind (weights 0.213, 0.715, 0.072).
        double[] m = {
                0.213 + cos * 0.787 - sin * 0.213, 0.715 - cos * 0.715 - sin * 0.715, 0.072 - cos * 0.072 + sin * 0.928,
                0.213 - cos * 0.213 + sin * 0.143, 0.715 + cos * 0.285 + sin * 0.140, 0.072 - cos * 0.072 - sin * 0.283,
                0.213 - cos * 0.213 - sin * 0.787, 0.715 - cos * 0.715 + sin * 0.715, 0.072 + cos * 0.928 + sin * 0.072};
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            // Alpha is kept as it was; << binds tighter than |, so each channel is shifted into
            // place before the OR.
            pixels[i] = (p & 0xff000000)
                    | clamp(m[0] * r + m[1] * g + m[2] * b) << 16
                    | clamp(m[3] * r + m[4] * g + m[5] * b) << 8
                    | clamp(m[6] * r + m[7] * g + m[8] * b);
        }
        Bitmap tinted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        tinted.setPixels(pixels, 0, width, 0, 0, width, height);
        return tinted;
    }

    private static int clamp(double value) {
        // Rounds first, then limits the result to 0..255: -3.2 gives 0 and 260.6 gives 255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
