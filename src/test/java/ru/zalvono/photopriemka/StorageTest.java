/*
 * Robolectric tests of finishing intakes into ZIP archives and of the storage around them. Photos
 * shot from a large gradient frame are exported through the intakes tab, and then the archives,
 * the Download/Фотоприёмка folder or a chosen tree folder, and PhotoStore's completed folders are
 * inspected. Recovery at start and the blocked state are driven by .export-transaction marker
 * files written beside a supplier's photos, together with MediaStore Downloads rows. Name
 * uniqueness is tested against existing archives and completed folders. Ui.awaitExport must run
 * before reading results, because the export finishes after the tap.
 */
package ru.zalvono.photopriemka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The default archive location under external storage, used when no folder is chosen.
     */
    private static File download() {
        return new File(Environment.getExternalStorageDirectory(), "Download/Фотоприёмка");
    }

    /**
     * A 2400×1800 two-colour gradient, large enough that a compression profile must shrink it, as
     * the 1600-pixel assertion below shows.
     */
    private static Bitmap gradient() {
        Bitmap bitmap = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 2400, 1800, 0xFF2050A0, 0xFFF0C040,
                Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, 2400, 1800, paint);
        return bitmap;
    }

    private MainActivity withPhotos() throws IOException {
        MainActivity activity = Ui.open(true).get();
        Ui.frames(folder.newFolder("frames"), gradient());
        return activity;
    }

    /**
     * Opens the intakes tab, presses the given finish button and profile, saves, waits for the
     * export, and then expects the result screen.
     */
    private static void export(MainActivity activity, String finish, String profile)
            throws InterruptedException {
        Ui.tap(activity, "Приёмки");
        Ui.tap(activity, finish);
        Ui.tap(activity, profile);
        Ui.tap(activity, "Сохранить ZIP");
        Ui.awaitExport();
        Ui.find(activity, "Результат приёмки");
    }

    /**
     * listFiles returns null for a missing folder, and this helper turns that into an empty list.
     */
    private static List<File> zips(File in) {
        File[] files = in.listFiles((dir, name) -> name.endsWith(".zip"));
        List<File> list = new ArrayList<>();
        if (files != null) Collections.addAll(list, files);
        return list;
    }

    /**
     * Creates the folder, opens the picker, and checks that it asked for a document tree. It then
     * answers with a tree URI for primary:path carrying only the given grant flags.
     */
    private static void chooseFolder(MainActivity activity, String path, int flags) {
        new File(Environment.getExternalStorageDirectory(), path).mkdirs();
        Ui.tap(activity, "Настройки");
        Ui.tap(activity, "Папка архивов");
        Ui.tap(activity, "Выбрать папку…");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:" + path)).addFlags(flags);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        Ui.idle();
    }

    /** Job 11: original-size export keeps each photo byte for byte, named by exportEntry. */
    @Test public void exportsOriginalsToDownload() throws Exception {
        MainActivity activity = withPhotos();
        File plain = Ui.shoot(activity, "agr");
        // The first photo gets the manual article ab-123. The second is shot in damage mode.
        SmartCamera.edit(activity, plain, "ab-123", false, false);
        Ui.tap(activity, "○  Обычная съёмка");
        File damaged = Ui.shoot(activity, "agr");
        byte[] first = Files.readAllBytes(plain.toPath()), second = Files.readAllBytes(damaged.toPath());

        export(activity, "Завершить · ZIP", "Оригинальный размер");
        List<File> zips = zips(download());
        assertEquals(1, zips.size());
        Ui.find(activity, "АКТИВНО · 0 ПОСТ. · 0 ФОТО");
        try (ZipFile zip = new ZipFile(zips.get(0))) {
            List<ZipEntry> entries = Collections.list((Enumeration<ZipEntry>) zip.entries());
            assertEquals(2, entries.size());
            // Entries are numbered in shot order with the time. The first carries the normalized
            // article AB-123, and the second sits under Повреждения with _DEFECT. Both match their
            // source photos byte for byte.
            assertTrue(entries.get(0).getName().matches("agr_\\d\\d-\\d\\d-\\d\\d_001_AB-123\\.jpg"));
            assertTrue(entries.get(1).getName().matches("Повреждения/agr_\\d\\d-\\d\\d-\\d\\d_002_DEFECT\\.jpg"));
            try (InputStream in = zip.getInputStream(entries.get(0))) {
                assertArrayEquals(first, in.readAllBytes());
            }
            try (InputStream in = zip.getInputStream(entries.get(1))) {
                assertArrayEquals(second, in.readAllBytes());
            }
        }
        // After export the intake is empty, and the originals sit in one completed folder.
        File[] completed = new PhotoStore(activity).completed();
        assertEquals(1, completed.length);
        assertEquals(2, PhotoStore.jpgs(completed[0]).length);
    }

    /** Job 11: a compression profile re-encodes within its target; "finish all" takes each supplier. */
    @Test public void exportAllCompresses() throws Exception {
        MainActivity activity = withPhotos();
        Ui.shoot(activity, "agr");
        Ui.tap(activity, "Mazda · 0");
        Ui.shoot(activity, "mazda");
        // One photo each for agr and Mazda gives two archives. Each entry fits the SUPER byte
        // target and is scaled from 2400 to a longest side of 1600.
        export(activity, "Завершить все приёмки", "Суперсильное сжатие");
        List<File> zips = zips(download());
        assertEquals(2, zips.size());
        for (File file : zips) try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.entries().nextElement();
            assertTrue(entry.getSize() <= IntakeExport.Profile.SUPER.target);
            try (InputStream in = zip.getInputStream(entry)) {
                Bitmap photo = BitmapFactory.decodeStream(in);
                assertEquals(1600, Math.max(photo.getWidth(), photo.getHeight()));
            }
        }
        Ui.find(activity, "АКТИВНО · 0 ПОСТ. · 0 ФОТО");
    }

    /** Job 17 and 11: a chosen folder is saved and labelled, gets the ZIP, and can be reset. */
    @Test public void chosenArchiveFolder() throws Exception {
        MainActivity activity = withPhotos();
        // A read-only grant is refused with a toast. The second choice, with read and write, is
        // saved and shown as "Внутренняя память / Archives".
        chooseFolder(activity, "Archives", Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("Не удалось выбрать папку: Нужен доступ на чтение и запись",
                ShadowToast.getTextOfLatestToast());
        Ui.tap(activity, "Камера");
        chooseFolder(activity, "Archives", Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals("Папка архивов сохранена", ShadowToast.getTextOfLatestToast());
        Ui.find(activity, "Внутренняя память / Archives");

        Ui.tap(activity, "Камера");
        Ui.shoot(activity, "agr");
        // The ZIP lands only in the chosen folder, which holds nothing else, and Download gets
        // none.
        export(activity, "Завершить · ZIP", "Оригинальный размер");
        File archives = new File(Environment.getExternalStorageDirectory(), "Archives");
        assertEquals(1, zips(archives).size());
        assertEquals(1, archives.list().length);
        assertTrue(zips(archives).get(0).getName().matches("agr_[-_0-9]+\\.zip"));
        assertTrue(zips(download()).isEmpty());

        Ui.tap(activity, "Настройки");
        Ui.tap(activity, "Папка архивов");
        // Choosing the default again clears the saved destination, so current returns null.
        Ui.tap(activity, "По умолчанию · Download/Фотоприёмка");
        Ui.find(activity, "Download/Фотоприёмка");
        assertNull(ArchiveDestination.current(activity));
    }

    /** Job 13: archives are listed, opened and shared through a chooser, deleted one by one or all. */
    @Test public void archivesTab() throws Exception {
        MainActivity activity = withPhotos();
        // Each supplier is selected on the camera tab and shot once. Its code is looked up from
        // its display name at the same index in NAMES.
        for (String supplier : new String[] {"АГР", "Mazda", "Автоконтракты"}) {
            Ui.tap(activity, "Камера");
            Ui.tap(activity, supplier + " · 0");
            Ui.shoot(activity, PhotoStore.IDS[java.util.Arrays.asList(PhotoStore.NAMES).indexOf(supplier)]);
        }
        export(activity, "Завершить все приёмки", "Оригинальный размер");
        Ui.tap(activity, "Архивы");
        Ui.find(activity, "Готово").performClick();
        Ui.find(activity, "3 ZIP · …");
        Ui.tap(activity, "Открыть");
        // "Открыть" starts a chooser wrapping a view intent. That intent grants read access and
        // repeats its URI in clip data. Sharing sends the same URI as the stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(view.getData(), view.getClipData().getItemAt(0).getUri());
        Ui.tap(activity, "Поделиться");
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting one archive leaves two. Deleting all is polled for up to 100 × 50 ms, then the
        // toast and the empty message are checked.
        Ui.tap(activity, "Удалить");
        Ui.tap(activity, "Удалить");
        assertEquals(2, zips(download()).size());
        Ui.tap(activity, "Удалить все архивы");
        Ui.tap(activity, "Удалить");
        for (int wait = 0; wait < 100 && !zips(download()).isEmpty(); wait++) Thread.sleep(50);
        Thread.sleep(100);
        Ui.idle();
        assertEquals("Удалено: 2 из 2", ShadowToast.getTextOfLatestToast());
        Ui.find(activity, "Пока нет доступных ZIP");
    }

    /**
     * Writes an .export-transaction file with uri= and name= lines into the supplier folder. This
     * stands for an export that was cut short.
     */
    private static void marker(File supplier, Uri uri, String name) throws IOException {
        supplier.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(supplier, ".export-transaction"))) {
            out.write(("uri=" + uri + "\nname=" + name + "\n").getBytes());
        }
    }

    /**
     * Inserts a Downloads row under the app's folder with the given IS_PENDING value and writes
     * four bytes to it. The URI is returned for a marker.
     */
    private static Uri download(MainActivity activity, String name, int pending) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Фотоприёмка/");
        values.put(MediaStore.MediaColumns.IS_PENDING, pending);
        Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
            out.write(new byte[] {'P', 'K', 5, 6});
        }
        return uri;
    }

    /** Job 12: pending photos and interrupted exports are recovered at start. */
    @Test public void recoversAtStart() throws Exception {
        MainActivity first = withPhotos();
        File active = new File(first.getFilesDir(), "originals/active");
        byte[] jpeg = Files.readAllBytes(new File(folder.getRoot(), "frames/frame0.jpg").toPath());
        // A fixed name stem shared by the three planted files, each ending in a different digit.
        String uuid = "_20260101_101010_000_00000000-0000-0000-0000-00000000000";
        // agr gets a whole JPEG still named .pending. mazda gets a photo plus a marker pointing at
        // an unpublished download. autokontrakty gets a photo plus a marker pointing at a
        // published one.
        Files.write(new File(active, "agr/agr" + uuid + "1.jpg.pending").toPath(), jpeg);
        Files.write(new File(active, "mazda/mazda" + uuid + "2.jpg").toPath(), jpeg);
        Files.write(new File(active, "autokontrakty/autokontrakty" + uuid + "3.jpg").toPath(), jpeg);
        Uri unpublished = download(first, "mazda_x.zip", 1);
        marker(new File(active, "mazda"), unpublished, "mazda_x.zip");
        marker(new File(active, "autokontrakty"), download(first, "autokontrakty_y.zip", 0),
                "autokontrakty_y.zip");

        MainActivity activity = Ui.open(true).get();
        // After a fresh start, the agr pending file counts as a photo. Mazda keeps its photo and
        // is no longer blocked, and its pending download row is gone. Autokontrakty's export is
        // completed, so its count is 0 and its completed folder, named after the marker's archive,
        // holds the one photo.
        Ui.find(activity, "АГР · 1");
        Ui.find(activity, "Mazda · 1");
        Ui.find(activity, "Автоконтракты · 0");
        PhotoStore store = new PhotoStore(activity);
        assertFalse(IntakeExport.blocked(store, "mazda"));
        assertFalse(activity.getContentResolver().query(unpublished,
                new String[] {MediaStore.MediaColumns.IS_PENDING}, null, null, null).moveToFirst());
        assertEquals(1, zips(download()).size());
        assertEquals("autokontrakty_y", store.completed()[0].getName());
        assertEquals(1, PhotoStore.jpgs(store.completed()[0]).length);
    }

    /** A supplier blocked by an unfinished export refuses capture, export, gallery and moves. */
    @Test public void blockedSupplierRefusesWork() throws Exception {
        MainActivity activity = withPhotos();
        File photo = Ui.shoot(activity, "agr");
        // A marker in the agr folder blocks agr, and refresh makes the screen read it. Shutter,
        // gallery, both finish buttons, move and export are all refused, and the photo stays in
        // place.
        marker(photo.getParentFile(), Uri.parse("content://media/external/downloads/9"), "agr_z.zip");
        activity.refresh();
        assertFalse(Ui.find(activity, "●  Снимок").isEnabled());
        Ui.tap(activity, "Просмотр");
        assertEquals("Сначала восстанови незавершённый экспорт", ShadowToast.getTextOfLatestToast());
        Ui.tap(activity, "Приёмки");
        assertFalse(Ui.find(activity, "Завершить · ZIP").isEnabled());
        assertFalse(Ui.find(activity, "Завершить все приёмки").isEnabled());
        PhotoStore store = new PhotoStore(activity);
        try {
            store.move("agr", "mazda", photo);
            throw new AssertionError("moved");
        } catch (IOException refused) {
            assertEquals("Приёмка заблокирована обработкой", refused.getMessage());
        }
        try {
            IntakeExport.export(activity, store, "agr", IntakeExport.Profile.ORIGINAL, phase -> { });
            throw new AssertionError("exported");
        } catch (IOException refused) {
            assertTrue(photo.isFile());
        }
    }

    /** Names are made unique against a ZIP in the chosen folder and a completed folder. */
    @Test public void namesStayUnique() throws Exception {
        MainActivity activity = withPhotos();
        new File(Environment.getExternalStorageDirectory(), "Archives").mkdirs();
        // An archive of the same name already exists in the chosen folder. unique appends an
        // underscore and 8 hex digits, while a free name comes back unchanged.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Archives/agr_a.zip").toPath(),
                new byte[] {1});
        Uri tree = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Archives");
        String unique = ArchiveDestination.unique(activity, tree, "agr_a.zip");
        assertTrue(unique, unique.matches("agr_a_[0-9a-f]{8}\\.zip"));
        assertEquals("agr_b.zip", ArchiveDestination.unique(activity, tree, "agr_b.zip"));

        Ui.shoot(activity, "agr");
        PhotoStore store = new PhotoStore(activity);
        LocalDateTime now = LocalDateTime.now();
        // Ten completed folders stamped now through now + 9 s take the names the export would
        // normally use. The archive name therefore gets an underscore and 6 hex digits, and a
        // completed folder is still created.
        for (int second = 0; second < 10; second++)
            new File(store.completedRoot(), "agr_" + now.plusSeconds(second).format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))).mkdirs();
        String name = IntakeExport.export(activity, store, "agr", IntakeExport.Profile.ORIGINAL,
                phase -> { }).name;
        assertTrue(name, name.matches("agr_[-_0-9]+_[0-9a-f]{6}\\.zip"));
        assertNotEquals(0, store.completed().length);
    }
}
