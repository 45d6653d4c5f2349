package ru.zalvono.photopriemka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A grey label with these lines of print and, if given, a Code 128 barcode under them. */
    static Bitmap label(String barcode, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFD0D0D0);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setTextSize(90);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int index = 0; index < lines.length; index++)
            canvas.drawText(lines[index], 800, 330 + index * 240, paint);
        if (barcode != null) {
            BitMatrix bars = new Code128Writer().encode(barcode, BarcodeFormat.CODE_128, 900, 200);
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, 0)) canvas.drawRect(350 + x, 880, 351 + x, 1080, paint);
        }
        return bitmap;
    }

    private MainActivity camera(Bitmap frame) throws Exception {
        MainActivity activity = Ui.open(true).get();
        Ui.frames(folder.newFolder(), frame);
        return activity;
    }

    /** Job 7: a labelled article is read and reported. */
    @Test public void labelledArticleIsRead() throws Exception {
        MainActivity activity = camera(label(null, "PART NO: 12345-ABC67"));
        File photo = Ui.shoot(activity, "agr");
        assertEquals("12345-ABC67", SmartCamera.read(activity, photo).article);
        assertEquals("Артикул: 12345-ABC67", ShadowToast.getTextOfLatestToast());
    }

    /** Job 7: of two printed candidates, the one the barcode carries wins. */
    @Test public void barcodePicksCandidate() throws Exception {
        MainActivity activity = camera(label("CD-67890", "AB-12345", "CD-67890"));
        SmartCamera.Meta meta = SmartCamera.read(activity, Ui.shoot(activity, "agr"));
        assertEquals("CD-67890", meta.article);
        assertTrue(meta.choices.containsAll(Arrays.asList("AB-12345", "CD-67890")));
    }

    /** Job 7: a dark frame opens the warning panel; keep accepts it, retake keeps the old one. */
    @Test public void darkFrameWarning() throws Exception {
        MainActivity activity = camera(Ui.plain(0xFF050505));
        File kept = Ui.shoot(activity, "agr");
        Ui.find(activity, "Слишком темно");
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                "Открыть проблемную фотографию", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView thumbnail = (ImageView) found.get(0);
        for (int wait = 0; wait < 100 && thumbnail.getDrawable() == null; wait++) {
            Thread.sleep(50);
            Ui.idle();
        }
        assertNotNull(thumbnail.getDrawable());
        Ui.tap(activity, "Оставить");
        assertTrue(SmartCamera.read(activity, kept).accepted);
        assertEquals(null, Ui.search(activity.getWindow().getDecorView(), "Слишком темно"));

        File old = Ui.shoot(activity, "agr");
        Ui.tap(activity, "Переснять");
        assertEquals(null, Ui.search(activity.getWindow().getDecorView(), "Слишком темно"));
        Ui.frames(folder.newFolder(), Ui.plain(0xFF808080));
        File fresh = Ui.shoot(activity, "agr");
        assertTrue(ShadowToast.showedToast("Новый кадр сохранён. Старый доступен в галерее."));
        assertTrue(old.isFile() && fresh.isFile());
    }
}
