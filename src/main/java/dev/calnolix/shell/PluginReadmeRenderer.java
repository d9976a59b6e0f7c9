/*
 * Converts Markdown to an HTML page in two stages. blocks reads the text line by line, buffers
 * paragraph lines, keeps track of at most one open list and writes each block as soon as it is
 * recognised. inline splits text around code spans, spans turns links into anchors around escaped
 * text, and emphasis adds bold and italic tags to text that is already escaped. The stylesheet's
 * colours are derived from the given foreground and background, with lighter shades on a dark
 * background.
 */
package dev.calnolix.shell;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

/**
 * Renders a plugin readme or release notes, written in Markdown, as HTML for a Swing text pane.
 * It covers what readmes use: headings, paragraphs, bullet and numbered lists, quotes, rules,
 * fenced code, inline code, emphasis and links. Only http and https links become links; all text
 * is escaped. The page carries its own stylesheet in the given colours.
 */
final class PluginReadmeRenderer {
    /**
     * Group 1 holds 1 to 6 hashes giving the level and group 2 the text without any closing
     * hashes, so "## Setup ##" gives level 2 and "Setup"; "#tag" has no space after the hash and
     * stays a paragraph.
     */
    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*?)\\s*#*\\s*");
    private static final Pattern BULLET = Pattern.compile("\\s{0,3}[-*+]\\s+(.*)");
    /**
     * Up to three leading spaces, then a number followed by "." or ")", as in "12) Install"; four
     * or more spaces of indentation make the line a paragraph.
     */
    private static final Pattern NUMBERED = Pattern.compile("\\s{0,3}\\d{1,9}[.)]\\s+(.*)");
    /**
     * Three or more of the same mark with optional spaces between them, such as "---" or "* * *";
     * the backreference keeps "-*-" from matching.
     */
    private static final Pattern RULE = Pattern.compile("\\s{0,3}([-*_])(\\s*\\1){2,}\\s*");
    private static final Pattern CODE_SPAN = Pattern.compile("`([^`]+)`");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)]\\(([^)\\s]+)\\)");
    private static final Pattern STRONG = Pattern.compile("\\*\\*(.+?)\\*\\*|__(.+?)__");
    /**
     * A single "*" or "_" pair whose content neither starts nor ends with whitespace; the "_" form
     * also needs non-word characters outside it, so snake_case_names stay as written.
     */
    private static final Pattern EMPHASIS = Pattern.compile("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?!\\*)|(?<!\\w)_(?!\\s)(.+?)(?<!\\s)_(?!\\w)");

    private PluginReadmeRenderer() {
    }

    /** Renders in the look and feel's label colours. */
    static String render(String markdown) {
        Color foreground = UIManager.getColor("Label.foreground");
        Color background = UIManager.getColor("Panel.background");
        return render(markdown, foreground == null ? Color.BLACK : foreground,
                background == null ? Color.WHITE : background);
    }

    static String render(String markdown, Color foreground, Color background) {
        StringBuilder html = new StringBuilder(256).append("<html><head><style>")
                .append("body{font-family:sans-serif;color:").append(hex(foreground))
                .append(";background-color:").append(hex(background)).append(";margin:6px;}")
                .append("h1{font-size:150%;margin:6px 0 4px;}h2{font-size:130%;margin:6px 0 4px;}")
                .append("h3,h4,h5,h6{font-size:110%;margin:4px 0 2px;}p{margin:0 0 6px;}")
                .append("pre,code{font-family:monospace;background-color:").append(hex(shade(background))).append(";}")
                .append("pre{padding:4px;}blockquote{margin:0 0 6px 12px;color:")
                .append(hex(blend(foreground, background))).append(";}a{color:")
                .append(hex(link(background))).append(";}</style></head><body>");
        // A null input renders as an empty body instead of failing.
        blocks(markdown == null ? "" : markdown, html);
        return html.append("</body></html>").toString();
    }

    private static void blocks(String markdown, StringBuilder html) {
        // Windows and old Mac line endings become "\n", and the -1 limit keeps trailing empty
        // lines instead of dropping them.
        String[] lines = markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        List<String> paragraph = new ArrayList<>();
        String openList = null;
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            // A fence closes any pending paragraph and list; its lines are escaped verbatim with
            // no inline markup, and any text after the opening backticks is dropped.
            if (line.strip().startsWith("```")) {
                flush(paragraph, html);
                openList = closeList(openList, html);
                html.append("<pre>");
                // Stops with index on the closing fence so the loop's increment moves past it; an
                // unclosed fence runs to the end of the text.
                while (++index < lines.length && !lines[index].strip().startsWith("```")) {
                    html.append(ShellHtml.escape(lines[index])).append('\n');
                }
                html.append("</pre>");
                continue;
            }
            Matcher heading = HEADING.matcher(line);
            Matcher bullet = BULLET.matcher(line);
            Matcher numbered = NUMBERED.matcher(line);
            if (line.isBlank()) {
                flush(paragraph, html);
                openList = closeList(openList, html);
            } else if (heading.matches()) {
                flush(paragraph, html);
                openList = closeList(openList, html);
                int level = heading.group(1).length();
                html.append("<h").append(level).append('>').append(inline(heading.group(2)))
                        .append("</h").append(level).append('>');
            } else if (RULE.matcher(line).matches()) {
                flush(paragraph, html);
                openList = closeList(openList, html);
                html.append("<hr>");
            } else if (bullet.matches() || numbered.matches()) {
                flush(paragraph, html);
                String kind = bullet.matches() ? "ul" : "ol";
                if (!kind.equals(openList)) {
                    closeList(openList, html);
                    html.append('<').append(kind).append('>');
                    openList = kind;
                }
                html.append("<li>").append(inline((bullet.matches() ? bullet : numbered).group(1))).append("</li>");
            } else if (line.stripLeading().startsWith(">")) {
                flush(paragraph, html);
                openList = closeList(openList, html);
                html.append("<blockquote>").append(inline(line.stripLeading().substring(1).strip()))
                        .append("</blockquote>");
            } else {
                // Plain text closes any open list, so the wrapped continuation of a list item
                // starts a paragraph.
                openList = closeList(openList, html);
                paragraph.add(line.strip());
            }
        }
        flush(paragraph, html);
        closeList(openList, html);
    }

    private static void flush(List<String> paragraph, StringBuilder html) {
        if (!paragraph.isEmpty()) {
            html.append("<p>").append(inline(String.join(" ", paragraph))).append("</p>");
            paragraph.clear();
        }
    }

    /**
     * Always returns null so callers can write openList = closeList(...) to record that no list is
     * open.
     */
    private static String closeList(String openList, StringBuilder html) {
        if (openList != null) {
            html.append("</").append(openList).append('>');
        }
        return null;
    }

    /** Inline markup; code spans are kept apart so nothing inside them is interpreted. */
    private static String inline(String text) {
        StringBuilder out = new StringBuilder();
        Matcher code = CODE_SPAN.matcher(text);
        int last = 0;
        // For "use `a*b*` now" the span's text is only escaped, so its asterisks stay literal
        // while the text around it still gets links and emphasis.
        while (code.find()) {
            out.append(spans(text.substring(last, code.start())))
                    .append("<code>").append(ShellHtml.escape(code.group(1))).append("</code>");
            last = code.end();
        }
        return out.append(spans(text.substring(last))).toString();
    }

    private static String spans(String text) {
        StringBuilder out = new StringBuilder();
        Matcher link = LINK.matcher(text);
        int last = 0;
        while (link.find()) {
            out.append(emphasis(ShellHtml.escape(text.substring(last, link.start()))));
            String url = link.group(2);
            String scheme = url.toLowerCase(Locale.ROOT);
            String label = emphasis(ShellHtml.escape(link.group(1)));
            if (scheme.startsWith("https://") || scheme.startsWith("http://")) {
                out.append("<a href=\"").append(ShellHtml.escape(url)).append("\">").append(label).append("</a>");
            } else {
                out.append(label);
            }
            last = link.end();
        }
        return out.append(emphasis(ShellHtml.escape(text.substring(last)))).toString();
    }

    private static String emphasis(String escaped) {
        // Bold runs first so "**x**" is not read as single-asterisk italics; quoteReplacement
        // stops "$" or "\" in the text from being read as group references.
        String strong = STRONG.matcher(escaped).replaceAll(match ->
                Matcher.quoteReplacement("<b>" + (match.group(1) != null ? match.group(1) : match.group(2)) + "</b>"));
        return EMPHASIS.matcher(strong).replaceAll(match ->
                Matcher.quoteReplacement("<i>" + (match.group(1) != null ? match.group(1) : match.group(2)) + "</i>"));
    }

    private static String hex(Color color) {
        return String.format(Locale.ROOT, "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    private static boolean dark(Color color) {
        // Weighted brightness on a 0 to 255 scale; pure blue (0, 0, 255) scores 255 * 114 / 1000 =
        // 29, so it counts as dark.
        return (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 < 128;
    }

    private static Color shade(Color background) {
        // A dark background gets a lighter code shade and a light one a shade 16 steps darker,
        // clamped at 0, so white (255, 255, 255) gives (239, 239, 239).
        return dark(background) ? background.brighter() : new Color(
                Math.max(0, background.getRed() - 16), Math.max(0, background.getGreen() - 16),
                Math.max(0, background.getBlue() - 16));
    }

    private static Color blend(Color foreground, Color background) {
        return new Color((foreground.getRed() + background.getRed()) / 2,
                (foreground.getGreen() + background.getGreen()) / 2,
                (foreground.getBlue() + background.getBlue()) / 2);
    }

    private static Color link(Color background) {
        return dark(background) ? new Color(0x7A, 0xB7, 0xFF) : new Color(0x1F, 0x5F, 0xD6);
    }
}
