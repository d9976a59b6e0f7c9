// Stand-in for the Cubism Editor's project: the documents open together.
package com.live2d.cubism.doc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CProject {
    private final List<IDocument> documents = new CopyOnWriteArrayList<>();

    public List<IDocument> getDocuments() {
        return documents;
    }
}
