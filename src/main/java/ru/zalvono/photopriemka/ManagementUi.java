/*
 * Builds the settings and maintenance screens of the intake app in code: storage totals, the
 * supplier list and editor, cleanup of processed originals, the ZIP archive list with open, share
 * and bulk delete, camera toggles, and a photo gallery for one folder. Every entry point and every
 * confirm button first asks the activity whether management is currently allowed, so operations
 * are refused while another one runs. Screens either fill a container supplied by the caller or
 * open their own SheetDialog. After a change they dismiss their dialog and rebuild themselves from
 * the store. The gallery keeps per-folder selection state and decodes thumbnails on a small
 * background pool.
 */
package ru.zalvono.photopriemka;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Helper around MainActivity and PhotoStore that holds no data of its own beyond the copied
 * palette and the last archive warning, so the store and the activity remain the source of every
 * list it draws.
 */
final class ManagementUi {

    /**
     * Text colour used for destructive buttons and for the archive warning line.
     */
    private static final int DANGER = 0xFFF0A3A3;

    private final MainActivity activity;
    private final PhotoStore store;
    /**
     * Palette values are copied once in the constructor, so a theme switch on the activity after
     * construction is not reflected in views built by this instance.
     */
    private final int accent;
    private final int ink;
    private final int PANEL;
    private final int CHIP;
    private final int FG;
    private final int MUTED;
    /**
     * Set by archiveList and read by archives right after it; reset to null on every listing so a
     * warning from an earlier listing does not linger.
     */
    private String archiveWarning;

    ManagementUi(MainActivity activity, PhotoStore store) {
        this.activity = activity;
        this.store = store;
        this.accent = activity.accent;
        this.ink = activity.ink;
        this.PANEL = activity.PANEL;
        this.CHIP = activity.CHIP;
        this.FG = activity.FG;
        this.MUTED = activity.MUTED;
    }

    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest pixel; at
     * density 2.75, 24 dp becomes 66 px.
     */
    private int toPx(float dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded solid background; the radius is given in dp and converted here.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(toPx(radius));
        return d;
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return t;
    }

    private LinearLayout col() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(activity);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private void pad(View v, int dp) {
        v.setPadding(toPx(dp), toPx(dp), toPx(dp), toPx(dp));
    }

