/*
 * Checked exception that carries a short reason code and the archive path at fault alongside the
 * message; both are stored exactly as given.
 */
package dev.calnolix.core.archive;

public final class ArchiveStructureException extends Exception {
    private final String code;
    private final String problemPath;
    public ArchiveStructureException(String code, String message, String problemPath) {
        super(message);
        this.code = code;
        this.problemPath = problemPath;
    }
    public String code() { return code; }
    public String problemPath() { return problemPath; }
}
