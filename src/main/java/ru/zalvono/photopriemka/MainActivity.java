/*
 * Builds the whole single-screen app in code: a supplier chip strip, a CameraX preview with pinch
 * zoom and tap-to-focus, capture controls, a photo-warning overlay, a panel for the sessions,
 * archives and settings tabs, and a bottom tab bar. Switching tabs runs openTab, then applyTab,
 * then refresh, and finally starts or stops the camera. startCamera and stopCamera share
 * cameraEpoch so that late CameraX callbacks from an abandoned start are ignored, and a watchdog
 * restarts a stalled preview twice before it offers a retry button. take() saves a frame into
 * PhotoStore and hands it to SmartCamera analysis, whose result comes back through showAnalysis.
 * Export runs on its own thread and publishes progress through static IntakeExport fields, which
 * the monitor runnable polls; busy and IntakeExport.running block tab changes, capture and
 * management actions.
 */
package ru.zalvono.photopriemka;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

public final class MainActivity extends ComponentActivity {

    /** Цвета темы по умолчанию. */
    int BG = 0xFF0C111C, PANEL = 0xFF171E2A, CHIP = 0xFF222B39,
        FG = 0xFFE5EDF3, MUTED = 0xFFAAB8C4;
    /**
     * Read from the "appearance" preferences before super.onCreate so that setTheme is applied
     * before the window is created.
     */
    boolean winter;

    /**
     * These values also index tabs[] and the title array in applyTab. onCreate clamps a restored
     * value into this range.
     */
    static final int TAB_CAMERA = 0, TAB_SESSIONS = 1, TAB_ARCHIVE = 2,
            TAB_MANAGE = 3;
    private int tab;

    private ProcessCameraProvider provider;
    private Camera camera;
    private Preview preview;
    private ImageCapture capture;
    /**
     * An earlier photo the user chose to retake. take() consumes it, and onError puts it back if
     * the capture failed while the same supplier is still selected.
     */
    private File retakeFile;
    /**
     * True only while PreviewView reports STREAMING. It gates the shutter, and its absence arms
     * the watchdog.
     */
    private boolean streaming;
    /**
     * starting blocks a second startCamera while the provider future is pending. resumed is true
     * between onResume and onStop.
     */
    private boolean torch, starting, resumed;
    /**
     * Incremented by every stop and every start. Async listeners compare the epoch they captured
     * with this value and drop results that belong to an abandoned start.
     */
    private int cameraEpoch;
    /**
     * Number of watchdog restarts since the last successful stream. checkCamera gives up after
     * two.
     */
    private int retries;
    /** The last camera error, shown in the status while the retry button is up. */
    private String cameraError;

    /**
     * Set from the start of a capture until its save or error callback. While set it blocks tab
     * changes, camera teardown, export and management screens.
     */
    private boolean busy;
    private boolean defectMode;

    /**
     * Index into PhotoStore.IDS and NAMES. Every assignment keeps it in range, so the array
     * lookups elsewhere are never guarded.
     */
    private int selected;
    int accent, ink;

    private PhotoStore store;

    private LinearLayout root, chips, sessionPanel;
    private FrameLayout previewFrame;
    private PreviewView finder;
    private ScrollView sessionsScroll;
    private TextView status, shutter, flash, review, zoom, defectButton, screenTitle, cameraRetry, nav;
    private WinterBackdrop winterBackdrop;
    private View supplierLabel, supplierScroll;
    private LinearLayout cameraControls;
    private ProgressBar exportBar;
    private final TextView[] tabs = new TextView[4];
    /**
     * Mirrors tab != TAB_CAMERA. applyTab keeps it in step, and take() and the shutter state read
     * it.
     */
    private boolean showSessions;
    private LinearLayout analysisPanel;
    private TextView analysisText, analysisCount;
    /**
     * Supplier id of the photo shown in the warning panel. The retake action requires it to equal
     * the selected supplier.
     */
    private String warningSupplier;
    private ScaleGestureDetector scale;
    /**
     * Runs the export monitor on the main thread, so the monitor can touch views directly.
     */
    private final Handler exportUi = new Handler(Looper.getMainLooper());


    /**
     * Carries only the camera watchdog; onDestroy clears everything queued on it.
     */
    private final Handler cameraUi = new Handler(Looper.getMainLooper());
    private final Runnable watchdog = () -> checkCamera();
    private ImageView warningPreview;
    /**
     * Bitmap shown in the warning preview. setWarningBitmap owns it and recycles it when it is
     * replaced.
     */
    private Bitmap warningBitmap;
    /**
     * Keys of photos whose warning the user deferred by choosing retake. showAnalysis never
     * reopens the panel for these.
     */
    private final Set<String> deferredWarnings = new HashSet<>();

    /**
     * Bumped by each thumbnail load and by clearWarning. A decoded thumbnail is applied only if
     * the number has not changed meanwhile.
     */
    private int warningGeneration;

    /**
     * Photo whose warning is currently shown. A null value means the panel is hidden.
     */
    private File warningFile;

    /** Текущее содержимое строки чипов и выбранный поставщик. */
    private String chipSignature = "";
    /**
     * The starting value of -1 never equals a valid index, so the first refreshSupplierChips
     * always styles the chips and scrolls to the selected one.
     */
    private int chipSelection = -1;

