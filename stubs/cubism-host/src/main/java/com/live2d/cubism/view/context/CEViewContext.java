// Stand-in for the Cubism Editor's view context: a view of one document.
package com.live2d.cubism.view.context;

import com.live2d.cubism.doc.IDocument;

public class CEViewContext {
    private final IDocument document;

    public CEViewContext(IDocument document) {
        this.document = document;
    }

    public IDocument getDocument() {
        return document;
    }
}
