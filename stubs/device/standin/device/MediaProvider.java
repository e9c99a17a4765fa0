/*
 * Stand-in for a phone's media store (media), which Robolectric lacks: one table of files on the external
 * storage under the MediaStore column names, read and written through <volume>/file (all),
 * <volume>/images/media (media_type 1) and <volume>/video/media (media_type 3). A row points at a real file:
 * an insert without _data gets a new one under Pictures, Movies or Download, and the name, title, type, size,
 * dates and folder come from the file. A row's URI gives its file's MIME type, and opens its file.
 */
package standin.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MediaProvider extends DeviceProvider {

    public MediaProvider() {
        // No permission is checked here, where a phone's media store asks for storage permission.
        super(MediaStore.AUTHORITY, null, null,
                "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, description TEXT, mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                        + " bucket_display_name TEXT, orientation INTEGER)");
        // Only these paths are served. Audio, thumbnails and the rest fail as unknown URIs, though
        // a phone's media store serves them.
        route("*/file", "files", "files", null, null);
        route("*/images/media", "files", "files", FileColumns.MEDIA_TYPE,
                String.valueOf(FileColumns.MEDIA_TYPE_IMAGE));
        route("*/video/media", "files", "files", FileColumns.MEDIA_TYPE,
                String.valueOf(FileColumns.MEDIA_TYPE_VIDEO));
    }

    @Override
    void complete(String table, ContentValues row) {
        if (row.getAsString(FileColumns.DATA) == null) {
            Integer type = row.getAsInteger(FileColumns.MEDIA_TYPE);
            boolean image = type != null && type == FileColumns.MEDIA_TYPE_IMAGE;
            boolean video = type != null && type == FileColumns.MEDIA_TYPE_VIDEO;
            String folder = image ? Environment.DIRECTORY_PICTURES
                    : video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
            String name = row.getAsString(FileColumns.DISPLAY_NAME);
            if (name == null) {
                name = System.currentTimeMillis() + (video ? ".mp4" : ".jpg");
            }
            row.put(FileColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(), folder), name)
                    .getAbsolutePath());
        }
        File file = new File(row.getAsString(FileColumns.DATA));
        String name = file.getName();
        long now = System.currentTimeMillis();
        putIfAbsent(row, FileColumns.DISPLAY_NAME, name);
        putIfAbsent(row, FileColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(row, FileColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        putIfAbsent(row, FileColumns.SIZE, file.length());
        putIfAbsent(row, FileColumns.DATE_ADDED, now / 1000);
        putIfAbsent(row, FileColumns.DATE_MODIFIED, (file.exists() ? file.lastModified() : now) / 1000);
        putIfAbsent(row, MediaStore.MediaColumns.DATE_TAKEN, file.exists() ? file.lastModified() : now);
        putIfAbsent(row, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
    }

    private static void putIfAbsent(ContentValues row, String column, Object value) {
        if (!row.containsKey(column)) {
            row.put(column, value == null ? null : value.toString());
        }
    }

    /** The file a row's URI points at. */
    File file(Uri uri) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] {FileColumns.DATA}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException("No media row " + uri);
            }
            return new File(row.getString(0));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        if (route(uri).filter == null) {
            return null;
        }
        try (Cursor row = query(uri, new String[] {FileColumns.MIME_TYPE}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
