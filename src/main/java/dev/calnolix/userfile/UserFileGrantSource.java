package dev.calnolix.userfile;

import dev.calnolix.sdk.ui.UserFileRequest;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Grants a user-file request without asking the user, where the runtime already knows the file
 * (for example a validation run writing to a fixed target). An unavailable decision means the
 * request goes on to the user.
 */
@FunctionalInterface
public interface UserFileGrantSource {

    CompletionStage<Decision> grant(UserFileRequest request);

    /** A source that never grants. */
    static UserFileGrantSource unavailable() {
        return request -> CompletableFuture.completedFuture(Decision.unavailable());
    }

    /**
     * The outcome for one request.
     *
     * @param target the granted file; empty when this source does not grant the request
     */
    record Decision(Optional<Path> target) {
        public Decision {
            Objects.requireNonNull(target, "target");
        }

        public static Decision selected(Path target) {
            return new Decision(Optional.of(target));
        }

        public static Decision unavailable() {
            return new Decision(Optional.empty());
        }
    }
}
