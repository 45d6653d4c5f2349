/*
 * Packs one supplier's JPEG photos into a temporary ZIP in the cache directory, either copying the
 * original bytes or re-encoding each photo under a byte budget, and checks every entry's CRC and
 * the entry count. The ZIP is then copied either into a user-chosen document tree or into
 * MediaStore Downloads as a pending item, and that copy is checked by SHA-256. A marker properties
 * file in the supplier directory records the destination before the copy starts; while it exists,
 * export for that supplier is refused. After the copy is confirmed and published, the supplier
 * directory is moved into a sibling "completed" folder, which takes the marker with it. recover
 * replays this decision after an interrupted run, and the volatile static fields carry progress to
 * other threads.
 */
package ru.zalvono.photopriemka;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Создаёт итоговый ZIP через MediaStore и проверяет сохранённую копию до архивации исходников. */
final class IntakeExport {
    static volatile boolean running;
    /**
     * processedPhotos is incremented here once per closed ZIP entry; totalPhotos is not assigned
     * in this class.
     */
    static volatile int totalPhotos, processedPhotos;
    static volatile String progress = "";
    /**
     * Relative path under shared storage, put in RELATIVE_PATH when the MediaStore row is
     * inserted.
     */
    private static final String PATH = "Download/Фотоприёмка/";
    /**
     * AtomicFile keeps a ".bak" sibling while it writes, so blocked checks both names to see a
     * transaction that was interrupted mid-write.
     */
    private static final String MARKER = ".export-transaction";

    enum Profile {
        /**
         * target is the byte budget for one re-encoded JPEG and maxSide is the longest output edge
         * in pixels; ORIGINAL's zeros are never read, because export copies its bytes unchanged.
         */
        STRONG(250_000, 2048), SUPER(150_000, 1600), ORIGINAL(0, 0);
        final int target, maxSide;
        Profile(int target, int maxSide) { this.target = target; this.maxSide = maxSide; }
    }

    interface Progress { void update(String value); }

    static final class Result {
        /**
         * oversized counts photos whose best re-encoding still exceeded the profile target, and
         * bytes is the length of the local temporary ZIP.
         */
        final String name; final int count, oversized; final long bytes;
        Result(String name, int count, int oversized, long bytes) {
            this.name = name; this.count = count; this.oversized = oversized; this.bytes = bytes;
        }
    }

    /**
     * True from the first marker write until retain moves the directory away or recovery deletes
     * the marker.
     */
    static boolean blocked(PhotoStore store, String id) {
        File dir = store.dir(id);
        return new File(dir, MARKER).exists() || new File(dir, MARKER + ".bak").exists();
    }

    private static AtomicFile marker(PhotoStore store, String id) {
        return new AtomicFile(new File(store.dir(id), MARKER));
    }

    /**
     * MediaStore form of the marker: only uri and name, and no tree key, which is how recover
     * tells the two paths apart.
     */
    private static void writeMarker(PhotoStore store, String id, Uri uri, String name) throws IOException {
        writeMarker(store, id, uri, name, null, null);
    }

    /**
     * Written through AtomicFile, so a crash leaves either the previous marker or the complete new
     * one; tree and hash are stored together or not at all, and a failed write is rolled back
     * before rethrowing.
     */
    private static void writeMarker(PhotoStore store, String id, Uri uri, String name,
                                     Uri tree, String hash) throws IOException {
        AtomicFile file = marker(store, id);
        FileOutputStream out = file.startWrite();
        try {
            Properties props = new Properties();
            props.setProperty("uri", uri.toString());
            props.setProperty("name", name);
            if (tree != null) {
                props.setProperty("tree", tree.toString());
                props.setProperty("hash", hash);
            }
            props.store(out, null); file.finishWrite(out);
        } catch (IOException | RuntimeException e) { file.failWrite(out); throw e; }
    }

