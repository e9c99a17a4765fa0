/*
 * Stand-in for a phone's content providers, which Robolectric lacks (base class): one SQLite database in memory
 * per provider, whose tables and views carry the column names the app reads, and routes that map each URI path
 * to a view to read and a table to write, so that what one job inserts another reads. Reads and writes need the
 * provider's permissions, as on a phone.
 */
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DeviceProvider extends ContentProvider {

    /** One URI path: the view it reads, the table it writes (null: none), the rows it keeps to. */
    static final class Route {
        final String view;
        final String table;
        final String column;
        final String value;
        final String filter;
        final List<Integer> numbers = new ArrayList<>();

        Route(String path, String view, String table, String column, String value, String filter) {
            this.view = view;
            this.table = table;
            this.column = column;
            this.value = value;
            this.filter = filter;
            List<String> segments = Arrays.asList(path.split("/"));
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).equals("#")) {
                    numbers.add(i);
                }
            }
        }
    }

    private final String authority;
    private final String readPermission;
    private final String writePermission;
    private final String[] schema;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final List<Route> routes = new ArrayList<>();
    String defaultSort;
    SQLiteDatabase db;

    DeviceProvider(String authority, String readPermission, String writePermission, String... schema) {
        this.authority = authority;
        this.readPermission = readPermission;
        this.writePermission = writePermission;
        this.schema = schema;
    }

    /**
     * Serves the path ("" for the authority alone) from the view, and path/# as its row of that _id. With a
     * column, only rows whose column holds the value, and inserts get that value. Inserts go to the table.
     */
    void route(String path, String view, String table, String column, String value) {
        add(path, new Route(path, view, table, column, value, null));
        String item = path.isEmpty() ? "#" : path + "/#";
        add(item, new Route(item, view, table, column, value, "_id = ?"));
    }

    /** Serves the path, read only, from the rows of the view that pass the filter; its ? take the path's numbers. */
    void route(String path, String view, String filter) {
        add(path, new Route(path, view, null, null, null, filter));
    }

    private void add(String path, Route route) {
        matcher.addURI(authority, path.isEmpty() ? null : path, routes.size());
        routes.add(route);
    }

    @Override
    public boolean onCreate() {
        // The rows live in an in-memory database, so they last only as long as this provider
        // object, where a phone's providers keep theirs on disk.
        db = SQLiteDatabase.create(null);
        for (String sql : schema) {
            db.execSQL(sql);
        }
        return true;
    }

    Route route(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return routes.get(code);
    }

    private static String where(Route route, String selection) {
        List<String> terms = new ArrayList<>();
        if (route.column != null) {
            terms.add(route.column + " = ?");
        }
        if (route.filter != null) {
            terms.add(route.filter);
        }
        if (selection != null && !selection.isEmpty()) {
            terms.add("(" + selection + ")");
        }
        return terms.isEmpty() ? null : String.join(" AND ", terms);
    }

    private static String[] arguments(Route route, Uri uri, String[] selectionArgs) {
        List<String> arguments = new ArrayList<>();
        if (route.column != null) {
            arguments.add(route.value);
        }
        for (int segment : route.numbers) {
            arguments.add(uri.getPathSegments().get(segment));
        }
        if (selectionArgs != null) {
            arguments.addAll(Arrays.asList(selectionArgs));
        }
        return arguments.toArray(new String[0]);
    }

    /** The _id of the rows of the route's view that the selection picks, for updates and deletes. */
    private static String picked(Route route, String selection) {
        String where = where(route, selection);
        return "_id IN (SELECT _id FROM " + route.view + (where == null ? "" : " WHERE " + where) + ")";
    }

    private void enforce(String permission) {
        if (permission != null
                && getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    /** Whether the caller's writes take effect (on a phone some are silently dropped). */
    boolean writes() {
        return true;
    }

    /** Completes or checks a row about to be inserted into the table. */
    void complete(String table, ContentValues row) {
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route route = route(uri);
        enforce(readPermission);
        return db.query(route.view, projection, where(route, selection), arguments(route, uri, selectionArgs),
                null, null, sortOrder == null ? defaultSort : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(writePermission);
        return writes() ? add(uri, values) : null;
    }

    /** Inserts as the phone itself does (a message arriving, a picture taken): no permission asked. */
    Uri add(Uri uri, ContentValues values) {
        Route route = route(uri);
        if (route.table == null || route.filter != null) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (route.column != null) {
            row.put(route.column, route.value);
        }
        complete(route.table, row);
        return ContentUris.withAppendedId(uri, db.insertOrThrow(route.table, "_id", row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route route = route(uri);
        enforce(writePermission);
        if (route.table == null) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        return writes()
                ? db.update(route.table, values, picked(route, selection), arguments(route, uri, selectionArgs))
                : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route route = route(uri);
        enforce(writePermission);
        if (route.table == null) {
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        return writes() ? db.delete(route.table, picked(route, selection), arguments(route, uri, selectionArgs)) : 0;
    }

    @Override
    public String getType(Uri uri) {
        // No URI reports a MIME type here unless a subclass overrides this, where a phone's
        // providers report one.
        return null;
    }
}
