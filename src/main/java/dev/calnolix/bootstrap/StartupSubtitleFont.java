/*
 * Picks fonts so that a subtitle can be drawn when the base font lacks glyphs for some characters.
 * resolve keeps the base font if it covers the whole text, and otherwise looks for one family that
 * covers everything: first from a preference list ordered by the scripts in the text, then from
 * the other installed families. If no single font fits, the text is split into runs of consecutive
 * code points that share a font. These runs become FONT attributes on an AttributedString.
 * ResolvedText then measures and draws either form.
 */
package dev.calnolix.bootstrap;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

final class StartupSubtitleFont {
    /**
     * Preferred families per script, tried in list order; a name that is not installed is rejected
     * by loadDistinctFont rather than used.
     */
    private static final List<String> KOREAN_FONT_FAMILIES = List.of(
            "Malgun Gothic",
            "Apple SD Gothic Neo",
            "Noto Sans CJK KR",
            "Noto Sans KR",
            "NanumGothic",
            "NanumBarunGothic",
            "UnDotum",
            "Gulim",
            "Dotum",
            "AppleGothic");

    private static final List<String> JAPANESE_FONT_FAMILIES = List.of(
            "Yu Gothic UI", "Yu Gothic",
            "Meiryo UI", "Meiryo",
            "Hiragino Sans", "Hiragino Kaku Gothic ProN",
            "Noto Sans CJK JP", "Noto Sans JP",
            "MS UI Gothic", "MS Gothic",
            "VL Gothic");

    private static final List<String> SIMPLIFIED_CHINESE_FONT_FAMILIES = List.of(
            "Microsoft YaHei UI", "Microsoft YaHei",
            "PingFang SC",
            "Noto Sans CJK SC", "Noto Sans SC",
            "SimSun",
            "WenQuanYi Micro Hei", "WenQuanYi Zen Hei");

    private static final List<String> TRADITIONAL_CHINESE_FONT_FAMILIES = List.of(
            "Microsoft JhengHei UI", "Microsoft JhengHei",
            "PingFang TC",
            "Noto Sans CJK TC", "Noto Sans TC",
            "PMingLiU", "MingLiU");

    private static final List<String> GENERAL_FONT_FAMILIES = List.of(
            "Segoe UI",
            "Arial Unicode MS",
            "Segoe UI Symbol",
            "DejaVu Sans");

    /**
     * Compared with both the country and the script of the display locale, so zh-Hant with no
     * region also counts as traditional.
     */
    private static final Set<String> TRADITIONAL_CHINESE_REGIONS = Set.of("TW", "HK", "MO", "Hant");

    private StartupSubtitleFont() {
    }

    /**
     * Each family is loaded at the base font's style and size, and installed names come from the
     * cached graphics environment.
     */
    static ResolvedText resolve(Font baseFont, String text) {
        return resolve(
                baseFont,
                text,
                family -> new Font(family, baseFont.getStyle(), baseFont.getSize()),
                InstalledFamilies::get);
    }

    /**
     * The loader and installed-family supplier are parameters; the supplier is called only when
     * neither the base font nor any prioritized family covers the whole text.
     */
    static ResolvedText resolve(
            Font baseFont,
            String text,
            Function<String, Font> fontLoader,
            Supplier<List<String>> installedFamiliesSupplier) {
        // canDisplayUpTo returns -1 when every character can be displayed, so a covering base font
        // is kept unchanged.
        if (text.isEmpty() || baseFont.canDisplayUpTo(text) == -1) {
            return new ResolvedText(text, baseFont, null);
        }

        List<String> prioritized = prioritizedFamilies(text);
        Font candidate = findSingleFont(text, baseFont, prioritized, fontLoader);
        if (candidate != null) return new ResolvedText(text, candidate, null);

        List<String> installed = installedFamiliesSupplier.get();
        // Families already tried in the prioritized pass are skipped, so none is loaded and tested
        // twice.
        candidate = findSingleFont(text, baseFont, remainingFamilies(installed, prioritized), fontLoader);
        if (candidate != null) return new ResolvedText(text, candidate, null);

        // No single font covers the text, so a font is chosen per code point.
        return resolveRuns(text, baseFont, prioritized, installed, fontLoader);
    }

    /**
     * Returns the first family, in order, whose loaded font differs from the base font and
     * displays every character; otherwise null.
     */
    private static Font findSingleFont(
            String text,
            Font baseFont,
            List<String> families,
            Function<String, Font> fontLoader) {
        for (String family : families) {
            Font candidate = loadDistinctFont(family, baseFont, fontLoader);
            if (candidate != null && candidate.canDisplayUpTo(text) == -1) return candidate;
        }
        return null;
    }

