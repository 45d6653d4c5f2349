package ru.zalvono.photopriemka;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity the way a user does: finds views by their text and taps them. */
final class Ui {
    private Ui() {}

    static ActivityController<MainActivity> open(boolean grantCamera) {
        if (grantCamera) shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this text: in the latest dialog if one is open, else in the activity. */
    static TextView find(MainActivity activity, String text) {
        TextView found = null;
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            found = search(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (found == null) found = search(activity.getWindow().getDecorView(), text);
        assertNotNull("no view reads " + text, found);
        return found;
    }

    static TextView search(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = search(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        return null;
    }

    static void tap(MainActivity activity, String text) {
        find(activity, text).performClick();
        idle();
    }
}
