/*
 * Robolectric tests of the main screen. The first checks the texts built at start, with suppliers
 * and tabs, and that the camera permission is requested. The second walks the tabs and back
 * navigation, saves the instance state, and builds a new activity from it to see which tab is
 * restored.
 */
package ru.zalvono.photopriemka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** Job 1: the screen is built and the camera permission asked. */
    @Test public void opensWithSuppliersAndTabs() {
        // Even with open(false), the permission is requested, and its first entry must be CAMERA.
        MainActivity activity = Ui.open(false).get();
        for (String text : new String[] {"Фотоприёмка", "ПОСТАВЩИК", "АГР · 0", "Mazda · 0",
                "Автоконтракты · 0", "Камера", "Приёмки", "Архивы", "Настройки"})
            Ui.find(activity, text);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Job 19: tabs switch the title, back returns to the camera, the tab survives recreation. */
    @Test public void tabsBackAndRecreation() {
        // The controller is kept so that its instance state can be saved later.
        ActivityController<MainActivity> controller = Ui.open(true);
        MainActivity activity = controller.get();
        TextView title = Ui.find(activity, "Фотоприёмка");
        Ui.tap(activity, "Архивы");
        assertEquals("Архивы", title.getText().toString());
        Ui.tap(activity, "Настройки");
        assertEquals("Настройки", title.getText().toString());
        // Back from a tab returns the title to the camera screen's title.
        activity.onBackPressed();
        Ui.idle();
        assertEquals("Фотоприёмка", title.getText().toString());
        Ui.tap(activity, "Приёмки");
        // The state is saved while Приёмки is shown and given to a freshly built activity. The
        // camera title is absent there and the tab text is present, which shows the tab was
        // restored.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class)
                .setup(saved).get();
        Ui.idle();
        assertNull(Ui.search(again.getWindow().getDecorView(), "Фотоприёмка"));
        Ui.find(again, "Приёмки");
    }
}
