// Stand-in for Android's external-storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric lacks. Document ids are
// "primary:<path>" under the external storage folder; it answers the tree and document URIs that
// DocumentsContract builds, and its create, rename and delete calls.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExternalStorageProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private static File file(Uri uri) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        if (!id.startsWith("primary:")) throw new FileNotFoundException(id);
        return new File(Environment.getExternalStorageDirectory(), id.substring(8));
    }

    private static Uri uri(Uri tree, File file) {
        String root = Environment.getExternalStorageDirectory().getPath();
        return DocumentsContract.buildDocumentUriUsingTree(tree, "primary:"
                + file.getPath().substring(Math.min(file.getPath().length(), root.length() + 1)));
    }

    /** A document URI gives its row, a ".../children" URI one row a child. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = file(uri);
            File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles()
                    : file.exists() ? new File[] {file} : new File[0];
            for (File each : files) {
                Object[] values = new Object[projection.length];
                for (int index = 0; index < projection.length; index++) {
                    switch (projection[index]) {
                        case Document.COLUMN_DOCUMENT_ID:
                            values[index] = DocumentsContract.getDocumentId(uri(uri, each)); break;
                        case Document.COLUMN_DISPLAY_NAME: values[index] = each.getName(); break;
                        case Document.COLUMN_SIZE: values[index] = each.length(); break;
                        // Every file reports application/octet-stream, whereas Android's provider
                        // derives a file's MIME type from its name extension.
                        case Document.COLUMN_MIME_TYPE: values[index] = each.isDirectory()
                                ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        // Folders get only the create flag here, while Android's provider also
                        // marks writable folders as renamable and deletable.
                        case Document.COLUMN_FLAGS: values[index] = each.isDirectory()
                                ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE
                                | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE;
                    }
                }
                cursor.addRow(values);
            }
        } catch (FileNotFoundException missing) {
            // An unknown document has no row.
        }
        return cursor;
    }

    /** DocumentsContract's createDocument, renameDocument and deleteDocument. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        try {
            File file = file(uri);
            switch (method) {
                case DocumentsContract.METHOD_CREATE_DOCUMENT:
                    File created = new File(file, name);
                    if (!created.createNewFile()) throw new IOException("exists: " + name);
                    out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, created));
                    break;
                case DocumentsContract.METHOD_RENAME_DOCUMENT:
                    File renamed = new File(file.getParentFile(), name);
                    if (renamed.exists() || !file.renameTo(renamed))
                        throw new IOException("cannot rename to " + name);
                    out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, renamed));
                    break;
                case DocumentsContract.METHOD_DELETE_DOCUMENT:
                    if (!file.delete()) throw new IOException("cannot delete " + file.getName());
                    break;
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * getType gives null here, where Android's provider answers the document's MIME type; insert,
     * update and delete do nothing, while DocumentsProvider throws UnsupportedOperationException
     * for them.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
