// Stand-in for the Cubism Editor's workspace: a named arrangement of the editor's panels.
package com.live2d.cubism.view.dock;

import com.live2d.type.CId;
import com.live2d.type.Guid;

public class CWorkspace {
    private final CId id;
    private final String name;
    private final Guid guid = Guid.random();

    public CWorkspace(CId id, String name) {
        this.id = id;
        this.name = name;
    }

    public CId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Guid getGuid() {
        return guid;
    }
}
