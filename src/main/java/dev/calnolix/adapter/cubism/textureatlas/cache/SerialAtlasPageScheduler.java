package dev.calnolix.adapter.cubism.textureatlas.cache;

import java.util.List;
import java.util.Objects;

/** Runs every page rebuild strictly one after another on the calling thread. */
final class SerialAtlasPageScheduler implements AtlasPageScheduler {

    @Override
    public void runPages(List<? extends Runnable> pageRebuilds) {
        // Rebuilds run in list order, and an exception from one stops the remaining rebuilds.
        for (Runnable rebuild : Objects.requireNonNull(pageRebuilds, "pageRebuilds")) {
            rebuild.run();
        }
    }
}
