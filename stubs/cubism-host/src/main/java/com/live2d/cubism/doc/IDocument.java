// Stand-in for the Cubism Editor's document type: a document open in the editor.
package com.live2d.cubism.doc;

public interface IDocument {
    /** The file the document was loaded from or saved to. */
    CFileContent getFileContent();
}
