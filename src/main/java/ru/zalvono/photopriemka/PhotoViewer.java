/*
 * Shows a full-screen dialog that pages through an array of photo files, with pinch, double-tap
 * and drag zoom, a header with the position and file size, a metadata summary and a sheet for
 * editing that metadata. The constructor builds the whole view tree and attaches a ViewPager2
 * adapter whose Page holders decode bitmaps on one background thread and post them back to the
 * main thread. A per-holder token drops results that arrive too late. The shared index follows the
 * selected page and drives updateHeader, step and the swipe lock while a page is zoomed. show()
 * displays the dialog and starts a periodic header refresh; any dismissal runs release(), which
 * stops all work and then calls the onClosed callback.
 */
package ru.zalvono.photopriemka;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class PhotoViewer {
    private final MainActivity activity;
    /**
     * Indexed directly by index and by adapter positions; updateHeader reads files[index] without
     * a bounds check, so the array must be non-empty and start must be a valid index.
     */
    private final File[] files;
    private final String title;
    private final int accent;
    private final @Nullable Consumer<File> select;
    private final int ink;
    private final Dialog dialog;
    private final ViewPager2 pager;
    private final TextView counter;
    private final TextView details;
    private final TextView articleDetails;
    private final TextView selectButton;
    private final TextView previous;
    private final TextView next;
    /**
     * A single thread, so decodes run one at a time in submission order; release() shuts it down.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holders that are currently created or bound. The set is touched only on the main thread and
     * is used to reset the zoom of off-screen pages and to clear every page on release.
     */
    private final Set<Page> pages = new HashSet<>();
    // Re-reads the metadata of the current photo while the viewer is open.
    private final Runnable metadataRefresh = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            updateHeader();
            // Posts itself again every 450 ms, so the header tracks metadata that changes while
            // the viewer is open; show() starts the loop and release() removes it.
            ui.postDelayed(this, 450L);
        }
    };
    /**
     * Volatile because decode tasks on the worker thread read it to skip work after dismissal.
     */
    private volatile boolean closed;
    private int index;
    private @Nullable Runnable onClosed;
    PhotoViewer(MainActivity context, File[] all, int start, String label, int tint,
                int contrast, @Nullable Consumer<File> chooser) {
        activity = context;
        files = all;
        // Set before the pager exists, so the first updateHeader in show() already uses the
        // starting file.
        index = start;
        title = label;
        accent = tint;
        select = chooser;
        ink = contrast;
        dialog = new Dialog(context, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF080A0C);
        root.setPadding(dp(14), dp(10), dp(14), dp(12));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = button("‹  Назад", 0xFF202830, 0xFFFFFFFF, () -> dialog.dismiss());
        top.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        counter = text("", 18, 0xFFFFFFFF);
        counter.setGravity(Gravity.CENTER);
        top.addView(counter, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // With no chooser the button only closes the dialog; otherwise the current file is handed
        // over first. The closed check ignores taps that arrive after dismissal.
        selectButton = button(chooser == null ? "Готово" : "Выбрать", tint, contrast, () -> {
            if (closed) return;
            if (chooser != null) chooser.accept(files[index]);
            dialog.dismiss();
        });
        top.addView(selectButton, new LinearLayout.LayoutParams(
                WRAP_CONTENT, dp(48)));
        root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        pager = new ViewPager2(context);
        // Keeping one neighbour on each side bound means at most about three pages hold decoded
        // bitmaps at a time.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new RecyclerView.Adapter<Page>() {
            public Page onCreateViewHolder(ViewGroup parent, int type) { return new Page(); }
            public void onBindViewHolder(Page holder, int position) { holder.bind(position); }
            public int getItemCount() { return files.length; }
            // Clearing a recycled holder invalidates its pending decode and drops its bitmap
            // before the holder is reused.
            public void onViewRecycled(Page holder) { holder.clear(); super.onViewRecycled(holder); }
        });
        // Zero height with weight 1 gives the pager all the vertical space left after the header,
        // info box and buttons.
        LinearLayout.LayoutParams pagerLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        pagerLp.topMargin = dp(8);
        pagerLp.bottomMargin = dp(8);
        root.addView(pager, pagerLp);

        LinearLayout infoBox = new LinearLayout(context);
        infoBox.setOrientation(LinearLayout.VERTICAL);
        infoBox.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable infoBack = new GradientDrawable();
        infoBack.setColor(0xFF151B22);
        infoBack.setCornerRadius(dp(14));
        infoBox.setBackground(infoBack);
        details = text("", 12, 0xFFAAB8C4);
        details.setGravity(Gravity.CENTER);
        details.setMaxLines(2);
        details.setEllipsize(TextUtils.TruncateAt.END);
        infoBox.addView(details, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        articleDetails = text("", 15, 0xFFFFFFFF);
        articleDetails.setGravity(Gravity.CENTER);
        articleDetails.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        articleDetails.setMaxLines(4);
        articleDetails.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        artLp.topMargin = dp(4);
        infoBox.addView(articleDetails, artLp);
        root.addView(infoBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView editMeta = button("Артикул и отметки", 0xFF29343E, 0xFFFFFFFF, this::editMetadata);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        metaLp.topMargin = dp(8);
        root.addView(editMeta, metaLp);

        LinearLayout nav = new LinearLayout(context);
        nav.setGravity(Gravity.CENTER);
        previous = button("‹", 0xFF141A20, 0xFFFFFFFF, () -> step(-1));
        previous.setTextSize(26);
        previous.setContentDescription("Предыдущий снимок");
        next = button("›", 0xFF141A20, 0xFFFFFFFF, () -> step(1));
        next.setTextSize(26);
        next.setContentDescription("Следующий снимок");
        nav.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView gesture = text("Свайп · щипок для зума", 12, 0xFFAAB8C4);
        gesture.setGravity(Gravity.CENTER);
        nav.addView(gesture, new LinearLayout.LayoutParams(0, dp(48), 1));
        nav.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        navLp.topMargin = dp(8);
        root.addView(nav, navLp);
        dialog.setContentView(root);
        // Every dismissal path (back button, select button, system back) ends in release().
        dialog.setOnDismissListener(unused -> release());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            public void onPageSelected(int position) {
                index = position;
                // Pages that are not current return to the fitted view, and swiping is enabled
                // again because a zoomed page may have turned it off.
                for (Page page : pages) if (page.position != index) page.image.reset();
                pager.setUserInputEnabled(true);
                updateHeader();
            }
        });
        pager.setCurrentItem(start, false);
    }
    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(14) = round(38.5) = 39.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }
    /**
     * Returns a rounded, focusable TextView whose click runs action.
     */
    private TextView button(String label, int background, int color, Runnable action) {
        TextView view = text(label, 15, color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadius(dp(12));
        view.setBackground(shape);
        view.setFocusable(true);
        view.setOnClickListener(unused -> action.run());
        return view;
    }
    void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xFF080A0C));
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
            DisplayRate.request(activity, window);
            window.setStatusBarColor(0xFF080A0C);
            window.setNavigationBarColor(0xFF080A0C);
            // Clearing the flags leaves the status and navigation bars visible in the dark colour
            // set above.
            window.getDecorView().setSystemUiVisibility(0);
        }
        updateHeader();
        // Removing the callback before posting it keeps repeated show() calls from starting
        // parallel refresh loops.
        ui.removeCallbacks(metadataRefresh);
        ui.postDelayed(metadataRefresh, 450L);
    }
    /**
     * Fluent setter meant to be chained after construction; the callback runs last in release().
     */
    PhotoViewer onClosed(@Nullable Runnable callback) {
        onClosed = callback;
        return this;
    }
    /**
     * Targets outside the range, and any call after closing, are ignored. The move is animated
     * only when system animations are on. Input is re-enabled because a zoomed page may have
     * locked swiping.
     */
    private void step(int delta) {
        int target = index + delta;
        if (closed || target < 0 || target >= files.length) return;
        pager.setUserInputEnabled(true);
        pager.setCurrentItem(target, ValueAnimator.areAnimatorsEnabled());
    }
    /**
     * The counter is 1-based, so index 0 of 12 shows "1 / 12". The size is in decimal megabytes,
     * e.g. 2 500 000 bytes gives "2.50 МБ", and Locale.ROOT keeps the dot separator. Text is
     * replaced only when it changes, so each 450 ms tick does not force a relayout. A non-empty
     * warning turns the metadata text amber.
     */
    private void updateHeader() {
        File file = files[index];
        counter.setText((index + 1) + " / " + files.length);
        String summary = title + " · " + String.format(Locale.ROOT, "%.2f МБ", file.length() / 1000000.0)
                + " · Оригинал";
        if (!summary.contentEquals(details.getText())) details.setText(summary);
        String metadata = metaSummary(file).trim();
        if (!metadata.contentEquals(articleDetails.getText())) articleDetails.setText(metadata);
        articleDetails.setVisibility(metadata.isEmpty() ? View.GONE : View.VISIBLE);
        SmartCamera.Meta meta = SmartCamera.read(activity, file);
        articleDetails.setTextColor(meta.warning().isEmpty() ? 0xFFFFFFFF : 0xFFFFCF85);
        // The arrows are disabled and dimmed at the first and last photo.
        previous.setEnabled(index > 0);
        previous.setAlpha(index > 0 ? 1f : 0.3f);
        next.setEnabled(index + 1 < files.length);
        next.setAlpha(index + 1 < files.length ? 1f : 0.3f);
    }
    /**
     * Builds the metadata text from parts: the article, or the number of candidate articles when
     * none is set, then a defect marker, a warning line and the analysis state. With no article,
     * three choices and a defect the result is "\nВарианты артикула: 3 · ДЕФЕКТ"; the leading
     * newline is removed by the trim in updateHeader.
     */
    private String metaSummary(File file) {
        SmartCamera.Meta meta = SmartCamera.read(activity, file);
        String result = meta.article.isEmpty() ? "" : "Артикул: " + meta.article;
        if (meta.article.isEmpty() && !meta.choices.isEmpty()) {
            result += "\nВарианты артикула: " + meta.choices.size();
        }
        if (meta.defect) result += " · ДЕФЕКТ";
        if (!meta.warning().isEmpty()) result += "\n" + meta.warning();
        if (meta.pending) result += "\nАнализ…";
        else if (meta.failed) result += "\nАнализ не завершён";
        return result;
    }
    /**
     * Does nothing unless the activity allows managing. Builds a form prefilled from the stored
     * metadata, with one button for each candidate article except the current one; tapping a
     * candidate copies it into the field. The holder array lets the re-analyze action dismiss the
     * sheet, which is only created further down.
     */
    private void editMetadata() {
        if (closed || !activity.canManage()) return;
        File file = files[index];
        SmartCamera.Meta meta = SmartCamera.read(activity, file);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(10), dp(16), dp(10));
        EditText articleField = new EditText(activity);
        articleField.setSingleLine(true);
        articleField.setHint("Артикул");
        articleField.setText(meta.article);
        form.addView(articleField);
        for (String option : meta.choices) {
            if (option.equals(meta.article)) continue;
            TextView choice = button(option, 0xFF202830, 0xFFFFFFFF, () -> articleField.setText(option));
            LinearLayout.LayoutParams choiceLp =
                    new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
            choiceLp.topMargin = dp(6);
            form.addView(choice, choiceLp);
        }
        CheckBox remember = new CheckBox(activity);
        remember.setText("Запомнить подтверждённый артикул");
        form.addView(remember);
        SheetDialog[] holder = new SheetDialog[1];
        TextView reanalyze = button("Повторить анализ", 0xFF202830, 0xFFFFFFFF, () -> {
            if (!activity.canManage() || !file.isFile()) return;
            // Re-analysis requires at least one of the "ocr" and "quality" features to be enabled.
            if (!SmartCamera.enabled(activity, SmartCamera.OCR)
                    && !SmartCamera.enabled(activity, SmartCamera.QUALITY)) {
                Toast.makeText(activity, "Включи анализ в настройках камеры", Toast.LENGTH_SHORT).show();
                return;
            }
            if (holder[0] != null) holder[0].dismiss();
            // The result callback is moved onto the main thread, and it refreshes the header only
            // if the viewer is still open and still showing the same file.
            SmartCamera.analyze(activity, file, result -> ui.post(() -> {
                if (!closed && files[index].equals(file)) updateHeader();
            }));
            // Refreshes at once instead of waiting for the next 450 ms tick.
            updateHeader();
        });
        LinearLayout.LayoutParams reanalyzeLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        reanalyzeLp.topMargin = dp(8);
        form.addView(reanalyze, reanalyzeLp);
        CheckBox defect = new CheckBox(activity);
        defect.setText("Повреждение");
        defect.setChecked(meta.defect);
        form.addView(defect);
        CheckBox accepted = new CheckBox(activity);
        accepted.setText("Качество проверено вручную");
        accepted.setChecked(meta.accepted);
        form.addView(accepted);
        SheetDialog dialog = new SheetDialog.Builder(activity)
                .setTitle("Данные снимка")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        holder[0] = dialog;
        // The positive button's listener is replaced once the sheet is shown. The sheet then
        // closes only through the explicit dismiss at the end, so an early return on invalid input
        // keeps it open.
        dialog.setOnShowListener(unused -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(save -> {
                    if (!activity.canManage() || !file.isFile()) return;
                    String text = articleField.getText().toString().trim();
                    String normalized = CameraAnalysis.normalizeArticle(text);
                    // An empty field is accepted and saved as an empty article, but non-empty text
                    // that normalizes to nothing is rejected with an error on the field.
                    if (!text.isEmpty() && normalized.isEmpty()) {
                        articleField.setError("До 40 латинских букв, цифр, точек, дефисов");
                        return;
                    }
                    SmartCamera.edit(activity, file, normalized,
                            defect.isChecked(), accepted.isChecked());
                    // The normalized value is stored, not the raw text that was typed.
                    if (remember.isChecked()) SmartCamera.remember(activity, normalized);
                    updateHeader();
                    dialog.dismiss();
                }));
        dialog.show();
    }
    /**
     * closed is set first so that in-flight decodes and posted callbacks discard their results.
     * The pages are iterated over a copy because clear() removes each page from the set. Detaching
     * the adapter unbinds the holders, and the callback runs last.
     */
    private void release() {
        closed = true;
        ui.removeCallbacks(metadataRefresh);
        decoder.shutdownNow();
        for (Page page : new ArrayList<>(pages)) page.clear();
        pager.setAdapter(null);
        if (onClosed != null) onClosed.run();
    }
    /**
     * Holder for one pager page: a zoomable image with a centred spinner. Every increment of token
     * invalidates decode tasks started earlier for this holder.
     */
    private final class Page extends RecyclerView.ViewHolder {
        final ZoomImage image;
        final ProgressBar loading;
        volatile int token;
        int position = -1;
        Page() {
            super(new FrameLayout(activity));
            FrameLayout view = (FrameLayout) itemView;
            view.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            image = new ZoomImage();
            view.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            loading = new ProgressBar(activity);
            view.addView(loading, new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));
            pages.add(this);
        }
        /**
         * Bumping token makes any queued or running decode for the old position drop its result;
         * position -1 keeps onPageSelected from mistaking this holder for the current page.
         */
        void clear() {
            token++;
            position = -1;
            image.setImageDrawable(null);
            image.reset();
            pages.remove(this);
        }
        /**
         * clear() removes the holder from pages, so it is added back. The ticket is checked twice:
         * on the worker, to skip a stale decode, and on the main thread, where a bitmap that will
         * not be shown is recycled.
         */
        void bind(int target) {
            clear();
            pages.add(this);
            position = target;
            image.position = target;
            int ticket = ++token;
            loading.setVisibility(View.VISIBLE);
            File source = files[target];
            decoder.execute(() -> {
                if (closed || ticket != token) return;
                Bitmap bitmap = null;
                try { bitmap = IntakeExport.decode(source, 3072); }
                catch (Exception | OutOfMemoryError ignored) { }
                final Bitmap result = bitmap;
                ui.post(() -> {
                    if (closed || ticket != token) {
                        if (result != null) result.recycle();
                        return;
                    }
                    loading.setVisibility(View.GONE);
                    image.setImageBitmap(result);
                    image.reset();
                    image.setContentDescription(result == null
                            ? "Не удалось открыть снимок" : "Снимок " + (target + 1));
                });
            });
        }
    }
    /**
     * ImageView drawn through a matrix. zoom multiplies the fit-to-view scale and stays between 1
     * and 5; tx and ty shift the image from its centred position and are clamped so the image
     * edges never move inside the view.
     */
    private final class ZoomImage extends ImageView {
        private final Matrix matrix = new Matrix();
        private final ScaleGestureDetector scale;
        private final GestureDetector gesture;
        private ValueAnimator zoomAnimation;
        private float zoom = 1f;
        private float tx;
        private float ty;
        private float lastX;
        private float lastY;
        private float downX;
        private float downY;
        private boolean multi;
        private boolean panned;
        int position = -1;
        ZoomImage() {
            super(activity);
            setScaleType(ScaleType.MATRIX);
            setBackgroundColor(0xFF080A0C);
            scale = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector detector) {
                    setZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent event) { return true; }
                public boolean onDoubleTap(MotionEvent event) {
                    // Double-tap toggles between 1x and 2.5x around the tapped point; setting
                    // multi keeps the lift of the finger from counting as a click.
                    animateZoom(zoom > 1.01f ? 1f : 2.5f, event.getX(), event.getY());
                    multi = true;
                    return true;
                }
            });
        }
        void reset() {
            if (zoomAnimation != null) zoomAnimation.cancel();
            zoom = 1f;
            tx = ty = 0f;
            apply();
        }
        /**
         * The fit scale depends on the view size, so any size change returns to the fitted view.
         */
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            reset();
        }
        /**
         * Scale that fits the whole drawable into the view; a 4000x3000 bitmap in a 1080x1600 view
         * gives min(0.27, 0.533) = 0.27.
         */
        private float base() {
            if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return 1f;
            return Math.min(getWidth() / (float) getDrawable().getIntrinsicWidth(),
                    getHeight() / (float) getDrawable().getIntrinsicHeight());
        }
        /**
         * Clamps the offset to half the overflow. Continuing the base() example at zoom 2: fit is
         * 0.54 and the width is 2160, so tx stays within ±540; the height is 1620, so ty stays
         * within ±10. At zoom 1 the image fits and both offsets are forced to 0.
         */
        private void apply() {
            if (getDrawable() == null) return;
            float fit = base() * zoom;
            float width = getDrawable().getIntrinsicWidth() * fit;
            float height = getDrawable().getIntrinsicHeight() * fit;
            float marginX = Math.max(0f, (width - getWidth()) / 2f);
            float marginY = Math.max(0f, (height - getHeight()) / 2f);
            tx = Math.max(-marginX, Math.min(marginX, tx));
            ty = Math.max(-marginY, Math.min(marginY, ty));
            matrix.reset();
            matrix.setScale(fit, fit);
            matrix.postTranslate((getWidth() - width) / 2f + tx, (getHeight() - height) / 2f + ty);
            setImageMatrix(matrix);
        }
        /**
         * Keeps the image point under the focus fixed by scaling its offset from the view centre.
         * Zooming from 1 to 2 with the focus at x = 0 in a 1080-wide view gives tx = (0 + 540 - 0)
         * * 2 + 0 - 540 = 540. Values within 1% of 1 snap back to the fitted view. Pager swiping
         * is locked only while the current page is zoomed.
         */
        private void setZoom(float value, float x, float y) {
            float old = zoom;
            zoom = Math.max(1f, Math.min(5f, value));
            float change = zoom / old;
            tx = (tx + getWidth() / 2f - x) * change + x - getWidth() / 2f;
            ty = (ty + getHeight() / 2f - y) * change + y - getHeight() / 2f;
            if (zoom <= 1.01f) {
                zoom = 1f;
                tx = ty = 0f;
            }
            apply();
            if (position == index && !closed) pager.setUserInputEnabled(zoom <= 1.01f);
        }
        /**
         * Jumps straight to the target when system animations are off; otherwise animates over 220
         * ms with deceleration, calling setZoom on every frame.
         */
        private void animateZoom(float target, float x, float y) {
            if (zoomAnimation != null) zoomAnimation.cancel();
            if (!ValueAnimator.areAnimatorsEnabled()) { setZoom(target, x, y); return; }
            zoomAnimation = ValueAnimator.ofFloat(zoom, target);
            zoomAnimation.setDuration(220);
            zoomAnimation.setInterpolator(new DecelerateInterpolator());
            zoomAnimation.addUpdateListener(animation -> setZoom((float) animation.getAnimatedValue(), x, y));
            zoomAnimation.start();
        }
        /**
         * On down, a zoomed image asks the parent not to intercept, so a drag pans the image
         * instead of changing the page. A second pointer marks the gesture as multi-touch, cancels
         * any zoom animation and also blocks interception. One-finger moves pan only while zoomed.
         * A single-pointer lift within 8 dp of the down point counts as a click. Returning true
         * keeps the whole gesture coming to this view.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = lastX = event.getX(); downY = lastY = event.getY();
                multi = false; panned = zoom > 1.01f;
                if (panned) getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
                multi = true;
                if (zoomAnimation != null) zoomAnimation.cancel();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            scale.onTouchEvent(event);
            gesture.onTouchEvent(event);
            if (action == MotionEvent.ACTION_MOVE && !multi && !scale.isInProgress() && zoom > 1.01f) {
                tx += event.getX() - lastX; ty += event.getY() - lastY; apply(); panned = true;
            }
            if (action == MotionEvent.ACTION_MOVE) { lastX = event.getX(); lastY = event.getY(); }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (action == MotionEvent.ACTION_UP && !multi
                        && Math.abs(event.getX() - downX) < dp(8)
                        && Math.abs(event.getY() - downY) < dp(8)) {
                    performClick();
                }
            }
            return true;
        }
        /**
         * Reports the click as handled whether or not a listener is set.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
