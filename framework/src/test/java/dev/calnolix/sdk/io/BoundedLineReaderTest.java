/*
 * Checks that BoundedLineReader splits on \r\n, \n and a lone \r, returns the unterminated final
 * line, and then returns null. A line longer than the bound throws IOException instead of being
 * cut short.
 */
package dev.calnolix.sdk.io;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BoundedLineReaderTest {

    @Test
    void splitsOnEveryLineBreakKind() throws IOException {
        // Trace: a\r\n gives a, bb\n gives bb, then \r on its own gives an empty line, so \n\r
        // counts as two breaks; ccc\r\n, then \n gives another empty line, and last ends the
        // input.
        try (var lines = new BoundedLineReader(new StringReader("a\r\nbb\n\rccc\r\n\nlast"), 4)) {
            assertEquals("a", lines.readLine());
            assertEquals("bb", lines.readLine());
            assertEquals("", lines.readLine());
            assertEquals("ccc", lines.readLine());
            assertEquals("", lines.readLine());
            assertEquals("last", lines.readLine());
            assertNull(lines.readLine());
        }
    }

    @Test
    void aLineOverTheBoundFailsInsteadOfBeingCut() throws IOException {
        // abcd is exactly the bound of 4 and passes; abcde is 5 and throws.
        try (var lines = new BoundedLineReader(new StringReader("abcd\nabcde\n"), 4)) {
            assertEquals("abcd", lines.readLine());
            assertThrows(IOException.class, lines::readLine);
        }
    }
}
