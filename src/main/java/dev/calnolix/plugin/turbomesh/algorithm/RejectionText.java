package dev.calnolix.plugin.turbomesh.algorithm;

/**
 * Assembles a rejection reason from the localized message and, when present, the thrown cause's
 * own text, capped at 512 characters so the localized category always leads.
 */
final class RejectionText {

    /** Reason length maximum. */
    private static final int MAX_LENGTH = 512;

    /** Separator before the appended cause text; unlocalized technical detail. */
    private static final String DETAIL_SEPARATOR = ": ";

    private RejectionText() {
    }

    /**
     * A null or blank detail yields the message alone. A reason longer than 512 characters is cut
     * at 512, which trims the trailing detail first because the message leads.
     */
    static String of(String message, String detail) {
        String reason = detail == null || detail.isBlank() ? message : message + DETAIL_SEPARATOR + detail;
        return reason.length() <= MAX_LENGTH ? reason : reason.substring(0, MAX_LENGTH);
    }
}
