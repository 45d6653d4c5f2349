/*
 * Robolectric tests of the camera screen, each opening MainActivity through Ui. They cover the
 * preview with and without permission, the remembered supplier and its fallback, capture and
 * counting, torch, zoom and tap-to-focus, and the one-shot damage toggle. PhotoStore is also
 * checked directly: a pending JPEG becomes a photo on recover only when the file is whole. Frames
 * come from Ui.frames and must be set before Ui.shoot; with the camera.frames property cleared, a
 * capture is expected to fail.
 */
package ru.zalvono.photopriemka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Job 2: with the permission the preview streams; without it the retry button shows. */
    @Test public void previewStartsOrAsksAgain() {
        // With the grant, the shutter is enabled and the status line names the supplier with zero
        // photos.
        MainActivity granted = Ui.open(true).get();
        assertTrue(Ui.find(granted, "●  Снимок").isEnabled());
        Ui.find(granted, "АГР · 0 фото · оригиналы");

        MainActivity refused = Ui.open(false).get();
        // Feeds a denial back under the same request code that was asked, after which the
        // no-access text and a restart button must appear.
        refused.onRequestPermissionsResult(
                shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        Ui.idle();
        Ui.find(refused, "Нет доступа к камере");
        Ui.find(refused, "Перезапустить камеру");
    }

    /** Job 3: the chosen supplier is remembered across restarts. */
    @Test public void supplierIsRemembered() {
        MainActivity activity = Ui.open(true).get();
        Ui.tap(activity, "Mazda · 0");
        assertTrue(Ui.find(activity, "Mazda · 0").isSelected());
        // A new activity built without saved state must still select Mazda, so the choice is
        // persisted rather than kept in instance state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        assertTrue(Ui.find(again, "Mazda · 0").isSelected());
        assertFalse(Ui.find(again, "АГР · 0").isSelected());
        // An unknown id falls back to the saved index, clamped into the list.
        again.getPreferences(0).edit().putInt("supplier", 7).putString("supplier_id", "gone").commit();
        MainActivity fallback = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        assertTrue(Ui.find(fallback, "Автоконтракты · 0").isSelected());
    }

    /** Job 4: a capture becomes a final photo and is counted; a failed one is not. */
    @Test public void captureSavesAndCounts() throws Exception {
        MainActivity activity = Ui.open(true).get();
        // With the property cleared there is no frame to capture. The failure toast shows and the
        // count stays at 0.
        System.clearProperty("camera.frames");
        Ui.tap(activity, "●  Снимок");
        assertEquals("Снимок не сохранён. Повтори съёмку.", ShadowToast.getTextOfLatestToast());
        Ui.find(activity, "АГР · 0");

        Ui.frames(folder.newFolder("frames"), Ui.plain(0xFF808080));
        // The saved photo starts with the supplier code. It is the only file in its folder, so no
        // pending leftover remains, and the count and gallery button update.
        File photo = Ui.shoot(activity, "agr");
        assertTrue(photo.getName().startsWith("agr_"));
        assertEquals(1, photo.getParentFile().list().length);
        Ui.find(activity, "АГР · 1");
        assertTrue(Ui.find(activity, "Просмотр").isEnabled());
    }

    /** Job 5: torch, zoom label and tap to focus. */
    @Test public void torchZoomAndFocus() throws Exception {
        MainActivity activity = Ui.open(true).get();
        // The torch button toggles its label between "Свет" and "Свет ✓".
        Ui.tap(activity, "Свет");
        Ui.tap(activity, "Свет ✓");
        Ui.find(activity, "Свет");
        // Reflection reads MainActivity's private camera field so the zoom can be set directly.
        // The on-screen label must then read 2.0×.
        Field field = MainActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity);
        camera.getCameraControl().setZoomRatio(2f);
        Ui.idle();
        Ui.find(activity, "2.0×");
        // The viewfinder is the zoom label's parent. A down and up at (40, 30), 50 ms apart, is
        // expected to set focus on the camera control.
        View finder = (View) Ui.find(activity, "2.0×").getParent();
        long now = SystemClock.uptimeMillis();
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 30, 0));
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 30, 0));
        assertTrue(camera.getCameraControl().focus != null);
    }

    /** Job 6: damage mode marks the next photo only. */
    @Test public void damageModeMarksNextPhoto() throws Exception {
        MainActivity activity = Ui.open(true).get();
        Ui.frames(folder.newFolder("frames"), Ui.plain(0xFF808080));
        // Tapping the normal-mode button turns damage mode on, so the next photo is marked
        // defective. The button then reads "●  Повреждение", and tapping it turns the mode off for
        // the following photo.
        Ui.tap(activity, "○  Обычная съёмка");
        File damaged = Ui.shoot(activity, "agr");
        assertTrue(SmartCamera.read(activity, damaged).defect);
        Ui.tap(activity, "●  Повреждение");
        assertFalse(SmartCamera.read(activity, Ui.shoot(activity, "agr")).defect);
    }

    /** A cut-short JPEG stays pending and is counted by recover; a whole one is completed. */
    @Test public void pendingPhotosNeedWholeJpeg() throws Exception {
        PhotoStore store = new PhotoStore(Ui.open(true).get());
        // Two pending files are written: one holds the whole frame JPEG and the other lacks its
        // last 10 bytes. recover reports 1 because only the whole file becomes an agr photo. The
        // cut file stays pending and Mazda counts none.
        File whole = store.pending("agr"), cut = store.pending("mazda");
        Ui.frames(folder.newFolder("frames"), Ui.plain(0xFF808080));
        byte[] jpeg = Files.readAllBytes(new File(folder.getRoot(), "frames/frame0.jpg").toPath());
        Files.write(whole.toPath(), jpeg);
        try (OutputStream out = new FileOutputStream(cut)) {
            out.write(jpeg, 0, jpeg.length - 10);
        }
        assertEquals(1, store.recover());
        assertEquals(1, store.count("agr"));
        assertTrue(cut.isFile());
        assertEquals(0, store.count("mazda"));
    }
}
