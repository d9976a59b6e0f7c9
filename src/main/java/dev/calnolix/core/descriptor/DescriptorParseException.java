/*
 * A checked exception that pairs a finding code with a path. The path constructor serves
 * validation findings, and the cause constructor serves read failures, where the path is always
 * empty.
 */
package dev.calnolix.core.descriptor;

import java.util.Objects;

/**
 * A plugin.json that could not be read or failed validation; carries the code and path of the
 * first finding.
 */
public final class DescriptorParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String path;

    public DescriptorParseException(String code, String message, String path) {
        super(message);
        this.code = Objects.requireNonNull(code, "code");
        this.path = Objects.requireNonNull(path, "path");
    }

    public DescriptorParseException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = Objects.requireNonNull(code, "code");
        // A read failure has no location, so the path is the empty string rather than null, and
        // path() never returns null.
        this.path = "";
    }

    /** The finding code, such as {@code PLUGIN_META_BAD_ID}. */
    public String code() {
        return code;
    }

    /** The JSON path of the finding, or where the document came from; empty for a read failure. */
    public String path() {
        return path;
    }
}