    /** Декодирование миниатюры проблемной фотографии вне потока интерфейса. */
    private final ThreadPoolExecutor warningDecoder = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            runnable -> new Thread(runnable, "warning-thumbnail"),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /** Миниатюра уезжает в зону просмотра, не мешая захвату следующего кадра. */
    private final ThreadPoolExecutor thumbnails = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            runnable -> new Thread(runnable, "capture-thumbnail"),
            new ThreadPoolExecutor.DiscardPolicy());

    /** Выбор системной папки для архивов. */
    private final ActivityResultLauncher<Intent> archivePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled picker, or a result without a tree URI, changes nothing.
        if (result.getResultCode() != RESULT_OK || result.getData() == null
                || result.getData().getData() == null) return;
        try {
            Intent data = result.getData();
            // The grant flags from the result intent are passed on. Any failure becomes a toast
            // showing the exception message.
            ArchiveDestination.choose(
                    this, data.getData(), data.getFlags());
            refresh();
            message("Папка архивов сохранена");
        } catch (Exception error) {
            message("Не удалось выбрать папку: " + error.getMessage());
        }
    });

    private final ActivityResultLauncher<String> permission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
        // A fresh grant resets the retry counter before it starts the camera. A denial shows the
        // on-preview retry button instead.
        if (granted) {
            retries = 0;
            startCamera();
        } else {
            showCameraError("Нет доступа к камере");
            message("Разреши доступ к камере в настройках Android");
        }
    });

    // ==================================================== построение

    @Override public void onCreate(Bundle state) {
        // Read before super.onCreate because setTheme must come before the window is created.
        winter = getSharedPreferences("appearance", MODE_PRIVATE)
                .getBoolean("winter", false);
        if (winter) setTheme(R.style.WinterTheme);
        super.onCreate(state);
        accent = getColor(R.color.accent);
        ink = getColor(R.color.on_accent);
        // The winter palette replaces the resource accent colours as well as the base colours.
        if (winter) {
            BG = 0xFF091522;
            PANEL = 0xE0203B4E;
            CHIP = 0xFF29495B;
            FG = 0xFFEDF8FF;
            MUTED = 0xFFB0CADB;
            accent = 0xFFC2E6F8;
            ink = 0xFF163245;
        }
        // The restored tab is clamped; a saved 7 becomes TAB_MANAGE and a saved -1 becomes
        // TAB_CAMERA.
        tab = state == null ? TAB_CAMERA
                : Math.max(TAB_CAMERA, Math.min(TAB_MANAGE,
                        state.getInt("tab", TAB_CAMERA)));
        showSessions = tab != TAB_CAMERA;
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        DisplayRate.request(this, getWindow());
        store = new PhotoStore(this);
        // The legacy index is clamped first and kept as a fallback. If the stored id is still
        // present, its current index wins, so a reordered list keeps the same supplier; indexOf
        // returns -1 for an unknown or empty id, and the index stays.
        selected = Math.max(0, Math.min(PhotoStore.IDS.length - 1,
                getPreferences(MODE_PRIVATE).getInt("supplier", 0)));
        // Идентичность важнее позиции: старый индекс остаётся запасным
        // вариантом.
        String favoriteId = getPreferences(MODE_PRIVATE)
                .getString("supplier_id", "");
        int favorite = Arrays.asList(PhotoStore.IDS)
                .indexOf(favoriteId);
        if (favorite >= 0) selected = favorite;
        // Counts unfinished files restored from the store and from an interrupted export. A
        // positive total produces a single toast after the screen is built.
        int recovered = 0;
        try {
            // Во время активного экспорта восстановление не запускается.
            if (!IntakeExport.running) {
                recovered = store.recover();
                recovered += IntakeExport.recover(this, store);
            }
        } catch (RuntimeException error) {
            message("Не удалось открыть хранилище");
        }
        build();
        // The static running flag can outlive a recreated activity, so this instance resumes
        // polling an export that is already running.
        if (IntakeExport.running) exportUi.post(monitor);
        if (recovered > 0)
            message("Есть незавершённые файлы: сохранены для восстановления");
        // Only the camera tab needs the permission at startup; openTab asks for it later when the
        // camera tab is opened.
        if (tab == TAB_CAMERA &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
            permission.launch(Manifest.permission.CAMERA);
    }

    private void build() {
        // The backdrop and the root column are stacked in one FrameLayout. animateThumbnail later
        // reaches the same frame through root.getParent() to overlay its flying view.
        FrameLayout app = new FrameLayout(this);
        app.setBackgroundColor(BG);
        View backdrop;
        if (winter) {
            backdrop = winterBackdrop = new WinterBackdrop(this);
        } else {
            backdrop = new AmbientBackdrop(this);
        }
        app.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The order of root's children is the screen order: header, supplier label, chip strip,
        // preview, sessions scroll, status, controls, defect toggle, export bar, navigation.
        root = col();
        root.setPadding(dp(14), dp(10), dp(14), dp(6));
        app.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(app);

        LinearLayout header = col();
        screenTitle = text("Фотоприёмка", 27, FG, true);
        add(header, screenTitle, 0);
        add(root, header, 0);

        supplierLabel = text("ПОСТАВЩИК", 11, MUTED, true);
        add(root, supplierLabel, 8);
        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        horizontal.setHorizontalScrollBarEnabled(false);
        horizontal.setClipToPadding(false);
        horizontal.setFillViewport(false);
        chips = row();
        horizontal.addView(chips, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        supplierScroll = horizontal;
        add(root, horizontal, 6);

        previewFrame = new FrameLayout(this);
        // The rounded black shape and setClipToOutline clip the preview and its overlays to
        // rounded corners.
        previewFrame.setBackground(shape(0xFF000000, 18));
        previewFrame.setClipToOutline(true);
        finder = new PreviewView(this);
        // COMPATIBLE mode renders through a TextureView; FIT_CENTER shows the whole sensor frame,
        // letterboxed.
        finder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        finder.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        previewFrame.addView(finder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        zoom = text("1×", 13, 0xFFFFFFFF, true);
        pad(zoom, 10);
        zoom.setBackground(shape(0x99000000, 10));
        FrameLayout.LayoutParams zp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        zp.setMargins(0, 0, dp(10), dp(10));
        previewFrame.addView(zoom, zp);

        // Drops any half-started camera and resets the retry budget before starting again, or asks
        // for permission when it is missing.
        cameraRetry = button("Перезапустить камеру", CHIP, FG, () -> {
            retries = 0;
            stopCamera();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) startCamera();
            else permission.launch(Manifest.permission.CAMERA);
        });
        FrameLayout.LayoutParams retryLayout = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        previewFrame.addView(cameraRetry, retryLayout);
        cameraRetry.setVisibility(View.GONE);
        // Stream states are ignored off the camera tab, while paused, or while no capture is
        // bound, so the transitions caused by stopCamera do not arm the watchdog. STREAMING
        // cancels the watchdog and the retry count; any other state re-arms it.
        finder.getPreviewStreamState().observe(this, state -> {
            if (tab != TAB_CAMERA || !resumed || capture == null) return;
            streaming = state == PreviewView.StreamState.STREAMING;
            if (streaming) {
                cameraUi.removeCallbacks(watchdog);
                retries = 0;
                cameraRetry.setVisibility(View.GONE);
            } else {
                scheduleWatchdog();
            }
            refresh();
        });

        // The preview and the sessions scroll both take height 0 with weight 1. applyTab shows
        // exactly one of them, and that one fills the remaining height.
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        pl.topMargin = dp(8); root.addView(previewFrame, pl);

        sessionPanel = col();
        sessionsScroll = new ScrollView(this);
        sessionsScroll.setVerticalScrollBarEnabled(false);
        sessionsScroll.addView(sessionPanel);
        root.addView(sessionsScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        status = text("Запуск камеры…", 12, MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        add(root, status, 6);

        cameraControls = row();
        flash = button("Свет", CHIP, FG, this::toggleTorch);
        shutter = button("●  Снимок", accent, ink, this::take);
        review = button("Просмотр", CHIP, FG, () -> showPhotos(selected));
        // Вес равный, минимум 48dp гарантируют большую цель касания.
        equal(cameraControls, flash); equal(cameraControls, shutter); equal(cameraControls, review);
        for (TextView control : new TextView[] {flash, shutter, review}) {
            control.setPadding(dp(6), dp(10), dp(6), dp(10));
            control.setTextSize(14);
            control.setMaxLines(2);
        }
        add(root, cameraControls, 6);
        // Only flips the flag and restyles the buttons; take() reads the mode when the next frame
        // is captured.
        defectButton = button("Обычная съёмка", CHIP, FG, () -> {
            defectMode = !defectMode;
            paintDefect();
        });
        defectButton.setTextSize(13);
        defectButton.setPadding(dp(10), dp(7), dp(10), dp(7));
        add(root, defectButton, 4);
        // Must run after previewFrame exists, because the warning panel is added into it as an
        // overlay.
        buildWarningPanel();

        exportBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        exportBar.setProgressTintList(ColorStateList.valueOf(accent));
        add(root, exportBar, 5);
        exportBar.setVisibility(View.GONE);

        buildNav();
        // Sets the initial visibility without animation, because the views are not on screen yet.
        applyTab(false);

        scale = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Multiplies the current zoom ratio by the gesture's scale factor and clamps the
            // result. For example, ratio 2.0 and factor 1.1 with a maximum of 8 gives 2.2. It
            // returns false while no zoom state is available.
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (camera == null) return false;
                ZoomState state = camera.getCameraInfo().getZoomState()
                        .getValue();
                if (state == null) return false;
                float ratio = Math.max(state.getMinZoomRatio(),
                        Math.min(state.getMaxZoomRatio(), state.getZoomRatio()
                                * detector.getScaleFactor()));
                camera.getCameraControl().setZoomRatio(ratio);
                return true;
            }
        });
        // Every event goes to the scale detector first. Only a single-finger lift with no pinch in
        // progress becomes tap-to-focus at that point. Returning true keeps the whole gesture
        // stream coming to this listener.
        finder.setOnTouchListener((view, event) -> {
            scale.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getPointerCount() == 1
                    && !scale.isInProgress() && camera != null) {
                MeteringPoint point = finder.getMeteringPointFactory()
                        .createPoint(event.getX(), event.getY());
                camera.getCameraControl().startFocusAndMetering(
                        new FocusMeteringAction.Builder(point).build());
                if (SmartCamera.enabled(this, SmartCamera.HAPTIC))
                    finder.performHapticFeedback(
                            HapticFeedbackConstants.CLOCK_TICK);
                // Reports the tap as a click so accessibility services see it.
                view.performClick();
            }
            return true;
        });
        refresh();
    }

    /** Обновляет состояние экрана под текущую вкладку. */
    void refresh() {
        // Chips are refreshed first so their counts and selection match what the rest of refresh
        // shows.
        refreshSupplierChips();
        // The warning panel closes when its photo was deleted or its stored metadata no longer
        // carries a warning, for example after it was handled in the gallery.
        if (warningFile != null
                && (!warningFile.isFile()
                || SmartCamera.read(this, warningFile).warning().isEmpty()))
            clearWarning();

        // These are the same conditions that take() checks, so the button state and the action
        // agree.
        shutter.setEnabled(capture != null && streaming && !busy
                && !showSessions && !IntakeExport.running
                && !IntakeExport.blocked(store, PhotoStore.IDS[selected]));
        shutter.setAlpha(shutter.isEnabled() ? 1f : .5f);
        review.setEnabled(canManage() && store.count(PhotoStore.IDS[selected]) > 0);
        review.setAlpha(review.isEnabled() ? 1f : .5f);
        // Export progress takes priority. During a capture the "saving" text set by take() is left
        // alone; otherwise the status shows the camera error, the camera state or the selected
        // supplier's photo count.
        if (IntakeExport.running) status.setText(IntakeExport.progress);
        else if (!busy)
            status.setText(!streaming ? (cameraRetry.getVisibility() == View.VISIBLE
                    ? cameraError : "Камера запускается…")
                    : PhotoStore.NAMES[selected] + " · "
                            + store.count(PhotoStore.IDS[selected])
                            + " фото · оригиналы");
        updateProgress();
        for (int index = 0; index < tabs.length; index++) {
            int color = index == tab ? ink : MUTED;
            tabs[index].setTextColor(color);
            tabs[index].setCompoundDrawableTintList(ColorStateList.valueOf(color));
            tabs[index].setBackground(shape(index == tab ? accent : 0, 14));
            tabs[index].setSelected(index == tab);
        }
        // The camera tab needs no panel content, only the defect styling. The archives and
        // settings tabs are redrawn by a new ManagementUi each time, and only while management is
        // allowed.
        if (tab == TAB_CAMERA) {
            paintDefect();
            return;
        }
        if (tab == TAB_ARCHIVE) {
            if (canManage()) new ManagementUi(this, store).archives(sessionPanel);
            return;
        }
        if (tab == TAB_MANAGE) {
            if (canManage()) new ManagementUi(this, store).manage(sessionPanel);
            return;
        }
        // The sessions tab rebuilds every card from scratch on each refresh.
        sessionPanel.removeAllViews();
        // active counts suppliers that have at least one photo, and total sums all photos; counts
        // 3, 0 and 5 give 2 suppliers and 8 photos.
        int active = 0, total = 0;
        for (String id : PhotoStore.IDS) {
            int count = store.count(id);
            total += count;
            if (count > 0) active++;
        }
        add(sessionPanel, text("АКТИВНО · " + active + " ПОСТ. · " + total + " ФОТО",
                12, MUTED, true), 12);
        // Passes every supplier index; exportDialog itself drops the empty and blocked ones.
        TextView all = button("Завершить все приёмки", accent, ink, () ->
                exportDialog(IntStream.range(0, PhotoStore.IDS.length).toArray()));
        // The "finish all" button is enabled only if at least one supplier has photos and is not
        // blocked by an unfinished export.
        boolean hasReadySupplier = false;
        for (String id : PhotoStore.IDS)
            hasReadySupplier |= store.count(id) > 0
                    && !IntakeExport.blocked(store, id);
        all.setEnabled(hasReadySupplier && !busy && !IntakeExport.running);
        all.setAlpha(all.isEnabled() ? 1f : .45f);
        add(sessionPanel, all, 8);
        for (int index = 0; index < PhotoStore.IDS.length; index++) {
            LinearLayout card = col();
            pad(card, 16);
            card.setBackground(shape(PANEL, 16));
            add(card, text(PhotoStore.NAMES[index], 20, FG, true), 0);
            // Decimal megabytes with one digit; Locale.ROOT keeps a dot separator, so 3,210,000
            // bytes shows as "3.2 МБ".
            add(card, text(store.count(PhotoStore.IDS[index]) + " фото · "
                    + String.format(Locale.ROOT, "%.1f МБ",
                    store.bytes(PhotoStore.IDS[index]) / 1_000_000.0), 13, MUTED, false), 8);
            // A final copy of the loop index, for the lambdas below.
            int ordinal = index;
            TextView photos = button("Смотреть снимки", CHIP, FG, () -> showPhotos(ordinal));
            photos.setEnabled(canManage() && store.count(PhotoStore.IDS[index]) > 0
                    && !IntakeExport.blocked(store, PhotoStore.IDS[index]));
            photos.setAlpha(photos.isEnabled() ? 1f : .45f);
            add(card, photos, 12);
            TextView zip = button("Завершить · ZIP", accent, ink,
                    () -> exportDialog(new int[] {ordinal}));
            zip.setEnabled(!busy && !IntakeExport.running
                    && store.count(PhotoStore.IDS[index]) > 0
                    && !IntakeExport.blocked(store, PhotoStore.IDS[index]));
            zip.setAlpha(zip.isEnabled() ? 1f : .45f);
            add(card, zip, 8);
            add(sessionPanel, card, 12);
        }
    }

    /**
     * Строка чипов пересобирается только при смене набора поставщиков,
     * их счётчиков или выбранной ячейки; прокрутка при этом сохраняется
     * или подводится к выбранному чипу.
     */
    private void refreshSupplierChips() {
        // The signature concatenates id, name and count for each supplier, so any rename, reorder
        // or count change alters it; a supplier with 3 photos contributes "id:name:3;".
        StringBuilder next = new StringBuilder();
        for (int index = 0; index < PhotoStore.IDS.length; index++)
            next.append(PhotoStore.IDS[index]).append(':')
                    .append(PhotoStore.NAMES[index]).append(':')
                    .append(store.count(PhotoStore.IDS[index])).append(';');
        // A rebuild is also forced when the number of chips no longer matches the supplier list.
        boolean rebuild = !next.toString().equals(chipSignature)
                || chips.getChildCount() != PhotoStore.IDS.length;
        boolean select = chipSelection != selected;
        if (!rebuild && !select) return;
        HorizontalScrollView strip = (HorizontalScrollView) supplierScroll;
        // The scroll offset is captured before the chips are removed, so it can be restored once
        // the new row is laid out.
        int position = strip.getScrollX();
        if (rebuild) {
            chips.removeAllViews();
            for (int index = 0; index < PhotoStore.IDS.length; index++) {
                int ordinal = index;
                TextView chip = button(PhotoStore.NAMES[index] + " · "
                        + store.count(PhotoStore.IDS[index]), CHIP, FG, () -> {
                    // Switching supplier drops the retake target and the warning, because both
                    // belong to the previous supplier.
                    if (selected != ordinal) {
                        retakeFile = null;
                        clearWarning();
                    }
                    selected = ordinal; rememberSupplier(); refresh();
                });
                chip.setSingleLine(true);
                chip.setMaxWidth(dp(230));
                chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setTextSize(14);
                chip.setPadding(dp(14), dp(10), dp(14), dp(10));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        WRAP_CONTENT, dp(48));
                // The last chip has no right margin, so the row ends flush.
                layout.rightMargin =
                        index == PhotoStore.IDS.length - 1 ? 0 : dp(8);
                chips.addView(chip, layout);
            }
            chipSignature = next.toString();
        }
        // Colours are reapplied to every chip whenever the row or the selection changes.
        for (int index = 0; index < chips.getChildCount(); index++) {
            TextView chip = (TextView) chips.getChildAt(index);
            chip.setTextColor(index == selected ? ink : FG);
            chip.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                    shape(index == selected ? accent : CHIP, 14), null));
            chip.setSelected(index == selected);
        }
        chipSelection = selected;
        // Posted so the chips have been laid out and getLeft/getRight are valid; the activity may
        // be gone by then. The reveal scrolls as little as possible: with a 400 px strip at scroll
        // 0 and a chip spanning 380 to 520, it scrolls to 120. After a pure rebuild, the old
        // offset is restored.
        strip.post(() -> {
            if (isDestroyed()) return;
            if (select && selected < chips.getChildCount()) {
                View active = chips.getChildAt(selected);
                int left = active.getLeft(), right = active.getRight();
                int visibleLeft = strip.getScrollX();
                if (left < visibleLeft) strip.smoothScrollTo(left, 0);
                else if (right > visibleLeft + strip.getWidth()) {
                    strip.smoothScrollTo(right - strip.getWidth(), 0);
                }
            } else if (rebuild) {
                strip.scrollTo(position, 0);
            }
        });
    }

    void chooseArchiveFolder() {
        if (!canManage()) return;
        new SheetDialog.Builder(this).setTitle("Папка архивов")
                .setMessage(ArchiveDestination.label(this))
                .setItems(new String[] {
                        "Выбрать папку…",
                        "По умолчанию · Download/Фотоприёмка"}, (dialog, index) -> {
            // Item 1 resets to the default folder. Item 0 opens the system tree picker with
            // persistable prefix read and write grants, and archivePicker handles the result.
            if (index == 1) {
                ArchiveDestination.reset(this);
                refresh();
            } else {
                Intent request = new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE);
                request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // Launching throws when no system component handles the tree intent, and that case
                // becomes a toast.
                try {
                    archivePicker.launch(request);
                } catch (RuntimeException error) {
                    message("Системный выбор папки недоступен");
                }
            }
        }).setNegativeButton("Отмена", null).show();
    }

    private void updateProgress() {
        if (IntakeExport.running) status.setText(IntakeExport.progress);
        // Status stays visible on the camera tab, and on any tab while an export runs.
        status.setVisibility(tab == TAB_CAMERA || IntakeExport.running
                ? View.VISIBLE : View.GONE);
        exportBar.setVisibility(IntakeExport.running ? View.VISIBLE : View.GONE);
        // The maximum is never below 1, so a zero total still gives a valid bar. The progress
        // change animates only when system animations are enabled.
        exportBar.setMax(Math.max(1, IntakeExport.totalPhotos));
        exportBar.setProgress(IntakeExport.processedPhotos,
                ValueAnimator.areAnimatorsEnabled());
    }

    private void buildNav() {
        LinearLayout nav = row();
        pad(nav, 4);
        nav.setBackground(shape(winter ? 0xFF152C3E : PANEL, 20));
        String[] labels = {"Камера", "Приёмки", "Архивы", "Настройки"};
        int[] icons = {R.drawable.nav_camera, R.drawable.nav_package,
                R.drawable.nav_archive, R.drawable.nav_settings};
        for (int index = 0; index < 4; index++) {
            TextView tab = text(labels[index], 10, MUTED, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(8), 0, dp(7));
            tab.setMinHeight(dp(54));
            tab.setCompoundDrawablePadding(dp(4));
            // mutate() gives each tab its own drawable state, so tinting one icon in refresh does
            // not tint the others.
            Drawable drawable = getDrawable(icons[index]).mutate();
            drawable.setBounds(0, 0, dp(22), dp(22));
            tab.setCompoundDrawables(null, drawable, null, null);
            int tabIndex = index;
            tab.setOnClickListener(view -> openTab(tabIndex));
            tab.setContentDescription(labels[index]);
            tab.setFocusable(true);
            tabs[index] = tab;
            nav.addView(tab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        add(root, nav, 6);
    }

    private void openTab(int next) {
        // Reopening the current tab does nothing. A capture in progress blocks every switch, so
        // busy is never left set on another tab.
        if (tab == next) return;
        if (busy) { message("Снимок ещё сохраняется"); return; }
        // Пока идёт ZIP, вкладки архивов и настроек недоступны.
        if (IntakeExport.running && next > TAB_SESSIONS) {
            message("Идёт обработка");
            return;
        }
        // The tab state and visibility change first, then the content refreshes, then the camera
        // is stopped or started to match.
        tab = next;
        applyTab(true);
        refresh();
        if (showSessions) stopCamera();
        else {
            retries = 0;
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // Posted so the start runs after the current event, once the preview frame is
                // visible again.
                finder.post(this::startCamera);
            }
            else permission.launch(Manifest.permission.CAMERA);
        }
    }

    private void applyTab(boolean animate) {
        showSessions = tab != TAB_CAMERA;
        boolean camera = tab == TAB_CAMERA;
        previewFrame.setVisibility(camera ? View.VISIBLE : View.GONE);
        supplierLabel.setVisibility(camera ? View.VISIBLE : View.GONE);
        supplierScroll.setVisibility(camera ? View.VISIBLE : View.GONE);
        cameraControls.setVisibility(camera ? View.VISIBLE : View.GONE);
        // The defect toggle appears only on the camera tab, and only when the "defect" option is
        // enabled.
        if (defectButton != null)
            defectButton.setVisibility(camera && SmartCamera.enabled(this, SmartCamera.DEFECT)
                    ? View.VISIBLE : View.GONE);
        // Leaving the camera discards the warning and the retake target, which only make sense
        // next to the preview.
        if (!camera) {
            clearWarning();
            retakeFile = null;
        }
        sessionsScroll.setVisibility(camera ? View.GONE : View.VISIBLE);
        screenTitle.setText(new String[] {"Фотоприёмка", "Приёмки",
                "Архивы", "Настройки"}[tab]);
        if (winterBackdrop != null)
            winterBackdrop.setVisibility(camera ? View.GONE : View.VISIBLE);
        // The torch is switched off immediately on leaving the camera; openTab then unbinds the
        // camera through stopCamera.
        if (!camera && torch && this.camera != null) {
            torch = false;
            this.camera.getCameraControl().enableTorch(false);
            flash.setText("Свет");
        }
        if (!camera) sessionsScroll.scrollTo(0, 0);
        // Only the newly visible container animates: it fades up from 0.65 and slides 6 dp over
        // 180 ms. Cancelling first stops a half-finished earlier transition, and with animations
        // disabled the final state is set directly.
        View visible = camera ? previewFrame : sessionsScroll;
        visible.animate().cancel();
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            visible.setAlpha(.65f);
            visible.setTranslationY(dp(6));
            visible.animate().alpha(1).translationY(0)
                    .setDuration(180).start();
        } else {
            visible.setAlpha(1);
            visible.setTranslationY(0);
        }
    }

    /** Две цветовые палитры, но единый нативный виджет и поведение. */
    void chooseTheme() {
        if (!canManage()) return;
        new SheetDialog.Builder(this).setTitle("Оформление")
                .setSingleChoiceItems(new String[] {"Material You",
                        "Winter Glass"}, winter ? 1 : 0, (dialog, item) -> {
                    dialog.dismiss();
                    // Пересоздание Activity при смене темы штатное.
                    // Чёрная Material-тема остаётся значением по
                    // умолчанию.
                    if (winter != (item == 1)) {
                        getSharedPreferences("appearance", MODE_PRIVATE).edit()
                                .putBoolean("winter", item == 1).apply();
                        recreate();
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // onCreate reads this key back and clamps it.
        state.putInt("tab", tab);
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() {
        // Back from any other tab returns to the camera; only on the camera tab does it leave the
        // activity.
        if (tab != TAB_CAMERA) openTab(TAB_CAMERA);
        else super.onBackPressed();
    }

    // ==================================================== камера

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // The display-rate request is repeated on every resume as well as in onCreate.
        DisplayRate.request(this, getWindow());
        if (tab == TAB_CAMERA &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
            retries = 0;
            // Posted, then a full stop and start, which bumps the epoch and cancels any earlier
            // start. If a capture is still saving, the camera is kept and only the watchdog is
            // armed.
            finder.post(() -> {
                if (!busy) {
                    stopCamera();
                    startCamera();
                } else {
                    scheduleWatchdog();
                }
            });
        }
        // Refreshes only once the views exist. The monitor is removed before it is posted, so
        // there are never two polling loops.
        if (root != null) {
            refresh();
            if (IntakeExport.running) {
                exportUi.removeCallbacks(monitor);
                exportUi.post(monitor);
            }
        }
    }

    @Override protected void onStop() {
        resumed = false;
        cameraUi.removeCallbacks(watchdog);
        // A camera busy with a capture stays bound so the frame can finish saving; the save
        // callback stops it later because resumed is false by then.
        if (!busy) stopCamera();
        super.onStop();
    }

    @Override protected void onDestroy() {
        exportUi.removeCallbacks(monitor);
        cameraUi.removeCallbacksAndMessages(null);
        stopCamera();
        clearWarning();
        // The warning decoder is interrupted and its queue dropped. The thumbnail executor
        // finishes its current task, whose UI step checks isDestroyed.
        warningDecoder.shutdownNow();
        thumbnails.shutdown();
        super.onDestroy();
    }

    private void exportDialog(int[] suppliers) {
        if (busy || IntakeExport.running) return;
        ArrayList<Integer> ready = new ArrayList<>();
        // Keeps only the suppliers that have photos and are not blocked by an unfinished export.
        for (int index : suppliers)
            if (store.count(PhotoStore.IDS[index]) > 0
                    && !IntakeExport.blocked(store, PhotoStore.IDS[index]))
                ready.add(index);
        if (ready.isEmpty()) { message("Нет снимков для обработки"); return; }

        LinearLayout box = col();
        pad(box, 18);
        int total = 0;
        for (int index : ready) {
            int count = store.count(PhotoStore.IDS[index]); total += count;
            add(box, text(PhotoStore.NAMES[index] + " · " + count + " фото",
                    15, FG, true), 8);
        }
        // Reads the metadata of every photo being exported. One photo can count as pending, as
        // needing attention and as unchecked at the same time.
        int pending = 0, attention = 0, unchecked = 0;
        for (int index : ready)
            for (File file : store.photos(PhotoStore.IDS[index])) {
                SmartCamera.Meta meta = SmartCamera.read(this, file);
                if (meta.pending) pending++;
                if (!meta.warning().isEmpty()) attention++;
                if (meta.failed) unchecked++;
            }
        if (pending + attention + unchecked > 0)
            add(box, text("Проверка фото: требуют внимания " + attention
                            + ", ещё анализируются " + pending
                            + ", не проверены " + unchecked
                            + ". ZIP можно сохранить без незавершённых результатов.",
                    13, 0xFFE6B56C, false), 10);
        add(box, text("Режим обработки", 13, MUTED, true), 18);
        SharedPreferences options = getPreferences(MODE_PRIVATE);
        // Uses the stored profile if there is one. Otherwise it derives one from the legacy "size"
        // preference: a size of 0 maps to profile 1, and any other value, or none, maps to 0.
        CompressionOptions chooser = new CompressionOptions(
                options.getInt("compression_profile",
                        options.getInt("size", 1) == 0 ? 1 : 0));
        add(box, chooser, 8);
        add(box, text("Оригиналы останутся в приложении. ZIP: "
                        + ArchiveDestination.label(this), 13, MUTED, false), 16);

        new SheetDialog.Builder(this)
                .setTitle("Обработать " + total + " фото?")
                .setView(box)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить ZIP", (dialog, item) -> {
                    // The chosen position is saved before the export starts, so the next dialog
                    // opens with it.
                    options.edit().putInt("compression_profile",
                            chooser.position()).apply();
                    startExport(ready, chooser.profile());
                }).show();
    }


    private void startExport(ArrayList<Integer> ready,
                             IntakeExport.Profile profile) {
        if (busy || IntakeExport.running) return;
        // The totals are set on the UI thread before running is set, so the first monitor tick
        // already sees consistent numbers.
        IntakeExport.totalPhotos = 0;
        for (int index : ready) IntakeExport.totalPhotos += store.count(
                PhotoStore.IDS[index]);
        IntakeExport.processedPhotos = 0;
        IntakeExport.running = true;
        IntakeExport.progress = "Подготовка ZIP…";
        // The screen stays on for the whole export; the flag is cleared in the finally block
        // below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        refresh();
        exportUi.post(monitor);
        // The worker uses the application context rather than the activity, which may be recreated
        // while the export runs.
        Context appContext = getApplicationContext();
        new Thread(() -> {
            StringBuilder result = new StringBuilder();
            try {
                for (int index : ready) {
                    String supplier = PhotoStore.IDS[index];
                    // Each supplier has its own try, so one failure, including OutOfMemoryError,
                    // is reported and the remaining suppliers are still exported.
                    try {
                        IntakeExport.Result exported = IntakeExport.export(
                                appContext, store, supplier, profile,
                                phase -> IntakeExport.progress = phase);
                        // One block per supplier: archive name, photo count and size in decimal
                        // megabytes with two digits; for example, 12,345,678 bytes shows as "12.35
                        // МБ".
                        result.append(exported.name).append("\n")
                                .append(exported.count).append(" фото · ")
                                .append(String.format(Locale.ROOT, "%.2f МБ",
                                        exported.bytes / 1_000_000.0));
                        if (exported.oversized > 0)
                            result.append(" · ")
                                    .append(exported.oversized)
                                    .append(" больше цели");
                        result.append("\n\n");
                    } catch (Exception | OutOfMemoryError error) {
                        result.append(PhotoStore.NAMES[index]).append(": ")
                                .append(error.getMessage() == null
                                        ? "Ошибка обработки"
                                        : error.getMessage())
                                .append(". Оригиналы сохранены.\n\n");
                    }
                }
            } finally {
                // running is cleared even after an unexpected throwable. If this activity was
                // destroyed meanwhile, nothing is shown here; a recreated activity's monitor sees
                // the flag fall and refreshes.
                IntakeExport.running = false;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    getWindow().clearFlags(WindowManager.LayoutParams
                            .FLAG_KEEP_SCREEN_ON);
                    exportUi.removeCallbacks(monitor);
                    refresh();
                    if (SmartCamera.enabled(this, SmartCamera.HAPTIC))
                        root.performHapticFeedback(
                                HapticFeedbackConstants.CONFIRM);
                    new SheetDialog.Builder(this).setTitle("Результат приёмки")
                            .setMessage(result.toString().trim())
                            .setPositiveButton("Готово", null).show();
                });
            }
        }, "intake-export").start();
    }

    /**
     * Polls every 350 ms while an export runs. Once it sees the export finished, it does one last
     * refresh and stops rescheduling itself.
     */
    private final Runnable monitor = new Runnable() {
        @Override public void run() {
            if (isDestroyed()) return;
            if (IntakeExport.running) {
                updateProgress();
                exportUi.postDelayed(this, 350);
            } else refresh();
        }
    };

    // ==================================================== камера

    private void scheduleWatchdog() {
        // Any earlier pending check is removed first, so at most one is queued. A check is armed
        // only while resumed on the camera tab without a stream.
        cameraUi.removeCallbacks(watchdog);
        if (resumed && tab == TAB_CAMERA && !streaming)
            cameraUi.postDelayed(watchdog, 3_500);
    }

    private void checkCamera() {
        // A stream that started in the meantime ends the check. A running capture only postpones
        // it.
        if (!resumed || tab != TAB_CAMERA || isDestroyed() || streaming) return;
        if (busy) { scheduleWatchdog(); return; }
        // Two silent restarts are allowed. If the third check still finds no stream, the camera is
        // stopped and the retry button shown, which makes three attempts in all.
        if (retries < 2) {
            retries++;
            stopCamera();
            startCamera();
        } else {
            stopCamera();
            showCameraError("Камера не запустилась");
        }
    }

    private void showCameraError(String message) {
        // Does nothing before build() or off the camera tab, so a late failure cannot cover
        // another tab's status.
        if (cameraRetry == null || tab != TAB_CAMERA) return;
        cameraRetry.setVisibility(View.VISIBLE);
        cameraRetry.setContentDescription(
                message + ". Перезапустить камеру");
        status.setText(cameraError = message);
    }

    private void stopCamera() {
        // The epoch bump makes any pending provider listener or zoom observer from the previous
        // start ignore its result.
        cameraEpoch++;
        cameraUi.removeCallbacks(watchdog);
        starting = streaming = false;
        // The fields are cleared first and the old references are kept only for unbinding, so
        // startCamera's capture != null guard sees the camera as stopped.
        Preview oldPreview = preview;
        ImageCapture oldCapture = capture;
        Camera oldCamera = camera;
        capture = null;
        preview = null;
        camera = null;
        if (oldCamera != null) {
            // Drops this activity's zoom observers on the old camera, so its label updates stop.
            oldCamera.getCameraInfo().getZoomState().removeObservers(this);
            if (torch) oldCamera.getCameraControl().enableTorch(false);
        }
        // Unbinds only the use cases that were actually created; a failed start can leave just one
        // of them.
        if (provider != null) {
            if (oldPreview != null && oldCapture != null) provider.unbind(
                    oldPreview, oldCapture);
            else if (oldPreview != null) provider.unbind(oldPreview);
            else if (oldCapture != null) provider.unbind(oldCapture);
        }
        if (oldPreview != null) oldPreview.setSurfaceProvider(null);
        torch = false;
        if (flash != null) { flash.setEnabled(false); flash.setText("Свет"); }
        // The controls are disabled directly here; the next refresh recomputes the shutter state.
        if (shutter != null) { shutter.setEnabled(false); shutter.setAlpha(.5f); }
    }

    private void startCamera() {
        // Returns early unless resumed on the camera tab with permission, with no bound capture,
        // no start in flight and no capture saving.
        if (!resumed || tab != TAB_CAMERA || isDestroyed() || starting
                || capture != null || busy
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        starting = true;
        streaming = false;
        cameraRetry.setVisibility(View.GONE);
        status.setText("Камера запускается…");
        // The epoch captured here identifies this start attempt in every callback below.
        int epoch = ++cameraEpoch;
        // The watchdog is armed before the provider future resolves, so a provider that never
        // answers still leads to a retry.
        scheduleWatchdog();
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            // The result is dropped if a stop or newer start happened, or if the user left the
            // camera tab or the activity stopped.
            if (epoch != cameraEpoch || isDestroyed() || !resumed
                    || tab != TAB_CAMERA) return;
            try {
                provider = future.get();
                preview = new Preview.Builder().build();
                preview.setSurfaceProvider(finder.getSurfaceProvider());
                // Maximum JPEG quality, in the latency-minimising capture mode.
                capture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setJpegQuality(100).build();
                // Binds the back camera to this activity's lifecycle with both preview and
                // capture.
                camera = provider.bindToLifecycle(this,
                        CameraSelector.DEFAULT_BACK_CAMERA, preview, capture);
                // The zoom label uses one decimal digit, so a ratio of 2.0 shows as "2.0×".
                // Updates from an older epoch are ignored.
                camera.getCameraInfo().getZoomState().observe(this, state -> {
                    if (state != null && epoch == cameraEpoch)
                        zoom.setText(String.format(Locale.ROOT, "%.1f×",
                                state.getZoomRatio()));
                });
                flash.setEnabled(camera.getCameraInfo().hasFlashUnit());
                refresh();
                scheduleWatchdog();
            } catch (Exception error) {
                stopCamera();
                scheduleWatchdog();
            } finally {
                // Cleared only if no newer start or stop took over; stopCamera clears starting
                // itself.
                if (epoch == cameraEpoch) starting = false;
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void toggleTorch() {
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
        torch = !torch;
        camera.getCameraControl().enableTorch(torch);
        flash.setText(torch ? "Свет ✓" : "Свет");
    }

    private void take() {
        // The same conditions as the shutter's enabled state, checked again because the button can
        // be pressed just before a refresh.
        if (busy || capture == null || !streaming || showSessions
                || IntakeExport.running
                || IntakeExport.blocked(store, PhotoStore.IDS[selected]))
            return;
        String supplier = PhotoStore.IDS[selected];
        String supplierName = PhotoStore.NAMES[selected];
        File pending;
        try {
            // Requires at least 30 MiB (31,457,280 bytes) free on the pending file's volume before
            // capturing.
            pending = store.pending(supplier);
            if (pending.getParentFile().getUsableSpace() < 30L * 1024L * 1024L) {
                message("Мало свободной памяти");
                return;
            }
        } catch (RuntimeException error) {
            message("Не удалось подготовить файл");
            return;
        }
        // Defect mode applies only if the option is still enabled.
        boolean defectCapture = defectMode
                && SmartCamera.enabled(this, SmartCamera.DEFECT);
        // The retake target is consumed up front; onError puts it back.
        File replaced = retakeFile;
        retakeFile = null;
        // The metadata entry is begun before the capture and carries the defect flag.
        SmartCamera.begin(this, pending, defectCapture);
        busy = true;
        status.setText("Сохраняем · " + supplierName);
        refresh();
        // Sets the target rotation from the current display rotation, so the saved image matches
        // how the device is held.
        if (finder.getDisplay() != null)
            capture.setTargetRotation(finder.getDisplay().getRotation());
        // Callbacks run on the main executor, so they may touch views and fields directly.
        capture.takePicture(new ImageCapture.OutputFileOptions.Builder(pending)
                        .build(), ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults output) {
                try {
                    // complete() turns the pending file into the final photo. If it throws, the
                    // catch block tells the user the original was kept for recovery.
                    File saved = store.complete(pending);
                    if (!isDestroyed()) {
                        if (SmartCamera.enabled(MainActivity.this, SmartCamera.HAPTIC))
                            shutter.performHapticFeedback(
                                    HapticFeedbackConstants.CONFIRM);
                        captureEffects(saved);
                        // Mentions the old frame only if it still exists in the same folder as the
                        // new one.
                        if (replaced != null && replaced.isFile()
                                && replaced.getParentFile()
                                .equals(saved.getParentFile()))
                            message("Новый кадр сохранён. Старый доступен в галерее.");
                    }
                    // Analysis is started even if the activity was destroyed; its result is posted
                    // to the UI thread, where showAnalysis checks the state again.
                    SmartCamera.analyze(MainActivity.this, saved, meta ->
                            runOnUiThread(() -> showAnalysis(
                                    supplier, saved, meta)));
                } catch (Exception error) {
                    message("Файл сохранён не полностью; оригинал оставлен для восстановления");
                } finally {
                    // busy is cleared in every case. If the user left the camera or the activity
                    // stopped during the capture, the camera that was kept alive for it is stopped
                    // now.
                    busy = false;
                    if (!isDestroyed()) {
                        if (resumed && tab == TAB_CAMERA) {
                            if (!streaming) scheduleWatchdog();
                            refresh();
                        } else {
                            stopCamera();
                            refresh();
                        }
                    }
                }
            }

            @Override public void onError(ImageCaptureException error) {
                // If nothing was written, the metadata begun before the capture is dropped.
                if (!pending.exists()) SmartCamera.forget(
                        MainActivity.this, pending);
                // The retake target is restored only while the same supplier is still selected.
                if (replaced != null && replaced.isFile()
                        && selectedId().equals(supplier))
                    retakeFile = replaced;
                busy = false;
                if (isDestroyed()) return;
                if (resumed && tab == TAB_CAMERA) {
                    if (!streaming) scheduleWatchdog();
                } else {
                    stopCamera();
                }
                refresh();
                message("Снимок не сохранён. Повтори съёмку.");
            }
        });
    }

    // ==================================================== анализ снимков

    private void buildWarningPanel() {
        analysisPanel = col();
        pad(analysisPanel, 10);
        GradientDrawable frame = shape(0xFF352719, 16);
        // The 1.5 dp stroke is rounded by dp() to whole pixels.
        frame.setStroke(dp(1.5f), 0xFFFFBF69);
        analysisPanel.setBackground(frame);
        analysisPanel.setElevation(dp(6));
        LinearLayout top = row();
        warningPreview = new ImageView(this);
        warningPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        warningPreview.setBackground(shape(0xFF1E1711, 10));
        warningPreview.setClipToOutline(true);
        warningPreview.setContentDescription("Открыть проблемную фотографию");
        warningPreview.setFocusable(true);
        // Opens the viewer on the single warned photo. On close it checks the file again: if the
        // warning remains, only the count is updated; otherwise the panel closes. The equals guard
        // skips this when the panel has moved to another photo.
        warningPreview.setOnClickListener(view -> {
            File file = warningFile;
            if (!canManage() || file == null || !file.isFile()) return;
            new PhotoViewer(this, new File[] {file}, 0, PhotoStore.NAMES[selected],
                    accent, ink, null).onClosed(() -> {
                if (isDestroyed() || !file.equals(warningFile)) return;
                if (file.isFile() && !SmartCamera.read(this, file).warning().isEmpty())
                    updateWarningCount();
                else clearWarning();
            }).show();
        });
        top.addView(warningPreview, new LinearLayout.LayoutParams(dp(72), dp(72)));
        LinearLayout texts = col();
        LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        textsLayout.leftMargin = dp(10);
        top.addView(texts, textsLayout);
        add(texts, text("⚠  Проверь фото", 16, 0xFFFFD18E, true), 0);
        analysisText = text("", 13, 0xFFFFF1DD, true);
        analysisText.setMaxLines(3);
        analysisText.setEllipsize(TextUtils.TruncateAt.END);
        analysisText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(texts, analysisText, 4);
        analysisCount = text("", 11, 0xFFE6C6A2, false);
        analysisCount.setMaxLines(2);
        add(texts, analysisCount, 3);
        add(analysisPanel, top, 0);
        LinearLayout actions = row();
        // Marks the photo as accepted before closing the panel.
        TextView keep = button("Оставить", 0xFF59412B, 0xFFFFE6C7, () -> {
            File file = warningFile;
            if (file != null) SmartCamera.accept(this, file);
            clearWarning();
        });
        equal(actions, keep);
        // Allowed only for the selected supplier. The old photo becomes the retake target, its
        // warning key is deferred so later analysis will not reopen the panel, and its defect mode
        // is restored for the new frame.
        TextView retake = button("Переснять", 0xFFFFBF69, 0xFF39230E, () -> {
            File file = warningFile;
            if (file == null || !file.isFile() || !selectedId().equals(warningSupplier))
                return;
            retakeFile = file;
            deferredWarnings.add(SmartCamera.key(file));
            defectMode = SmartCamera.read(this, file).defect;
            paintDefect();
            clearWarning();
            message("Пересними деталь. Старый снимок сохранён.");
        });
        equal(actions, retake);
        for (TextView action : new TextView[] {keep, retake}) {
            action.setTextSize(14);
            action.setPadding(dp(6), dp(8), dp(6), dp(8));
        }
        add(analysisPanel, actions, 6);
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        panelLayout.setMargins(dp(8), dp(8), dp(8), dp(8));
        // The panel overlays the bottom of the preview and starts hidden.
        previewFrame.addView(analysisPanel, panelLayout);
        analysisPanel.setVisibility(View.GONE);
    }

    private void setWarningBitmap(Bitmap bitmap) {
        // The old bitmap is recycled only after the ImageView has switched to the new one, so it
        // never draws a recycled bitmap. Passing the same bitmap again is a no-op.
        Bitmap old = warningBitmap;
        warningBitmap = bitmap;
        warningPreview.setImageBitmap(bitmap);
        if (old != null && old != bitmap) old.recycle();
    }

    private void loadWarningThumbnail(File file) {
        // Bumping the generation and clearing the image first means a stale decode can never
        // appear.
        int generation = ++warningGeneration;
        setWarningBitmap(null);
        try {
            warningDecoder.execute(() -> {
                Bitmap decoded = null;
                try {
                    // Decoded off the UI thread with 320 as the size argument. A failed decode
                    // leaves the panel without a picture.
                    decoded = IntakeExport.decode(file, 320);
                } catch (Exception | OutOfMemoryError ignored) {
                    // Без миниатюры панель остаётся рабочей.
                }
                Bitmap bitmap = decoded;
                runOnUiThread(() -> {
                    // Applied only if nothing replaced or cleared the warning meanwhile; otherwise
                    // the bitmap is recycled here.
                    if (!isDestroyed() && generation == warningGeneration
                            && file.equals(warningFile)) {
                        setWarningBitmap(bitmap);
                    } else if (bitmap != null) {
                        bitmap.recycle();
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Исполнитель уже остановлен.
        }
    }

    private void updateWarningCount() {
        // Counts the supplier's other photos that still carry a warning. With two more it reads
        // "Ещё проблемных: 2". This reads every photo's metadata on the UI thread.
        int others = 0;
        if (warningFile != null && warningSupplier != null)
            for (File file : store.photos(warningSupplier))
                if (!file.equals(warningFile)
                        && !SmartCamera.read(this, file).warning().isEmpty())
                    others++;
        analysisCount.setText(others > 0 ? "Ещё проблемных: " + others
                : "Последний проблемный кадр");
    }

    private void clearWarning() {
        // Bumping the generation invalidates any thumbnail that is still decoding.
        warningGeneration++;
        warningFile = null;
        warningSupplier = null;
        if (analysisPanel != null) {
            analysisPanel.animate().cancel();
            analysisPanel.setAlpha(1);
            analysisPanel.setTranslationY(0);
            analysisPanel.setVisibility(View.GONE);
        }
        if (warningPreview != null) setWarningBitmap(null);
        // The zoom label, hidden while the panel covers it, is shown again.
        if (zoom != null) zoom.setVisibility(View.VISIBLE);
    }

    private void paintDefect() {
        if (defectButton == null) return;
        boolean available = tab == TAB_CAMERA && SmartCamera.enabled(this, SmartCamera.DEFECT);
        // Defect mode is reset whenever the feature is unavailable, so it never sticks off the
        // camera tab or after the option is disabled.
        if (!available) defectMode = false;
        defectButton.setVisibility(available ? View.VISIBLE : View.GONE);
        defectButton.setText(defectMode ? "●  Повреждение" : "○  Обычная съёмка");
        defectButton.setTextColor(defectMode ? 0xFFFFC5C5 : FG);
        defectButton.setBackground(shape(defectMode ? 0xFF762E35 : PANEL, 14));
        // The shutter takes the defect colour so the active mode is visible on the main control.
        shutter.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                shape(defectMode ? 0xFFB6424C : accent, 14), null));
        shutter.setTextColor(defectMode ? 0xFFFFFFFF : ink);
    }

    private void showAnalysis(String supplier, File file, SmartCamera.Meta meta) {
        // The result is dropped unless the user is still on the camera tab with the same supplier,
        // the file still exists and no export is running.
        if (isDestroyed() || !resumed || tab != TAB_CAMERA
                || !selectedId().equals(supplier) || !file.isFile()
                || IntakeExport.running) return;
        // Re-reads the stored metadata rather than the callback's snapshot, so the panel reflects
        // the current state of the file.
        SmartCamera.Meta current = SmartCamera.read(this, file);
        String warning = current.warning();
        // A photo without a warning gives at most a toast, either with the detected article or
        // saying the analysis did not finish.
        if (warning.isEmpty()) {
            if (!current.article.isEmpty()) message("Артикул: " + current.article);
            else if (current.failed) message("Кадр сохранён, анализ не завершён");
            return;
        }
        if (deferredWarnings.contains(SmartCamera.key(file))) return;
        boolean same = file.equals(warningFile);
        // Кадр с меньшим именем не вытесняет уже показанное предупреждение.
        if (warningFile != null && !same
                && file.getName().compareTo(warningFile.getName()) < 0) {
            updateWarningCount();
            return;
        }
        warningFile = file;
        warningSupplier = supplier;
        analysisText.setText(warning
                + (current.article.isEmpty() ? "" : " · " + current.article));
        updateWarningCount();
        zoom.setVisibility(View.INVISIBLE);
        analysisPanel.setVisibility(View.VISIBLE);
        analysisPanel.bringToFront();
        // A new photo gets a fresh thumbnail and a fade with a 14 dp slide-in. Repeated results
        // for the same photo update only the text.
        if (!same) {
            loadWarningThumbnail(file);
            analysisPanel.animate().cancel();
            if (ValueAnimator.areAnimatorsEnabled()) {
                analysisPanel.setAlpha(0);
                analysisPanel.setTranslationY(dp(14));
                analysisPanel.animate().alpha(1).translationY(0)
                        .setDuration(180).start();
            } else {
                analysisPanel.setAlpha(1);
                analysisPanel.setTranslationY(0);
            }
        }
        // The vibration pattern is 0 ms delay, 35 ms on, 65 ms off, 35 ms on, with no repeat; it
        // runs only for a newly shown photo.
        if (!same && SmartCamera.enabled(this, SmartCamera.HAPTIC)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createWaveform(
                        new long[] {0, 35, 65, 35}, -1));
        }
    }

    private void captureEffects(File file) {
        // No effects play off the camera tab, while paused, or with system animations disabled.
        if (!resumed || tab != TAB_CAMERA || !ValueAnimator.areAnimatorsEnabled()) return;
        if (SmartCamera.enabled(this, SmartCamera.SHUTTER)) {
            // Шестигранная диафрагма поверх предпросмотра.
            class Iris extends View {
                float closure;
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                Iris() {
                    super(MainActivity.this);
                }

                @Override protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // An even-odd path of the full rectangle plus a hexagon darkens only the area
                    // outside the hexagon. Its radius is 0.65 × diagonal × (1 − closure): for a
                    // 1000×2000 view the diagonal is about 2236, so closure 0 gives about 1453 and
                    // clears the view, while closure 1 gives 0 and covers it.
                    float radius = (float) Math.hypot(getWidth(), getHeight())
                            * .65f * (1 - closure);
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                    float cx = getWidth() / 2f, cy = getHeight() / 2f;
                    for (int corner = 0; corner < 6; corner++) {
                        double angle = corner * Math.PI / 3;
                        float x = (float) Math.cos(angle) * radius + cx;
                        float y = (float) Math.sin(angle) * radius + cy;
                        if (corner == 0) path.moveTo(x, y);
                        else path.lineTo(x, y);
                    }
                    path.close();
                    paint.setColor(0xEE080B10);
                    canvas.drawPath(path, paint);
                }

                void update(float value) {
                    closure = value;
                    invalidate();
                }
            }
            Iris iris = new Iris();
            previewFrame.addView(iris, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // closure goes 0→1→0 over 190 ms. Alpha is min(1, 5 × value), so the overlay is fully
            // opaque once value reaches 0.2. The view removes itself when the animation ends.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1, 0);
            animator.setDuration(190);
            animator.addUpdateListener(update -> {
                float value = (Float) update.getAnimatedValue();
                iris.setAlpha(Math.min(1, 5 * value));
                iris.update(value);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator ended) {
                    previewFrame.removeView(iris);
                }
            });
            animator.start();
        }
        // The flying thumbnail is skipped while the warning panel is visible. The decode runs off
        // the UI thread, and a full thumbnail queue drops the request.
        if (SmartCamera.enabled(this, SmartCamera.SAVE)
                && analysisPanel.getVisibility() != View.VISIBLE) {
            try {
                thumbnails.execute(() -> {
                    try {
                        Bitmap bitmap = IntakeExport.decode(file, 320);
                        runOnUiThread(() -> animateThumbnail(bitmap));
                    } catch (Exception | OutOfMemoryError ignored) {
                        // Анимация необязательна.
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // Исполнитель уже остановлен.
            }
        }
    }

    private void animateThumbnail(Bitmap bitmap) {
        // The bitmap is owned from here on: every early exit recycles it.
        if (isDestroyed() || !resumed || tab != TAB_CAMERA
                || analysisPanel.getVisibility() == View.VISIBLE
                || !SmartCamera.enabled(this, SmartCamera.SAVE)
                || !ValueAnimator.areAnimatorsEnabled()
                || previewFrame.getWidth() == 0) {
            bitmap.recycle();
            return;
        }
        FrameLayout app = (FrameLayout) root.getParent();
        int[] frameAt = new int[2], reviewAt = new int[2], appAt = new int[2];
        previewFrame.getLocationInWindow(frameAt);
        review.getLocationInWindow(reviewAt);
        app.getLocationInWindow(appAt);
        // Width is the smaller of half the preview width and 160 dp, and height keeps the aspect
        // ratio within 56 to 180 dp. At density 2.625 with a 1000 px preview, width is 420; a
        // 320×240 bitmap gives height 315, which lies within the 147 to 473 range.
        int width = Math.min(previewFrame.getWidth() / 2, dp(160));
        int height = Math.max(dp(56), Math.min(dp(180),
                Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth())));
        if (width <= 0) {
            bitmap.recycle();
            return;
        }
        ImageView flying = new ImageView(this);
        flying.setImageBitmap(bitmap);
        flying.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        // Margins are taken relative to the root frame, which centres the thumbnail over the
        // preview.
        layout.leftMargin = frameAt[0] - appAt[0] + (previewFrame.getWidth() - width) / 2;
        layout.topMargin = frameAt[1] - appAt[1] + (previewFrame.getHeight() - height) / 2;
        app.addView(flying, layout);
        flying.setClickable(false);
        // dx and dy move the thumbnail's centre onto the review button's centre while it shrinks
        // to 0.18 and fades to 0.3 over 260 ms. The end action removes the view and recycles the
        // bitmap.
        float dx = reviewAt[0] - appAt[0] + review.getWidth() / 2f
                - (layout.leftMargin + width / 2f);
        float dy = reviewAt[1] - appAt[1] + review.getHeight() / 2f
                - (layout.topMargin + height / 2f);
        flying.animate().translationX(dx).translationY(dy).scaleX(.18f).scaleY(.18f)
                .alpha(.3f).setDuration(260).withEndAction(() -> {
                    app.removeView(flying);
                    flying.setImageDrawable(null);
                    bitmap.recycle();
                }).start();
    }

    boolean canManage() {
        // Management screens and galleries need no capture in progress, no export running and a
        // live activity.
        return !busy && !IntakeExport.running && !isDestroyed() && !isFinishing();
    }

    void rememberSupplier() {
        // Both the index and the id are stored; onCreate prefers the id and falls back to the
        // index.
        getPreferences(MODE_PRIVATE).edit().putInt("supplier", selected)
                .putString("supplier_id", PhotoStore.IDS[selected]).apply();
    }

    String selectedId() {
        return PhotoStore.IDS[selected];
    }

    void suppliersChanged(String id) {
        // An id that is no longer listed selects the first supplier.
        int index = Arrays.asList(PhotoStore.IDS).indexOf(id);
        selected = index < 0 ? 0 : index;
        rememberSupplier();
        refresh();
    }

    private void showPhotos(int index) {
        if (!canManage()) return;
        String id = PhotoStore.IDS[index];
        // A supplier with an unfinished export cannot open its gallery until that export is
        // recovered.
        if (IntakeExport.blocked(store, id)) {
            message("Сначала восстанови незавершённый экспорт");
            return;
        }
        new ManagementUi(this, store).gallery(store.dir(id), id, PhotoStore.NAMES[index]);
    }

    // ==================================================== помощники

    private int dp(float value) {
        // Rounds to the nearest pixel, so 1.5 dp at density 2.0 becomes 3 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable out = new GradientDrawable(); out.setColor(color);
        out.setCornerRadius(dp(radius)); return out;
    }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView out = new TextView(this); out.setText(value); out.setTextSize(sp);
        out.setTextColor(color);
        // Without font padding, text heights and margins line up with the dp values used
        // throughout.
        out.setIncludeFontPadding(false);
        if (bold) out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return out;
    }
    private LinearLayout row() { LinearLayout out = new LinearLayout(this);
        out.setGravity(Gravity.CENTER_VERTICAL); return out; }
    private LinearLayout col() {
        LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL); return out; }
    private void pad(View view, int dp) {
        view.setPadding(dp(dp), dp(dp), dp(dp), dp(dp)); }
    private TextView button(String value, int fill, int textColor, Runnable action) {
        TextView out = text(value, 15, textColor, true); out.setGravity(Gravity.CENTER);
        // Every button is at least 48 dp tall and has 12 dp of padding, with a ripple drawn over
        // the rounded fill.
        pad(out, 12); out.setMinHeight(dp(48));
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                shape(fill, 14), null));
        out.setOnClickListener(view -> action.run()); out.setFocusable(true); return out;
    }
    private void add(LinearLayout parent, View child, int topDp) {
        // Children span the full width; only the top margin varies.
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(topDp); parent.addView(child, layout);
    }
    private void equal(LinearLayout parent, View child) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        // Each child gets an equal share of the width, with a 6 dp gap before every child except
        // the first.
        layout.setMargins(parent.getChildCount() == 0 ? 0 : dp(6), 0, 0, 0);
        parent.addView(child, layout);
    }
    private void message(String value) {
        // Toasts are suppressed once the activity is finishing or destroyed, which matters for
        // callbacks that arrive late.
        if (!isFinishing() && !isDestroyed()) Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * A three-way choice of export profile. The selected position is used directly as the
     * IntakeExport.Profile ordinal, so the label order must follow that enum's order.
     */
    private final class CompressionOptions extends LinearLayout {
        private final String[] descriptions = {
                "Баланс небольшого размера и читаемости маркировок.",
                "Минимальный размер. Мелкие детали могут потерять чёткость.",
                "Исходные фотографии без изменения качества и разрешения."
        };
        private final TextView[] options = new TextView[3];
        private final TextView description;
        private int selected;

        CompressionOptions(int value) {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            // Out-of-range stored values are clamped, so 5 selects 2 and -1 selects 0.
            selected = Math.max(0, Math.min(2, value));
            String[] labels = {"Сильное сжатие", "Суперсильное сжатие",
                    "Оригинальный размер"};
            for (int index = 0; index < 3; index++) {
                TextView option = text(labels[index], 16, FG, true);
                option.setGravity(Gravity.CENTER);
                option.setMinHeight(dp(48));
                option.setPadding(dp(12), dp(10), dp(12), dp(10));
                option.setFocusable(true);
                int ordinal = index;
                option.setOnClickListener(view -> {
                    selected = ordinal;
                    paint();
                });
                options[index] = option;
                add(this, option, index == 0 ? 0 : 8);
            }
            description = text("", 13, MUTED, false);
            add(this, description, 10);
            paint();
        }

        IntakeExport.Profile profile() {
            return IntakeExport.Profile.values()[selected];
        }

        int position() { return selected; }

        /**
         * Restyles every option and shows the description for the selected position.
         */
        private void paint() {
            for (int index = 0; index < options.length; index++) {
                TextView option = options[index];
                boolean active = index == selected;
                option.setTextColor(active ? ink : FG);
                option.setSelected(active);
                option.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(0x33FFFFFF),
                        shape(active ? accent : CHIP, 12), null));
            }
            description.setText(descriptions[selected]);
        }
    }
}
