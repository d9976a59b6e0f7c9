/*
 * Serializes ObjectNode reports as pretty-printed JSON, one file per type at
 * runtimeStateDir/reports/<type>.json. Callers take an empty node from newReport, fill it and pass
 * it to write. write creates the folder, replaces the file through DurableFile, and turns any I/O
 * or runtime failure into a Diagnostic and a false result. The type name is checked before any
 * file work, so a bad name throws instead of being reported.
 */
package dev.calnolix.kernel.report;

import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Writes the kernel's reports as JSON files under {@code <runtime state>/reports/}, each replaced
 * whole so a reader never sees half a report. A report that cannot be written is handed to the
 * diagnostic sink and never fails the caller.
 */
public final class KernelReportWriter {
    /** Folder under the runtime state folder that holds the reports. */
    public static final String DIRECTORY = "reports";

    /**
     * One report that could not be written.
     *
     * @param code stable failure code
     * @param reportType the report's name, such as {@code startup}
     * @param message what went wrong
     */
    public record Diagnostic(String code, String reportType, String message) {
        public Diagnostic {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(reportType, "reportType");
            Objects.requireNonNull(message, "message");
        }
    }

    /**
     * One mapper shared by all writers; it is used both for new nodes and for serialization.
     */
    private static final ObjectMapper JSON = RuntimeJson.standard();

    private final Path directory;
    private final Consumer<Diagnostic> diagnostics;

    public KernelReportWriter(Path runtimeStateDir, Consumer<Diagnostic> diagnostics) {
        // The folder path is fixed here, but the folder is created only in write.
        this.directory = Objects.requireNonNull(runtimeStateDir, "runtimeStateDir").resolve(DIRECTORY);
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    /** A new, empty report body. */
    public ObjectNode newReport() {
        return JSON.createObjectNode();
    }

    /** The file a report of this type is written to. */
    public Path reportFile(String reportType) {
        return directory.resolve(requireType(reportType) + ".json");
    }

    /** Replaces the report of this type; returns whether it was written. */
    public boolean write(String reportType, ObjectNode report) {
        // Kept outside the try, so an invalid type throws IllegalArgumentException to the caller
        // rather than becoming a diagnostic.
        requireType(reportType);
        Objects.requireNonNull(report, "report");
        try {
            // A no-op when the folder exists. Running it on every write recreates a folder that
            // was deleted in the meantime.
            java.nio.file.Files.createDirectories(directory);
            DurableFile.at(reportFile(reportType))
                    .replace(JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(report));
            return true;
        } catch (IOException | RuntimeException failure) {
            // The message is the simple class name plus any message, for example
            // "AccessDeniedException: …", or just "NullPointerException" when there is no message.
            diagnostics.accept(new Diagnostic("KERNEL_REPORT_WRITE_FAILED", reportType,
                    failure.getClass().getSimpleName()
                            + (failure.getMessage() == null ? "" : ": " + failure.getMessage())));
            return false;
        }
    }

    private static String requireType(String reportType) {
        Objects.requireNonNull(reportType, "reportType");
        // A lowercase letter, then lowercase letters, digits or hyphens: "startup" and
        // "plugin-load" pass, while "Startup", "" and "../x" throw. The file name therefore always
        // stays inside the reports folder.
        if (!reportType.matches("[a-z][a-z0-9-]*")) {
            throw new IllegalArgumentException("Not a report type: " + reportType);
        }
        return reportType;
    }
}
