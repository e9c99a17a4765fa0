// Stand-in for the support library's ExifInterface (com.android.support:exifinterface), which no
// registry serves at the support version the app uses: reads a JPEG's EXIF tags by handing on to
// android.media.ExifInterface.
package android.support.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {

    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

    public static final int ORIENTATION_UNDEFINED = android.media.ExifInterface.ORIENTATION_UNDEFINED;
    public static final int ORIENTATION_NORMAL = android.media.ExifInterface.ORIENTATION_NORMAL;
    public static final int ORIENTATION_FLIP_HORIZONTAL = android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
    public static final int ORIENTATION_ROTATE_180 = android.media.ExifInterface.ORIENTATION_ROTATE_180;
    public static final int ORIENTATION_FLIP_VERTICAL = android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL;
    public static final int ORIENTATION_TRANSPOSE = android.media.ExifInterface.ORIENTATION_TRANSPOSE;
    public static final int ORIENTATION_ROTATE_90 = android.media.ExifInterface.ORIENTATION_ROTATE_90;
    public static final int ORIENTATION_TRANSVERSE = android.media.ExifInterface.ORIENTATION_TRANSVERSE;
    public static final int ORIENTATION_ROTATE_270 = android.media.ExifInterface.ORIENTATION_ROTATE_270;

    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        exif = new android.media.ExifInterface(inputStream);
    }

    /**
     * Only integer tag reads are offered here, while the support library class also reads string
     * and double tags and thumbnails, and writes tags back.
     */
    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
