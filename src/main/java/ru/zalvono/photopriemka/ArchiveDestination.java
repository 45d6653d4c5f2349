/*
 * Keeps the chosen Storage Access Framework folder (a tree URI) and a journal of written archive
 * URIs in private SharedPreferences, and wraps DocumentsContract calls to check, label, list,
 * create, rename and delete documents in that folder. A write uses create to make a randomly named
 * .partial file, unique to pick a free .zip name, publish to rename the file, and record to add it
 * to the journal; publish needs the URI returned by create. records reads back the journal, while
 * scanCurrent lists the folder itself. Failures surface as IOException with a user-facing message.
 */
package ru.zalvono.photopriemka;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Manages the chosen SAF archive folder and the record of written archives. */
final class ArchiveDestination {
    /**
     * The key "tree" holds the chosen tree URI string, and ARCHIVES holds the set of archive URI
     * strings.
     */
    private static final String PREFS = "archive_destination";
    private static final String ARCHIVES = "archives";
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no folder has been chosen; label shows a default path in that case.
     */
    static Uri current(Context context) {
        String value = prefs(context).getString("tree", null);
        return value == null ? null : Uri.parse(value);
    }

    static void reset(Context context) {
        prefs(context).edit().remove("tree").apply();
    }

    /**
     * The tree must be non-null; only the authority "media" counts as not custom.
     */
    static boolean isCustom(Uri tree) { return !"media".equals(tree.getAuthority()); }

