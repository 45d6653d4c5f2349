/*
 * Analyzes saved photos on the device with ML Kit and stores each photo's result as JSON in
 * private preferences, keyed by the UUID in its file name, alongside a list of manually confirmed
 * articles. analyze marks a record pending and queues work on a single background thread. That
 * work decodes the bitmap, computes quality flags, runs Latin OCR and barcode scanning (and
 * Chinese OCR when needed), then finish writes the outcome. The in-memory ACTIVE set, guarded by
 * the class lock, ties a stored pending flag to work actually queued in this process. edit, accept
 * and forget change or drop records, and analysis never overwrites a manually edited article.
 */
package ru.zalvono.photopriemka;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Офлайн-анализ снимков на устройстве (ML Kit): распознавание артикула (Latin и китайский OCR, штрих-коды)
// и проверка качества. Подтверждённые вручную артикулы запоминаются локально.
final class SmartCamera {
    /**
     * Setting keys for the on/off toggles; enabled returns true for any key never set, so every
     * feature starts switched on.
     */
    static final String OCR = "ocr", QUALITY = "quality", DEFECT = "defect", SHUTTER = "shutter", HAPTIC = "haptic", SAVE = "save";
    /**
     * find() allows any prefix, so "x_<uuid>.jpg" and "x_<uuid>.jpg.pending" both yield the same
     * lowercase UUID in group 1 and share one record; uppercase hex or another extension yields no
     * key.
     */
    private static final Pattern ID = Pattern.compile("([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\.jpg(?:\\.pending)?$");
    /**
     * One worker thread with a 24-slot queue: with one task running and 24 waiting, the next
     * execute throws RejectedExecutionException, which analyze turns into a failed result; workers
     * run slightly below normal priority.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(24), r -> { Thread t = new Thread(r, "photo-analysis"); t.setPriority(Thread.NORM_PRIORITY - 1); return t; });
    /**
     * Keys whose analysis is queued or running in this process; every access holds the
     * SmartCamera.class lock, through synchronized methods or the block in analyze.
     */
    private static final Set<String> ACTIVE = new HashSet<>();

    private static SharedPreferences settings(Context c) { return c.getSharedPreferences("smart_camera", Context.MODE_PRIVATE); }
    private static SharedPreferences data(Context c) { return c.getSharedPreferences("photo_analysis", Context.MODE_PRIVATE); }

    static boolean enabled(Context c, String key) { return settings(c).getBoolean(key, true); }
    static void setEnabled(Context c, String key, boolean on) { settings(c).edit().putBoolean(key, on).apply(); }
    /**
     * Defaults to 1; the setter clamps into 0..2, so 5 is stored as 2 and -3 as 0.
     */
    static int sensitivity(Context c) { return settings(c).getInt("sensitivity", 1); }
    static void sensitivity(Context c, int v) { settings(c).edit().putInt("sensitivity", Math.max(0, Math.min(2, v))).apply(); }

    /**
     * A detached snapshot of one record; changes reach storage only when passed to write.
     */
    static final class Meta {
        String article = "";
        List<String> choices = new ArrayList<>();
        boolean defect, pending, failed, manual, accepted;
        int flags;

        /**
         * Once accepted, the photo shows no warning whatever its flags.
         */
        String warning() { return accepted ? "" : CameraAnalysis.warning(flags); }
    }

    /**
     * Returns "" for names without a UUID; callers treat that as "no record" and skip storage.
     */
    static String key(File f) {
        Matcher m = ID.matcher(f.getName());
        return m.find() ? m.group(1) : "";
    }

