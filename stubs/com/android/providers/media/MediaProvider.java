// Stand-in for Android's MediaStore (authority "media"); Robolectric's own fake keeps no owner,
// volume or size. The Downloads collection only, each row a file under the external storage
// folder at its RELATIVE_PATH.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class MediaProvider extends ContentProvider {
    private static final Uri DOWNLOADS = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

    private static final class Row {
        String name, path, owner;
        boolean pending;

        File file() { return new File(Environment.getExternalStorageDirectory(), path + name); }
    }

    private final Map<Long, Row> rows = new TreeMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    private Row row(Uri uri) {
        return DOWNLOADS.equals(uri) ? null : rows.get(ContentUris.parseId(uri));
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        Row row = new Row();
        row.name = values.getAsString(MediaColumns.DISPLAY_NAME);
        row.path = values.getAsString(MediaColumns.RELATIVE_PATH);
        row.pending = Integer.valueOf(1).equals(values.getAsInteger(MediaColumns.IS_PENDING));
        row.owner = getContext().getPackageName();
        try {
            File file = row.file();
            file.getParentFile().mkdirs();
            // An existing file at that path makes the insert give null here, where the real
            // provider picks a new unique name.
            if (!file.createNewFile()) return null;
        } catch (IOException error) {
            return null;
        }
        rows.put(nextId, row);
        return ContentUris.withAppendedId(DOWNLOADS, nextId++);
    }

    /** An item URI gives its row; the collection takes "relative_path=? AND is_pending=0". */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                               String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, Row> entry : rows.entrySet()) {
            Row row = entry.getValue();
            // Any non-null selection is taken, unparsed, as a match of args[0] on the relative
            // path that skips pending rows, and the sort is ignored; the real provider runs the
            // SQL it is given.
            if (DOWNLOADS.equals(uri) ? selection != null
                    && (row.pending || !row.path.equals(args[0]))
                    : row != row(uri)) continue;
            ArrayList<Object> values = new ArrayList<>();
            for (String column : projection) {
                switch (column) {
                    case MediaColumns._ID: values.add(entry.getKey()); break;
                    case MediaColumns.DISPLAY_NAME: values.add(row.name); break;
                    case MediaColumns.SIZE: values.add(row.file().length()); break;
                    case MediaColumns.IS_PENDING: values.add(row.pending ? 1 : 0); break;
                    case MediaColumns.OWNER_PACKAGE_NAME: values.add(row.owner); break;
                    case MediaColumns.VOLUME_NAME: values.add(MediaStore.VOLUME_EXTERNAL_PRIMARY); break;
                    default: values.add(null);
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Only IS_PENDING changes. */
    @Override public synchronized int update(Uri uri, ContentValues values, String selection,
                                             String[] args) {
        Row row = row(uri);
        if (row == null) return 0;
        if (values.containsKey(MediaColumns.IS_PENDING))
            row.pending = values.getAsInteger(MediaColumns.IS_PENDING) != 0;
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        Row row = row(uri);
        if (row == null) return 0;
        row.file().delete();
        rows.remove(ContentUris.parseId(uri));
        return 1;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Row row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(row.file(), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * One fixed type for every URI; the real provider gives each item's own MIME type.
     */
    @Override public String getType(Uri uri) { return "application/zip"; }
}
