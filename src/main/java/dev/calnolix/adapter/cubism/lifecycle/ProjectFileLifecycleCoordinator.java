/*
 * Fans out the result of each project file operation. The host side calls `publishCompletion` with
 * a `Completion`; every registered listener sees it first. Then, for a successful model operation
 * with known content, the matching one of three hook tables is dispatched with that snapshot.
 * `registerHooks` and `unregisterHooks` keep the three tables in step under one owner key, and
 * `close` stops publication and drops listeners and hooks.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.ProjectContentKind;
import dev.calnolix.sdk.cubism.ProjectContentSnapshot;
import dev.calnolix.sdk.cubism.ProjectFileOperationType;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Reports completed project file operations (open, create, close of a model or animation): first
 * to the runtime's completion listeners, in registration order, then to the plugin hooks
 * {@code onModelOpened}, {@code onModelCreated} and {@code onModelClosed(ProjectContentSnapshot)}
 * for a successful model operation that names its content.
 */
public final class ProjectFileLifecycleCoordinator implements AutoCloseable {
    private static final String DIAGNOSTIC = "project-lifecycle";

    /** The operation that completed. */
    public record Request(ProjectContentKind kind, ProjectFileOperationType operation) {
        public Request {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(operation, "operation");
        }
    }

    /** One completed operation and the content it opened, created or closed, when known. */
    public record Completion(Request request, boolean succeeded, Optional<ProjectContentSnapshot> content) {
        public Completion {
            Objects.requireNonNull(request, "request");
            Objects.requireNonNull(content, "content");
        }
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while a completion is being
     * delivered without disturbing that delivery.
     */
    private final List<Consumer<? super Completion>> listeners = new CopyOnWriteArrayList<>();
    private final PluginHookTable openedHooks = new PluginHookTable("onModelOpened", ProjectContentSnapshot.class);
    private final PluginHookTable createdHooks = new PluginHookTable("onModelCreated", ProjectContentSnapshot.class);
    private final PluginHookTable closedHooks = new PluginHookTable("onModelClosed", ProjectContentSnapshot.class);
    private volatile boolean closed;

    public Registration registerCompletionListener(Consumer<? super Completion> listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.add(listener);
        // Removal is by equality and takes out one entry: a listener added twice is called twice
        // and needs both registrations closed.
        return () -> listeners.remove(listener);
    }

    /**
     * The SDK defines no project-file event, so completions reach plugins through their hooks only;
     * the broker is accepted for the same wiring as the other lifecycle coordinators.
     */
    public void attachEventBroker(RuntimeEventBroker broker) {
        Objects.requireNonNull(broker, "broker");
    }

    /** A listener that throws is logged; the others and the plugin hooks still run. */
    public void publishCompletion(Completion completion) {
        Objects.requireNonNull(completion, "completion");
        if (closed) {
            return;
        }
        for (Consumer<? super Completion> listener : listeners) {
            try {
                listener.accept(completion);
            } catch (Throwable failure) {
                // A fatal error escapes here and skips the remaining listeners and all hooks.
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Project file completion listener failed", failure);
            }
        }
        // Listeners see every completion, including failures and non-model operations; hooks see
        // only a successful model operation whose content is present. For example, a failed model
        // OPEN still reaches the listeners but calls no `onModelOpened` hook.
        if (!completion.succeeded() || completion.request().kind() != ProjectContentKind.MODEL
                || completion.content().isEmpty()) {
            return;
        }
        ProjectContentSnapshot content = completion.content().get();
        // Each operation maps to its own table; an operation value with no case here dispatches
        // nothing.
        switch (completion.request().operation()) {
            case OPEN -> openedHooks.dispatch(content);
            case CREATE -> createdHooks.dispatch(content);
            case CLOSE -> closedHooks.dispatch(content);
        }
    }

    void registerHooks(PluginEventOwnerKey owner, List<? extends CalnolixPlugin> entrypoints, PluginLogger logger) {
        // The same entrypoints are scanned once per hook name, so a plugin may declare any subset
        // of the three hooks.
        openedHooks.register(owner, entrypoints, logger);
        createdHooks.register(owner, entrypoints, logger);
        closedHooks.register(owner, entrypoints, logger);
    }

    void unregisterHooks(PluginEventOwnerKey owner) {
        openedHooks.unregister(owner);
        createdHooks.unregister(owner);
        closedHooks.unregister(owner);
    }

    @Override
    public void close() {
        closed = true;
        listeners.clear();
        openedHooks.close();
        createdHooks.close();
        closedHooks.close();
    }
}
