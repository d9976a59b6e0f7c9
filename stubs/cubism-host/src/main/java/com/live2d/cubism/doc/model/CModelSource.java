// Stand-in for the Cubism Editor's model source: the edited model with its identity.
package com.live2d.cubism.doc.model;

import com.live2d.type.Guid;

public class CModelSource {
    private final Guid guid = Guid.random();
    private final CModel currentInstance = new CModel();

    public Guid getGuid() {
        return guid;
    }

    public CModel getCurrentInstance() {
        return currentInstance;
    }
}
