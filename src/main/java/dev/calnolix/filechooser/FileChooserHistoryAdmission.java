package dev.calnolix.filechooser;

import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Shapes the file-chooser recent-path store for publication into a plugin
 * context. {@link #forCaller} returns either the instance as-is
 * ({@code calnolix.core}) or a read-only view of it for any other caller, so
 * a plugin can read path suggestions but cannot rewrite them.
 */
public final class FileChooserHistoryAdmission {
    public static final String WRITER_IDENTITY = "calnolix.core";
    public static final String WRITE_REFUSED_MESSAGE =
            "file-chooser history writes are reserved for the framework shell (" + WRITER_IDENTITY + ")";

    private FileChooserHistoryAdmission() {}

    /**
     * Returns the given instance for the writer identity, and a read-only
     * view of it for every other plugin.
     */
    public static FileChooserHistoryService forCaller(
            String pluginId,
            FileChooserHistoryService service) {
        // Null arguments fail here, not later when the view is first used.
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(service, "service");
        // Only an exact, case-sensitive match gets the writable store. Every other id, including
        // an empty one, gets a new wrapper on each call.
        return WRITER_IDENTITY.equals(pluginId) ? service : new ReadOnlyView(service);
    }

    /**
     * Forwards the reads (including availability) to the wrapped store and
     * refuses writes and provider registration.
     */
    private static final class ReadOnlyView implements FileChooserHistoryService {
        private final FileChooserHistoryService delegate;

        /**
         * Holds the store by reference, so reads through the view see writes made through the
         * writable instance.
         */
        private ReadOnlyView(FileChooserHistoryService delegate) {
            this.delegate = delegate;
        }

        @Override
        public Optional<Path> projectRecentDirectory() {
            return delegate.projectRecentDirectory();
        }

        @Override
        public Optional<Path> exportRecentDirectory() {
            return delegate.exportRecentDirectory();
        }

        /**
         * Writes throw rather than being ignored, so the caller cannot assume the path was stored.
         */
        @Override
        public void setProjectRecentDirectory(Path dir) {
            throw new UnsupportedOperationException(WRITE_REFUSED_MESSAGE);
        }

        @Override
        public void setExportRecentDirectory(Path dir) {
            throw new UnsupportedOperationException(WRITE_REFUSED_MESSAGE);
        }

        @Override
        public boolean exportSeparationEnabled() {
            return delegate.exportSeparationEnabled();
        }

        /**
         * Mirrors the wrapped store, so a read-only caller sees the same availability as the
         * writer.
         */
        @Override
        public boolean isAvailable() {
            return delegate.isAvailable();
        }

        /**
         * Refused like the setters but with its own message; this view never returns a
         * Registration.
         */
        @Override
        public Registration registerProvider(Provider provider) {
            throw new UnsupportedOperationException(
                    "file-chooser history provider registration is reserved for the framework shell ("
                            + WRITER_IDENTITY
                            + ")");
        }
    }
}
