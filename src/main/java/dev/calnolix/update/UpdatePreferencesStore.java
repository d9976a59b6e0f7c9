/*
 * Reads and writes the small preferences JSON under a per-path lock. Every read goes through
 * readAll, which never throws: a missing, oversized, linked or malformed file gives the defaults,
 * and all but the missing case report a diagnostic. Each save takes the lock, rereads the current
 * values, changes one field and rewrites the whole file. Because the save rereads first, the other
 * field keeps its value. effectiveFrameworkChannel and toFrameworkChannel map the stored wire name
 * onto the build's channel enum.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.PathLocks;
import dev.calnolix.internal.core.CoreUpdateService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The user's update preferences: the framework update channel and whether official plugins
 * update themselves. Kept in {@value #RELATIVE_PATH} under the home folder, where the update
 * helper reads the channel too. An unreadable file reads as the defaults: no channel chosen and
 * automatic plugin updates on.
 */
public final class UpdatePreferencesStore {
    public static final String RELATIVE_PATH = "state/runtime/update/preferences.json";
    static final int SCHEMA_VERSION = 1;
    /**
     * Files larger than 4096 bytes are treated as unreadable rather than parsed.
     */
    private static final long MAX_BYTES = 4096;

    private final Path path;
    private final Consumer<String> diagnostic;
    /**
     * readAll and both saves synchronize on this object. Saves call readAll while already holding
     * it, which works because Java monitors are reentrant.
     */
    private final Object lock;

    /**
     * The preferences as stored.
     *
     * @param updateChannel the chosen channel, one of {@link CoreUpdateService#SELECTABLE_CHANNELS};
     *                      empty when the user never chose one
     * @param automaticPluginUpdates whether official plugins update automatically
     */
    public record Preferences(Optional<String> updateChannel, boolean automaticPluginUpdates) {
        public Preferences {
            Objects.requireNonNull(updateChannel, "updateChannel");
        }

        static Preferences defaults() {
            return new Preferences(Optional.empty(), true);
        }
    }

    public UpdatePreferencesStore(Path home) {
        this(home, ignored -> { });
    }

    public UpdatePreferencesStore(Path home, Consumer<String> diagnostic) {
        // The home path is made absolute and normalized first, so two spellings of the same home
        // give the same path and lock.
        this.path = Objects.requireNonNull(home, "home").toAbsolutePath().normalize().resolve(RELATIVE_PATH);
        this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
        this.lock = PathLocks.forPath(path);
    }

    public Preferences readAll() {
        synchronized (lock) {
            try {
                // Reads as: a link, or an existing entry that is not a regular file or is too big.
                // A missing file passes this check, then readAllBytes throws NoSuchFileException.
                if (Files.isSymbolicLink(path) || Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                        && (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAX_BYTES)) {
                    throw new IOException("preferences file is not a small regular file");
                }
                JsonNode root = UpdateFileSupport.JSON.readTree(Files.readAllBytes(path));
                // asInt(-1) makes a missing schemaVersion fail. Jackson's asInt also converts
                // text, so "1" as a string is accepted.
                if (!(root instanceof ObjectNode object)
                        || object.path("schemaVersion").asInt(-1) != SCHEMA_VERSION) {
                    throw new IOException("unsupported update preferences");
                }
                JsonNode channel = object.path("updateChannel");
                // A stored channel that is not selectable is dropped to empty rather than failing
                // the read, so the automatic-updates flag survives.
                Optional<String> chosen = channel.isTextual()
                        && CoreUpdateService.isSelectableChannel(channel.textValue())
                        ? Optional.of(channel.textValue()) : Optional.empty();
                // A missing flag reads as true, matching the defaults.
                return new Preferences(chosen, object.path("automaticPluginUpdates").asBoolean(true));
            } catch (NoSuchFileException missing) {
                return Preferences.defaults();
            } catch (IOException | RuntimeException unreadable) {
                diagnostic.accept("UPDATE_PREFERENCES_UNREADABLE: " + unreadable.getMessage());
                return Preferences.defaults();
            }
        }
    }

    public boolean automaticPluginUpdatesEnabled() {
        return readAll().automaticPluginUpdates();
    }

    public CoreUpdateService.PreferenceSaveResult saveAutomaticPluginUpdatesEnabled(boolean enabled) {
        synchronized (lock) {
            Preferences current = readAll();
            return write(new Preferences(current.updateChannel(), enabled));
        }
    }

    /** Saves the framework update channel; only the channels users may choose are accepted. */
    public CoreUpdateService.PreferenceSaveResult saveUpdateChannel(String channel) {
        // The channel is checked before taking the lock, so a rejected name never touches the
        // file.
        if (!CoreUpdateService.isSelectableChannel(channel)) {
            return CoreUpdateService.PreferenceSaveResult.failed("Unsupported update channel: " + channel);
        }
        synchronized (lock) {
            Preferences current = readAll();
            return write(new Preferences(Optional.of(channel), current.automaticPluginUpdates()));
        }
    }

    private CoreUpdateService.PreferenceSaveResult write(Preferences preferences) {
        ObjectNode root = UpdateFileSupport.JSON.createObjectNode();
        root.put("schemaVersion", SCHEMA_VERSION);
        // An empty channel omits the key entirely, which readAll reads back as empty.
        preferences.updateChannel().ifPresent(channel -> root.put("updateChannel", channel));
        root.put("automaticPluginUpdates", preferences.automaticPluginUpdates());
        try {
            Files.createDirectories(path.getParent());
            // DurableFile replaces the whole file, so a failed write leaves the previous
            // preferences rather than half a file.
            DurableFile.at(path).replace(UpdateFileSupport.JSON.writerWithDefaultPrettyPrinter()
                    .writeValueAsBytes(root));
            return CoreUpdateService.PreferenceSaveResult.success();
        } catch (IOException | RuntimeException failure) {
            diagnostic.accept("UPDATE_PREFERENCES_WRITE_FAILED: " + failure.getMessage());
            return CoreUpdateService.PreferenceSaveResult.failed(
                    "Update preferences could not be saved: " + failure.getMessage());
        }
    }

    /** The channel the framework follows: the user's choice, otherwise the build's own. */
    public static FrameworkBuildInfo.Channel effectiveFrameworkChannel(
            Path home, FrameworkBuildInfo.Channel buildChannel) {
        Objects.requireNonNull(buildChannel, "buildChannel");
        // Uses a fresh store with a no-op diagnostic. An unreadable file or an unchosen channel
        // falls back to buildChannel.
        return new UpdatePreferencesStore(home).readAll().updateChannel()
                .map(UpdatePreferencesStore::toFrameworkChannel)
                .orElse(buildChannel);
    }

    /** The channel a wire name such as {@code beta} names; unknown names give UNKNOWN. */
    public static FrameworkBuildInfo.Channel toFrameworkChannel(String wireName) {
        if (wireName == null) {
            return FrameworkBuildInfo.Channel.UNKNOWN;
        }
        // Matching is case-insensitive with Locale.ROOT, so "BETA" gives BETA regardless of the
        // default locale.
        return switch (wireName.toLowerCase(Locale.ROOT)) {
            case "stable" -> FrameworkBuildInfo.Channel.STABLE;
            case "beta" -> FrameworkBuildInfo.Channel.BETA;
            case "nightly" -> FrameworkBuildInfo.Channel.NIGHTLY;
            default -> FrameworkBuildInfo.Channel.UNKNOWN;
        };
    }
}
