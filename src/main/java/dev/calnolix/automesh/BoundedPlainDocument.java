/*
 * Caps the length of a Swing text document by trimming each insert in insertString.
 */
package dev.calnolix.automesh;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain text document that holds at most {@code maxLength} characters. An insert that would go
 * past the bound keeps only what still fits, so typing and pasting stop at the limit.
 */
final class BoundedPlainDocument extends PlainDocument {
    private final int maxLength;

    BoundedPlainDocument(final int maxLength) {
        if (maxLength < 0) {
            throw new IllegalArgumentException("maxLength must not be negative");
        }
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(final int offset, final String text, final AttributeSet attributes)
            throws BadLocationException {
        if (text == null) {
            return;
        }
        // Example: bound 10, current length 8, pasting "abcde" inserts "ab"; at length 10 inserts
        // are dropped silently, and a bound of zero accepts nothing.
        final int room = this.maxLength - getLength();
        if (room <= 0) {
            return;
        }
        super.insertString(offset, text.length() <= room ? text : text.substring(0, room), attributes);
    }
}
