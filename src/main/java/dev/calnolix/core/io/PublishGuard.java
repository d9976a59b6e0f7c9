package dev.calnolix.core.io;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A hook around the moment a file is published.
 *
 * <p>{@link #beforePublish} runs with the staged file fully written, forced, and not yet in place,
 * so a policy can refuse the publication by throwing.</p>
 *
 * <p>{@link #afterPublish} runs once the file has been moved into place, before the directory is
 * forced.</p>
 */
@FunctionalInterface
public interface PublishGuard {

    /** A guard that accepts every publication and observes none. */
    PublishGuard NONE = (staged, target) -> {
    };

    /**
     * Inspects the staged file before it replaces {@code target}.
     *
     * @throws IOException to refuse the publication; the target is left untouched
     */
    void beforePublish(Path staged, Path target) throws IOException;

    /** Called once the published file is in place. */
    default void afterPublish(Path staged, Path target) throws IOException {
    }
}