    /**
     * Moves the whole supplier directory two levels up into "completed", naming it after the ZIP
     * minus its four-character ".zip" suffix, so "st_x.zip" becomes "completed/st_x". An existing
     * folder of that name gets "_" plus eight UUID characters appended.
     */
    private static void retain(PhotoStore store, String id, String name) throws IOException {
        File source = store.dir(id);
        File completed = new File(source.getParentFile().getParentFile(), "completed");
        if (!completed.isDirectory() && !completed.mkdirs())
            throw new IOException("Не удалось создать хранилище оригиналов");
        // Callers pass names ending in ".zip"; a shorter name would make substring throw.
        File destination = new File(completed, name.substring(0, name.length() - 4));
        if (destination.exists())
            destination = new File(completed, destination.getName() + "_"
                    + UUID.randomUUID().toString().substring(0, 8));
        if (!source.renameTo(destination))
            throw new IOException("ZIP сохранён, но не удалось перенести оригиналы. Повторно открой приложение.");
        // Deleting the marker inside the moved folder leaves no transaction record behind once the
        // originals are set aside.
        new AtomicFile(new File(destination, MARKER)).delete();
    }

    /**
     * Returns how many suppliers failed to recover; those keep their marker and so stay blocked.
     * Below API 29 nothing is done, matching export, which refuses to run there.
     */
    static int recover(Context context, PhotoStore store) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
        int failed = 0;
        for (String supplier : PhotoStore.IDS) {
            if (!blocked(store, supplier)) continue;
            AtomicFile transaction = marker(store, supplier);
            try {
                Properties props = new Properties();
                try (FileInputStream in = transaction.openRead()) { props.load(in); }
                String name = props.getProperty("name");
                // The same pattern export enforces on published names; it also guarantees the
                // ".zip" suffix that retain cuts off.
                if (name == null || !name.matches("[a-z0-9_-]+\\.zip"))
                    throw new IOException("Invalid archive name");
                Uri uri = Uri.parse(props.getProperty("uri"));
                String treeStored = props.getProperty("tree");
                // Tree path: the archive counts as saved only if a file with the recorded name
                // exists in the tree and its SHA-256 equals the stored hash.
                if (treeStored != null) {
                    Uri known = ArchiveDestination.find(context, Uri.parse(treeStored), name);
                    if (known != null
                            && matches(context, known, props.getProperty("hash"))) {
                        ArchiveDestination.record(context, known);
                        retain(store, supplier, name);
                    } else {
                        // The recorded document is deleted only while its name still has the
                        // temporary "photopriemka_…partial" form, so a document that already
                        // carries a final name is left in place.
                        String pending = ArchiveDestination.displayName(context, uri);
                        if (pending != null && pending.startsWith("photopriemka_")
                                && pending.endsWith(".partial"))
                            DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                        transaction.delete();
                    }
                    continue;
                }
                ContentResolver resolver = context.getContentResolver();
                // MediaStore path: a row with IS_PENDING 0 means publishing finished and the
                // originals are retained; a pending row is deleted; a missing row only clears the
                // marker.
                boolean exists = false, pending = true;
                try (Cursor cursor = resolver.query(uri,
                        new String[]{MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
                    if (cursor == null) throw new IOException("Storage unavailable");
                    // moveToFirst failing means the row no longer exists, so there is nothing to
                    // publish or delete.
                    if (cursor.moveToFirst()) { exists = true; pending = cursor.getInt(0) != 0; }
                    else pending = false;
                }
                if (exists && !pending) retain(store, supplier, name);
                else {
                    if (exists) context.getContentResolver().delete(uri, null, null);
                    transaction.delete();
                }
            } catch (Exception ignored) { failed++; }
        }
        return failed;
    }

    /**
     * Steps must run in this order: build ZIP, verify it, create the destination, write the
     * marker, copy, hash-check, publish, then retain originals. Until publishing is confirmed, the
     * finally block removes the destination and the marker; afterwards it only removes the
     * temporary ZIP.
     */
    static Result export(Context context, PhotoStore store, String supplier, Profile profile,
                         Progress callback) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new IOException("Экспорт в Download требует Android 10 или новее");
        if (blocked(store, supplier))
            throw new IOException("Есть незавершённая операция. Перезапусти приложение.");
        File[] photos = store.photos(supplier);
        if (photos.length == 0) throw new IOException("Нет фотографий");
        // For supplier "a1" the name is "a1_" plus the stamp plus ".zip"; if a completed folder
        // already has that base name, six UUID characters are added so retain's target differs.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(
                "yyyy-MM-dd_HH-mm-ss", Locale.ROOT));
        String fileName = supplier + "_" + stamp + ".zip";
        File completed = new File(store.dir(supplier).getParentFile().getParentFile(),
                "completed/" + fileName.substring(0, fileName.length() - 4));
        if (completed.exists())
            fileName = supplier + "_" + stamp + "_"
                    + UUID.randomUUID().toString().substring(0, 6) + ".zip";
        // Local staging copy; the finally block deletes it on every path.
        File zip = File.createTempFile("intake-", ".zip", context.getCacheDir());
        Uri uri = null;
        // copyVerified marks a tree copy whose hash already matched, and complete marks a
        // published result; either one stops the finally block from deleting the destination.
        boolean copyVerified = false, complete = false;
        ContentResolver contentResolver = context.getContentResolver();
        Uri tree = ArchiveDestination.current(context);
        try {
            int oversized = 0;
            try (ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(zip)))) {
                // Entries are still deflated, but at level zero, so writing is mostly copying
                // bytes.
                out.setLevel(Deflater.NO_COMPRESSION);
                for (int i = 0; i < photos.length; i++) {
                    callback.update((profile == Profile.ORIGINAL ? "Упаковка" : "Сжатие")
                            + " · " + supplier + " · " + (i + 1) + "/" + photos.length);
                    if (!PhotoStore.validJpeg(photos[i]))
                        throw new IOException("Повреждён исходный JPEG");
                    // Takes the capture time, six characters of the photo's file name starting ten
                    // past the supplier prefix, and inserts dashes, e.g. "123456" becomes
                    // "12-34-56"; names shorter than supplier length plus sixteen would throw here.
                    String time = photos[i].getName().substring(supplier.length() + 10,
                            supplier.length() + 16).replaceFirst("(..)(..)(..)", "$1-$2-$3");
                    SmartCamera.Meta meta = SmartCamera.read(context, photos[i]);
                    // The base name is supplier, the dashed time and a three-digit 1-based index,
                    // e.g. "a1_12-34-56_007", then passed on with the photo's article and defect
                    // metadata.
                    String entry = CameraAnalysis.exportEntry(String.format(Locale.ROOT,
                            "%s_%s_%03d", supplier, time, i + 1), meta.article, meta.defect);
                    out.putNextEntry(new ZipEntry(entry));
                    if (profile == Profile.ORIGINAL) {
                        try (InputStream in = new BufferedInputStream(
                                new FileInputStream(photos[i]))) {
                            byte[] buf = new byte[64 * 1024];
                            int n;
                            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                        }
                    } else {
                        // compress may return a JPEG above the target when even its lowest tried
                        // quality is too large; such photos are counted in oversized.
                        byte[] jpeg = compress(photos[i], profile.target, profile.maxSide);
                        if (jpeg.length > profile.target) oversized++;
                        out.write(jpeg);
                    }
                    out.closeEntry(); processedPhotos++;
                }
            }
            // Verification runs before anything leaves the device, so a bad local ZIP never
            // creates a destination file.
            callback.update("Проверка ZIP · " + supplier); verifyZip(zip, photos.length);
            if (tree != null) {
                // The unique name is fixed before creation so the marker can record what the
                // published file should be called.
                String expectedName = ArchiveDestination.unique(context, tree, fileName);
                String expectedHash;
                try (InputStream verified = new FileInputStream(zip)) {
                    expectedHash = hex(digest(verified));
                }
                uri = ArchiveDestination.create(context, tree);
                // Writing the marker before copying lets recover find and delete a half-written
                // document after a crash.
                writeMarker(store, supplier, uri, expectedName, tree, expectedHash);
                copyTo(contentResolver, zip, uri);
                if (!matches(context, uri, expectedHash))
                    throw new IOException("Ошибка проверки ZIP в выбранной папке");
                // После проверенной копии документ больше не удаляется при сбое
                copyVerified = true;
                // publish may return a different URI, so the content is hashed again at that URI.
                uri = ArchiveDestination.publish(context, uri, expectedName);
                if (!matches(context, uri, expectedHash))
                    throw new IOException("Не удалось проверить итоговый ZIP");
                String name = ArchiveDestination.displayName(context, uri);
                if (name == null || !name.matches("[a-z0-9_-]+\\.zip"))
                    throw new IOException("Некорректное имя ZIP");
                // The name actually reported by the tree wins over the requested one.
                if (!name.equals(expectedName)) expectedName = name;
                // Rewritten so the marker holds the final URI and name; recover then looks up the
                // published file rather than the temporary one.
                writeMarker(store, supplier, uri, expectedName, tree, expectedHash);
                ArchiveDestination.record(context, uri);
                // Built before retain and before deleting the ZIP, since zip.length() reads the
                // local file.
                Result result = new Result(expectedName, photos.length, oversized, zip.length());
                retain(store, supplier, expectedName);
                complete = true;
                zip.delete();
                return result;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, PATH);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // IS_PENDING 1 keeps the row unpublished until the copy has been checked.
            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Не удалось создать ZIP в Download");
            // Recorded immediately after insert so recover can delete a pending row left by an
            // interrupted copy.
            writeMarker(store, supplier, uri, fileName);
            try (InputStream in = new BufferedInputStream(new FileInputStream(zip));
                 OutputStream out = contentResolver.openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Не удалось открыть ZIP");
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            byte[] saved;
            // The local ZIP's SHA-256 is compared with a fresh read of the saved copy; a null
            // stream counts as a mismatch.
            try (InputStream in = new FileInputStream(zip)) { saved = digest(in); }
            try (InputStream in = contentResolver.openInputStream(uri)) {
                if (in == null || !Arrays.equals(saved, digest(in)))
                    throw new IOException("Ошибка проверки сохранённого ZIP");
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Exactly one updated row is required; any other count leaves the item pending and the
            // finally block deletes it.
            if (contentResolver.update(uri, ready, null, null) != 1)
                throw new IOException("Не удалось опубликовать ZIP");
            // Опубликованный ZIP при дальнейших сбоях не удаляется
            complete = true;
            // MediaStore may store a different display name than requested; the result reports
            // what it holds, falling back to fileName if the query fails.
            String name = fileName;
            try (Cursor cursor = contentResolver.query(uri,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } catch (RuntimeException e) {
                // остаётся уже прочитанное или исходное имя
            }
            Result result = new Result(name, photos.length, oversized, zip.length());
            // The completed folder is named after the requested fileName, which export already
            // made distinct from existing completed folders.
            retain(store, supplier, fileName); zip.delete();
            return result;
        } finally {
            // Runs only for a failure before publishing: the destination is removed the way it was
            // created, and the marker only after that removal succeeds.
            if (!complete && !copyVerified && uri != null) {
                try {
                    if (tree == null) contentResolver.delete(uri, null, null);
                    else DocumentsContract.deleteDocument(contentResolver, uri);
                    marker(store, supplier).delete();
                } catch (Exception ignored) { }
            }
            zip.delete();
        }
    }

    private static void copyTo(ContentResolver resolver, File source, Uri destination)
            throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(source));
             OutputStream out = resolver.openOutputStream(destination, "w")) {
            if (out == null) throw new IOException("Не удалось открыть ZIP");
            byte[] buffer = new byte[64 * 1024];
            // Opened with mode "w", so an existing document's content is overwritten instead of
            // appended to.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 prints as "ff" and each byte is
        // always two lowercase hex digits.
        for (byte part : value) text.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        return text.toString();
    }

    private static boolean matches(Context context, Uri uri, String expected) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A provider returning no stream counts as a mismatch rather than an error.
            return in != null && hex(digest(in)).equals(expected);
        }
    }

    /**
     * Reads the stream to its end without closing it; callers own and close it.
     */
    private static byte[] digest(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        return digest.digest();
    }

    /**
     * Rereads the temporary ZIP: the entry count must equal the photo count, and each entry's
     * decompressed length and CRC32 must match the header, with fewer than four bytes also
     * rejected.
     */
    private static void verifyZip(File zip, int expected) throws IOException {
        try (ZipFile archive = new ZipFile(zip)) {
            if (archive.size() != expected)
                throw new IOException("Неверное количество фотографий");
            Enumeration<? extends ZipEntry> entries = archive.entries();
            byte[] buffer = new byte[64 * 1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                CRC32 crc = new CRC32();
                long size = 0;
                try (InputStream in = archive.getInputStream(entry)) {
                    for (int n; (n = in.read(buffer)) != -1; ) { crc.update(buffer, 0, n); size += n; }
                }
                if (size != entry.getSize() || crc.getValue() != entry.getCrc() || size < 4)
                    throw new IOException("Повреждён ZIP");
            }
        }
    }

    /**
     * Picks the smallest power-of-two sample that brings the longest side down to at most twice
     * maxSide, then scales exactly: a 4000-pixel side with maxSide 1600 gives sample 2 (2000
     * pixels) and scale 0.8, ending at 1600.
     */
    static Bitmap decode(File file, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Не удалось прочитать JPEG");
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide * 2) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (source == null) throw new IOException("Не удалось декодировать JPEG");
        try {
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // Maps the EXIF orientation to a matrix so pixels are stored upright; values not
            // listed keep the identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            // Taking the larger of width and height makes the limit independent of any 90-degree
            // rotation; a scale capped at 1 never enlarges.
            float scale = Math.min(1f, maxSide / (float) Math.max(source.getWidth(), source.getHeight()));
            matrix.postScale(scale, scale);
            // With no rotation and no scaling, the decoded bitmap is returned as is and stays
            // owned by the caller.
            if (matrix.isIdentity()) return source;
            Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // createBitmap can return the source itself, which must then not be recycled.
            if (result != source) source.recycle();
            return result;
        } catch (IOException | RuntimeException e) { source.recycle(); throw e; }
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
            throw new IOException("Ошибка кодирования JPEG");
        return output.toByteArray();
    }

    /**
     * Tries quality 90 and returns it if it fits; otherwise tries 55, and if that still exceeds
     * the target returns it, oversized. Between them it binary-searches for the highest quality
     * that fits: with 56..89 the first probe is 72, and a fitting result moves low up while a
     * large one moves high down.
     */
    private static byte[] compress(File file, int target, int maxSide) throws IOException {
        Bitmap bitmap = decode(file, maxSide);
        try {
            byte[] best = jpeg(bitmap, 90);
            if (best.length <= target) return best;
            best = jpeg(bitmap, 55);
            if (best.length > target) return best;
            // best already holds the fitting quality-55 result, so the search can only replace it
            // with a fitting larger quality.
            int low = 56, high = 89;
            while (low <= high) {
                int quality = (low + high) / 2;
                byte[] candidate = jpeg(bitmap, quality);
                if (candidate.length <= target) { best = candidate; low = quality + 1; }
                else high = quality - 1;
            }
            return best;
        } finally { bitmap.recycle(); }
    }
}
