/*
 * Connects the admitted editor to the framework through a HostSession that it creates and owns.
 * publish hands a host descriptor to the session and logs the resulting state together with the
 * current locale. The adapter access, the last failure and the editor-model resolver are passed
 * straight through to the session. close releases the session.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.adapter.host.HostInstanceDescriptor;
import dev.calnolix.adapter.host.HostSession;
import dev.calnolix.adapter.host.HostSessionFailure;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Where the admitted editor enters the framework: the kernel publishes the verified host instance
 * here and reads the host session's adapters from here for the rest of the session. The locale is
 * read through a supplier on every use, so a locale resolved again after admission takes effect
 * without rebuilding the ingress.
 */
public final class HostRuntimeIngress implements AutoCloseable {
    private static final String DIAGNOSTIC = "host-ingress";

    /**
     * Called on every use, so the locale is never cached.
     */
    private final Supplier<Locale> locale;
    private final HostSession session;

    public HostRuntimeIngress(Supplier<Locale> locale,
            TextureAtlasAutoLayoutSelection.Persistence textureAtlasSelection) {
        this.locale = Objects.requireNonNull(locale, "locale");
        // The session is created here, owned by this ingress, and released only by close.
        this.session = new HostSession(Objects.requireNonNull(textureAtlasSelection, "textureAtlasSelection"));
    }

    /** Connects the described host instance; the session is ACTIVE only when every step held. */
    public HostSession.State publish(HostInstanceDescriptor descriptor) {
        // The state is returned as the session reports it, and logged whatever its value is.
        HostSession.State state = session.publish(Objects.requireNonNull(descriptor, "descriptor"));
        RuntimeDiagnostics.info(DIAGNOSTIC, "Host instance " + descriptor.instanceId() + " published: "
                + state + " (locale " + locale().toLanguageTag() + ")");
        return state;
    }

    public Optional<HostSessionFailure> lastFailure() {
        return session.lastFailure();
    }

    public RuntimeHostAdapterAccess adapterAccess() {
        return session.adapterAccess();
    }

    /**
     * @throws IllegalStateException when no connection is active or it has no editor-model resolver
     */
    public VerifiedMemberResolver editorModelResolver() {
        return session.editorModelResolver();
    }

    /** The framework's current locale. */
    public Locale locale() {
        // Fails fast if the supplier returns null, instead of handing a null locale to callers.
        return Objects.requireNonNull(locale.get(), "locale");
    }

    /** Releases the host connection; a closed ingress stays closed. */
    @Override
    public void close() {
        session.close();
    }
}