    /**
     * Checks run in this order: a tree URI, both read and write grants, taking a persistable
     * permission, and a root that supports creating children. Only then is the folder saved.
     */
    static void choose(Context context, Uri tree, int flags) throws IOException {
        if (!DocumentsContract.isTreeUri(tree)) throw new IOException("Выбери папку");
        // Masks out every flag except read and write; flags carrying only READ give allowed ==
        // READ, which fails the next check.
        int allowed = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (allowed != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            throw new IOException("Нужен доступ на чтение и запись");
        context.getContentResolver().takePersistableUriPermission(tree, allowed);
        try (Cursor cursor = context.getContentResolver().query(root(tree), new String[] {
                DocumentsContract.Document.COLUMN_FLAGS
        }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()
                    || (cursor.getLong(0) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0)
                throw new IOException("В папку нельзя сохранять файлы");
        }
        // commit writes synchronously, so a failed save is reported to the caller instead of being
        // lost.
        if (!prefs(context).edit().putString("tree", tree.toString()).commit()) {
            throw new IOException("Не удалось сохранить настройку");
        }
    }

    static Uri root(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * Gives a readable folder label. With the external-storage provider, an id such as
     * "primary:DCIM/Photos" becomes "Внутренняя память / DCIM/Photos". Other providers use the
     * root's display name, and any exception, for example a revoked grant, gives the access hint.
     */
    static String label(Context context) {
        Uri tree = current(context);
        if (tree == null) return "Download/Фотоприёмка";
        try {
            String documentId = DocumentsContract.getTreeDocumentId(tree);
            if ("com.android.externalstorage.documents".equals(tree.getAuthority())) {
                int colon = documentId.indexOf(':');
                if (colon >= 0) {
                    String volume = documentId.substring(0, colon);
                    if ("primary".equals(volume)) volume = "Внутренняя память";
                    return volume + " / " + documentId.substring(colon + 1);
                }
            }
            String name = displayName(context, root(tree));
            return name == null ? "Выбранная папка" : name;
        } catch (Exception ignored) {
            return "Выбранная папка (проверь доступ)";
        }
    }

    /**
     * Returns null when the provider gives no cursor or no row.
     */
    static String displayName(Context context, Uri document) {
        try (Cursor cursor = context.getContentResolver().query(document,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            return cursor == null || !cursor.moveToFirst() ? null : cursor.getString(0);
        }
    }

    /**
     * Scans the direct children only and matches the display name exactly (case-sensitive);
     * returns null when no child matches.
     */
    static Uri find(Context context, Uri tree, String name) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = context.getContentResolver().query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
        }, null, null, null)) {
            if (cursor == null) throw new IOException("Папка недоступна");
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1)))
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
            }
        }
        return null;
    }

    /**
     * Requires a name ending in a four-character extension such as ".zip". If "set.zip" exists,
     * the result is "set_" plus the first 8 characters of a random UUID plus ".zip".
     */
    static String unique(Context context, Uri tree, String name) throws IOException {
        if (find(context, tree, name) == null) return name;
        return name.substring(0, name.length() - 4) + "_" + UUID.randomUUID().toString().substring(0, 8) + ".zip";
    }

    /**
     * The random name with a .partial suffix keeps an unfinished file out of scanCurrent and
     * records, which accept only names ending in .zip.
     */
    static Uri create(Context context, Uri tree) throws IOException {
        Uri created = DocumentsContract.createDocument(context.getContentResolver(),
                root(tree), "application/octet-stream", "photopriemka_" + UUID.randomUUID() + ".partial");
        if (created == null) throw new IOException("Не удалось создать файл в выбранной папке");
        return created;
    }

    static Uri publish(Context context, Uri part, String finalName) throws IOException {
        // Renames the finished partial file to its final name.
        Uri published = DocumentsContract.renameDocument(context.getContentResolver(), part, finalName);
        // The renamed document's URI may differ from part, so callers must use the returned URI.
        if (published == null) throw new IOException("Папка не поддерживает завершение ZIP");
        return published;
    }

    static void record(Context context, Uri archive) throws IOException {
        // Copies the stored set before adding to it, because the set returned by getStringSet must
        // not be modified in place.
        Set<String> values = new HashSet<>(prefs(context).getStringSet(ARCHIVES, Collections.emptySet()));
        values.add(archive.toString());
        if (!prefs(context).edit().putStringSet(ARCHIVES, values).commit()) {
            throw new IOException("Не удалось записать архив в журнал");
        }
    }

    /**
     * An immutable row holding the document URI, its display name and its size in bytes.
     */
    static final class Record {
        final Uri uri; final String name; final long bytes;
        Record(Uri uri, String name, long bytes) { this.uri = uri; this.name = name; this.bytes = bytes; }
    }

    /**
     * Re-queries every journal entry on each call. Entries that are unreadable, gone or not named
     * .zip are skipped but stay in the stored set.
     */
    static List<Record> records(Context context) {
        List<Record> result = new ArrayList<>();
        for (String value : prefs(context).getStringSet(ARCHIVES, Collections.emptySet())) {
            Uri uri = Uri.parse(value);
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) continue;
                String name = cursor.getString(0);
                if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".zip"))
                    result.add(new Record(uri, name, cursor.getLong(1)));
            } catch (RuntimeException ignored) { /* unreadable entries are skipped */ }
        }
        // Sorts by display name in descending order, so "b.zip" comes before "a.zip".
        result.sort(Comparator.comparing((Record record) -> record.name).reversed());
        return result;
    }

    /**
     * Builds a comparison key so that a tree-based URI and a plain document URI for the same file
     * give the same string. For external storage, "primary:DCIM/x.zip" becomes
     * "storage:external_primary:DCIM/x.zip", with only the volume lowercased. Other providers give
     * "document:<authority>:<id>", and a non-document URI falls back to its full string.
     */
    static String identity(Uri uri) {
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            try {
                String id = DocumentsContract.getDocumentId(uri);
                int colon = id.indexOf(':');
                if (colon >= 0) {
                    String volume = id.substring(0, colon);
                    if ("primary".equals(volume)) volume = "external_primary";
                    return "storage:" + volume.toLowerCase(Locale.ROOT) + ":" + id.substring(colon + 1);
                }
            } catch (IllegalArgumentException ignored) { /* use the provider document identity below */ }
        }
        try {
            return "document:" + uri.getAuthority() + ":" + DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException ignored) {
            return uri.toString();
        }
    }

    /** Lists the ZIP files directly inside the chosen archive folder. */
    static List<Record> scanCurrent(Context context) throws IOException {
        Uri tree = current(context);
        // Having no chosen folder is not an error; it gives an empty list.
        if (tree == null) return Collections.emptyList();
        List<Record> result = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_MIME_TYPE };
        try (Cursor cursor = context.getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("Не удалось прочитать папку архивов");
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(3);
                // Skips rows with no id or name, directories, and files not ending in .zip,
                // compared case-insensitively so "A.ZIP" is kept.
                if (id == null || name == null
                        || DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)
                        || !name.toLowerCase(Locale.ROOT).endsWith(".zip")) continue;
                result.add(new Record(DocumentsContract.buildDocumentUriUsingTree(tree, id),
                        name, cursor.isNull(2) ? 0 : cursor.getLong(2)));
            }
        } catch (RuntimeException error) {
            throw new IOException("Нет доступа к выбранной папке архивов", error);
        }
        return result;
    }

    /**
     * The document is deleted before the journal changes, so a failed delete leaves the journal
     * untouched. The removal is saved asynchronously with apply, and a successful call always
     * returns 1.
     */
    static int delete(Context context, Uri archive) throws IOException {
        if (!DocumentsContract.deleteDocument(context.getContentResolver(), archive))
            throw new IOException("Не удалось удалить ZIP");
        Set<String> values = new HashSet<>(prefs(context).getStringSet(ARCHIVES, Collections.emptySet()));
        values.remove(archive.toString());
        prefs(context).edit().putStringSet(ARCHIVES, values).apply();
        return 1;
    }
}
