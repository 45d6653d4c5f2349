/*
 * Robolectric tests of article reading and frame-quality checks. label() paints a synthetic label
 * bitmap, and camera() opens the activity and hands that bitmap to Ui.frames. Each test then
 * shoots a photo through Ui and reads the stored result back with SmartCamera.read. The pure rules
 * are tested directly on CameraAnalysis: select over positioned text lines, articleFromText,
 * normalizeArticle, exportEntry, quality over raw pixel arrays, and warning over flag bits. Some
 * tests wait on the pending flag or on a latch, then call Ui.idle, because the analysis result
 * arrives after the shot. Order inside a test matters: the frame and the switches are set before
 * shooting.
 */
package ru.zalvono.photopriemka;

import static org.junit.Assert.assertEquals;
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
    /**
     * Gives each test fresh folders for the frames it hands to Ui.frames; the rule deletes them
     * after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A grey label with these lines of print and, if given, a Code 128 barcode under them. */
    static Bitmap label(String barcode, String... lines) {
        // The canvas is 1600×1200. Text is centred at x 800, and line i has its baseline at 330 +
        // 240·i. Three lines therefore sit at 330, 570 and 810, above the barcode band from y 880
        // to 1080.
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
            // Only row 0 of the matrix is read, because a Code 128 column is the same from top to
            // bottom. Each dark column x is drawn as a one-pixel bar at 350 + x from y 880 to
            // 1080. A 900-wide matrix therefore spans x 350 to 1250, around the same centre 800 as
            // the text.
            BitMatrix bars = new Code128Writer().encode(barcode, BarcodeFormat.CODE_128, 900, 200);
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, 0)) canvas.drawRect(350 + x, 880, 351 + x, 1080, paint);
        }
        return bitmap;
    }

    /**
     * Opens the activity first and only then sets the frame, so every later Ui.shoot in the test
     * captures this bitmap.
     */
    private MainActivity camera(Bitmap frame) throws Exception {
        MainActivity activity = Ui.open(true).get();
        Ui.frames(folder.newFolder(), frame);
        return activity;
    }

    /** Job 7: a labelled article is read and reported. */
    @Test public void labelledArticleIsRead() throws Exception {
        // There is no barcode, so the article can only come from the printed "PART NO:" line; the
        // toast repeats what was read.
        MainActivity activity = camera(label(null, "PART NO: 12345-ABC67"));
        File photo = Ui.shoot(activity, "agr");
        assertEquals("12345-ABC67", SmartCamera.read(activity, photo).article);
        assertEquals("Артикул: 12345-ABC67", ShadowToast.getTextOfLatestToast());
    }

    /** Job 7: of two printed candidates, the one the barcode carries wins. */
    @Test public void barcodePicksCandidate() throws Exception {
        // Both printed lines look like articles, and the barcode encodes only the second. The
        // barcode decides the article, while both candidates stay in choices for the user.
        MainActivity activity = camera(label("CD-67890", "AB-12345", "CD-67890"));
        SmartCamera.Meta meta = SmartCamera.read(activity, Ui.shoot(activity, "agr"));
        assertEquals("CD-67890", meta.article);
        assertTrue(meta.choices.containsAll(Arrays.asList("AB-12345", "CD-67890")));
    }

    /** Job 9: "Повторить анализ" in the viewer reruns the analysis and the header shows it. */
    @Test public void viewerReanalyzes() throws Exception {
        MainActivity activity = camera(label(null, "PART NO: 12345-ABC67"));
        // Recognition is switched off before the shot, so the stored article is empty. It is
        // switched on again before the rerun, so only the rerun can find the article.
        SmartCamera.setEnabled(activity, SmartCamera.OCR, false);
        File photo = Ui.shoot(activity, "agr");
        assertEquals("", SmartCamera.read(activity, photo).article);
        SmartCamera.setEnabled(activity, SmartCamera.OCR, true);
        // Path to the rerun: gallery, first cell, the article and marks panel, then the rerun
        // button.
        Ui.tap(activity, "Просмотр");
        Ui.cell(0);
        Ui.tap(activity, "Артикул и отметки");
        Ui.tap(activity, "Повторить анализ");
        // Polls for up to 600 × 50 ms = 30 s while the photo is pending. The extra 100 ms and
        // Ui.idle give the finished result time to reach the header before find looks for it.
        for (int wait = 0; wait < 600 && SmartCamera.read(activity, photo).pending; wait++)
            Thread.sleep(50);
        Thread.sleep(100);
        Ui.idle();
        Ui.find(activity, "Артикул: 12345-ABC67");
    }

    /** Job 7: a dark frame opens the warning panel; keep accepts it, retake keeps the old one. */
    @Test public void darkFrameWarning() throws Exception {
        // A flat near-black frame, which the quality check is expected to flag as dark.
        MainActivity activity = camera(Ui.plain(0xFF050505));
        File kept = Ui.shoot(activity, "agr");
        Ui.find(activity, "Слишком темно");
        ArrayList<View> found = new ArrayList<>();
        // The thumbnail is found by its content description rather than by visible text. Its
        // drawable arrives later, so the test polls up to 100 × 50 ms before asserting it.
        activity.getWindow().getDecorView().findViewsWithText(found,
                "Открыть проблемную фотографию", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView thumbnail = (ImageView) found.get(0);
        for (int wait = 0; wait < 100 && thumbnail.getDrawable() == null; wait++) {
            Thread.sleep(50);
            Ui.idle();
        }
        assertNotNull(thumbnail.getDrawable());
        // Keeping the frame marks the photo accepted and closes the warning panel.
        Ui.tap(activity, "Оставить");
        assertTrue(SmartCamera.read(activity, kept).accepted);
        assertEquals(null, Ui.search(activity.getWindow().getDecorView(), "Слишком темно"));

        // A second dark shot reopens the panel; retaking closes it. After the frame is switched to
        // mid grey, the next shot is saved beside the old one, and both files remain.
        File old = Ui.shoot(activity, "agr");
        Ui.tap(activity, "Переснять");
        assertEquals(null, Ui.search(activity.getWindow().getDecorView(), "Слишком темно"));
        Ui.frames(folder.newFolder(), Ui.plain(0xFF808080));
        File fresh = Ui.shoot(activity, "agr");
        assertTrue(ShadowToast.showedToast("Новый кадр сохранён. Старый доступен в галерее."));
        assertTrue(old.isFile() && fresh.isFile());
    }

    /**
     * Every test line shares the values .3, .4 and .06, so lines differ only in text and in the
     * given vertical position y.
     */
    private static CameraAnalysis.Line line(String text, float y) {
        return new CameraAnalysis.Line(text, .3f, y, .4f, .06f);
    }

    /**
     * Runs select with no barcode values and the given known articles as a set, and returns only
     * the chosen article; an empty string means no choice.
     */
    private static String select(List<CameraAnalysis.Line> lines, String... known) {
        return CameraAnalysis.select(lines, Collections.emptyList(),
                new java.util.HashSet<>(Arrays.asList(known))).article;
    }

    /** Labels win, two labels give nothing, scores need 5.5 and a lead, NEG fields and brands gate. */
    @Test public void selectionRules() {
        // A labelled line wins over an unlabelled candidate lower on the label.
        assertEquals("AB-123456", select(Arrays.asList(line("PART NO: AB-123456", .1f),
                line("XY-99999", .47f))));
        // Two different labelled values conflict, so nothing is chosen.
        assertEquals("", select(Arrays.asList(line("P/N: AB-123456", .1f),
                line("SKU: CD-654321", .3f))));
        assertEquals("AB-1234", CameraAnalysis.articleFromText("AB-1234"));
        // Two candidate lines in plain text also give no article.
        assertEquals("", CameraAnalysis.articleFromText("AB-1234\nCD-5678"));
        // Both lines are candidates, and the one in the known set is chosen.
        assertEquals("CD-5678", select(Arrays.asList(line("AB-1234", .1f), line("CD-5678", .47f)),
                "CD-5678"));
        // A LOT line above the candidate blocks it, while an origin line such as MADE IN CHINA
        // does not.
        assertEquals("", select(Arrays.asList(line("LOT", .4f), line("XY-12345", .47f))));
        assertEquals("XY-12345", select(Arrays.asList(line("MADE IN CHINA", .4f), line("XY-12345", .47f))));
        assertEquals("", CameraAnalysis.articleFromText("QTY 12-345"));
        // After the brand line CHANGAN, AB-1234 is rejected while S101012-0100 is accepted.
        assertEquals("", CameraAnalysis.articleFromText("CHANGAN\nAB-1234"));
        assertEquals("S101012-0100", CameraAnalysis.articleFromText("CHANGAN\nS101012-0100"));
        // An all-digit value off a label counts only where the caller allows numeric articles.
        List<CameraAnalysis.Line> numeric = Arrays.asList(line("4512345", .47f));
        assertEquals("", select(numeric));
        // The fourth argument true is what lets the all-digit 4512345 through.
        assertEquals("4512345", CameraAnalysis.select(numeric, Collections.emptyList(),
                Collections.emptySet(), true).article);
    }

    @Test public void articleSpellingAndEntries() {
        // Examples: letters are upper-cased, "s10 123 456" loses its spaces, " 12 / 34 " becomes
        // 12-34, and "ABC." yields nothing. In exportEntry, an article that does not normalize
        // leaves the plain name. The defect flag moves the entry under Повреждения/ and appends
        // the normalized article X-1 and _DEFECT.
        assertEquals("S10123456", CameraAnalysis.normalizeArticle("s10 123 456"));
        assertEquals("12-34", CameraAnalysis.normalizeArticle(" 12 / 34 "));
        assertEquals("", CameraAnalysis.normalizeArticle("ABC."));
        assertEquals("a_01.jpg", CameraAnalysis.exportEntry("a_01", "abc.", false));
        assertEquals("Повреждения/a_01_X-1_DEFECT.jpg", CameraAnalysis.exportEntry("a_01", "x 1", true));
    }

    /**
     * Builds a 200×64 grid of opaque grey ARGB pixels, putting gray(x, y) into all three channels.
     * Values must stay within 0..255 or they spill into the next channel. The largest one used
     * here is 199 + 2 = 201.
     */
    private static int quality(int level, java.util.function.IntBinaryOperator gray) {
        int[] pixels = new int[200 * 64];
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 200; x++) {
                int value = gray.applyAsInt(x, y);
                pixels[y * 200 + x] = 0xFF000000 | value << 16 | value << 8 | value;
            }
        return CameraAnalysis.quality(pixels, 200, 64, level);
    }

    /** Darkness, overexposure and low detail follow the sensitivity; the warning texts follow the flags. */
    @Test public void qualityFlags() {
        // At every sensitivity level 0 to 2, a flat 8 is dark and a flat 255 is overexposed. A
        // 0..199 ramp with two-level checker grain passes with no flags.
        for (int level = 0; level < 3; level++) {
            assertEquals(CameraAnalysis.DARK, quality(level, (x, y) -> 8));
            assertEquals(CameraAnalysis.OVEREXPOSED, quality(level, (x, y) -> 255));
            assertEquals(0, quality(level, (x, y) -> x + 2 * ((x + y) % 2)));
        }
        // Half black, half 60: dark only at the high level.
        assertEquals(0, quality(1, (x, y) -> x % 2 * 60));
        assertEquals(CameraAnalysis.DARK, quality(2, (x, y) -> x % 2 * 60));
        // A smooth ramp with one-level grain: soft only at the high level.
        assertEquals(0, quality(1, (x, y) -> x + (x + y) % 2));
        assertEquals(CameraAnalysis.LOW_DETAIL, quality(2, (x, y) -> x + (x + y) % 2));
        // No flags give an empty text. Several flags are joined with " · " in the order dark,
        // detail, article.
        assertEquals("", CameraAnalysis.warning(0));
        assertEquals("Слишком темно · Проверь резкость · Артикул не определён",
                CameraAnalysis.warning(CameraAnalysis.DARK | CameraAnalysis.LOW_DETAIL
                        | CameraAnalysis.ARTICLE_UNCLEAR));
    }

    /** A manual article survives a later analysis; learned articles keep the newest 500. */
    @Test public void manualAndLearnedArticles() throws Exception {
        // The manual article is stored before the analysis runs. Its upper-cased MAN-1 must still
        // be there after analysis completes.
        MainActivity activity = camera(label(null, "PART NO: 12345-ABC67"));
        File photo = Ui.shoot(activity, "agr");
        SmartCamera.edit(activity, photo, "man-1", false, false);
        // The latch opens on the first callback that is no longer pending. The await result is not
        // checked, so a 30 s timeout surfaces as the assertion failure below.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        SmartCamera.analyze(activity, photo, meta -> { if (!meta.pending) done.countDown(); });
        done.await(30, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("MAN-1", SmartCamera.read(activity, photo).article);

        // Remembers A-0 through A-500, 501 values, and then A-1 again. The list keeps 500 entries
        // with A-2 first and the repeated A-1 last. A-0 has dropped out, and a repeat moves to the
        // newest end instead of appearing twice.
        for (int index = 0; index <= 500; index++) SmartCamera.remember(activity, "A-" + index);
        SmartCamera.remember(activity, "A-1");
        JSONArray list = new JSONArray(activity.getSharedPreferences("confirmed_articles", 0)
                .getString("list", "[]"));
        assertEquals(500, list.length());
        assertEquals("A-2", list.getString(0));
        assertEquals("A-1", list.getString(499));
    }
}
