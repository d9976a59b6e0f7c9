/*
 * Splits a Reader into lines through its own fixed char buffer, holding at most maxLineChars chars
 * of the current line. position and limit mark the unread part of the buffer. skipLineFeed carries
 * a pending '\r' from one call to the next, so a "\r\n" split across reads or calls still counts
 * as one break.
 */
package dev.calnolix.sdk.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Objects;

/**
 * Reads lines of at most a fixed number of chars, so a peer that never sends a line break cannot
 * exhaust memory. A line ends at {@code \n}, {@code \r} or {@code \r\n}, as with
 * {@link java.io.BufferedReader#readLine()}.
 */
public final class BoundedLineReader implements Closeable {
    private final Reader reader;
    private final int maxLineChars;
    private final char[] buffer = new char[8192];
    private int position;
    private int limit;
    /** Set after a '\r', so a following '\n' belongs to the same line break. */
    private boolean skipLineFeed;

    /**
     * @param reader       source; closed by {@link #close()}
     * @param maxLineChars longest accepted line, without its line break
     */
    public BoundedLineReader(final Reader reader, final int maxLineChars) {
        this.reader = Objects.requireNonNull(reader, "reader");
        if (maxLineChars <= 0) {
            throw new IllegalArgumentException("maxLineChars must be positive");
        }
        this.maxLineChars = maxLineChars;
    }

    /**
     * @return the next line without its line break, or null at the end of input
     * @throws IOException when the line is longer than the bound or reading fails
     */
    public String readLine() throws IOException {
        final StringBuilder line = new StringBuilder();
        // any tells an empty last line apart from end of input. Input "a\n" returns "a" then null,
        // while "a\n\n" returns "a", "", then null. Input "a" with no break returns "a".
        boolean any = false;
        while (true) {
            if (position == limit) {
                limit = reader.read(buffer, 0, buffer.length);
                position = 0;
                // read returns -1 at the end of input. limit is reset to 0 so the next call sees
                // position == limit and reads again, instead of reading stale chars from the
                // buffer.
                if (limit <= 0) {
                    limit = 0;
                    return any ? line.toString() : null;
                }
            }
            final char next = buffer[position++];
            // The flag is cleared on the next char whatever it is, so only a '\n' directly after
            // '\r' is swallowed. Any other char starts the new line.
            if (skipLineFeed) {
                skipLineFeed = false;
                if (next == '\n') {
                    continue;
                }
            }
            // Set before the break test, so a line that is only a break returns "" rather than
            // null.
            any = true;
            if (next == '\n' || next == '\r') {
                skipLineFeed = next == '\r';
                return line.toString();
            }
            // Checked before appending, so a line of exactly maxLineChars chars passes. With a
            // bound of 3, "abc\n" returns "abc", while "abcd" fails on the fourth char and leaves
            // the reader in mid-line.
            if (line.length() == maxLineChars) {
                throw new IOException("Line exceeds " + maxLineChars + " characters");
            }
            line.append(next);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