    private static ResolvedText resolveRuns(
            String text,
            Font baseFont,
            List<String> prioritized,
            List<String> installed,
            Function<String, Font> fontLoader) {
        List<String> remaining = remainingFamilies(installed, prioritized);
        List<FontRun> runs = new ArrayList<>();
        int runStart = 0;
        Font runFont = null;
        // Steps by code point, not char, so a surrogate pair never splits across runs. Example:
        // for "A한B" with a base font lacking Hangul, the runs are [0,1) base, [1,2) a Korean font
        // and [2,3) base.
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            Font fontForCodePoint = fontForCodePoint(codePoint, baseFont, prioritized, remaining, fontLoader);
            if (runFont == null) {
                runFont = fontForCodePoint;
            } else if (!Objects.equals(runFont, fontForCodePoint)) {
                runs.add(new FontRun(runStart, offset, runFont));
                runStart = offset;
                runFont = fontForCodePoint;
            }
            offset += Character.charCount(codePoint);
        }
        // Closes the last open run; runFont stays null only for empty text, which resolve never
        // passes here.
        if (runFont != null) runs.add(new FontRun(runStart, text.length(), runFont));

        // One run means every code point mapped to the same font. For example, the base font is
        // used throughout when no family displays the missing characters, and a plain single-font
        // result is returned.
        if (runs.size() == 1) return new ResolvedText(text, runs.get(0).font(), null);

