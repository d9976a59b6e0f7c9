/*
 * Callback receiving whether the dialog was accepted and the chosen row ids.
 */
package dev.calnolix.sdk.ui;

import java.util.List;

@FunctionalInterface
public interface SelectionTableDialogResultListener {
    void onResult(boolean accepted, List<String> selectedRowIds);
}
