/*
 * Robolectric tests of the gallery, viewer, intakes tab, settings screens and PhotoStore's
 * supplier and file rules. Most tests start from withPhotos, which shoots grey frames for the АГР
 * supplier, then drive the UI by tapping and finding visible texts through Ui. Results are checked
 * in toasts, labels, SmartCamera metadata and the store's folders. The supplier lists
 * PhotoStore.IDS and PhotoStore.NAMES are static, and these tests read them straight after adding,
 * renaming or removing suppliers. A repeated tap on the same text usually confirms the dialog that
 * the first tap opened.
 */
package ru.zalvono.photopriemka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The frame is set once, and then count shots are taken for agr, so the gallery starts with
     * exactly count photos.
     */
    private MainActivity withPhotos(int count) throws Exception {
        MainActivity activity = Ui.open(true).get();
        Ui.frames(folder.newFolder(), Ui.plain(0xFF808080));
        for (int index = 0; index < count; index++) Ui.shoot(activity, "agr");
        return activity;
    }

    /**
     * Sets text on the view that Ui.find locates by the given text; here that text is an input's
     * hint.
     */
    private static void type(MainActivity activity, String hint, String text) {
        Ui.find(activity, hint).setText(text);
    }

    /** Job 8: the gallery selects, deletes and moves photos. */
    @Test public void galleryDeletesAndMoves() throws Exception {
        MainActivity activity = withPhotos(3);
        Ui.tap(activity, "Просмотр");
        Ui.find(activity, "3 фото · …");
        // Selection mode shows the selected count at the end of the header. "Все" selects all, and
        // the same button then reads "Снять выбор" and clears the selection.
        Ui.tap(activity, "Выбрать");
        Ui.cell(0);
        assertTrue(Ui.find(activity, "3 фото · …").getText().toString().endsWith("выбрано 1"));
        Ui.tap(activity, "Все");
        Ui.tap(activity, "Снять выбор");
        assertTrue(Ui.find(activity, "3 фото · …").getText().toString().endsWith("выбрано 0"));
        Ui.cell(0);
        Ui.cell(1);
        // The second "Удалить" confirms the dialog, and the toast reports two deleted of two.
        Ui.tap(activity, "Удалить");
        Ui.tap(activity, "Удалить");
        assertEquals("Удалено: 2 из 2", ShadowToast.getTextOfLatestToast());
        Ui.find(activity, "1 фото · …");
        Ui.tap(activity, "Все");
        // The remaining photo is moved to Mazda. Both counters update, and the moved file is
        // renamed with the mazda_ prefix.
        Ui.tap(activity, "Перенести");
        Ui.tap(activity, "Mazda");
        Ui.find(activity, "АГР · 0");
        Ui.find(activity, "Mazda · 1");
        assertTrue(new PhotoStore(activity).photos("mazda")[0].getName().startsWith("mazda_"));
    }

    /** Job 9: the viewer pages, edits the article and marks, and picks a photo for the gallery. */
    @Test public void viewerEditsAndSelects() throws Exception {
        MainActivity activity = withPhotos(3);
        // The second photo is kept so its metadata can be checked after editing in the viewer.
        File second = new PhotoStore(activity).photos("agr")[1];
        Ui.tap(activity, "Просмотр");
        Ui.cell(1);
        // Opening cell 1 shows "2 / 3". The arrows page forward to 3 and back to 2.
        Ui.find(activity, "2 / 3");
        Ui.find(activity, "АГР · …");
        Ui.tap(activity, "›");
        Ui.find(activity, "3 / 3");
        Ui.tap(activity, "‹");
        Ui.find(activity, "2 / 3");

        Ui.tap(activity, "Артикул и отметки");
        // "!!!" has no valid article, so saving sets an error on the field. "ab 12-34" is then
        // saved as AB-12-34.
        type(activity, "Артикул", "!!!");
        Ui.tap(activity, "Сохранить");
        assertNotNull(Ui.find(activity, "Артикул").getError());
        type(activity, "Артикул", "ab 12-34");
        // The defect, manual quality check and remember switches set defect, accepted and manual.
        // They also add the article to the confirmed_articles list, and the header shows the
        // article with the defect mark.
        Ui.tap(activity, "Повреждение");
        Ui.tap(activity, "Качество проверено вручную");
        Ui.tap(activity, "Запомнить подтверждённый артикул");
        Ui.tap(activity, "Сохранить");
        SmartCamera.Meta meta = SmartCamera.read(activity, second);
        assertEquals("AB-12-34", meta.article);
        assertTrue(meta.defect && meta.accepted && meta.manual);
        assertTrue(activity.getSharedPreferences("confirmed_articles", 0)
                .getString("list", "").contains("AB-12-34"));
        Ui.find(activity, "Артикул: AB-12-34 · ДЕФЕКТ");

        // "Выбрать" in the viewer leaves with this photo selected, so the gallery counts one.
        Ui.tap(activity, "Выбрать");
        assertTrue(Ui.find(activity, "3 фото · …").getText().toString().endsWith("выбрано 1"));
    }

    /** Job 10: the intakes tab counts suppliers and photos and disables an empty supplier's finish. */
    @Test public void intakesTab() throws Exception {
        MainActivity activity = withPhotos(2);
        // Two agr photos give one active supplier and two photos. Each supplier's buttons are
        // looked up within its own row, the parent of its name. Empty Mazda has its finish and
        // view buttons disabled.
        Ui.tap(activity, "Приёмки");
        Ui.find(activity, "АКТИВНО · 1 ПОСТ. · 2 ФОТО");
        View agr = (View) Ui.find(activity, "АГР").getParent();
        View mazda = (View) Ui.find(activity, "Mazda").getParent();
        assertTrue(Ui.search(agr, "2 фото · …") != null);
        assertTrue(Ui.search(agr, "Завершить · ZIP").isEnabled());
        assertFalse(Ui.search(mazda, "Завершить · ZIP").isEnabled());
        assertFalse(Ui.search(mazda, "Смотреть снимки").isEnabled());
    }

    /** Job 14: storage totals; suppliers are added with a code from the name, renamed and removed. */
    @Test public void suppliersAreEdited() throws Exception {
        MainActivity activity = withPhotos(1);
        Ui.tap(activity, "Настройки");
        Ui.find(activity, "Активные снимки · …");
        Ui.find(activity, "Обработанные оригиналы · 0 КБ");
        Ui.tap(activity, "Список поставщиков");
        Ui.tap(activity, "+ Добавить поставщика");
        // An empty form is refused with the length and character rules: a name of up to 48
        // characters and a code of 1–32 characters.
        Ui.tap(activity, "Сохранить");
        assertEquals("Имя до 48 символов, код — 1–32 латинских букв, цифр, _ или -",
                ShadowToast.getTextOfLatestToast());
        type(activity, "Название поставщика", "ООО Ромашка");
        // The code MAZDA collides with the existing mazda, so the case of the code does not matter
        // here.
        type(activity, "Код файла, например bosch", "MAZDA");
        Ui.tap(activity, "Сохранить");
        assertEquals("Этот код уже используется", ShadowToast.getTextOfLatestToast());
        // With the code left empty, one is derived from the name: "ООО Ромашка" becomes
        // ooo_romashka. The new supplier is added fourth, at index 3.
        type(activity, "Код файла, например bosch", "");
        Ui.tap(activity, "Сохранить");
        assertEquals("ooo_romashka", PhotoStore.IDS[3]);
        Ui.find(activity, "Код: ooo_romashka · 0 фото");

        View card = (View) Ui.find(activity, "Код: ooo_romashka · 0 фото").getParent();
        // Renaming changes only the name at index 3; the code stays.
        Ui.search(card, "Переименовать").performClick();
        Ui.idle();
        type(activity, "Название поставщика", "Ромашка");
        Ui.tap(activity, "Сохранить");
        assertEquals("Ромашка", PhotoStore.NAMES[3]);
        assertEquals("ooo_romashka", PhotoStore.IDS[3]);

        // Removing agr, which still holds a photo, is refused with a toast.
        Ui.search((View) Ui.find(activity, "Код: agr · 1 фото").getParent(), "Удалить").performClick();
        Ui.idle();
        Ui.tap(activity, "Удалить");
        assertEquals("Сначала заверши приёмку и проверь незавершённые файлы",
                ShadowToast.getTextOfLatestToast());
        // Removing the empty new supplier restores the original three codes, and the camera tab no
        // longer offers it.
        Ui.search((View) Ui.find(activity, "Код: ooo_romashka · 0 фото").getParent(), "Удалить")
                .performClick();
        Ui.idle();
        Ui.tap(activity, "Удалить");
        assertEquals(Arrays.asList("agr", "mazda", "autokontrakty"), Arrays.asList(PhotoStore.IDS));
        Ui.tap(activity, "Камера");
        assertNull(Ui.search(activity.getWindow().getDecorView(), "Ромашка · 0"));
    }

    /** Job 15: processed originals are listed, viewed and cleaned one by one or all at once. */
    @Test public void processedOriginals() throws Exception {
        MainActivity activity = withPhotos(1);
        PhotoStore store = new PhotoStore(activity);
        // Two completed folders, one per supplier and named by supplier and time, each get two
        // copies of the active photo's bytes.
        byte[] jpeg = Files.readAllBytes(store.photos("agr")[0].toPath());
        for (String name : new String[] {"agr_2026-01-01_10-00-00", "mazda_2026-01-02_10-00-00"}) {
            File done = new File(store.completedRoot(), name);
            done.mkdirs();
            Files.write(new File(done, name + "_1.jpg").toPath(), jpeg);
            Files.write(new File(done, name + "_2.jpg").toPath(), jpeg);
        }
        Ui.tap(activity, "Настройки");
        Ui.tap(activity, "Обработанные оригиналы");
        // The Mazda row counts 2 photos, and "Снимки" opens a dialog with them, which is then
        // dismissed.
        View mazda = (View) Ui.find(activity, "mazda_2026-01-02_10-00-00").getParent();
        assertNotNull(Ui.search(mazda, "2 фото · …"));
        Ui.search(mazda, "Снимки").performClick();
        Ui.idle();
        Ui.find(activity, "2 фото · …");
        ShadowDialog.getLatestDialog().dismiss();
        Ui.idle();
        // Cleaning one row and confirming deletes its 2 originals and leaves the other folder.
        // "Delete all" then empties the list. The active agr photo is untouched throughout.
        Ui.search((View) Ui.find(activity, "mazda_2026-01-02_10-00-00").getParent(), "Очистить")
                .performClick();
        Ui.idle();
        Ui.tap(activity, "Удалить");
        assertEquals("Удалено оригиналов: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.completed().length);
        Ui.tap(activity, "Удалить все обработанные оригиналы");
        Ui.tap(activity, "Удалить");
        assertEquals(0, store.completed().length);
        Ui.find(activity, "Нет обработанных оригиналов");
        assertEquals(1, store.count("agr"));
    }

    /** Job 16: Winter Glass recreates the activity with the winter palette and backdrop. */
    @Test public void winterTheme() throws Exception {
        // The controller is kept because choosing the theme recreates the activity. The winter
        // flag is read from controller.get() after the tap.
        ActivityController<MainActivity> controller = Ui.open(true);
        Ui.tap(controller.get(), "Настройки");
        Ui.tap(controller.get(), "Оформление · Material You");
        Ui.tap(controller.get(), "Winter Glass");
        MainActivity winter = controller.get();
        assertTrue(winter.winter);
        Ui.find(winter, "Оформление · Winter Glass");
        // The first child of the content root's top view must be a visible WinterBackdrop.
        ViewGroup app = (ViewGroup) ((ViewGroup) winter.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(app.getChildAt(0) instanceof WinterBackdrop);
        assertEquals(View.VISIBLE, app.getChildAt(0).getVisibility());
        Ui.tap(winter, "Оформление · Winter Glass");
        // Choosing Material You again clears the winter flag.
        Ui.tap(winter, "Material You");
        assertFalse(controller.get().winter);
    }

    /** Job 18: the camera switches and sensitivity persist and act; learned articles are reset. */
    @Test public void cameraSettings() throws Exception {
        MainActivity activity = Ui.open(true).get();
        // An article is remembered first so that the reset below has something to clear.
        SmartCamera.remember(activity, "AB-1234");
        Ui.tap(activity, "Настройки");
        Ui.tap(activity, "Камера · умные функции");
        String[] names = {"Распознавание артикула", "Контроль качества", "Анимация затвора",
                "Анимация сохранения", "Тактильная отдача", "Режим повреждений"};
        // One tap on each of the six switches is expected to turn every one off, so all six start
        // on. "Высокая" sets sensitivity 2, the highest level used in the quality rules.
        for (String name : names) Ui.tap(activity, name);
        Ui.tap(activity, "Высокая");
        for (String key : new String[] {"ocr", "quality", "shutter", "save", "haptic", "defect"})
            assertFalse(key, SmartCamera.enabled(activity, key));
        assertEquals(2, SmartCamera.sensitivity(activity));
        // The reset is confirmed with "Очистить" and leaves the confirmed_articles list as "[]".
        Ui.tap(activity, "Сбросить запомненные артикулы");
        Ui.tap(activity, "Очистить");
        assertEquals("[]", activity.getSharedPreferences("confirmed_articles", 0).getString("list", "[]"));
        Ui.tap(activity, "Готово");
        Ui.tap(activity, "Камера");
        // With the damage-mode switch off, the camera screen has no normal-mode button.
        assertNull(Ui.search(activity.getWindow().getDecorView(), "○  Обычная съёмка"));
    }

    /** Supplier validation, and moves and deletes limited to a supplier's own photos. */
    @Test public void storeRules() throws Exception {
        MainActivity activity = withPhotos(1);
        PhotoStore store = new PhotoStore(activity);
        // A valid code accepts lower-case letters, digits and underscore, but not capitals or a
        // leading underscore.
        assertTrue(PhotoStore.validId("agr_2") && !PhotoStore.validId("Agr") && !PhotoStore.validId("_x"));
        // Each pair must throw IOException. The pairs are a blank name, a code with capitals,
        // spaces and "!", the taken name mazda, and the taken code agr.
        for (String[] bad : new String[][] {{" ", "x"}, {"X", "Bad id!"}, {"mazda", "m2"}, {"New", "agr"}})
            try {
                store.addSupplier(bad[0], bad[1]);
                throw new AssertionError(Arrays.toString(bad));
            } catch (IOException refused) {
                // expected
            }
        // BOSCH is stored lower-cased as bosch, at index 3.
        store.addSupplier("Bosch", "BOSCH");
        assertEquals("bosch", PhotoStore.IDS[3]);
        store.removeSupplier("bosch");
        store.removeSupplier("mazda");
        store.removeSupplier("autokontrakty");
        // Removing the last supplier is refused with its own message. Mazda is then added back as
        // the move target.
        try {
            store.removeSupplier("agr");
            throw new AssertionError("last supplier removed");
        } catch (IOException refused) {
            assertEquals("Нужен хотя бы один поставщик", refused.getMessage());
        }
        store.addSupplier("Mazda", "mazda");
        File photo = store.photos("agr")[0];
        // One copy lies outside the store. The other sits in the agr folder under a name without
        // the agr prefix. move must refuse both with the same message.
        File stranger = new File(folder.getRoot(), photo.getName());
        Files.copy(photo.toPath(), stranger.toPath());
        File renamed = new File(photo.getParentFile(), "x" + photo.getName());
        Files.copy(photo.toPath(), renamed.toPath());
        for (File bad : new File[] {stranger, renamed})
            try {
                store.move("agr", "mazda", bad);
                throw new AssertionError("moved " + bad);
            } catch (IOException refused) {
                assertEquals("Недопустимый снимок", refused.getMessage());
            }
        try {
            // Deleting a file outside the supplier folder is refused, and the file remains. Mazda
            // stays empty because both moves failed.
            store.deletePhoto(store.dir("agr"), stranger);
            throw new AssertionError("deleted");
        } catch (IOException refused) {
            assertTrue(stranger.isFile());
        }
        assertArrayEquals(new File[0], store.photos("mazda"));
    }
}
