/*
 * Gives one plugin its dialog automation service. Building it needs only a non-null permission
 * checker, so it can exist for every plugin whether or not an editor is connected.
 */
package dev.calnolix.ui.dialog;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.ui.dialog.HostDialogAutomationService;

import java.util.Objects;

/**
 * One plugin's access to the editor's own dialogs. It needs no editor connection to exist, so it
 * is built for every plugin, with or without a host.
 */
public final class RuntimeHostDialogAutomationService implements HostDialogAutomationService {

    public RuntimeHostDialogAutomationService(PermissionChecker permissions) {
        Objects.requireNonNull(permissions, "permissions");
    }
}
