/*
 * Loads one themed icon per Kind from PNG assets, building two sets when the class loads: a
 * regular set and a compact 14-pixel set. Lookups only read from these unmodifiable maps, so every
 * icon is shared rather than reloaded.
 */
package dev.calnolix.plugin.acp;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;

final class AcpIcons {

    private static final int COMPACT_ICON_SIZE = 14;
    private static final int MODE_ICON_SIZE = 16;
    private static final int DEFAULT_ICON_SIZE = 20;

    enum Kind {
        AGENT("square-terminal"),
        FAST("zap"),
        PLAN("list-checks"),
        SETTINGS("settings"),
        ATTACH("plus"),
        SEND("arrow-up"),
        STOP("square"),
        FILE("file-text"),
        REMOVE("x");

        /**
         * The asset name becomes the PNG file name under /icons/lucide/.
         */
        private final String asset;

        Kind(String asset) {
            this.asset = asset;
        }
    }

    private static final Map<Kind, Icon> ICONS = loadIcons(DEFAULT_ICON_SIZE);
    private static final Map<Kind, Icon> COMPACT_ICONS = loadIcons(COMPACT_ICON_SIZE);

    private AcpIcons() {
    }

    static Icon icon(Kind kind) {
        return ICONS.get(kind);
    }

    static Icon compactIcon(Kind kind) {
        return COMPACT_ICONS.get(kind);
    }

    private static Map<Kind, Icon> loadIcons(int defaultSize) {
        var result = new EnumMap<Kind, Icon>(Kind.class);
        for (var kind : Kind.values()) {
            // In the compact set every icon is 14 pixels. In the regular set FAST and PLAN are 16
            // pixels and all the others are 20. The compact case is detected by comparing the size
            // argument against 14, so passing 14 always yields an all-compact set.
            int size = defaultSize == COMPACT_ICON_SIZE ? COMPACT_ICON_SIZE
                : kind == Kind.FAST || kind == Kind.PLAN ? MODE_ICON_SIZE
                : defaultSize;
            result.put(kind, AcpThemedIcon.load("/icons/lucide/" + kind.asset + ".png", size));
        }
        return Map.copyOf(result);
    }
}
