/*
 * Opens a plugin storage directory in the desktop file browser, confined to the plugin data
 * directory. The requested relative path is resolved and normalized against dataDir, created if
 * missing, and then handed to the desktop when one is available.
 */
package dev.calnolix.kernel;

import dev.calnolix.home.PluginHomePaths;
import dev.calnolix.sdk.storage.StoragePath;
import dev.calnolix.ui.UiHostStateSource;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class PreviewUiHostStateSource implements UiHostStateSource {
    private final PluginHomePaths paths;

    PreviewUiHostStateSource(PluginHomePaths paths) {
        this.paths = paths;
    }

    @Override
    public void openDirectory(StoragePath directory) {
        Path base = paths.dataDir();
        Path resolved = base.resolve(directory.relativePath()).normalize();
        // Blocks escapes through dot segments: with dataDir /d and relative path ../x, the
        // normalized result /x does not start with /d, so nothing is created or opened.
        if (!resolved.startsWith(base)) {
            return;
        }
        try {
            Files.createDirectories(resolved);
        } catch (IOException ignored) {
            return;
        }
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(resolved.toFile());
            } catch (IOException ignored) {
                // Opening the directory is best-effort; failures are ignored.
            }
        }
    }
}
