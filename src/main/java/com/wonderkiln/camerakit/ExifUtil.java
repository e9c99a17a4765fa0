/*
 * Reads the EXIF orientation tag from JPEG bytes and builds a Matrix that turns or flips the
 * decoded image upright, with an optional extra horizontal mirror. Both public byte-array methods
 * wrap the bytes in a new stream and call the private stream reader. decodeBitmapWithRotation
 * first decodes the bytes, then applies the matrix from getBitmapRotation. If the read fails, the
 * error is logged and the orientation stays 0, which matches no case, so the image is left as
 * decoded.
 */
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtil {

    /**
     * Returns the raw tag value. It is 0 when the EXIF block cannot be read, and
     * ORIENTATION_NORMAL when the block is read but has no orientation tag.
     */
    public static int getExifOrientation(byte[] data) {
        int exifOrientation = 0;

        try {
            exifOrientation = getExifOrientation(new ByteArrayInputStream(data));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return exifOrientation;
    }

    public static Bitmap decodeBitmapWithRotation(byte[] data, boolean mirror) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix rotationMatrix = getBitmapRotation(data, mirror);

        // createBitmap shifts the transformed bounds back to the origin, so a 4000x3000 image with
        // a 90-degree matrix comes out 3000x4000. The final true turns on filtering while
        // resampling.
        bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                rotationMatrix,
                true);

        return bitmap;
    }

    public static Matrix getBitmapRotation(byte[] data, boolean mirror) {
        int exifOrientation = 0;

        try {
            exifOrientation = getExifOrientation(new ByteArrayInputStream(data));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Matrix rotationMatrix = new Matrix();

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationMatrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationMatrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Turning by -90 is the same as turning 270 clockwise.
                rotationMatrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotationMatrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180-degree turn followed by a horizontal flip gives a vertical flip.
                rotationMatrix.setRotate(180);
                rotationMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotationMatrix.setRotate(90);
                rotationMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotationMatrix.setRotate(-90);
                rotationMatrix.postScale(-1, 1);
                break;
        }

        // The mirror is applied after the orientation fix, so it flips the upright image left to
        // right.
        if (mirror) {
            rotationMatrix.postScale(-1, 1);
        }

        return rotationMatrix;
    }

    private static int getExifOrientation(InputStream inputStream) throws IOException {
        ExifInterface exif = new ExifInterface(inputStream);
        // A missing tag falls back to ORIENTATION_NORMAL, which leaves the matrix as identity.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
