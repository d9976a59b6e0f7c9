/*
 * Bounds and sanitizes text for the kernel log and turns a Throwable cause chain into a
 * FailureSnapshot. capture walks at most MAX_CAUSE_DEPTH causes and MAX_LOGGED_FRAMES frames per
 * cause, passing every string through safe so that no single-line entry contains CR or LF. It
 * produces formatted lines in a stack-trace layout, a rebuilt chain of CleanLogThrowable copies
 * holding only the truncated strings, and a rough memory estimate. The clean chain is built
 * innermost first, so each copy can link to its already-built cause.
 */
package dev.calnolix.kernel;

import dev.calnolix.mapping.verification.VerifiedAccessException;

import java.util.ArrayList;
import java.util.List;

/** Safe formatting and retained snapshots for kernel logging. */
final class KernelLogFormatter {
    static final int MAX_MESSAGE_CHARS = 16 * 1024;
    static final int MAX_COMPONENT_CHARS = 64;
    static final int MAX_FRAME_CHARS = 512;
    static final int MAX_CAUSE_DEPTH = 8;
    static final int MAX_LOGGED_FRAMES = 24;

    private KernelLogFormatter() {
    }

    /**
     * Null becomes "". Text longer than maxChars is cut and gains a marker, so the result can
     * exceed maxChars by the marker's length. CR and LF become spaces, so "a\r\nb" becomes "a  b"
     * and a message cannot start a new log line.
     */
    static String safe(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        String truncated = value.length() > maxChars
                ? value.substring(0, maxChars) + "... [truncated]"
                : value;
        return truncated.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Line breaks are kept but normalized, so "a\r\nb\rc" becomes "a\nb\nc". The truncation marker
     * goes on its own line.
     */
    static String safeMultiline(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        String truncated = value.length() > maxChars
                ? value.substring(0, maxChars) + "\n... [truncated]"
                : value;
        return truncated.replace("\r\n", "\n").replace('\r', '\n');
    }

    static FailureSnapshot capture(Throwable failure) {
        if (failure == null) {
            // A null failure yields no lines, no throwable and an estimate of zero.
            return new FailureSnapshot(List.of(), null, 0L);
        }

        List<String> formattedLines = new ArrayList<>();
        List<CleanCauseData> causes = new ArrayList<>(MAX_CAUSE_DEPTH);
        int depth = 0;
        long estimatedBytes = 0L;

        // The depth cap also ends the walk on a cyclic cause chain. Causes past the eighth are
        // dropped without any marker.
        for (Throwable current = failure;
             current != null && depth < MAX_CAUSE_DEPTH;
             current = current.getCause(), depth++) {

            String rawClassName = current.getClass().getName();
            String className = safe(rawClassName, 128);

            String rawMessage = current.getMessage();
            String safeMessage = safe(rawMessage, MAX_MESSAGE_CHARS);

            String diagnostic = null;
            // VerifiedAccessException adds its alias, capped at 64 characters, and its failure
            // kind to the header.
            if (current instanceof VerifiedAccessException verified) {
                diagnostic = " [alias=" + safe(verified.alias(), MAX_COMPONENT_CHARS)
                            + ", failureKind=" + verified.failureKind() + "]";
            }

            // Only the outermost throwable lacks the "caused by " prefix.
            StringBuilder line = new StringBuilder(depth > 0 ? "caused by " : "")
                    .append(className)
                    .append(": ")
                    .append(safeMessage);
            if (diagnostic != null) {
                line.append(diagnostic);
            }
            String headerLine = line.toString();
            formattedLines.add(headerLine);
            // Each string is estimated at two bytes per character plus 48 of overhead, so a
            // 100-character header adds 248.
            estimatedBytes += (long) headerLine.length() * 2L + 48L;

            StackTraceElement[] rawFrames = current.getStackTrace();
            // A null stack trace is treated as having no frames.
            int frameCount = rawFrames == null ? 0 : rawFrames.length;
            int loggedCount = Math.min(frameCount, MAX_LOGGED_FRAMES);
            StackTraceElement[] cleanFrames = new StackTraceElement[loggedCount];
            for (int index = 0; index < loggedCount; index++) {
                StackTraceElement raw = rawFrames[index];

                String frameLine = "\tat " + safe(raw.toString(), MAX_FRAME_CHARS);
                formattedLines.add(frameLine);
                estimatedBytes += (long) frameLine.length() * 2L + 48L;

                String cleanClass = safe(raw.getClassName(), 128);
                String cleanMethod = safe(raw.getMethodName(), MAX_COMPONENT_CHARS);
                String cleanFile = safe(raw.getFileName(), MAX_COMPONENT_CHARS);
                // The rebuilt frame keeps the line number and only the truncated class, method and
                // file names.
                cleanFrames[index] = new StackTraceElement(
                        cleanClass, cleanMethod, cleanFile, raw.getLineNumber());

                estimatedBytes += (cleanClass.length()
                        + cleanMethod.length()
                        + cleanFile.length()) * 2L + 64L;
            }

            // For example, 30 frames log 24 lines followed by "\t... 6 more".
            if (frameCount > MAX_LOGGED_FRAMES) {
                String elidedLine = "\t... " + (frameCount - MAX_LOGGED_FRAMES) + " more";
                formattedLines.add(elidedLine);
                estimatedBytes += (long) elidedLine.length() * 2L + 48L;
            }

            // The diagnostic is folded into the message so that the clean throwable carries it
            // too.
            String displayMsg = diagnostic == null ? safeMessage : safeMessage + diagnostic;

            causes.add(new CleanCauseData(className, displayMsg, cleanFrames));
            estimatedBytes += className.length() * 2L + displayMsg.length() * 2L + 64L;
        }

        CleanLogThrowable cleanThrowable = null;
        // The last cause is built first with a null cause, and each earlier entry wraps the one
        // after it, so the result is the outermost copy.
        for (int i = causes.size() - 1; i >= 0; i--) {
            CleanCauseData data = causes.get(i);
            cleanThrowable = new CleanLogThrowable(
                    data.className, data.message, data.frames, cleanThrowable);
        }

        return new FailureSnapshot(List.copyOf(formattedLines), cleanThrowable, estimatedBytes);
    }

    record FailureSnapshot(
            List<String> formattedLines,
            Throwable cleanThrowable,
            long estimatedMemoryBytes) {
    }

    private record CleanCauseData(String className, String message, StackTraceElement[] frames) {
    }

    /**
     * Copy of a logged throwable that holds only sanitized strings, yet prints the original class
     * name.
     */
    static final class CleanLogThrowable extends Throwable {
        private final String displayClassName;

        CleanLogThrowable(String className, String message, StackTraceElement[] frames, Throwable cause) {
            super(message, cause);
            this.displayClassName = className;
            setStackTrace(frames);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }

        @Override
        public String toString() {
            String msg = getLocalizedMessage();
            // An empty or null message prints the class name alone, matching the usual Throwable
            // format.
            return msg == null || msg.isEmpty() ? displayClassName : displayClassName + ": " + msg;
        }
    }
}
