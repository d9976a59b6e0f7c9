package dev.calnolix.plugin.frameanimation.slice;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares strings in natural order: contiguous digit runs are compared by numeric value,
 * case-insensitive ordering elsewhere. Used to sort imported frame file names
 * (e.g. {@code frame_1.png}, {@code frame_2.png}, {@code frame_10.png}) into a
 * visually intuitive 1..N sequence rather than lexical {@code frame_1, frame_10, frame_2}.
 */
public final class NaturalOrderComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    /**
     * Every character falls into exactly one digit or non-digit run. Each found group is therefore
     * non-empty, and charAt(0) below cannot fail.
     */
    private static final Pattern CHUNK_PATTERN = Pattern.compile("(\\d+)|(\\D+)");

    /**
     * Comparator bound to {@link File#getName()} of the given files.
     */
    public static final Comparator<File> FILE_COMPARATOR =
            (f1, f2) -> INSTANCE.compare(f1.getName(), f2.getName());

    @Override
    public int compare(String s1, String s2) {
        // Nulls sort before any non-null string.
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        Matcher m1 = CHUNK_PATTERN.matcher(s1);
        Matcher m2 = CHUNK_PATTERN.matcher(s2);
        // Comparison stops as soon as either string runs out of chunks. Leftover chunks are then
        // settled only by the length check at the end.
        while (m1.find() && m2.find()) {
            String chunk1 = m1.group();
            String chunk2 = m2.group();
            boolean isNum1 = Character.isDigit(chunk1.charAt(0));
            boolean isNum2 = Character.isDigit(chunk2.charAt(0));
            if (isNum1 && isNum2) {
                String t1 = trimLeadingZeros(chunk1);
                String t2 = trimLeadingZeros(chunk2);
                // Digit runs are compared as strings, never parsed, so runs too long for a long
                // still order correctly. After trimming, the longer run is the larger number:
                // "0012" becomes "12", which sorts after "9".
                if (t1.length() != t2.length()) {
                    return Integer.compare(t1.length(), t2.length());
                }
                int numCmp = t1.compareTo(t2);
                if (numCmp != 0) {
                    return numCmp;
                }
                // Equal values: shorter run (fewer leading zeros) sorts earlier.
                int rawCmp = Integer.compare(chunk1.length(), chunk2.length());
                if (rawCmp != 0) {
                    return rawCmp;
                }
            } else {
                // A digit run against a text run also lands here, so both are compared as text.
                int textCmp = chunk1.compareToIgnoreCase(chunk2);
                if (textCmp != 0) {
                    return textCmp;
                }
            }
        }
        // With all shared chunks equal, the shorter string sorts first. Strings that differ only
        // in letter case and have the same length compare as 0.
        return Integer.compare(s1.length(), s2.length());
    }

    private static String trimLeadingZeros(String str) {
        int i = 0;
        // The loop stops before the last character, so an all-zero run such as "000" trims to "0",
        // not "".
        while (i < str.length() - 1 && str.charAt(i) == '0') {
            i++;
        }
        return str.substring(i);
    }
}
