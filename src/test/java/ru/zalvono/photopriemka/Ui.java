package ru.zalvono.photopriemka;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity the way a user does: finds views by their text and taps them. */
final class Ui {
    private Ui() {}

    /** Registers the system storage stand-ins, then starts MainActivity through its lifecycle. */
    static ActivityController<MainActivity> open(boolean grantCamera) {
        // The native graphics runtime looks up its NIO classes on first use; a first use on a
        // background decode thread was seen to abort the JVM, so it happens here, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        if (!(ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
                instanceof MediaProvider)) {
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            Robolectric.setupContentProvider(ExternalStorageProvider.class,
                    "com.android.externalstorage.documents");
        }
        if (grantCamera) shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the camera stand-in's frames: one JPEG a bitmap, taken in this order. */
    static void frames(File folder, Bitmap... bitmaps) throws IOException {
        folder.mkdirs();
        for (int index = 0; index < bitmaps.length; index++)
            try (OutputStream out = new FileOutputStream(new File(folder, "frame" + index + ".jpg"))) {
                bitmaps[index].compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        System.setProperty("camera.frames", folder.getPath());
    }

    static Bitmap plain(int color) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Taps the shutter and waits until the photo is saved and its analysis has finished. */
    static File shoot(MainActivity activity, String supplier) throws InterruptedException {
        tap(activity, "●  Снимок");
        File[] photos = PhotoStore.jpgs(new File(activity.getFilesDir(), "originals/active/" + supplier));
        File last = photos[photos.length - 1];
        for (int wait = 0; wait < 600 && SmartCamera.read(activity, last).pending; wait++) {
            Thread.sleep(50);
            idle();
        }
        // The result reaches the screen through the main looper shortly after.
        for (int wait = 0; wait < 5; wait++) {
            Thread.sleep(50);
            idle();
        }
        return last;
    }

    /** The shown view with this text: in the newest open dialog that has it, else in the activity. */
    static TextView find(MainActivity activity, String text) {
        TextView found = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; found == null && index >= 0; index--)
            if (dialogs.get(index).isShowing())
                found = search(dialogs.get(index).getWindow().getDecorView(), text);
        if (found == null) found = search(activity.getWindow().getDecorView(), text);
        assertNotNull("no view reads " + text, found);
        return found;
    }

    static TextView search(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A text ending in "…" matches the start of a view's text; a field is found by its hint.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint()))
                || text.endsWith("…") && ((TextView) view).getText().toString()
                        .startsWith(text.substring(0, text.length() - 1))))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = search(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = first(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the gallery cell at this position. */
    static void cell(int position) {
        GridView grid = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                GridView.class);
        grid.performItemClick(null, position, position);
        idle();
    }

    /** Waits for the export thread, then runs what it posted. */
    static void awaitExport() throws InterruptedException {
        for (int wait = 0; wait < 1200 && IntakeExport.running; wait++) Thread.sleep(50);
        idle();
    }

    static void tap(MainActivity activity, String text) {
        find(activity, text).performClick();
        idle();
    }
}
