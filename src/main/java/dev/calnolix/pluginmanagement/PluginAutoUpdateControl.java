/*
 * Defines how a user-facing layer reads, configures, starts, manually triggers and observes the
 * plugin auto-updater. Its state is exposed as immutable snapshots, available on request, through
 * a completion stage from a manual check, or pushed to subscribed listeners. Closing does nothing
 * unless an implementation overrides it. A singleton implementation serves when auto-update is
 * unavailable. It reports a fixed UNAVAILABLE snapshot, refuses preference saves, completes manual
 * checks immediately, and returns a registration that does nothing.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** User-facing lifecycle controls for the optional plugin automatic updater. */
public interface PluginAutoUpdateControl extends AutoCloseable {
String MANUAL_CHECK_ACTION_ID = "calnolix.core.plugins.update.check";

enum Status {
IDLE,
CHECKING,
UPDATES_STAGED,
UP_TO_DATE,
UNAVAILABLE,
DISABLED,
CLOSED
}

record Snapshot(
Status status,
Map<String, String> stagedUpdates,
boolean userInitiated,
boolean reminder) {
/**
 * The staged-updates map must be non-null and is copied. A reminder is only allowed together with
 * UPDATES_STAGED status.
 */
public Snapshot {
status = Objects.requireNonNull(status, "status");
stagedUpdates = Map.copyOf(Objects.requireNonNull(stagedUpdates, "stagedUpdates"));
if (reminder && status != Status.UPDATES_STAGED) {
throw new IllegalArgumentException("reminder requires UPDATES_STAGED");
}
}

public static Snapshot idle() {
return new Snapshot(Status.IDLE, Map.of(), false, false);
}
}

boolean autoUpdateAvailable();

Snapshot pluginUpdateSnapshot();

boolean automaticPluginUpdatesEnabled();

CoreUpdateService.PreferenceSaveResult saveAutomaticPluginUpdatesEnabled(boolean enabled);

void startPluginAutoUpdater();

CompletionStage<Snapshot> checkForPluginUpdates();

Registration subscribePluginUpdates(Consumer<Snapshot> listener);

@Override
default void close() {
}

static PluginAutoUpdateControl unavailable() {
return Unavailable.INSTANCE;
}

final class Unavailable implements PluginAutoUpdateControl {
private static final Unavailable INSTANCE = new Unavailable();
/**
 * A single shared snapshot: UNAVAILABLE status, no staged updates, not user-initiated, and no
 * reminder.
 */
private static final Snapshot SNAPSHOT =
new Snapshot(Status.UNAVAILABLE, Map.of(), false, false);

private Unavailable() {
}

@Override
public boolean autoUpdateAvailable() {
return false;
}

@Override
public Snapshot pluginUpdateSnapshot() {
return SNAPSHOT;
}

@Override
public boolean automaticPluginUpdatesEnabled() {
return true;
}

@Override
public CoreUpdateService.PreferenceSaveResult saveAutomaticPluginUpdatesEnabled(boolean enabled) {
return CoreUpdateService.PreferenceSaveResult.failed("Automatic plugin updates are unavailable.");
}

@Override
public void startPluginAutoUpdater() {
}

@Override
public CompletionStage<Snapshot> checkForPluginUpdates() {
return CompletableFuture.completedFuture(SNAPSHOT);
}

@Override
public Registration subscribePluginUpdates(Consumer<Snapshot> listener) {
// The listener is null-checked but never called. The returned registration's single method does
// nothing.
Objects.requireNonNull(listener, "listener");
return () -> {
};
}
}
}
