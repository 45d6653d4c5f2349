/*
 * Asks the activity's window for the highest refresh rate the display offers at its current
 * physical resolution, and formats current versus requested rates for display. request and
 * description share target, and both turn runtime failures into a silent no-op or a fallback
 * message.
 */
package ru.zalvono.photopriemka;

import android.app.Activity;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

final class DisplayRate {
    private static Display display(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Only modes with the current physical width and height count, so raising the rate never
     * changes resolution; the current rate is the floor.
     */
    private static float target(Activity activity) {
        Display display = display(activity);
        Display.Mode current = display.getMode();
        float best = current.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes())
            if (mode.getPhysicalWidth() == current.getPhysicalWidth() &&
                    mode.getPhysicalHeight() == current.getPhysicalHeight())
                best = Math.max(best, mode.getRefreshRate());
        return best;
    }

    static void request(Activity activity, Window window) {
        if (window == null) return;
        try {
            float rate = target(activity);
            WindowManager.LayoutParams params = window.getAttributes();
            // Attributes are rewritten only when the stored rate differs by more than 0.1 Hz or a
            // mode id is pinned, avoiding needless window updates.
            if (Math.abs(params.preferredRefreshRate - rate) > .1f ||
                    params.preferredDisplayModeId != 0) {
                // A mode id of 0 leaves the choice to preferredRefreshRate.
                params.preferredDisplayModeId = 0;
                params.preferredRefreshRate = rate;
                window.setAttributes(params);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Reports the display's live rate next to the rate request would ask for, or a fixed message
     * if either lookup throws.
     */
    static String description(Activity activity) {
        try {
            return String.format(Locale.ROOT,
                    "%.0f Гц сейчас · %.0f Гц запрос",
                    display(activity).getRefreshRate(), target(activity));
        } catch (RuntimeException ignored) {
            return "частота недоступна";
        }
    }
}
