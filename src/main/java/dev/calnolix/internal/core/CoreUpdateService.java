/*
 * Contract for update discovery. snapshot gives the current state without checking, checkManual
 * runs a check and completes with the resulting snapshot, and subscribers receive the current
 * snapshot first and every later one after it. The channel preference is limited to
 * SELECTABLE_CHANNELS, and a failed save comes back in the result. Downloading and installing are
 * delegated to frameworkUpdates.
 */
package dev.calnolix.internal.core;

import dev.calnolix.sdk.plugin.Registration;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** Discovery of framework updates on the user's update channel. */
public interface CoreUpdateService {

    /** The channels a user may choose. */
    Set<String> SELECTABLE_CHANNELS = Set.of("stable", "beta");

    /** Where discovery stands. */
    enum Status {
        /** Nothing checked yet. */
        IDLE,
        CHECKING,
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        /** The last check failed; {@link Snapshot#detail()} says why. */
        FAILED,
        /** Updates are switched off for this installation. */
        UNAVAILABLE
    }

    /**
     * What discovery knows.
     *
     * @param status where discovery stands
     * @param localVersion the running framework version
     * @param availableVersion the offered version, when an update is available
     * @param notes release notes of the offered version by language tag, such as {@code en} or {@code ja}
     * @param detail human-readable detail, empty when there is none
     */
    record Snapshot(
            Status status,
            String localVersion,
            Optional<String> availableVersion,
            Map<String, String> notes,
            String detail) {
        /**
         * Map.copyOf makes the notes immutable and rejects a null map, key or value.
         */
        public Snapshot {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(localVersion, "localVersion");
            Objects.requireNonNull(availableVersion, "availableVersion");
            notes = Map.copyOf(notes);
            Objects.requireNonNull(detail, "detail");
        }

        /**
         * The notes in {@code locale}: its full tag, then its language, then English; empty when
         * there are none.
         */
        public String notesFor(Locale locale) {
            Objects.requireNonNull(locale, "locale");
            // The full tag is tried first. For ja-JP with notes {"ja", "en"}, "ja-JP" is absent
            // and "ja" is returned; for fr-FR with only "en", English is returned.
            String byTag = notes.get(locale.toLanguageTag());
            if (byTag != null) {
                return byTag;
            }
            // When neither the language nor "en" is present, an empty string is returned rather
            // than null.
            return notes.getOrDefault(locale.getLanguage(), notes.getOrDefault("en", ""));
        }
    }

    /**
     * How saving a preference went.
     *
     * @param saved whether it was saved
     * @param message why not, empty when saved
     */
    record PreferenceSaveResult(boolean saved, String message) {
        public PreferenceSaveResult {
            Objects.requireNonNull(message, "message");
        }

        /**
         * Success carries an empty message, as the message component's contract expects.
         */
        public static PreferenceSaveResult success() {
            return new PreferenceSaveResult(true, "");
        }

        public static PreferenceSaveResult failed(String message) {
            return new PreferenceSaveResult(false, message);
        }
    }

    /**
     * The latest known state; calling this does not start a check.
     */
    Snapshot snapshot();

    /** Checks now, at the user's request. */
    CompletionStage<Snapshot> checkManual();

    /** The channel updates come from, one of {@link #SELECTABLE_CHANNELS}. */
    String updateChannel();

    /**
     * Failure is reported in the result, with its reason in the message.
     */
    PreferenceSaveResult saveUpdateChannel(String channel);

    /** Tells the listener of every change, starting with the current state. */
    Registration subscribe(Consumer<Snapshot> listener);

    /** Downloading and installing an offered framework update. */
    CoreFrameworkUpdates frameworkUpdates();

    /** Whether update discovery works in this installation. */
    boolean available();

    /** Whether users may choose {@code channel}. */
    static boolean isSelectableChannel(String channel) {
        // The null check is needed because Set.of sets throw NullPointerException on
        // contains(null); the match is case-sensitive, so "Stable" is rejected.
        return channel != null && SELECTABLE_CHANNELS.contains(channel);
    }
}
