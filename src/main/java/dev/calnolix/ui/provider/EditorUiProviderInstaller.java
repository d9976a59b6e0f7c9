/*
 * Admits editor UI providers one by one into an EditorUiContributionAuthority and gathers what was
 * installed into an Installation. Each provider is checked against its own admission, then against
 * the families already installed, then installed through the authority, whose registration is kept
 * with the provider. Installation.close undoes this in reverse, dropping each entry only once it
 * closed cleanly.
 */
package dev.calnolix.ui.provider;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.contribution.EditorUiContributionAuthority;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.host.EditorUiFamily;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// Installs one host connection's editor UI providers into the session's contribution authority.
///
/// A provider is installed only when its admission is for its own family and for the connection's
/// generation; the first provider of a family wins. If installing fails, the providers installed
/// so far are uninstalled again before the failure is rethrown.
public final class EditorUiProviderInstaller {
    private static final String DIAGNOSTIC = "ui.providers";

    private EditorUiProviderInstaller() {
    }

    public static Installation install(
            long generation,
            EditorUiContributionAuthority authority,
            List<EditorUiContributionProvider> providers) {
        Objects.requireNonNull(authority, "authority");
        Objects.requireNonNull(providers, "providers");
        Installation installation = new Installation();
        try {
            for (EditorUiContributionProvider provider : providers) {
                EditorUiFamily family = provider.family();
                // Both admission fields must match; a provider admitted for another family or
                // another generation is logged and skipped.
                if (provider.admission().family() != family
                        || provider.admission().generation() != generation) {
                    RuntimeDiagnostics.warn(DIAGNOSTIC, family + " provider refused: admitted for "
                            + provider.admission().family() + " generation "
                            + provider.admission().generation() + ", installing generation " + generation);
                    continue;
                }
                // Checked against this installation only, so of two admitted providers of one
                // family the earlier in the list wins.
                if (installation.families.contains(family)) {
                    RuntimeDiagnostics.warn(DIAGNOSTIC, "Second " + family + " provider ignored");
                    continue;
                }
                installation.add(provider, authority.install(provider));
            }
        } catch (RuntimeException | Error failure) {
            try {
                installation.close();
            } catch (Throwable cleanup) {
                FatalErrors.rethrowIfFatal(cleanup);
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        return installation;
    }

    /**
     * The installed providers. Closing uninstalls them in reverse order and closes each; a provider
     * whose uninstall or close failed stays and is tried again by the next close.
     */
    public static final class Installation implements AutoCloseable {
        private final List<Installed> installed = new ArrayList<>();
        private final Set<EditorUiFamily> families = EnumSet.noneOf(EditorUiFamily.class);

        private Installation() {
        }

        private synchronized void add(EditorUiContributionProvider provider, Registration registration) {
            installed.add(new Installed(provider, registration));
            families.add(provider.family());
        }

        /** The families this installation serves. */
        public synchronized Set<EditorUiFamily> readyFamilies() {
            // Set.copyOf gives an immutable snapshot, so later closes do not change what callers
            // hold.
            return families.isEmpty() ? Set.of() : Set.copyOf(families);
        }

        @Override
        public void close() throws Exception {
            List<Installed> pending;
            synchronized (this) {
                // Snapshot taken under the lock so registrations and providers are closed without
                // holding it.
                pending = new ArrayList<>(installed);
            }
            Exception first = null;
            // Reverse order closes the last installed provider first.
            for (int index = pending.size() - 1; index >= 0; index--) {
                Installed entry = pending.get(index);
                try {
                    entry.close();
                    synchronized (this) {
                        installed.remove(entry);
                        families.remove(entry.provider.family());
                    }
                } catch (Exception failure) {
                    // Closing continues past failures so every entry gets its try; the first
                    // failure is thrown with later ones suppressed on it.
                    if (first == null) {
                        first = failure;
                    } else {
                        first.addSuppressed(failure);
                    }
                }
            }
            if (first != null) {
                throw first;
            }
        }
    }

    private static final class Installed {
        private final EditorUiContributionProvider provider;
        private final Registration registration;
        private boolean uninstalled;

        private Installed(EditorUiContributionProvider provider, Registration registration) {
            this.provider = provider;
            this.registration = registration;
        }

        private void close() throws Exception {
            // The flag keeps a retry from closing the registration again when only provider.close
            // failed before.
            if (!uninstalled) {
                registration.close();
                uninstalled = true;
            }
            provider.close();
        }
    }
}
