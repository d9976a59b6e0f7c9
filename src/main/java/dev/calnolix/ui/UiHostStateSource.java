package dev.calnolix.ui;

import dev.calnolix.sdk.storage.StoragePath;

/** Editor-side state a plugin's UI may show the user, such as its storage folders. */
public interface UiHostStateSource {

    /** Shows the plugin's storage directory in the desktop's file manager. */
    void openDirectory(StoragePath directory);
}