        AttributedString attributed = new AttributedString(text);
        for (FontRun run : runs) {
            attributed.addAttribute(TextAttribute.FONT, run.font(), run.start(), run.end());
        }
        return new ResolvedText(text, null, attributed);
    }

    /**
     * Search order: base font, then the families preferred for this code point's own script, then
     * installed families outside the text-level list. The base font is returned as a last resort
     * even when it cannot display the code point, so the result is never null.
     */
    private static Font fontForCodePoint(
            int codePoint,
            Font baseFont,
            List<String> prioritized,
            List<String> remaining,
            Function<String, Font> fontLoader) {
        if (baseFont.canDisplay(codePoint)) return baseFont;

        for (String family : prioritizedForCodePoint(codePoint, prioritized)) {
            Font candidate = loadDistinctFont(family, baseFont, fontLoader);
            if (candidate != null && candidate.canDisplay(codePoint)) return candidate;
        }
        for (String family : remaining) {
            Font candidate = loadDistinctFont(family, baseFont, fontLoader);
            if (candidate != null && candidate.canDisplay(codePoint)) return candidate;
        }
        return baseFont;
    }

    /**
     * Yields null when the loader gives nothing, or when it silently substitutes Dialog for
     * another family. It also yields null when the font equals the base font, so callers only
     * receive fonts that differ from it.
     */
    private static Font loadDistinctFont(String family, Font baseFont, Function<String, Font> fontLoader) {
        Font candidate = fontLoader.apply(family);
        if (candidate == null) return null;

        // Java may substitute an unavailable family with its logical Dialog face.
        if (!"Dialog".equalsIgnoreCase(family)
                && "Dialog".equalsIgnoreCase(candidate.getFamily(Locale.ENGLISH))) return null;

        return !Objects.equals(candidate, baseFont) ? candidate : null;
    }

    /**
     * The whole text is scanned once, and the order of families depends only on whether Hangul,
     * kana or Han occur. When several of these scripts appear, Korean families come before
     * Japanese ones, and Japanese families come before Chinese ones.
     */
    private static List<String> prioritizedFamilies(String text) {
        boolean hasHangul = false;
        boolean hasKana = false;
        boolean hasHan = false;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HANGUL) {
                hasHangul = true;
            } else if (script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA) {
                hasKana = true;
            } else if (script == Character.UnicodeScript.HAN) {
                hasHan = true;
            }
            offset += Character.charCount(codePoint);
        }
        return orderedFamilies(hasHangul, hasKana, hasHan);
    }

    /**
     * A Hangul, kana or Han code point gets its own script's families first; any other code point
     * keeps the text-level order.
     */
    private static List<String> prioritizedForCodePoint(int codePoint, List<String> defaultOrder) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        if (script == Character.UnicodeScript.HANGUL) return orderedFamilies(true, false, false);
        if (script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA) return orderedFamilies(false, true, false);
        if (script == Character.UnicodeScript.HAN) return orderedFamilies(false, false, true);
        return defaultOrder;
    }

    /**
     * LinkedHashSet keeps the order of first insertion and ignores repeats, so the preferred
     * groups lead and the later full additions only append what is missing. Example:
     * preferJapanese alone gives Japanese, then general, then Korean, then the Chinese families.
     */
    private static List<String> orderedFamilies(boolean preferKorean, boolean preferJapanese, boolean preferHan) {
        Set<String> ordered = new LinkedHashSet<>();
        if (preferKorean) ordered.addAll(KOREAN_FONT_FAMILIES);
        if (preferJapanese) ordered.addAll(JAPANESE_FONT_FAMILIES);
        if (preferHan) addChineseFamilies(ordered);
        ordered.addAll(GENERAL_FONT_FAMILIES);
        ordered.addAll(KOREAN_FONT_FAMILIES);
        ordered.addAll(JAPANESE_FONT_FAMILIES);
        addChineseFamilies(ordered);
        return List.copyOf(ordered);
    }

    private static void addChineseFamilies(Set<String> target) {
        // The default DISPLAY locale decides which Chinese list is added first; both lists are
        // always added.
        Locale display = Locale.getDefault(Locale.Category.DISPLAY);
        boolean traditional = TRADITIONAL_CHINESE_REGIONS.contains(display.getCountry())
                || TRADITIONAL_CHINESE_REGIONS.contains(display.getScript());
        if (traditional) {
            target.addAll(TRADITIONAL_CHINESE_FONT_FAMILIES);
            target.addAll(SIMPLIFIED_CHINESE_FONT_FAMILIES);
        } else {
            target.addAll(SIMPLIFIED_CHINESE_FONT_FAMILIES);
            target.addAll(TRADITIONAL_CHINESE_FONT_FAMILIES);
        }
    }

    /**
     * Keeps installed order and drops names already tried; an empty installed list gives an empty
     * result.
     */
    private static List<String> remainingFamilies(List<String> installed, List<String> alreadyTried) {
        if (installed.isEmpty()) return List.of();
        Set<String> tried = Set.copyOf(alreadyTried);
        List<String> remaining = new ArrayList<>();
        for (String family : installed) {
            if (!tried.contains(family)) remaining.add(family);
        }
        return remaining;
    }

    /**
     * A half-open char range [start, end) of the text and the font for it.
     */
    private record FontRun(int start, int end, Font font) {
    }

    /**
     * As built by resolve, exactly one of singleFont and attributed is non-null, and empty text
     * always carries a single font.
     */
    static final class ResolvedText {
        private final String text;
        private final Font singleFont;
        private final AttributedString attributed;

        private ResolvedText(String text, Font singleFont, AttributedString attributed) {
            this.text = text;
            this.singleFont = singleFont;
            this.attributed = attributed;
        }

        String text() {
            return text;
        }

        Font singleFont() {
            return singleFont;
        }

        boolean isAttributed() {
            return attributed != null;
        }

        AttributedCharacterIterator iterator() {
            return attributed != null ? attributed.getIterator() : null;
        }

        /**
         * Single-font text is measured with FontMetrics. Attributed text uses the TextLayout
         * advance rounded up, and there referenceFont supplies only the FontRenderContext.
         */
        int width(Component component, Font referenceFont) {
            if (text.isEmpty()) return 0;
            if (singleFont != null) return component.getFontMetrics(singleFont).stringWidth(text);

            return (int) Math.ceil(layout(component, referenceFont).getAdvance());
        }

        /**
         * Unlike width, empty text is not cut short: it has a single font, so the height is that
         * font's line height.
         */
        int height(Component component, Font referenceFont) {
            if (singleFont != null) return component.getFontMetrics(singleFont).getHeight();

            TextLayout layout = layout(component, referenceFont);
            return (int) Math.ceil(layout.getAscent() + layout.getDescent() + layout.getLeading());
        }

        int ascent(Component component, Font referenceFont) {
            if (singleFont != null) return component.getFontMetrics(singleFont).getAscent();

            return (int) Math.ceil(layout(component, referenceFont).getAscent());
        }

        void draw(Graphics2D graphics, int x, int baselineY) {
            if (text.isEmpty()) return;

            if (singleFont != null) {
                graphics.setFont(singleFont);
                graphics.drawString(text, x, baselineY);
            } else {
                // Every character carries a FONT attribute, so the current graphics font is
                // neither needed nor changed here.
                graphics.drawString(attributed.getIterator(), x, baselineY);
            }
        }

        /**
         * A fresh TextLayout is built on each call, so width, height and ascent each lay out the
         * text again.
         */
        private TextLayout layout(Component component, Font referenceFont) {
            FontMetrics metrics = component.getFontMetrics(referenceFont);
            FontRenderContext context = metrics.getFontRenderContext();
            return new TextLayout(attributed.getIterator(), context);
        }
    }

    /**
     * Holder class: the local graphics environment is queried on the first get() call, and the
     * names are reused from then on.
     */
    private static final class InstalledFamilies {
        private static final List<String> NAMES = List.of(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames(Locale.ROOT));

        private static List<String> get() {
            return NAMES;
        }
    }
}
