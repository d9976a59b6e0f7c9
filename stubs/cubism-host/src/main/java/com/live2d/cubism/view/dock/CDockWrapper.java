// Stand-in for the Cubism Editor's dock manager: it knows the workspace last shown.
package com.live2d.cubism.view.dock;

import com.live2d.type.CId;

public class CDockWrapper {
    private volatile CWorkspace lastWorkspace = new CWorkspace(new CId("modeling"), "Modeling");

    public CWorkspace getLastWorkspace() {
        return lastWorkspace;
    }
}
