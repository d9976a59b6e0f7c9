/*
 * Decides once per call, from the process environment and os.name, whether a Windows JVM is
 * running under Wine or Proton. The public entry point reads the live process values, while detect
 * takes them as arguments so they can be supplied directly.
 */
package dev.calnolix.runtime.env;

import java.util.Locale;
import java.util.Map;

/** Whether the editor runs as a Windows program under Wine or Proton on another system. */
public final class ProtonEnvironment {

    /** Variables Wine sets for the programs it runs, and Proton for the games it starts. */
    private static final String[] MARKERS = {"WINEPREFIX", "WINELOADERNOEXEC", "WINEDLLOVERRIDES",
            "STEAM_COMPAT_DATA_PATH", "PROTON_VERSION"};

    private ProtonEnvironment() {
    }

    public static boolean underWineOrProton() {
        // A missing os.name defaults to "", which fails the Windows test and returns false.
        return detect(System.getenv(), System.getProperty("os.name", ""));
    }

    /** A Windows JVM whose environment carries one of Wine's or Proton's variables. */
    static boolean detect(Map<String, String> environment, String osName) {
        // The test is a case-insensitive prefix, so "Windows 10" and "windows server" both pass.
        if (!osName.toLowerCase(Locale.ROOT).startsWith("windows")) {
            return false;
        }
        for (String marker : MARKERS) {
            String value = environment.get(marker);
            // A marker that is set but empty does not count. Any single non-empty marker is
            // enough.
            if (value != null && !value.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
