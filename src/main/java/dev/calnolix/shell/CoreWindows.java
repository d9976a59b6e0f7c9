/*
 * Opens web links in the desktop browser and reports the outcome as a boolean instead of throwing.
 */
package dev.calnolix.shell;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

/** Hands links to the desktop. */
final class CoreWindows {
    private CoreWindows() {
    }

    /**
     * Opens an http or https link in the user's browser.
     *
     * @return false when there is no desktop browser or it refused the link
     */
    static boolean openHttpLink(String url) {
        try {
            URI uri = URI.create(url);
            // Only http and https pass; a mailto or file URI, or a relative one with no scheme,
            // returns false before the desktop is touched.
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            Desktop.getDesktop().browse(uri);
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }
}
