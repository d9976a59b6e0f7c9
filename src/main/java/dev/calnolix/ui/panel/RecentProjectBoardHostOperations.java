/*
 * Connects the recent-project board to the host application in two ways: it drives a host command
 * through reflection, and it registers plugin board content in the viewport. The command path gets
 * an application object from the verified member resolver and asks it for a pack. It then looks up
 * a two-argument action method on that pack and calls it through EDT dispatch, reporting ordinary
 * failures as false rather than throwing. The install path builds a descriptor and gives a lazy
 * installer to a registry keyed by plugin and contribution id, with rendered content wired to the
 * action router so view events reach the owning plugin.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.EmbeddedPanelContribution;
import dev.calnolix.ui.action.EditorUiActionRouter;
import dev.calnolix.ui.host.EdtDispatch;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;

/// Starts the host's New Animation action for the recent-project board, and installs viewport board
/// contributions through a [ReplacingPanelRegistry].
///
/// The New Animation action resolves the application controller instance, reads its complete pack and
/// invokes `actionPerformed("CMD_NEW_ANIMATION", Map.of())` on the EDT. Installing a contribution with an
/// already installed plugin and contribution id updates the existing panel's content instead of creating
/// a new panel.
public final class RecentProjectBoardHostOperations {
    /**
     * Every board installed here is placed in the viewport, whatever the contribution itself
     * carries.
     */
    private static final String VIEWPORT_PLACEMENT = "viewport";
    /**
     * Key given to the resolver's static invocation to obtain the application controller instance.
     */
    private static final String APP_INSTANCE = "cubism.ui-panel.app-controller.instance";
    private final VerifiedMemberResolver resolver;
    private final EditorUiActionRouter actionRouter;
    private final Supplier<Locale> locale;
    /**
     * One registry is shared by all install calls, so installing the same plugin and contribution
     * id again reaches the same entry.
     */
    private final ReplacingPanelRegistry boards = new ReplacingPanelRegistry();

    public RecentProjectBoardHostOperations(
            VerifiedMemberResolver resolver,
            EditorUiActionRouter actionRouter,
            Supplier<Locale> locale) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.actionRouter = Objects.requireNonNull(actionRouter, "actionRouter");
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    /**
     * Returns false when the app or its pack is null or cannot be reached by reflection; returns
     * true only once EdtDispatch.call has returned without throwing.
     */
    public boolean createNewAnimation() {
        Object app = resolver.invokeStatic(APP_INSTANCE);
        if (app == null) {
            return false;
        }
        Object pack;
        try {
            pack = MethodHandleCache.method(app.getClass(), "getCompletePack")
                    .invoke(app);
        } catch (ReflectiveOperationException failure) {
            return false;
        }
        if (pack == null) {
            return false;
        }
        try {
            // getMethod finds only public methods, inherited ones included; a
            // NoSuchMethodException here lands in the catch below and yields false.
            Method action = pack.getClass().getMethod(
                    "actionPerformed",
                    String.class,
                    Map.class);
            // The checked reflection failure is rethrown unchecked so the body fits a Runnable.
            Runnable dispatch = () -> {
                try {
                    action.invoke(pack, "CMD_NEW_ANIMATION", Map.of());
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(
                            "Cubism New Animation action failed",
                            failure);
                }
            };
            EdtDispatch.call(
                    "recent project board new animation",
                    () -> {
                        dispatch.run();
                        return null;
                    });
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // FatalErrors gets the chance to rethrow the failure before it is reported as false.
            FatalErrors.rethrowIfFatal(failure);
            return false;
        }
    }

    public Registration install(String pluginId, EmbeddedPanelContribution contribution) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(contribution, "contribution");
        // The plugin id and the contribution id form the registry key; a second install with the
        // same pair updates content and does not call the installer.
        EmbeddedPanelContributionDescriptor descriptor = new EmbeddedPanelContributionDescriptor(
                pluginId,
                contribution.id(),
                contribution.title(),
                VIEWPORT_PLACEMENT,
                contribution.priority(),
                contribution.content(),
                false);
        return boards.replace(
                descriptor,
                () -> {
                    AtomicReference<JComponent> content = new AtomicReference<>();
                    // The first call renders from scratch, and each later call passes the previous
                    // component to update, so a second content change starts from the component
                    // the first one produced.
                    Function<EmbeddedPanelContributionDescriptor, JComponent> contentBuilder = updated -> {
                        JComponent previous = content.get();
                    JComponent next = previous == null
                            ? SwingPanelViewRenderer.render(
                                    updated.content(),
                                    (actionId, event) -> actionRouter.invoke(
                                            pluginId,
                                            actionId,
                                            event),
                                    locale.get())
                            : SwingPanelViewRenderer.update(
                                    previous,
                                    updated.content(),
                                    (actionId, event) -> actionRouter.invoke(pluginId, actionId, event),
                                    locale.get());
                    // Storing whatever update returns makes the next update start from the latest
                    // component.
                    content.set(next);
                        return next;
                    };
                    return ViewportPanelInstaller.install(
                            resolver,
                            descriptor,
                            () -> true,
                            contentBuilder);
                });
    }
}
