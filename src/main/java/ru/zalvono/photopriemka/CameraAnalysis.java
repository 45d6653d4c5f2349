/*
 * Picks a part article out of recognised label text and scores captured photos for darkness,
 * overexposure and blur. Callers build Line and Code objects from a camera frame and pass them to
 * select, which rejects unlikely tokens via candidate, scores the rest by shape, size, position,
 * known articles and nearby codes, and returns the choice plus a ranked shortlist. quality turns
 * ARGB pixels into grey values and returns flag bits, and warning maps those bits to user
 * messages. normalizeArticle is shared by selection, code matching and exportEntry, so they all
 * agree on article spelling.
 */
package ru.zalvono.photopriemka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CameraAnalysis {
    /**
     * One recognised text line with its box. A height of 0 means the line has no geometry, which
     * disables below() and the size and position bonuses in select.
     */
    static final class Line {
        final String text;
        final float x, y, w, h;
        Line(String text, float x, float y, float w, float h) {
            this.text = text; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    /**
     * A decoded code's payload and box, in the same coordinate space as Line.
     */
    static final class Code {
        final String value;
        final float x, y, w, h;
        Code(String value, float x, float y, float w, float h) {
            this.value = value; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    /**
     * article is empty when no single answer is confident enough; choices holds at most five
     * ranked candidates either way.
     */
    static final class Selection {
        final String article;
        final List<String> choices;
        Selection(String article, List<String> choices) {
            this.article = article; this.choices = choices;
        }
    }

    /**
     * Powers of two, so quality and callers can OR them into one int that warning decodes.
     */
    static final int DARK = 1, OVEREXPOSED = 2, LOW_DETAIL = 4,
            ARTICLE_UNCLEAR = 8;

    // The Cyrillic label is also matched in spellings mixing Latin look-alike letters.
    private static final Pattern LABEL = Pattern.compile(
            "(?iu)^\\s*(?:PART\\s*(?:NO\\.?|NUMBER|#)|P\\s*/\\s*N|SKU|" +
            "ARTICLE(?:\\s*(?:NO\\.?|NUMBER))?|\u0410\u0420\u0422\u0418\u041a\u0423\u041b|" +
            "APT\u0418K\u0423\u041b|APT\u0418K\u0423[\u041bL]|AP[T\u0422][\u0418I][K\u041a][Y\u0423][L\u041b]|" +
            "零件号|零件编号|件号|物料号)\\s*(?=[:：=#\\s]|$)\\s*[:：=#]?\\s*(.*?)\\s*$");
    /**
     * Lines starting with these field names (lot, quantity, date, order and similar) are skipped,
     * and values placed just below them are skipped too.
     */
    private static final Pattern NEG = Pattern.compile(
            "(?iu)^(?:LOT|QTY|EAN|GTIN|UPC|SERIAL|S/N|BATCH|DATE|ORDER|VIN|MADE IN|" +
            "APPLICABLE FOR|CERTIFICATE|ПАРТИЯ|КОЛИЧЕСТВО|ЗАКАЗ|ПОЗИЦИЯ|ПОЛУЧАТЕЛЬ|" +
            "ДАТА|МАРШРУТ|ОТБОР|ОБЛАСТЬ|ЛОКАЦИЯ|ТИП ЗАКАЗА|НОМЕР|数量|日期|供应商|地址)" +
            "(?:\\b|[:：\\s]|$)");
    private static final Pattern DATE = Pattern.compile(
            "(?:\\d{4}[-./]\\d{1,2}[-./]\\d{1,2}|\\d{1,2}[-./]\\d{1,2}[-./]\\d{2,4})");
    /**
     * Three space-separated groups such as "AB1 234 567", optionally with a short letter suffix;
     * normalizeArticle joins these without hyphens.
     */
    private static final Pattern GROUPED = Pattern.compile(
            "[A-Z0-9]{3}\\s+[0-9]{3}\\s+[0-9]{3}(?:\\s+[A-Z]{1,3})?");
    /**
     * Applied only when the brand marker text appears in the frame, where it both adds score and
     * gates the final choice.
     */
    private static final Pattern CHANGAN = Pattern.compile(
            "[A-Z][A-Z0-9]{5,15}-[0-9]{3,5}");
    private static final Pattern STOCK = Pattern.compile(
            "[0-9]{5,8}[A-Z]{2,5}[0-9]{2,5}");
    /**
     * Hyphenated tokens such as "AB-1234" start at 5.5, which alone clears the selection
     * threshold.
     */
    private static final Pattern STRUCTURED = Pattern.compile(
            "[A-Z0-9]{2,15}(?:-[A-Z0-9]{1,12}){1,4}");

    private CameraAnalysis() {}

    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT)
                .replaceAll("[\u2010\u2011\u2012\u2013\u2014\u2212]", "-");
    }

    /**
     * Example: "abc 123 456" matches GROUPED and becomes "ABC123456"; otherwise slashes and
     * spaces become "-", so "12 / 34" gives "12-34". Results that don't fit
     * 1–40 safe characters, or that end in a dot, become "".
     */
    static String normalizeArticle(String value) {
        String article = clean(value).replaceAll("\\s*-\\s*", "-");
        article = GROUPED.matcher(article).matches()
                ? article.replaceAll("\\s+", "")
                : article.replaceAll("[\\s/]+", "-");
        return article.matches("[A-Z0-9][A-Z0-9._-]{0,39}") &&
                !article.endsWith(".") ? article : "";
    }

    private static String candidate(String raw, boolean fromLabel) {
        String article = clean(raw).replaceAll("\\s*-\\s*", "-");
        // Rejects dates, "90R" prefixes, one- or two-letter plus 1–3 digit tokens, anything
        // without a digit, 8-digit and 12–14-digit numbers, and, unless it came from a label or
        // numeric values are allowed, any all-digit value.
        if (DATE.matcher(article).matches()
                || article.matches("90R[-/].*")
                || article.matches("[A-Z]{0,2}\\d{1,3}")
                || (!article.matches("[A-Z0-9][A-Z0-9._-]{3,39}")
                && !GROUPED.matcher(article).matches())
                || !article.matches(".*[0-9].*")
                || article.matches("\\d{8}|\\d{12,14}")
                || (!fromLabel && article.matches("\\d+"))) return "";
        return normalizeArticle(article);
    }

    /**
     * Shape key used to compare against known articles. Example: "AB12345" gives "AB1:AA99999";
     * inputs shorter than 6 characters give "" and are not counted.
     */
    static String template(String article) {
        if (article.length() < 6) return "";
        return article.substring(0, Math.min(3, article.length()))
                + ":" + article.replaceAll("[A-Z]", "A")
                .replaceAll("[0-9]", "9");
    }

    static String articleFromText(String text) {
        return articleFromText(text, false);
    }

    /**
     * Each text line becomes a Line with zero height, so select falls back to reading the line
     * after an empty label instead of using geometry.
     */
    static String articleFromText(String text, boolean allowNumeric) {
        List<Line> lines = new ArrayList<>();
        if (text != null) {
            String[] parts = text.split("\\R");
            for (int i = 0; i < parts.length; i++)
                lines.add(new Line(parts[i], 0, i, 0, 0));
        }
        return select(lines, Collections.emptyList(),
                Collections.emptySet(), allowNumeric).article;
    }

    /**
     * A value counts as below a label when its top lies between 0.35 label-heights overlapping and
     * max(.035, 2.5 heights) under the label's bottom, and the two centres are within max(.035,
     * 0.55 × combined width) horizontally.
     */
    private static boolean below(Line label, Line value) {
        if (label.h == 0 || value.h == 0) return false;
        float gap = value.y - (label.y + label.h);
        float labelX = label.x + label.w / 2;
        float valueX = value.x + value.w / 2;
        return gap >= -label.h * .35f &&
                gap <= Math.max(.035f, label.h * 2.5f) &&
                Math.abs(labelX - valueX) <= Math.max(.035f,
                (label.w + value.w) * .55f);
    }

    /**
     * Keeps the highest score per article, so a token seen on several lines is scored by its best
     * line.
     */
    private static void add(Map<String, Double> scores, String article,
            double score) {
        if (!article.isEmpty()) scores.merge(article, score, Math::max);
    }

    static Selection select(List<Line> lines, List<Code> codes,
            Set<String> known) {
        return select(lines, codes, known, false);
    }

    /** allowNumeric lets an all-digit value on an unlabelled line through, as labels always do. */
    static Selection select(List<Line> lines, List<Code> codes,
            Set<String> known, boolean allowNumeric) {
        Map<String, Double> scores = new HashMap<>();
        Set<String> labelled = new LinkedHashSet<>();
        StringBuilder all = new StringBuilder();
        for (Line line : lines) all.append(clean(line.text)).append('\n');
        // Scanned once over the joined text so every line is scored with the same brand flag.
        boolean changan = all.toString().contains("CHANGAN") ||
                all.toString().contains("长安汽车");
        float maxHeight = 0;
        for (Line line : lines) maxHeight = Math.max(maxHeight, line.h);
        Map<String, Integer> knownTemplates = new HashMap<>();
        // Counts how many known articles share each shape; a shape seen at least twice later earns
        // a small bonus.
        for (String article : known) {
            String key = template(article);
            if (!key.isEmpty()) knownTemplates.merge(key, 1, Integer::sum);
        }
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            String raw = clean(line.text);
            Matcher label = LABEL.matcher(raw);
            // Label lines never enter the scored path: their value, or the value on the next or
            // below line when the label stands alone, goes into labelled.
            if (label.matches()) {
                String value = candidate(label.group(1), true);
                if (!value.isEmpty()) {
                    labelled.add(value);
                } else if (label.group(1).trim().isEmpty()) {
                    if (line.h == 0 && i + 1 < lines.size()) {
                        value = candidate(lines.get(i + 1).text, true);
                        if (!value.isEmpty()) labelled.add(value);
                    } else {
                        for (Line other : lines)
                            if (other != line && below(line, other)) {
                                value = candidate(other.text, true);
                                if (!value.isEmpty()) labelled.add(value);
                            }
                    }
                }
                continue;
            }
            // Field-name lines themselves are dropped before the neighbour check.
            if (NEG.matcher(raw).find()) continue;
            boolean nearby = false;
            // Origin and applicability headings don't suppress lines under them; other field names
            // do when the line sits below them and its centre is within max(.035, 0.8 × heading
            // width).
            for (Line other : lines)
                if (other != line && NEG.matcher(clean(other.text)).find() &&
                        below(other, line)) {
                    String otherText = clean(other.text);
                    if (!otherText.startsWith("MADE IN") &&
                            !otherText.startsWith("APPLICABLE FOR") &&
                            Math.abs(other.x + other.w / 2 -
                            line.x - line.w / 2) <=
                            Math.max(.035f, other.w * .8f)) {
                        nearby = true;
                        break;
                    }
                }
            if (nearby) continue;
            String article = candidate(raw, allowNumeric);
            if (article.isEmpty()) continue;
            // Base score depends on shape; later bonuses are cumulative. Example: "AB-1234" gets
            // 5.5 and nothing else from shape, since the hyphen stops the letter-digit bonuses.
            double score = STRUCTURED.matcher(article).matches() ?
                    5.5 : 3.0;
            if (article.matches("[0-9]{2,6}(?:-[0-9]{1,6}){2,3}"))
                score += 1.5;
            if (GROUPED.matcher(raw).matches()) score += 5.0;
            if (article.matches("[A-Z]{1,5}[0-9]{4,10}[A-Z0-9]{0,3}"))
                score += 3.0;
            if (article.matches("[0-9]{4,}[A-Z][A-Z0-9]{2,}"))
                score += 3.0;
            if (STOCK.matcher(article).matches()) score += 4.0;
            if (changan && CHANGAN.matcher(article).matches()) score += 5.0;
            // With geometry, taller lines earn up to 3 and lines near (.5, .5) up to 2.4, falling
            // to 0 at distance 0.4 from that centre.
            if (line.h > 0 && maxHeight > 0)
                score += Math.min(3f, line.h / maxHeight * 3f) +
                        Math.max(0, 2.4 - Math.hypot(line.x +
                        line.w / 2 - .5, line.y + line.h / 2 - .5) * 6);
            // An exact known article adds 4; otherwise a shape shared by two or more known
            // articles adds 1.2.
            if (known.contains(article)) score += 4;
            else if (knownTemplates.getOrDefault(template(article), 0) >= 2)
                score += 1.2;
            double codeScore = 0;
            // Best code evidence wins: payload equal to the article gives 3 and stops, the article
            // as a whole token inside a payload of at most 300 characters gives 2, and a code box
            // centred near the line gives 0.6.
            for (Code code : codes) {
                String value = clean(code.value);
                if (article.equals(normalizeArticle(value))) {
                    codeScore = 3; break;
                }
                if (value.length() <= 300 && Pattern.compile(
                        "(?<![A-Z0-9])" + Pattern.quote(article) +
                        "(?![A-Z0-9])").matcher(value).find()) {
                    codeScore = Math.max(codeScore, 2); continue;
                }
                if (code.w > 0 && line.h > 0 &&
                        Math.abs(code.x + code.w / 2 - line.x - line.w / 2) <
                        .18 && Math.abs(code.y + code.h / 2 -
                        line.y - line.h / 2) < .20)
                    codeScore = Math.max(codeScore, .6);
            }
            add(scores, article, score + codeScore);
        }
        // Labelled values get 100 so they always rank above scored tokens in choices.
        for (String value : labelled) add(scores, value, 100);
        List<String> ranked = new ArrayList<>(scores.keySet());
        ranked.sort((a, b) -> {
            int result = Double.compare(scores.get(b), scores.get(a));
            return result == 0 ? a.compareTo(b) : result;
        });
        // Exactly one labelled value is taken directly; two or more different ones leave the
        // article empty.
        String article = labelled.size() == 1 ?
                labelled.iterator().next() : "";
        // Without labels, the leader needs at least 5.5 and a lead of at least 1.8 over the
        // runner-up. Example: 7.0 against 5.0 is accepted, 7.0 against 5.5 is not.
        if (article.isEmpty() && labelled.isEmpty() && !ranked.isEmpty() &&
                scores.get(ranked.get(0)) >= 5.5 && (ranked.size() == 1 ||
                scores.get(ranked.get(0)) - scores.get(ranked.get(1)) >= 1.8))
            article = ranked.get(0);
        // When the brand marker was seen and no label was found, only a match of the brand pattern
        // may be returned.
        if (changan && labelled.isEmpty() &&
                !CHANGAN.matcher(article).matches()) article = "";
        return new Selection(article,
                new ArrayList<>(ranked.subList(0, Math.min(5, ranked.size()))));
    }

    static boolean hasArticleLabel(String text) {
        if (text == null) return false;
        for (String line : text.split("\\R"))
            if (LABEL.matcher(line).matches()) return true;
        return false;
    }

    /**
     * pixels must hold width × height packed RGB ints, with both sides at least 3. level is
     * clamped to 0..2; higher levels flag darkness, overexposure and blur more readily.
     */
    static int quality(int[] pixels, int width, int height, int level) {
        if (width < 3 || height < 3 || pixels == null ||
                (long) width * height != pixels.length)
            throw new IllegalArgumentException("Invalid image");
        int mode = Math.max(0, Math.min(2, level));
        int[] gray = new int[pixels.length];
        double sum = 0, squares = 0;
        int dark = 0, bright = 0;
        for (int n = 0; n < pixels.length; n++) {
            int color = pixels[n];
            // Weights 77, 150 and 29 sum to 256, so the shift yields a 0–255 luminance.
            int value = (((color >>> 16) & 0xff) * 77 +
                    ((color >>> 8) & 0xff) * 150 + (color & 0xff) * 29) >>> 8;
            gray[n] = value;
            sum += value;
            squares += (double) value * value;
            if (value <= 15) dark++;
            if (value >= 245) bright++;
        }
        double avg = sum / pixels.length;
        double variance = Math.max(0,
                squares / pixels.length - avg * avg);
        int result = 0;
        double[] darkAvg = {22, 32, 42}, darkShare = {.65, .50, .40};
        double[] brightAvg = {242, 233, 224}, brightShare = {.85, .70, .58};
        // Example at level 0: DARK needs a mean below 22 and more than 65% of pixels at 15 or
        // less.
        if (avg < darkAvg[mode] && dark / (double) pixels.length >
                darkShare[mode]) result |= DARK;
        if (avg > brightAvg[mode] && bright / (double) pixels.length >
                brightShare[mode]) result |= OVEREXPOSED;
        // Variance of the 4-neighbour Laplacian over interior pixels measures focus; the 3-pixel
        // minimum keeps count at least 1.
        double lap = 0, lapSq = 0;
        int count = 0;
        for (int y = 1; y < height - 1; y++)
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                double value = gray[i] * 4 - gray[i - 1] -
                        gray[i + 1] - gray[i - width] - gray[i + width];
                lap += value;
                lapSq += value * value;
                count++;
            }
        double lapAvg = lap / count;
        double blurVariance = Math.max(0, lapSq / count - lapAvg * lapAvg);
        double[] limits = {5, 12, 24};
        // Blur is checked only when no exposure flag is set and the overall grey variance exceeds
        // 160, so flat or badly exposed frames aren't also called blurry.
        if (result == 0 && variance > 160 && (blurVariance < limits[mode] ||
                motionSmear(gray, width, height, mode)))
            result |= LOW_DETAIL;
        return result;
    }

    /**
     * level indexes the thresholds directly and must be 0..2; quality passes its clamped mode.
     * Frames under 12 pixels on a side are never flagged.
     */
    static boolean motionSmear(int[] gray, int width, int height,
            int level) {
        if (width < 12 || height < 12) return false;
        // A 3×3 box blur first, so noise doesn't inflate the one-pixel gradients; blurred is
        // (width−2)×(height−2).
        int blurWidth = width - 2;
        float[] blurred = new float[blurWidth * (height - 2)];
        for (int y = 1; y < height - 1; y++)
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x, sum = 0;
                for (int j = i - width - 1; j <= i - width + 1; j++)
                    sum += gray[j];
                sum += gray[i - 1] + gray[i] + gray[i + 1];
                for (int j = i + width - 1; j <= i + width + 1; j++)
                    sum += gray[j];
                blurred[(y - 1) * blurWidth + x - 1] = sum / 9f;
            }
        double[] near = new double[2], far = new double[2];
        int[] samples = new int[2];
        // Mean squared differences at 1 and 8 pixels along each axis. The loop bounds keep the
        // 8-pixel offsets inside the blurred grid.
        for (int y = 0; y < height - 10; y++)
            for (int x = 0; x < width - 10; x++) {
                int i = y * blurWidth + x;
                float center = blurred[i];
                float horizontalGradient = blurred[i + 1] - center;
                float verticalGradient = blurred[i + blurWidth] - center;
                float horizontalFarGradient = blurred[i + 8] - center;
                float verticalFarGradient = blurred[i + blurWidth * 8] -
                        center;
                near[0] += horizontalGradient * horizontalGradient;
                near[1] += verticalGradient * verticalGradient;
                far[0] += horizontalFarGradient *
                        horizontalFarGradient;
                far[1] += verticalFarGradient * verticalFarGradient;
                samples[0]++;
                samples[1]++;
            }
        double[] limits = {45, 35, 28}, minimum = {180, 110, 75};
        for (int axis = 0; axis < 2; axis++) {
            double nearGradient = near[axis] / samples[axis],
                    farGradient = far[axis] / samples[axis];
            // Smear along an axis keeps neighbouring pixels alike while 8-pixel differences stay
            // large; it is reported when the far gradient reaches the minimum and is at least
            // limits[level] times the near one.
            if (farGradient >= minimum[level] && nearGradient >= 1 && farGradient /
                    nearGradient >= limits[level]) return true;
        }
        return false;
    }

    /**
     * Messages are appended in bit order and joined with " · "; flags of 0 give "".
     */
    static String warning(int flags) {
        StringBuilder result = new StringBuilder();
        if ((flags & DARK) != 0) result.append("Слишком темно");
        if ((flags & OVEREXPOSED) != 0) {
            if (result.length() > 0) result.append(" · ");
            result.append("Возможен пересвет");
        }
        if ((flags & LOW_DETAIL) != 0) {
            if (result.length() > 0) result.append(" · ");
            result.append("Проверь резкость");
        }
        if ((flags & ARTICLE_UNCLEAR) != 0) {
            if (result.length() > 0) result.append(" · ");
            result.append("Артикул не определён");
        }
        return result.toString();
    }

    /**
     * The article suffix is dropped when normalizeArticle rejects it; defect entries get a folder
     * prefix and a "_DEFECT" suffix before ".jpg".
     */
    static String exportEntry(String stamp, String article, boolean defect) {
        String clean = normalizeArticle(article);
        return (defect ? "Повреждения/" : "") + stamp +
                (clean.isEmpty() ? "" : "_" + clean) +
                (defect ? "_DEFECT" : "") + ".jpg";
    }
}
