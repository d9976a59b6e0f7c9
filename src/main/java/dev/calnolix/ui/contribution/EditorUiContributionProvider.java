/*
 * The authority reads admission when it installs a provider, then sends each ready contribution to
 * contribute and keeps the returned registration as that entry's handle.
 */
package dev.calnolix.ui.contribution;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EditorUiFamily;

/**
 * Places the contributions of one family on the editor for one host connection. The authority
 * calls {@link #contribute} only while the family is ready, and closes every returned
 * registration before the provider itself is closed.
 */
public interface EditorUiContributionProvider extends AutoCloseable {

    EditorUiProviderAdmission admission();

    /**
     * Family and generation both come from one admission record unless a provider overrides this
     * method.
     */
    default EditorUiFamily family() {
        return admission().family();
    }

    /**
     * Puts one contribution on the editor.
     *
     * @return registration that takes it off again
     */
    Registration contribute(EditorUiContribution contribution);

    /** Releases what the provider itself holds in the host; by default nothing. */
    @Override
    default void close() throws Exception {
    }
}
