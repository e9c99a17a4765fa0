package dorvivel.com.dorvivel;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner add one file to the gallery, then runs the callback.
 */
class SingleMediaListener {

    SingleMediaListener(Context context, File file, Runnable callback) {
        // A null MIME type array lets the scanner take the type from the file's extension.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                (path, uri) -> callback.run());
    }
}