    /**
     * Missing or unparsable JSON yields a default Meta, and a failure partway leaves the fields
     * already filled; at most the first five choices are kept, normalized, with empties dropped.
     */
    static synchronized Meta read(Context c, File f) {
        Meta m = new Meta();
        String k = key(f);
        if (k.isEmpty()) return m;
        try {
            JSONObject o = new JSONObject(data(c).getString(k, "{}"));
            m.article = o.optString("article");
            JSONArray choices = o.optJSONArray("choices");
            if (choices != null) for (int i = 0; i < choices.length() && i < 5; i++) {
                String a = CameraAnalysis.normalizeArticle(choices.optString(i));
                if (!a.isEmpty()) m.choices.add(a);
            }
            m.defect = o.optBoolean("defect");
            // A stored pending counts only while the key is in ACTIVE; a pending record with no
            // live worker, e.g. after a process restart, is reported as failed instead.
            m.pending = o.optBoolean("pending") && ACTIVE.contains(k);
            m.failed = o.optBoolean("failed") || (o.optBoolean("pending") && !m.pending);
            m.manual = o.optBoolean("manual");
            m.accepted = o.optBoolean("accepted");
            m.flags = o.optInt("flags");
        } catch (Exception ignored) {
        }
        return m;
    }

    /**
     * Replaces the whole record rather than merging, so callers read first and change only the
     * fields they mean to.
     */
    private static void write(Context c, String k, Meta m) {
        if (k.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("article", m.article);
            o.put("choices", new JSONArray(m.choices));
            o.put("defect", m.defect);
            o.put("pending", m.pending);
            o.put("manual", m.manual);
            o.put("accepted", m.accepted);
            o.put("flags", m.flags);
            o.put("failed", m.failed);
            data(c).edit().putString(k, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    // Постоянная база подтверждённых вручную артикулов, хранится на телефоне.
    private static SharedPreferences learning(Context c) {
        return c.getSharedPreferences("confirmed_articles", Context.MODE_PRIVATE);
    }

    // Не больше 500 артикулов; порядок вставки = хронология, при переполнении удаляются самые старые.
    private static synchronized Set<String> known(Context c) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            JSONArray a = new JSONArray(learning(c).getString("list", "[]"));
            for (int i = 0; i < a.length() && i < 500; i++) {
                String v = CameraAnalysis.normalizeArticle(a.optString(i));
                if (!v.isEmpty()) out.add(v);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static synchronized void remember(Context c, String article) {
        String a = CameraAnalysis.normalizeArticle(article);
        if (a.isEmpty()) return;
        Set<String> list = known(c);
        // Without the remove, add on an existing entry would leave it at its old position.
        list.remove(a);           // переподтверждение перемещает в хвост = недавнее, иначе бы ушло первым
        list.add(a);
        // Trims from the head: 500 stored plus one new article drops the oldest one.
        while (list.size() > 500) {
            list.remove(list.iterator().next());
        }
        learning(c).edit().putString("list", new JSONArray(list).toString()).apply();
    }

    // Сброс накопленной базы подтверждённых артикулов.
    static synchronized void clearLearning(Context c) {
        learning(c).edit().clear().apply();
    }

    /**
     * Resets any earlier record for this photo, clearing article, choices, manual and accepted,
     * and keeps only the defect mark.
     */
    static synchronized void begin(Context c, File f, boolean defect) {
        Meta m = new Meta();
        m.defect = defect;
        write(c, key(f), m);
    }

    static synchronized void forget(Context c, File f) {
        String k = key(f);
        if (!k.isEmpty()) data(c).edit().remove(k).apply();
    }

    // Ручная правка: изменённый артикул помечается как ручной и запоминается.
    static synchronized void edit(Context c, File f, String article, boolean defect, boolean accepted) {
        // An unchanged article keeps the current manual flag; clearing it to empty still marks it
        // manual but remembers nothing.
        if (!f.isFile()) return;
        Meta m = read(c, f);
        String a = CameraAnalysis.normalizeArticle(article);
        if (!a.equals(m.article)) { m.manual = true; if (!a.isEmpty()) remember(c, a); }
        m.article = a;
        m.defect = defect;
        m.accepted = accepted;
        write(c, key(f), m);
    }

    // Приёмка только подтверждает текущие значения и ничего не запоминает.
    static synchronized void accept(Context c, File f) {
        String k = key(f);
        // Photos without a stored record are left untouched instead of getting a new one.
        if (k.isEmpty() || !data(c).contains(k)) return;
        Meta m = read(c, f);
        m.accepted = true;
        write(c, k, m);
    }

    /**
     * Updates only records that still exist, so a photo forgotten mid-analysis is not recreated,
     * yet ACTIVE is always cleared.
     */
    private static synchronized void finish(Context c, File f, String article, List<String> choices, int flags, boolean failed) {
        String k = key(f);
        if (data(c).contains(k)) {
            Meta m = read(c, f);
            // A manual article is never replaced, and a failed run with no article keeps the
            // previous one: failed with "" leaves "ABC" in place.
            if (!m.manual && (!failed || !article.isEmpty())) m.article = article;
            m.choices = new ArrayList<>(choices);
            m.flags = flags;
            m.pending = false;
            m.failed = failed;
            write(c, k, m);
        }
        ACTIVE.remove(k);
    }

    // Флаги качества публикуются сразу, ещё до OCR и сканирования кодов.
    private static synchronized void publishQuality(Context c, File f, int flags) {
        // Same existence check as finish, so early flags never revive a forgotten record.
        String k = key(f);
        if (!data(c).contains(k)) return;
        Meta m = read(c, f);
        m.flags = flags;
        write(c, k, m);
    }

    /**
     * Boxes become fractions of the bitmap size: left 576 on width 2304 gives 0.25; lines with no
     * box are skipped.
     */
    private static List<CameraAnalysis.Line> lines(Text text, int width, int height) {
        List<CameraAnalysis.Line> out = new ArrayList<>();
        for (Text.TextBlock b : text.getTextBlocks()) {
            for (Text.Line line : b.getLines()) {
                Rect r = line.getBoundingBox();
                if (r == null) continue;
                out.add(new CameraAnalysis.Line(line.getText(), (float) r.left / width, (float) r.top / height,
                        (float) r.width() / width, (float) r.height() / height));
            }
        }
        return out;
    }

    /**
     * Returns without calling back when both features are off, the name has no key, the photo is
     * already queued or the file is gone; otherwise the callback runs on the worker thread,
     * possibly twice, or on the caller's thread if the queue rejects the task.
     */
    static void analyze(Context context, File f, Consumer<Meta> callback) {
        Context c = context.getApplicationContext();
        boolean ocr = enabled(c, OCR), quality = enabled(c, QUALITY);
        int sensitivity = sensitivity(c);
        if (!ocr && !quality) return;
        String k = key(f);
        if (k.isEmpty()) return;
        synchronized (SmartCamera.class) {
            // Checking and adding under one lock keeps two calls for the same photo from both
            // queuing work.
            if (ACTIVE.contains(k) || !f.isFile()) return;
            Meta m = read(c, f);
            m.pending = true;
            m.failed = false;
            ACTIVE.add(k);
            write(c, k, m);
        }
        // Очередь заполнена или executor остановлен: анализ пропускается, фото помечается как неудачное.
        try { WORK.execute(() -> {
            Bitmap b = null, scaled = null;
            TextRecognizer latin = null, chinese = null;
            BarcodeScanner codes = null;
            String article = "";
            List<String> choices = Collections.emptyList();
            int flags = 0;
            boolean failed = false;
            try {
                // Для OCR нужно полное разрешение, для одной проверки качества хватит 640px.
                b = IntakeExport.decode(f, ocr ? 2304 : 640);
                // --- Дефекты: метрики считаются по уменьшенной копии, b остаётся в полном разрешении для OCR. ---
                if (quality) {
                    // Caps the longer side at 640: 2304x1728 scales by 0.278 to 640x480, while
                    // smaller images keep scale 1.
                    float scale = Math.min(1f, 640f / Math.max(b.getWidth(), b.getHeight()));
                    int tw = Math.max(1, Math.round(b.getWidth() * scale));
                    int th = Math.max(1, Math.round(b.getHeight() * scale));
                    scaled = Bitmap.createScaledBitmap(b, tw, th, true);
                    int[] px = new int[tw * th];
                    // Images under 3 pixels on either side leave flags at 0.
                    if (tw >= 3 && th >= 3) {
                        scaled.getPixels(px, 0, tw, 0, 0, tw, th);
                        flags = CameraAnalysis.quality(px, tw, th, sensitivity);
                    }
                    // Маркер дефекта сохраняется, даже если распознавание ниже упадёт.
                    if (ocr) {
                        // With OCR still to run, flags are stored and reported early; without OCR,
                        // finish stores them right after.
                        publishQuality(c, f, flags);
                        if (flags != 0) callback.accept(read(c, f));
                    }
                }

                // --- Артикул: по строкам OCR и штрих-кодам. ---
                if (ocr) {
                    latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                    InputImage in = InputImage.fromBitmap(b, 0);
                    int width = b.getWidth(), height = b.getHeight();
                    // Tasks.await blocks the worker thread until ML Kit finishes and throws on
                    // failure, which marks the run failed.
                    Text text = Tasks.await(latin.process(in));
                    List<CameraAnalysis.Line> textLines = lines(text, width, height);
                    List<CameraAnalysis.Code> codeValues = new ArrayList<>();
                    try {
                        codes = BarcodeScanning.getClient();
                        for (Barcode code : Tasks.await(codes.process(in))) {
                            String value = code.getRawValue();
                            Rect r = code.getBoundingBox();
                            // Codes with no value, longer than 300 characters or without a box are
                            // skipped.
                            if (value != null && value.length() <= 300 && r != null) {
                                codeValues.add(new CameraAnalysis.Code(value, (float) r.left / width, (float) r.top / height,
                                        (float) r.width() / width, (float) r.height() / height));
                            }
                        }
                    } catch (Exception ignored) { }  // сбой сканера: остаются уже найденные коды
                    Set<String> learned = known(c);
                    CameraAnalysis.Selection selection = CameraAnalysis.select(textLines, codeValues, learned);
                    String foundText = text.getText();
                    // Chinese OCR runs when Latin gave no article or the text contains either
                    // brand word below, compared in upper case.
                    if (selection.article.isEmpty() || foundText.toUpperCase(Locale.ROOT).contains("CHANGAN")
                            || foundText.toUpperCase(Locale.ROOT).contains("VOLKSWAGEN")) {
                        try { chinese = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build()); }
                        catch (Exception ignored) { }  // без китайской модели остаются коды и Latin
                    }
                    if (chinese != null) {
                        try {
                            Text simplified = Tasks.await(chinese.process(in));
                            textLines.addAll(lines(simplified, width, height));
                            foundText += "\n" + simplified.getText();
                            // Selection is redone over the Latin and Chinese lines together, with
                            // the same codes and learned list.
                            selection = CameraAnalysis.select(textLines, codeValues, learned);
                        } catch (Exception ignored) { }  // сбой китайского OCR: остаётся результат Latin
                    }
                    // Both stay at their empty defaults when OCR is off.
                    article = selection.article;
                    choices = selection.choices;
                    // Артикул на снимке есть, но не распознан.
                    if (quality && article.isEmpty() && (CameraAnalysis.hasArticleLabel(foundText) || !choices.isEmpty()))
                        flags |= CameraAnalysis.ARTICLE_UNCLEAR;
                }
            } catch (Exception | OutOfMemoryError e) {
                // Сбой анализа: фото помечается как неудачное.
                failed = true;
            } finally {
                // The finally block closes every client and frees bitmaps even after
                // OutOfMemoryError, and calls finish last so ACTIVE is always released.
                if (codes != null) codes.close();
                if (chinese != null) chinese.close();
                if (latin != null) latin.close();
                // scaled can be the same object as b, and this check keeps it from being recycled
                // twice.
                if (scaled != null && scaled != b) scaled.recycle();
                if (b != null) b.recycle();
                finish(c, f, article, choices, flags, failed);
            }
            // Called after finish, so the record read here already has pending cleared.
            callback.accept(read(c, f));
        }); } catch (RejectedExecutionException ignored) {
            // A rejected task gets the same bookkeeping as a failed run: ACTIVE cleared, failed
            // set, and the existing article kept because the new one is empty.
            finish(c, f, "", Collections.emptyList(), 0, true);
            callback.accept(read(c, f));
        }
    }
}
