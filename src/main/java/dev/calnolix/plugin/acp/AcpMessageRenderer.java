/*
 * Renders chat text into a Swing StyledDocument, either as plain lines or as a small Markdown
 * subset: headings, lists, quotes, fenced code, whole-line images, and inline code, bold and
 * italic. The source is split just after its last '\n' into a committed prefix and a tail. insert
 * renders both parts and returns a StreamRender holding the fence and paragraph state at that
 * boundary and where the tail sits in the document. append later removes only the old tail,
 * renders the newly completed lines from the saved state, and renders the new tail again; when the
 * state no longer fits the source or the document, it returns false without touching the document.
 * Writer carries the insertion offset and Cursor carries the per-line Markdown state.
 */
package dev.calnolix.plugin.acp;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class AcpMessageRenderer {

    /**
     * Group 1 is the run of one to six '#' characters that gives the level; group 2 is the heading
     * text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.+)$");
    /**
     * Group 1 is the leading indentation, group 2 is the number of an ordered item (null for '-',
     * '+' and '*' bullets), and group 3 is the item text.
     */
    private static final Pattern LIST = Pattern.compile("^(\\s*)(?:[-+*]|(\\d+)[.)])\\s+(.*)$");
    /**
     * Group 1 is the marker of three or more backticks or tildes; group 2 is whatever follows it,
     * which must be blank for the line to close a fence.
     */
    private static final Pattern FENCE = Pattern.compile("^ {0,3}(`{3,}|~{3,})(.*)$");
    /**
     * Matches only a line that is nothing but an image link; group 1 is the target, used as the
     * key into the images map.
     */
    private static final Pattern IMAGE = Pattern.compile("^!\\[[^\\]]*\\]\\((.+)\\)$");

    private AcpMessageRenderer() {}

    /**
     * With an empty icon map no line renders as an image, so image syntax is shown as ordinary
     * text.
     */
    static StreamRender insert(StyledDocument document, int offset, String text, SimpleAttributeSet base, boolean markdown)
            throws BadLocationException {
        return insert(document, offset, text, base, markdown, Map.of());
    }

    static StreamRender insert(StyledDocument document, int offset, String text, SimpleAttributeSet base, boolean markdown,
            Map<String, ImageIcon> images) throws BadLocationException {
        Cursor cursor = new Cursor(markdown, null, false);
        Writer writer = new Writer(document, offset);
        // For "a\nb" the boundary is 2: "a" is committed and "b" is the tail that later appends
        // replace.
        int committedEnd = committedBoundary(text, 0);
        renderRange(document, writer, text, cursor, 0, committedEnd, base, images);
        StreamRender state = new StreamRender(markdown);
        state.fence = cursor.fence;
        state.paragraphBreak = cursor.paragraphBreak;
        state.committedSource = committedEnd;
        // The fingerprint lets append notice when the text before the boundary differs from what
        // was rendered.
        state.committedFingerprint = boundaryFingerprint(text, committedEnd);
        state.tailDocumentStart = writer.offset;
        int tailStart = writer.offset;
        // The tail gets its own copy of the cursor, so a fence opened or a blank line seen in the
        // unfinished tail never reaches the saved state; every append renders the tail again from
        // the boundary state.
        renderTail(document, writer, text, new Cursor(markdown, cursor.fence, cursor.paragraphBreak), committedEnd, base, images);
        state.tailLength = writer.offset - tailStart;
        return state;
    }

    /**
     * The state must come from an earlier insert or append on this same document, with any edits
     * made before the tail reported through shift.
     */
    static boolean append(StyledDocument document, StreamRender state, CharSequence source, SimpleAttributeSet base,
            boolean markdown, Map<String, ImageIcon> images) throws BadLocationException {
        if (state == null || state.markdown != markdown) {
            return false;
        }
        if (source.length() < state.committedSource) {
            // the source shrank since the last render
            return false;
        }
        if (boundaryFingerprint(source, state.committedSource) != state.committedFingerprint) {
            // the already-rendered prefix changed
            return false;
        }
        // The recorded tail range must still lie inside the document before it is removed.
        if (state.tailDocumentStart < 0 || state.tailDocumentStart + state.tailLength > document.getLength()) {
            return false;
        }

        document.remove(state.tailDocumentStart, state.tailLength);
        Writer writer = new Writer(document, state.tailDocumentStart);
        Cursor cursor = new Cursor(markdown, state.fence, state.paragraphBreak);
        // The search starts at the old boundary, so only lines completed since the last call are
        // rendered; with no new '\n' the boundary stays put and renderRange writes nothing.
        int committedEnd = committedBoundary(source, state.committedSource);
        renderRange(document, writer, source, cursor, state.committedSource, committedEnd, base, images);
        state.fence = cursor.fence;
        state.paragraphBreak = cursor.paragraphBreak;
        state.committedSource = committedEnd;
        state.committedFingerprint = boundaryFingerprint(source, committedEnd);
        // The old tail has already been removed, so its length is dropped before the new tail is
        // written and measured.
        state.tailLength = 0;
        int tailStart = writer.offset;
        state.tailDocumentStart = tailStart;
        renderTail(document, writer, source, new Cursor(markdown, state.fence, state.paragraphBreak), committedEnd, base, images);
        state.tailLength = writer.offset - tailStart;
        return true;
    }

    /**
     * Scans backward and returns the position just after the last '\n' at or after from, or from
     * itself when there is none; for "ab\ncd\ne" from 0 it returns 6. Only '\n' counts, so a lone
     * '\r' never commits a line.
     */
    private static int committedBoundary(CharSequence source, int from) {
        for (int index = source.length() - 1; index >= from; index--) {
            if (source.charAt(index) == '\n') {
                return index + 1;
            }
        }
        return from;
    }

    /**
     * The hash is seeded with the boundary and folds in at most the 64 characters just before it,
     * so it covers only the prefix length and that last stretch; a boundary of 0 always yields 0.
     */
    private static int boundaryFingerprint(CharSequence source, int boundary) {
        int hash = boundary;
        int from = Math.max(0, boundary - 64);
        for (int index = from; index < boundary; index++) {
            hash = 31 * hash + source.charAt(index);
        }
        return hash;
    }

    private static void renderRange(StyledDocument document, Writer writer, CharSequence source, Cursor cursor,
            int from, int to, SimpleAttributeSet base, Map<String, ImageIcon> images) throws BadLocationException {
        // Because to sits just after a '\n', each line in the range ends in a break and the loop
        // stops exactly at to.
        for (int index = from; index < to; ) {
            int lineBreak = nextLineBreak(source, index, to, cursor.markdown);
            int lineEnd = lineBreak < 0 ? to : lineBreak;
            renderLine(document, writer, source.subSequence(index, lineEnd).toString(), cursor, base, images);
            if (lineBreak < 0) {
                return;
            }
            index = skipLineBreak(source, lineBreak);
        }
    }

    /**
     * Renders from the boundary to the end of the source. The tail can hold several lines, because
     * in Markdown '\r' also breaks lines but does not move the committed boundary.
     */
    private static void renderTail(StyledDocument document, Writer writer, CharSequence source, Cursor cursor,
            int from, SimpleAttributeSet base, Map<String, ImageIcon> images) throws BadLocationException {
        // With nothing after the boundary, an empty line is rendered: in plain mode or inside a
        // fence it writes a newline, while in Markdown outside a fence it only sets a paragraph
        // break on the throwaway cursor.
        if (from >= source.length()) {
            renderLine(document, writer, "", cursor, base, images);
            return;
        }
        for (int index = from; index < source.length(); ) {
            int lineBreak = nextLineBreak(source, index, source.length(), cursor.markdown);
            int lineEnd = lineBreak < 0 ? source.length() : lineBreak;
            renderLine(document, writer, source.subSequence(index, lineEnd).toString(), cursor, base, images);
            if (lineBreak < 0) {
                return;
            }
            index = skipLineBreak(source, lineBreak);
        }
    }

    /** Markdown breaks lines on \r and \r\n as well; plain text keeps \n only. */
    private static int nextLineBreak(CharSequence source, int from, int to, boolean carriageReturn) {
        for (int index = from; index < to; index++) {
            char current = source.charAt(index);
            if (current == '\n' || (carriageReturn && current == '\r')) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Treats "\r\n" as a single break; in plain mode the break is always a '\n', so this steps one
     * character.
     */
    private static int skipLineBreak(CharSequence source, int lineBreak) {
        if (source.charAt(lineBreak) == '\r'
                && lineBreak + 1 < source.length() && source.charAt(lineBreak + 1) == '\n') {
            return lineBreak + 2;
        }
        return lineBreak + 1;
    }

    /**
     * Writes one source line, ending with a newline, then applies paragraph spacing to the span it
     * wrote; fence marker lines and blank Markdown lines write nothing.
     */
    private static void renderLine(StyledDocument document, Writer writer, String line, Cursor cursor,
            SimpleAttributeSet base, Map<String, ImageIcon> images) throws BadLocationException {
        if (cursor.markdown) {
            Matcher marker = FENCE.matcher(line);
            // Outside a fence any marker opens one; inside a fence only a marker of the same
            // character, at least as long, and with nothing after it closes it. Inside a "````"
            // block, "```" or "~~~" is treated as code.
            if (marker.matches()
                    && (cursor.fence == null || marker.group(1).charAt(0) == cursor.fence.charAt(0)
                    && marker.group(1).length() >= cursor.fence.length() && marker.group(2).isBlank())) {
                cursor.fence = cursor.fence == null ? marker.group(1) : null;
                return;
            }
            // A blank line outside a fence is not written; it only asks for extra space above the
            // next written line.
            if (cursor.fence == null && line.isBlank()) {
                cursor.paragraphBreak = true;
                return;
            }
        }

        SimpleAttributeSet style = new SimpleAttributeSet(base);
        int start = writer.offset;
        // Plain text and lines inside a fence are written verbatim with no inline parsing; fenced
        // lines also get the code style.
        if (!cursor.markdown || cursor.fence != null) {
            if (cursor.markdown) {
                codeStyle(style);
            }
            writer.append(line + "\n", style);
        } else {
            Matcher image = IMAGE.matcher(line);
            // The icon is attached to a single space, followed by a newline in the base style. The
            // early return skips the paragraph attributes and leaves any pending paragraph break
            // for the next written line.
            if (image.matches() && images.containsKey(image.group(1))) {
                SimpleAttributeSet imageStyle = new SimpleAttributeSet(base);
                StyleConstants.setIcon(imageStyle, images.get(image.group(1)));
                writer.append(" ", imageStyle);
                writer.append("\n", base);
                return;
            }
            Matcher heading = HEADING.matcher(line);
            Matcher list = LIST.matcher(line);
            if (heading.matches()) {
                StyleConstants.setBold(style, true);
                // Font size drops one point per level: "#" gives 21 and "######" gives 16.
                StyleConstants.setFontSize(style, 22 - heading.group(1).length());
                inline(writer, heading.group(2), style);
            } else if (list.matches()) {
                // Ordered items keep their number but always use '.', so "2) x" shows as "2. x";
                // every bullet becomes "• ".
                writer.append(list.group(1) + (list.group(2) == null ? "• " : list.group(2) + ". "), style);
                inline(writer, list.group(3), style);
            } else {
                // A quote is recognised only by a leading "> " with the space; the bar replaces
                // the marker, and the quote text is italic.
                if (line.startsWith("> ")) {
                    StyleConstants.setItalic(style, true);
                    writer.append("│ ", style);
                    inline(writer, line.substring(2), style);
                } else {
                    inline(writer, line, style);
                }
            }
            writer.append("\n", style);
        }

        // This is checked after writing: a line inside a fence still has a non-null fence here,
        // because marker lines return earlier.
        boolean fenced = cursor.markdown && cursor.fence != null;
        SimpleAttributeSet paragraph = new SimpleAttributeSet();
        // Only the first written line after a blank line outside a fence gets 6 points of space
        // above it.
        StyleConstants.setSpaceAbove(paragraph, fenced || !cursor.paragraphBreak ? 0 : 6);
        StyleConstants.setSpaceBelow(paragraph, fenced ? 0 : 2);
        StyleConstants.setLeftIndent(paragraph, fenced ? 12 : 4);
        StyleConstants.setRightIndent(paragraph, 8);
        // With replace false these attributes merge into the paragraph's existing ones.
        document.setParagraphAttributes(start, writer.offset - start, paragraph, false);
        cursor.paragraphBreak = false;
    }

    /**
     * Walks the text left to right, handling backslash escapes, backtick code spans, "**" or "__"
     * bold, and "*" italic. Bold and italic content is parsed again recursively, so styles nest;
     * code content is not.
     */
    private static void inline(Writer writer, String text, SimpleAttributeSet base) throws BadLocationException {
        for (int cursor = 0; cursor < text.length(); ) {
            char current = text.charAt(cursor);
            // A backslash before one of these characters emits that character literally and
            // consumes both.
            if (current == '\\' && cursor + 1 < text.length() && "\\`*_{}[]()#+-.!>".indexOf(text.charAt(cursor + 1)) >= 0) {
                writer.append(text.substring(cursor + 1, cursor + 2), base);
                cursor += 2;
                continue;
            }
            String delimiter;
            // The delimiter is the whole run of backticks, so "``a`b``" renders the code "a`b".
            if (current == '`') {
                int end = cursor + 1;
                while (end < text.length() && text.charAt(end) == '`') {
                    end++;
                }
                delimiter = text.substring(cursor, end);
            } else if (text.startsWith("**", cursor) || text.startsWith("__", cursor)) {
                delimiter = text.substring(cursor, cursor + 2);
            } else if (current == '*') {
                delimiter = "*";
            } else {
                delimiter = null;
            }
            if (delimiter != null) {
                // The closer is the next occurrence of the same delimiter, and the content between
                // them must be non-empty: "****" has no content and stays literal.
                int end = text.indexOf(delimiter, cursor + delimiter.length());
                // Without a usable closer, control falls through and the delimiter characters are
                // written as plain text, so "*a" shows as "*a".
                if (end > cursor + delimiter.length()) {
                    SimpleAttributeSet style = new SimpleAttributeSet(base);
                    String content = text.substring(cursor + delimiter.length(), end);
                    if (current == '`') {
                        codeStyle(style);
                        writer.append(content, style);
                    } else {
                        // Two-character delimiters ("**", "__") mean bold and "*" means italic;
                        // backtick spans were handled above.
                        if ((delimiter.length() == 2)) {
                            StyleConstants.setBold(style, true);
                        } else {
                            StyleConstants.setItalic(style, true);
                        }
                        inline(writer, content, style);
                    }
                    cursor = end + delimiter.length();
                    continue;
                }
            }
            // The character at cursor is always included, so every pass advances; the run then
            // extends up to the next '\\', '`', '*' or '_'.
            int next = cursor + 1;
            while (next < text.length() && "\\`*_".indexOf(text.charAt(next)) < 0) {
                next++;
            }
            writer.append(text.substring(cursor, next), base);
            cursor = next;
        }
    }

    /**
     * Clears bold and italic, so code inside a heading or a bold span shows plain monospaced text
     * on the theme surface color.
     */
    private static void codeStyle(SimpleAttributeSet style) {
        StyleConstants.setFontFamily(style, "Monospaced");
        StyleConstants.setBackground(style, AcpChatTheme.surface());
        StyleConstants.setItalic(style, false);
        StyleConstants.setBold(style, false);
    }

    /**
     * Per-line Markdown state: fence holds the opening marker while inside a fenced block and is
     * null otherwise; paragraphBreak records a pending blank line.
     */
    private static final class Cursor {
        private final boolean markdown;
        private String fence;
        private boolean paragraphBreak;

        private Cursor(boolean markdown, String fence, boolean paragraphBreak) {
            this.markdown = markdown;
            this.fence = fence;
            this.paragraphBreak = paragraphBreak;
        }
    }

    /**
     * State kept between streaming renders: committedSource is the boundary offset in the source,
     * and tailDocumentStart with tailLength locate the rendered tail in the document.
     * tailDocumentStart stays -1 until a tail has been recorded.
     */
    static final class StreamRender {
        private final boolean markdown;
        private int committedSource;
        private int committedFingerprint;
        private String fence;
        private boolean paragraphBreak;
        private int tailDocumentStart = -1;
        private int tailLength;

        private StreamRender(boolean markdown) {
            this.markdown = markdown;
        }

        int tailDocumentStart() {
            return tailDocumentStart;
        }

        int tailLength() {
            return tailLength;
        }

        /**
         * Moves the recorded tail when text is inserted or removed before it in the document; it
         * does nothing before a tail exists.
         */
        void shift(int delta) {
            if (delta != 0 && tailDocumentStart >= 0) {
                tailDocumentStart += delta;
            }
        }
    }

    /**
     * Each append inserts at the current offset and then advances past the inserted text, so
     * consecutive appends land in order.
     */
    private static final class Writer {
        private final StyledDocument document;
        private int offset;

        private Writer(StyledDocument document, int offset) {
            this.document = document;
            this.offset = offset;
        }

        private void append(String text, SimpleAttributeSet style) throws BadLocationException {
            document.insertString(offset, text, style);
            offset += text.length();
        }
    }
}
