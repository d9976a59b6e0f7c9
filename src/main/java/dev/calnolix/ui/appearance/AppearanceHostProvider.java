/*
 * The editor's side of appearance: whether it can be changed, and reapplying it.
 */
package dev.calnolix.ui.appearance;

/** The editor side of appearance: whether it can be changed and how it is applied again. */
public interface AppearanceHostProvider {

    boolean isAvailable();

    /** Applies the editor's current appearance to its windows again. */
    void refresh();
}