    /**
     * Standard action button: a bold 14 sp label on a rounded fill of radius 12 dp with a
     * translucent white ripple on press. It is at least 48 dp tall so it stays an easy touch
     * target, and focusable so it can be reached without touch.
     */
    private TextView btn(String label, int fill, int textColor, Runnable action) {
        TextView b = text(label, 14, textColor, true);
        pad(b, 10);
        b.setMinHeight(toPx(48));
        b.setGravity(Gravity.CENTER);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                shape(fill, 12), null));
        b.setOnClickListener(v -> action.run());
        b.setFocusable(true);
        return b;
    }

    /**
     * Appends a full-width, wrap-height child with the given top margin, the spacing convention
     * used by every screen here.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = toPx(topDp);
        parent.addView(child, lp);
    }

    /**
     * Adds a child that shares the row width equally with its siblings through weight 1 and zero
     * width. Every child but the first gets an 8 dp left gap, and text children get tighter
     * padding than btn gives, so three buttons fit side by side.
     */
    private void equal(LinearLayout row, View child) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(row.getChildCount() == 0 ? 0 : toPx(8), 0, 0, 0);
        row.addView(child, lp);
        if (child instanceof TextView) {
            child.setPadding(toPx(6), toPx(10), toPx(6), toPx(10));
        }
    }

    /**
     * Uses decimal units, not binary: 1_500_000 bytes gives "1.50 МБ", and 999_999 bytes falls
     * into the kilobyte branch and rounds to "1000 КБ". Locale.ROOT keeps the decimal point fixed
     * regardless of device language.
     */
    private String size(long bytes) {
        if (bytes >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.2f ГБ", bytes / 1_000_000_000.0);
        }
        if (bytes >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.2f МБ", bytes / 1_000_000.0);
        }
        return String.format(Locale.ROOT, "%.0f КБ", bytes / 1_000.0);
    }

    /**
     * Skips the toast once the activity is destroyed, since background callbacks can arrive after
     * that.
     */
    private void toast(String message) {
        if (!activity.isDestroyed()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gate used at every entry point and again inside every confirm handler, because a long
     * operation may start between opening a dialog and pressing its button. On refusal the user
     * gets a toast and the caller simply returns.
     */
    private boolean allowed() {
        if (activity.canManage()) {
            return true;
        }
        toast("Дождись завершения текущей операции");
        return false;
    }

    /**
     * Shows the exception message, or a generic text when the exception has none.
     */
    private void error(Exception error) {
        toast(error.getMessage() == null ? "Операция не выполнена" : error.getMessage());
    }

    /**
     * Shows content in a SheetDialog. For the supplier list only, the last child (the add button)
     * is detached from the content and passed as the footer; this relies on suppliers adding that
     * button last.
     */
    private SheetDialog listDialog(String title, LinearLayout content) {
        SheetDialog.Builder builder = new SheetDialog.Builder(activity)
                .setTitle(title).setView(content);
        if ("Поставщики".equals(title) && content.getChildCount() > 0) {
            View footer = content.getChildAt(content.getChildCount() - 1);
            content.removeView(footer);
            builder.setFooter(footer);
        }
        return builder.show();
    }

    /** Плитка меню настроек с иконкой слева. */
    private TextView settingsButton(String label, int drawableRes, Runnable action) {
        // Large menu tile. It starts from btn for the click handling, then replaces the background
        // with a diagonal gradient and a 1 dp stroke whose colours depend on activity.winter, and
        // puts a 24 dp icon at the start. mutate() gives this icon its own state, so tinting it
        // does not retint other users of the same drawable resource.
        TextView button = btn(label, CHIP, FG, action);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(toPx(60));
        button.setPadding(toPx(18), toPx(12), toPx(14), toPx(12));
        button.setTextSize(15);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                activity.winter ? new int[]{0xFF29495B, 0xFF223E50}
                        : new int[]{0xFF252F3E, 0xFF1D2532});
        background.setCornerRadius(toPx(18));
        background.setStroke(toPx(1), activity.winter ? 0xFF385669 : 0xFF343E50);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24FFFFFF),
                background, null));
        Drawable icon = activity.getDrawable(drawableRes).mutate();
        icon.setTint(FG);
        icon.setBounds(0, 0, toPx(24), toPx(24));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(toPx(16));
        return button;
    }

    void manage() {
        manage(null);
    }

    /**
     * Settings hub. With a null container it builds a fresh column and shows it in a dialog; with
     * a container it clears and refills that view in place and opens no dialog. The storage totals
     * are read from the store on every call.
     */
    void manage(LinearLayout container) {
        if (!allowed()) {
            return;
        }
        LinearLayout c = container == null ? col() : container;
        c.removeAllViews();
        add(c, text("Активные снимки · " + size(store.activeBytes()), 16, FG, true), 0);
        add(c, text("Обработанные оригиналы · " + size(store.completedBytes()), 16, FG, true), 8);
        add(c, text("Активные приёмки и ZIP не удаляются при очистке оригиналов.",
                13, MUTED, false), 6);
        // One-element array so the tile lambdas, created before the dialog exists, can reach the
        // dialog assigned at the end. When embedded it stays null, which is why the lambdas check
        // before dismissing.
        SheetDialog[] dialogRef = new SheetDialog[1];
        add(c, settingsButton("Список поставщиков", R.drawable.settings_users, () -> {
            SheetDialog d = dialogRef[0];
            if (d != null) {
                d.dismiss();
            }
            suppliers();
        }), 18);
        add(c, settingsButton("Обработанные оригиналы", R.drawable.settings_images, () -> {
            SheetDialog d = dialogRef[0];
            if (d != null) {
                d.dismiss();
            }
            originals();
        }), 10);
        // The label shows the current theme. The theme and archive folder tiles hand off to the
        // activity without closing this dialog.
        add(c, settingsButton("Оформление · "
                + (activity.winter ? "Winter Glass" : "Material You"),
                R.drawable.settings_palette, activity::chooseTheme), 10);
        add(c, settingsButton("Папка архивов", R.drawable.nav_archive,
                activity::chooseArchiveFolder), 10);
        add(c, text(ArchiveDestination.label(activity), 13, MUTED, false), 6);
        add(c, settingsButton("Камера · умные функции", R.drawable.nav_camera,
                this::cameraSettings), 10);
        if (container == null) {
            dialogRef[0] = listDialog("Управление", c);
        }
    }

    /**
     * Camera preferences sheet. keys and names are parallel arrays indexed together, and each
     * switch writes its flag through SmartCamera as soon as it is toggled, so the Done button only
     * closes the sheet.
     */
    private void cameraSettings() {
        LinearLayout content = col();
        pad(content, 14);
        String[] keys = {SmartCamera.OCR, SmartCamera.QUALITY, SmartCamera.SHUTTER,
                SmartCamera.SAVE, SmartCamera.HAPTIC, SmartCamera.DEFECT};
        String[] names = {"Распознавание артикула", "Контроль качества",
                "Анимация затвора", "Анимация сохранения", "Тактильная отдача",
                "Режим повреждений"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            Switch toggle = new Switch(activity);
            toggle.setText(names[i]);
            toggle.setTextColor(FG);
            toggle.setMinHeight(toPx(48));
            toggle.setChecked(SmartCamera.enabled(activity, key));
            toggle.setOnCheckedChangeListener((v, checked) ->
                    SmartCamera.setEnabled(activity, key, checked));
            add(content, toggle, 4);
        }
        add(content, text("Чувствительность контроля качества", 14, FG, true), 14);
        RadioGroup sensitivity = new RadioGroup(activity);
        String[] labels = {"Низкая", "Средняя", "Высокая"};
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(activity);
            // Ids 1000, 1001 and 1002 map the radio buttons to sensitivity levels 0, 1 and 2, and
            // the listener subtracts 1000 back, so choosing the third button stores 2. check runs
            // before the listener is attached, so showing the dialog does not write the stored
            // value back.
            b.setId(1000 + i);
            b.setText(labels[i]);
            b.setTextColor(FG);
            sensitivity.addView(b);
        }
        sensitivity.check(1000 + SmartCamera.sensitivity(activity));
        sensitivity.setOnCheckedChangeListener((group, id) ->
                SmartCamera.sensitivity(activity, id - 1000));
        add(content, sensitivity, 4);
        add(content, text("Анализ выполняется на устройстве. Предупреждения ориентировочные, "
                + "оригиналы не изменяются.", 13, MUTED, false), 10);
        // The reset asks for a second confirmation in its own dialog while the camera sheet stays
        // open behind it.
        add(content, btn("Сбросить запомненные артикулы", CHIP, DANGER,
                () -> new SheetDialog.Builder(activity)
                        .setTitle("Очистить память артикулов?")
                        .setMessage("Названия уже сохранённых фотографий и ZIP не изменятся.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Очистить", (d, w) -> {
                            SmartCamera.clearLearning(activity);
                            toast("Память артикулов очищена");
                        }).show()), 12);
        new SheetDialog.Builder(activity)
                .setTitle("Камера").setView(content)
                .setPositiveButton("Готово", null)
                .show();
    }

    /**
     * Supplier list built from the parallel PhotoStore.IDS and PhotoStore.NAMES arrays, one card
     * per supplier with its code and current photo count. Every action closes this list and then
     * either opens the editor or rebuilds the list, so what is shown reflects the store after the
     * change.
     */
    private void suppliers() {
        if (!allowed()) {
            return;
        }
        LinearLayout content = col();
        SheetDialog[] dialogRef = new SheetDialog[1];
        for (int i = 0; i < PhotoStore.IDS.length; i++) {
            final String id = PhotoStore.IDS[i];
            final String name = PhotoStore.NAMES[i];
            LinearLayout row = col();
            pad(row, 12);
            row.setBackground(shape(PANEL, 12));
            add(row, text(name, 17, FG, true), 0);
            add(row, text("Код: " + id + " · " + store.count(id) + " фото", 12, MUTED, false), 4);
            LinearLayout actions = row();
            equal(actions, btn("Переименовать", CHIP, FG, () -> {
                // dialogRef[0] is assigned synchronously at the end of this method, before any
                // button can be pressed, so it is set by the time this runs.
                dialogRef[0].dismiss();
                editSupplier(id, name);
            }));
            equal(actions, btn("Удалить", CHIP, DANGER,
                    () -> new SheetDialog.Builder(activity)
                            .setTitle("Удалить " + name + " из списка?")
                            .setMessage("Готовые ZIP и обработанные оригиналы останутся. Активную приёмку сначала нужно завершить.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Удалить", (d, w) -> {
                                if (!allowed()) {
                                    return;
                                }
                                // The activity's selected supplier is captured before the store
                                // changes and handed to suppliersChanged afterwards.
                                String selected = activity.selectedId();
                                try {
                                    store.removeSupplier(id);
                                    activity.suppliersChanged(selected);
                                    dialogRef[0].dismiss();
                                    suppliers();
                                } catch (IOException e) {
                                    error(e);
                                }
                            }).show()));
            add(row, actions, 10);
            add(content, row, 8);
        }
        // Added last on purpose: listDialog moves the final child of the supplier content into the
        // dialog footer.
        add(content, btn("+ Добавить поставщика", accent, ink,
                () -> {
                    dialogRef[0].dismiss();
                    editSupplier(null, "");
                }), 14);
        dialogRef[0] = listDialog("Поставщики", content);
    }

    /**
     * Create or rename form, where a null supplierId means a new supplier. The code field appears
     * only when creating, because an existing supplier's code is fixed and only its display name
     * changes.
     */
    private void editSupplier(String supplierId, String oldName) {
        if (!allowed()) {
            return;
        }
        LinearLayout form = col();
        pad(form, 18);
        EditText nameEdit = new EditText(activity);
        nameEdit.setSingleLine(true);
        nameEdit.setHint("Название поставщика");
        nameEdit.setText(oldName);
        add(form, nameEdit, 0);
        EditText codeEdit = new EditText(activity);
        codeEdit.setSingleLine(true);
        codeEdit.setHint("Код файла, например bosch");
        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (supplierId == null) {
            add(form, codeEdit, 8);
            add(form, text("Код можно оставить пустым: создадим его из названия. "
                    + "Он не меняется при переименовании.", 12, MUTED, false), 8);
        } else {
            add(form, text("Код файла: " + supplierId + " (не меняется)", 13, MUTED, false), 8);
        }
        SheetDialog dialog = new SheetDialog.Builder(activity)
                .setTitle(supplierId == null ? "Новый поставщик" : "Изменить название")
                .setView(form).setNegativeButton("Отмена", (d, w) -> suppliers())
                .setPositiveButton("Сохранить", null).create();
        // The positive button gets its real click handler only once the dialog is shown and the
        // button exists. This handler replaces the null listener from the builder and dismisses
        // only after the store call succeeds, so on an IOException the form stays open with the
        // entered text and a toast.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!allowed()) {
                return;
            }
            try {
                String selected = activity.selectedId();
                if (supplierId == null) {
                    String code = codeEdit.getText().toString().trim();
                    // A blank code is derived from the name with slug; a typed code is passed
                    // through trimmed but otherwise unchanged.
                    store.addSupplier(nameEdit.getText().toString(),
                            code.isEmpty() ? slug(nameEdit.getText().toString()) : code);
                } else {
                    store.renameSupplier(supplierId, nameEdit.getText().toString());
                }
                activity.suppliersChanged(selected);
                dialog.dismiss();
                suppliers();
            } catch (IOException e) {
                error(e);
            }
        }));
        dialog.show();
    }

    /**
     * Turns a display name into a file code. It lowercases the name, replaces each Cyrillic letter
     * with its Latin string from the parallel table, keeps a to z and digits, and turns everything
     * else into an underscore. It then collapses runs of underscores, trims them from both ends
     * and cuts the result to 32 characters. For example, "ООО Ромашка" becomes "ooo_romashka". The
     * hard and soft signs map to nothing.
     */
    private String slug(String name) {
        String letters = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        String[] latn = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y", "k", "l", "m",
                "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "sch", "", "y", "",
                "e", "yu", "ya"};
        StringBuilder out = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            int p = letters.indexOf(c);
            if (p >= 0) {
                out.append(latn[p]);
            } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        // Worked case: "bosch & co!" first becomes "bosch___co_", then "bosch_co_", then
        // "bosch_co". A name made only of punctuation leaves an empty result, which is returned as
        // is.
        String result = out.toString().replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return result.substring(0, Math.min(32, result.length()));
    }

    /**
     * Opens the gallery for one folder. A non-null supplierId marks an active intake and is
     * refused while IntakeExport reports it blocked. Null is used for processed-original folders,
     * which skip that check.
     */
    void gallery(File folder, String supplierId, String title) {
        if (!allowed()) {
            return;
        }
        if (supplierId != null && IntakeExport.blocked(store, supplierId)) {
            toast("Приёмка заблокирована");
            return;
        }
        new Gallery(folder, supplierId, title).open();
    }

    /** Глобальная очистка: одна кнопка удаляет обработанные оригиналы всех сборок. */
    private void originals() {
        // Lists processed-original folders that still hold JPEGs, with per-folder view and clean
        // buttons and one button to clean all of them. Folders with no JPEGs get no card but are
        // still in the array passed to the clean-all button.
        if (!allowed()) {
            return;
        }
        LinearLayout content = col();
        SheetDialog[] dialogRef = new SheetDialog[1];
        File[] folders = store.completed();
        add(content, text("Обработанные оригиналы · "
                + size(store.completedBytes()), 17, FG, true), 0);
        add(content, text("Готовые ZIP и активные приёмки не затрагиваются. "
                + "Если архив уже удалён, его оригиналы могут быть единственной копией.",
                13, MUTED, false), 8);
        // Total JPEGs across listed folders; zero selects the empty-state text instead of the
        // clean-all button.
        int remaining = 0;
        for (File folder : folders) {
            File[] files = PhotoStore.jpgs(folder);
            if (files.length == 0) {
                continue;
            }
            remaining += files.length;
            LinearLayout row = col();
            pad(row, 12);
            row.setBackground(shape(PANEL, 12));
            add(row, text(folder.getName(), 15, FG, true), 0);
            add(row, text(files.length + " фото · " + size(PhotoStore.sum(files)), 13, MUTED, false), 4);
            LinearLayout actions = row();
            equal(actions, btn("Снимки", CHIP, FG, () -> gallery(folder, null,
                    folder.getName())));
            // The lambda reads element 0 at click time, after listDialog has stored the dialog.
            equal(actions, btn("Очистить", CHIP, DANGER,
                    () -> confirmClean(new File[]{folder}, dialogRef[0])));
            add(row, actions, 8);
            add(content, row, 8);
        }
        if (remaining == 0) {
            add(content, text("Нет обработанных оригиналов", 14, MUTED, false), 18);
        } else {
            add(content, btn("Удалить все обработанные оригиналы", CHIP, DANGER,
                    () -> confirmClean(folders, dialogRef[0])), 14);
        }
        dialogRef[0] = listDialog("Хранилище оригиналов", content);
    }

    /**
     * Confirmation for deleting every JPEG in the given folders. The count and size in the prompt
     * are measured now, while deletion re-lists each folder when confirmed, so the final count can
     * differ if files changed in between.
     */
    private void confirmClean(File[] folders, SheetDialog dialog) {
        if (!allowed()) {
            return;
        }
        long bytes = 0;
        int count = 0;
        for (File folder : folders) {
            File[] files = PhotoStore.jpgs(folder);
            count += files.length;
            bytes += PhotoStore.sum(files);
        }
        new SheetDialog.Builder(activity)
                .setTitle("Удалить " + count + " оригиналов?")
                .setMessage("Освободится около " + size(bytes)
                        + ". Восстановить оригиналы нельзя. Активные приёмки и ZIP останутся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (d, w) -> {
                    if (!allowed()) {
                        return;
                    }
                    int deleted = 0;
                    for (File folder : folders) {
                        // A failing file shows a toast and the loop continues with the rest.
                        // pruneCompleted then runs for every folder, whether or not all its files
                        // were removed.
                        for (File file : PhotoStore.jpgs(folder)) {
                            try {
                                if (store.deletePhoto(folder, file)) {
                                    deleted++;
                                }
                            } catch (IOException e) {
                                error(e);
                            }
                        }
                        store.pruneCompleted(folder);
                    }
                    toast("Удалено оригиналов: " + deleted);
                    // Order matters: refresh the activity, close the old list, then rebuild the
                    // list from the store so emptied folders drop out.
                    activity.refresh();
                    dialog.dismiss();
                    originals();
                }).show();
    }

    /**
     * Immutable row for the archive list: the content URI, the display name and the size in bytes
     * as reported by its source.
     */
    private static final class Archive {

        final Uri uri;
        final String name;
        final long bytes;

        Archive(Uri u, String n, long b) {
            uri = u;
            name = n;
            bytes = b;
        }
    }

    /**
     * Collects ZIP archives from up to three sources into one map keyed by an identity string, so
     * an archive reported more than once appears once and the source read later wins. The sources
     * are the app's folder in the Downloads collection (API 29 and up), records kept by
     * ArchiveDestination, and a scan of the current archive folder. The result is sorted by name
     * in descending order, which discards insertion order.
     */
    private ArrayList<Archive> archiveList() {
        archiveWarning = null;
        LinkedHashMap<String, Archive> byPath = new LinkedHashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
                    MediaStore.MediaColumns.VOLUME_NAME};
            String folder = "Download/Фотоприёмка/";
            // Exact relative-path match, so subfolders are not included; IS_PENDING=0 excludes
            // files still being written.
            String selection = MediaStore.MediaColumns.RELATIVE_PATH
                    + "=? AND " + MediaStore.MediaColumns.IS_PENDING + "=0";
            try (Cursor c = activity.getContentResolver().query(collection, projection,
                    selection, new String[]{folder},
                    MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                while (c != null && c.moveToNext()) {
                    String name = c.getString(1);
                    String owner = c.getString(3);
                    String volume = c.getString(4);
                    // Keeps only .zip names (any case) owned by this package, so other apps' files
                    // in the same folder are not listed.
                    if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".zip")
                            || !activity.getPackageName().equals(owner)) {
                        continue;
                    }
                    Uri uri = ContentUris.withAppendedId(collection, c.getLong(0));
                    // The key is built from volume, folder and name when the volume is known;
                    // otherwise it falls back to the full content URI.
                    String identity = volume == null
                            ? uri.toString()
                            : "storage:" + volume.toLowerCase(Locale.ROOT) + ":" + folder + name;
                    byPath.put(identity, new Archive(uri, name, c.getLong(2)));
                }
            } catch (RuntimeException ignored) {
                archiveWarning = "Не удалось прочитать стандартную папку архивов.";
            }
        }
        for (ArchiveDestination.Record record : ArchiveDestination.records(activity)) {
            byPath.put(ArchiveDestination.identity(record.uri),
                    new Archive(record.uri, record.name, record.bytes));
        }
        try {
            for (ArchiveDestination.Record record : ArchiveDestination.scanCurrent(activity)) {
                byPath.put(ArchiveDestination.identity(record.uri),
                        new Archive(record.uri, record.name, record.bytes));
            }
        } catch (IOException warning) {
            archiveWarning = warning.getMessage()
                    + ". Проверь разрешение в настройках.";
        }
        ArrayList<Archive> archives = new ArrayList<>(byPath.values());
        archives.sort(Comparator.comparing((Archive a) -> a.name).reversed());
        return archives;
    }

    void archives() {
        archives(null);
    }

    /**
     * Archive list screen with the same container convention as manage: embedded when a container
     * is given, otherwise its own dialog. Each card offers open, share and delete, and a bulk
     * button deletes the whole current list after confirmation.
     */
    void archives(LinearLayout container) {
        if (!allowed()) {
            return;
        }
        LinearLayout c = container == null ? col() : container;
        c.removeAllViews();
        SheetDialog[] dialogRef = new SheetDialog[1];
        final ArrayList<Archive> archives;
        try {
            // archiveList also sets archiveWarning, which is read below, so the two must stay in
            // this order.
            archives = archiveList();
        } catch (RuntimeException error) {
            error(error);
            return;
        }
        long total = 0;
        for (Archive archive : archives) {
            total += archive.bytes;
        }
        // Copy for the lambda, which needs an effectively final value.
        final long totalBytes = total;
        add(c, text(archives.size() + " ZIP · " + size(total), 13, MUTED, false), 0);
        if (archiveWarning != null) {
            add(c, text(archiveWarning, 13, DANGER, false), 8);
        }
        if (!archives.isEmpty()) {
            add(c, btn("Удалить все архивы", CHIP, DANGER, () ->
                    confirmDeleteArchives(archives, totalBytes, container, dialogRef[0])), 12);
        }
        for (Archive archive : archives) {
            LinearLayout row = col();
            pad(row, 12);
            row.setBackground(shape(PANEL, 12));
            add(row, text(archive.name, 15, FG, true), 0);
            add(row, text(size(archive.bytes), 13, MUTED, false), 4);
            LinearLayout actions = row();
            equal(actions, btn("Открыть", CHIP, FG, () -> send(archive, false)));
            equal(actions, btn("Поделиться", CHIP, FG, () -> send(archive, true)));
            equal(actions, btn("Удалить", CHIP, DANGER,
                    () -> new SheetDialog.Builder(activity)
                            .setTitle("Удалить ZIP?")
                            .setMessage(archive.name + "\nОригиналы не будут удалены.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Удалить", (d, w) -> {
                                if (!allowed()) {
                                    return;
                                }
                                try {
                                    // Archives in a chosen folder go through ArchiveDestination
                                    // and the rest through the ContentResolver. Both return a
                                    // count, and zero means the file was already gone.
                                    int deleted = ArchiveDestination.isCustom(archive.uri)
                                            ? ArchiveDestination.delete(activity, archive.uri)
                                            : activity.getContentResolver().delete(archive.uri,
                                            null, null);
                                    toast(deleted > 0 ? "Архив удалён"
                                            : "Архив уже отсутствует");
                                    // Null when the list is embedded; either way the list is then
                                    // rebuilt in the same place it came from.
                                    SheetDialog current = dialogRef[0];
                                    if (current != null) {
                                        current.dismiss();
                                    }
                                    archives(container);
                                } catch (Exception e) {
                                    error(e);
                                }
                            }).show()));
            add(row, actions, 8);
            add(c, row, 8);
        }
        if (archives.isEmpty()) {
            add(c, text("Пока нет доступных ZIP", 15, MUTED, false), 18);
        }
        if (container == null) {
            dialogRef[0] = listDialog("Архивы", c);
        }
    }

    /**
     * Confirms deleting everything currently listed. The list is copied so the deletion works on
     * exactly the archives counted in the prompt. dialog is the list dialog, closed before the
     * progress dialog appears.
     */
    private void confirmDeleteArchives(ArrayList<Archive> source, long totalBytes,
                                       LinearLayout container, SheetDialog dialog) {
        if (!allowed() || source.isEmpty()) {
            return;
        }
        final ArrayList<Archive> archives = new ArrayList<>(source);
        new SheetDialog.Builder(activity)
                .setTitle("Удалить все архивы?")
                .setMessage("Будут безвозвратно удалены все ZIP из текущего списка: "
                        + archives.size() + " · " + size(totalBytes)
                        + ". В том числе архивы из ранее выбранных папок, если они "
                        + "отображаются в списке. Активные приёмки и оригиналы фотографий останутся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (d, which) -> {
                    if (!allowed()) {
                        return;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    deleteArchives(archives, container);
                }).show();
    }

    /**
     * Deletes archives on a background thread behind a non-cancelable progress dialog. Results are
     * counted, not thrown. An archive counts as failed if its URI no longer resolves, its name has
     * changed, it is not a .zip, its delete returns zero or its calls throw, and the loop then
     * moves on.
     */
    private void deleteArchives(ArrayList<Archive> archives, LinearLayout container) {
        Dialog progress = new Dialog(activity,
                android.R.style.Theme_Material_Dialog_NoActionBar);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setCancelable(false);
        LinearLayout content = col();
        pad(content, 20);
        content.setBackground(shape(PANEL, 20));
        add(content, text("Удаление архивов", 20, FG, true), 0);
        TextView status = text("0 / " + archives.size(), 14, MUTED, false);
        add(content, status, 12);
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(archives.size());
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        add(content, bar, 8);
        progress.setContentView(content);
        progress.show();
        Window window = progress.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = activity.getResources().getDisplayMetrics().widthPixels
                    - toPx(48);
            // Width is the screen width minus 48 dp but never below 240 dp; height wraps content.
            window.setLayout(Math.max(toPx(240), width), WRAP_CONTENT);
            DisplayRate.request(activity, window);
        }
        new Thread(() -> {
            int deleted = 0;
            int failed = 0;
            for (int i = 0; i < archives.size(); i++) {
                Archive archive = archives.get(i);
                try {
                    // Удаляем только если URI всё ещё указывает на ZIP с тем же именем.
                    String current;
                    // Re-reads the display name right before deleting, so a URI that now points at
                    // another file is left alone.
                    try (Cursor c = activity.getContentResolver().query(archive.uri,
                            new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                            null, null, null)) {
                        current = c != null && c.moveToFirst() ? c.getString(0) : null;
                    }
                    boolean same = current != null && current.equals(archive.name)
                            && current.toLowerCase(Locale.ROOT).endsWith(".zip");
                    if (same && (ArchiveDestination.isCustom(archive.uri)
                            ? ArchiveDestination.delete(activity, archive.uri)
                            : activity.getContentResolver().delete(archive.uri, null, null)) > 0) {
                        deleted++;
                    } else {
                        failed++;
                    }
                } catch (Exception e) {
                    failed++;
                }
                int done = i + 1;
                // done is copied per iteration for the posted runnable. Updates are dropped once
                // the activity is gone or the dialog is no longer showing.
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || !progress.isShowing()) {
                        return;
                    }
                    status.setText(done + " / " + archives.size());
                    bar.setProgress(done);
                });
            }
            int finalDeleted = deleted;
            int finalFailed = failed;
            // Finishing work runs on the UI thread and is skipped if the activity is going away.
            // Otherwise it closes the progress dialog, rebuilds the list where it was shown, and
            // reports deleted out of total, e.g. 3 of 4, plus the failed count when nonzero.
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                progress.dismiss();
                if (container != null) {
                    archives(container);
                } else {
                    archives();
                }
                toast("Удалено: " + finalDeleted + " из " + archives.size()
                        + (finalFailed > 0
                        ? " · Не удалось удалить или уже отсутствуют: " + finalFailed : ""));
            });
        }, "archive-delete").start();
    }

    /**
     * Opens or shares an archive through a chooser. Share puts the URI in EXTRA_STREAM with the
     * zip MIME type; open sets it as the data. ClipData together with
     * FLAG_GRANT_READ_URI_PERMISSION grants the receiving app read access to the URI. Any runtime
     * failure, such as no app to handle it, becomes a toast.
     */
    private void send(Archive archive, boolean share) {
        try {
            Intent intent = new Intent(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
            if (share) {
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_STREAM, archive.uri);
            } else {
                intent.setDataAndType(archive.uri, "application/zip");
            }
            intent.setClipData(ClipData.newRawUri(archive.name, archive.uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent,
                    share ? "Поделиться ZIP" : "Открыть ZIP"));
        } catch (RuntimeException error) {
            toast("Нет приложения для открытия ZIP");
        }
    }

    /**
     * Gallery for one folder of JPEGs. files is the current listing, chosen is the selection kept
     * in click order, and selecting decides whether taps toggle selection or open a preview;
     * update re-renders everything from these. id is non-null for an active intake, which enables
     * moving photos. After the dialog closes, closed is set and the thumbnail pool and cache are
     * released, and background work checks closed before touching anything.
     */
    private final class Gallery {

        final File folder;
        final String id;
        final String title;
        final Set<File> chosen = new LinkedHashSet<>();
        /**
         * Two threads decode thumbnails; they are shut down when the dialog closes or when there
         * is nothing to show.
         */
        final ExecutorService worker = Executors.newFixedThreadPool(2);
        /**
         * Bounded by total bitmap bytes rather than entry count. sizeOf returns each bitmap's
         * allocation, so about 12 MiB of thumbnails are kept and the least recently used ones are
         * evicted first.
         */
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap b) {
                return b.getAllocationByteCount();
            }
        };
        SheetDialog dialog;
        GridView grid;
        BaseAdapter adapter;
        TextView summary;
        TextView select;
        TextView all;
        TextView delete;
        TextView move;
        int cellHeight;
        File[] files;
        boolean selecting;
        boolean closed;

        Gallery(File folder, String id, String title) {
            this.folder = folder;
            this.id = id;
            this.title = title;
        }

        /**
         * Called once right after construction by gallery. An empty folder only shuts the worker
         * down and shows a toast, with no dialog. Otherwise it builds the summary, selection
         * controls, grid and bottom buttons, then creates and shows the dialog. Finally it calls
         * update to fill in texts and button states.
         */
        void open() {
            files = PhotoStore.jpgs(folder);
            if (files.length == 0) {
                worker.shutdownNow();
                toast("Снимков пока нет");
                return;
            }
            LinearLayout sheet = col();
            pad(sheet, 10);
            summary = text("", 13, MUTED, false);
            add(sheet, summary, 0);
            LinearLayout controls = row();
            // Toggles selection mode and always clears the selection, both on entry and on exit.
            select = btn("Выбрать", CHIP, FG, () -> {
                selecting = !selecting;
                chosen.clear();
                update();
            });
            all = btn("Все", CHIP, FG, () -> {
                selecting = true;
                // Acts as select-all or clear-all: if everything is chosen it clears, otherwise it
                // adds every file. Selection mode stays on either way.
                if (chosen.size() == files.length) {
                    chosen.clear();
                } else {
                    chosen.addAll(Arrays.asList(files));
                }
                update();
            });
            equal(controls, select);
            equal(controls, all);
            add(sheet, controls, 8);

            grid = new GridView(activity);
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(toPx(5));
            grid.setVerticalSpacing(toPx(5));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setClipToPadding(false);
            grid.setPadding(0, toPx(5), 0, toPx(5));
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Cell width is the screen width minus 56 dp of sheet margins and two 5 dp gaps, split
            // into 3 columns. Height is the larger of that and 72 dp, times 1.12. At density 1 on
            // a 400 px screen: (400 - 56 - 10) / 3 = 111, and 111 times 1.12 rounds to 124 px.
            int width = (screenWidth - toPx(56) - toPx(5) * 2) / 3;
            cellHeight = Math.round(Math.max(toPx(72), width) * 1.12f);
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return files.length;
                }

                @Override
                public Object getItem(int position) {
                    return files[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled Cell when the grid offers one; bind resets every visible
                    // part, so no state from the previous file survives.
                    Cell cell = convertView instanceof Cell ? (Cell) convertView
                            : new Cell(cellHeight);
                    File file = files[position];
                    cell.bind(file, chosen.contains(file));
                    return cell;
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((parent, view, position, rowId) -> {
                File file = files[position];
                if (selecting) {
                    // Set.add returns false when the file is already chosen, which turns the tap
                    // into a removal, so a tap toggles.
                    if (!chosen.add(file)) {
                        chosen.remove(file);
                    }
                    update();
                } else {
                    preview(file);
                }
            });
            // A long press enters selection mode and adds the file without toggling. Returning
            // true consumes the event so no item click follows.
            grid.setOnItemLongClickListener((parent, view, position, rowId) -> {
                selecting = true;
                chosen.add(files[position]);
                update();
                return true;
            });
            LinearLayout.LayoutParams gridParams =
                    new LinearLayout.LayoutParams(MATCH_PARENT, gridHeight());
            gridParams.topMargin = toPx(8);
            sheet.addView(grid, gridParams);

            LinearLayout bottom = row();
            delete = btn("Удалить", CHIP, DANGER, this::confirmDelete);
            equal(bottom, delete);
            // Moving only applies to active intakes; the processed-original gallery gets just the
            // delete button.
            if (id != null) {
                move = btn("Перенести", accent, ink, this::chooseDestination);
                equal(bottom, move);
            }
            add(sheet, bottom, 8);

            dialog = new SheetDialog.Builder(activity)
                    .setTitle(title).setView(sheet).setScrollable(false).create();
            // Runs on every close, including the one triggered by reload when the folder empties.
            // It stops decoding, drops cached bitmaps and lets the activity refresh its counts.
            dialog.setOnDismissListener(d -> {
                closed = true;
                worker.shutdownNow();
                cache.evictAll();
                activity.refresh();
            });
            dialog.show();
            update();
        }

        /**
         * The grid height fits all rows up to a cap. Rows are the file count rounded up to a
         * multiple of 3: 7 files gives (7 + 2) / 3 = 3 rows, so the height is 3 cell heights + 2
         * gaps of 5 dp + 10 dp padding. The cap is the screen height minus 420 dp, but at least 96
         * dp and at most 380 dp; beyond it the grid scrolls.
         */
        int gridHeight() {
            int rows = (files.length + 2) / 3;
            int height = rows * cellHeight + Math.max(0, rows - 1) * toPx(5) + toPx(10);
            int maximum = Math.min(toPx(380), Math.max(toPx(96),
                    activity.getResources().getDisplayMetrics().heightPixels - toPx(420)));
            return Math.min(height, maximum);
        }

        /**
         * Re-renders from files, chosen and selecting, and does nothing once closed. The grid
         * height is reset only when its target changed, avoiding a relayout on every call. Delete
         * and move are dimmed and disabled when the selection is empty. notifyDataSetChanged
         * rebinds the visible cells so check marks follow the selection.
         */
        void update() {
            if (closed) {
                return;
            }
            if (grid.getLayoutParams().height != gridHeight()) {
                grid.getLayoutParams().height = gridHeight();
                grid.requestLayout();
            }
            summary.setText(files.length + " фото · "
                    + size(PhotoStore.sum(files))
                    + (selecting ? " · выбрано " + chosen.size() : ""));
            select.setText(selecting ? "Отменить выбор" : "Выбрать");
            all.setText(chosen.size() == files.length && files.length > 0
                    ? "Снять выбор" : "Все");
            delete.setEnabled(!chosen.isEmpty());
            delete.setAlpha(delete.isEnabled() ? 1f : 0.45f);
            if (move != null) {
                move.setEnabled(!chosen.isEmpty());
                move.setAlpha(move.isEnabled() ? 1f : 0.45f);
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Re-lists the folder after a delete or move and leaves selection mode. When the folder is
         * now empty the dialog closes, and for a processed-original folder (null id)
         * pruneCompleted runs first.
         */
        void reload() {
            files = PhotoStore.jpgs(folder);
            chosen.clear();
            selecting = false;
            if (files.length == 0) {
                if (id == null) {
                    store.pruneCompleted(folder);
                }
                dialog.dismiss();
            } else {
                update();
            }
            activity.refresh();
        }

        void confirmDelete() {
            if (!allowed() || chosen.isEmpty()) {
                return;
            }
            // The selection is copied now, so the confirm handler acts on exactly the files named
            // in its title.
            final File[] selected = chosen.toArray(new File[0]);
            new SheetDialog.Builder(activity)
                    .setTitle("Удалить " + selected.length + " фото?")
                    .setMessage(id == null
                            ? "Оригиналы будут удалены безвозвратно. ZIP не изменится."
                            : "Снимки будут удалены из активной приёмки безвозвратно.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Удалить", (d, w) -> {
                        if (!allowed()) {
                            return;
                        }
                        int deleted = 0;
                        for (File file : selected) {
                            try {
                                if (store.deletePhoto(folder, file)) {
                                    deleted++;
                                }
                            } catch (IOException e) {
                                error(e);
                            }
                        }
                        toast("Удалено: " + deleted + " из " + selected.length);
                        reload();
                    }).show();
        }

        /**
         * Offers every other supplier whose intake is not blocked. ids and names are built in
         * step, so the index of the picked item selects the matching id. Nothing happens without
         * permission, outside an active intake or with an empty selection.
         */
        void chooseDestination() {
            if (!allowed() || id == null || chosen.isEmpty()) {
                return;
            }
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < PhotoStore.IDS.length; i++) {
                if (!id.equals(PhotoStore.IDS[i])
                        && !IntakeExport.blocked(store, PhotoStore.IDS[i])) {
                    ids.add(PhotoStore.IDS[i]);
                    names.add(PhotoStore.NAMES[i]);
                }
            }
            if (ids.isEmpty()) {
                toast("Нет другого доступного поставщика");
                return;
            }
            final File[] selected = chosen.toArray(new File[0]);
            new SheetDialog.Builder(activity)
                    .setTitle("Перенести " + selected.length + " фото в…")
                    .setItems(names.toArray(new String[0]), (d, which) -> {
                        if (!allowed()) {
                            return;
                        }
                        int moved = 0;
                        for (File file : selected) {
                            try {
                                // Each file is moved separately. A failure shows a toast and the
                                // rest continue, and the final toast compares moved with selected.
                                if (store.move(id, ids.get(which), file)) {
                                    moved++;
                                }
                            } catch (IOException e) {
                                error(e);
                            }
                        }
                        toast("Перенесено: " + moved + " из " + selected.length);
                        reload();
                    }).setNegativeButton("Отмена", null).show();
        }

        /**
         * Opens the full-screen viewer at the tapped file. A copy of the array is passed, so a
         * later reload here does not change the viewer's list. The viewer's callback adds a photo
         * to the selection and turns selection mode on. On close the gallery re-renders only if it
         * is still open.
         */
        void preview(File selectedFile) {
            int index = Arrays.asList(files).indexOf(selectedFile);
            if (index < 0) {
                return;
            }
            new PhotoViewer(activity, files.clone(), index, title, accent, ink,
                    photo -> {
                        selecting = true;
                        chosen.add(photo);
                        update();
                    })
                    .onClosed(() -> {
                        if (!closed) {
                            update();
                        }
                    }).show();
        }

        /**
         * Grid tile: a cropped thumbnail, a check mark in the top-right corner shown only in
         * selection mode, and a two-line label at the bottom built from the photo's SmartCamera
         * metadata.
         */
        final class Cell extends FrameLayout {

            final ImageView image;
            final TextView mark;
            final TextView info;

            Cell(int height) {
                super(activity);
                setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, height));
                setBackground(shape(CHIP, 10));
                setClipToOutline(true);

                image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                mark = text("", 15, 0xFFFFFFFF, true);
                mark.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                        toPx(28), toPx(28), Gravity.TOP | Gravity.RIGHT);
                markParams.setMargins(0, toPx(5), toPx(5), 0);
                addView(mark, markParams);

                info = text("", 11, 0xFFFFFFFF, true);
                info.setMaxLines(2);
                info.setEllipsize(TextUtils.TruncateAt.END);
                info.setPadding(toPx(4), toPx(3), toPx(4), toPx(3));
                addView(info, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                        Gravity.BOTTOM));
                // None of the tile's views take clicks, so taps and long presses reach the
                // GridView's item listeners.
                info.setClickable(false);
                setClickable(false);
                image.setClickable(false);
                mark.setClickable(false);
            }

            void bind(File file, boolean checked) {
                String path = file.getAbsolutePath();
                // The tag records which file this cell currently shows. A thumbnail that finishes
                // decoding after the cell was reused for another file is discarded by comparing
                // against it.
                setTag(path);
                SmartCamera.Meta meta = SmartCamera.read(activity, file);
                // The label starts with a defect marker, then a warning sign when the metadata has
                // a warning. Next comes an ellipsis while recognition is pending or a question
                // mark when it failed, followed by the article. An empty result hides the label.
                // The colour is red for a defect, amber for a warning and translucent black
                // otherwise.
                String text = (meta.defect ? "ДЕФЕКТ " : "") + (meta.warning().isEmpty() ? "" : "⚠ ")
                        + (meta.pending ? "… " : meta.failed ? "? " : "") + meta.article;
                info.setText(text.trim());
                info.setVisibility(text.trim().isEmpty() ? GONE : VISIBLE);
                info.setBackgroundColor(meta.defect ? 0xDD8B3038
                        : (meta.warning().isEmpty() ? 0xAA000000 : 0xDD805400));
                setContentDescription(file.getName() + " " + text + (checked ? ", выбрано" : ""));
                mark.setText(checked ? "✓" : "");
                mark.setBackground(shape(checked ? accent : 0x77000000, 14));
                mark.setTextColor(checked ? ink : FG);
                mark.setVisibility(selecting ? VISIBLE : GONE);
                Bitmap cached = cache.get(path);
                // On a cache miss the null bitmap clears the previous file's thumbnail from a
                // reused cell while decoding runs.
                image.setImageBitmap(cached);
                if (cached == null && !closed) {
                    try {
                        // Decoding runs on the worker with a size argument of 240. If the gallery
                        // closed in the meantime, the bitmap is recycled instead of cached. Decode
                        // errors, including OutOfMemoryError, leave the cell blank, and an execute
                        // rejected after shutdownNow is ignored.
                        worker.execute(() -> {
                            try {
                                Bitmap bitmap = IntakeExport.decode(file, 240);
                                if (closed) {
                                    bitmap.recycle();
                                    return;
                                }
                                cache.put(path, bitmap);
                                activity.runOnUiThread(() -> {
                                    if (!closed && path.equals(getTag())) {
                                        image.setImageBitmap(bitmap);
                                    }
                                });
                            } catch (Exception | OutOfMemoryError ignored) {
                            }
                        });
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        }
    }
}
