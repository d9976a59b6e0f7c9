// Stand-in for the Cubism Editor's palette manager: it knows the workspace its dock shows.
package com.live2d.cubism.view.dock;

public class CPaletteManager {
    private final CDockWrapper dock;

    public CPaletteManager(CDockWrapper dock) {
        this.dock = dock;
    }

    public CWorkspace getCurrentWorkspace() {
        return dock.getLastWorkspace();
    }
}
