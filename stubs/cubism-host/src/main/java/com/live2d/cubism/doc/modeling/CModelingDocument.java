// Stand-in for the Cubism Editor's modeling document: a model open for editing.
package com.live2d.cubism.doc.modeling;

import com.live2d.cubism.doc.CFileContent;
import com.live2d.cubism.doc.IDocument;
import com.live2d.cubism.doc.model.CModelSource;

public class CModelingDocument implements IDocument {
    private final CFileContent fileContent = new CFileContent();
    private final CModelSource modelSource = new CModelSource();

    @Override
    public CFileContent getFileContent() {
        return fileContent;
    }

    public CModelSource getModelSource() {
        return modelSource;
    }
}
