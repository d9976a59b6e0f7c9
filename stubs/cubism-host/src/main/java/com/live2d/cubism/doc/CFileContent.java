// Stand-in for the Cubism Editor's file content of a document: the file behind it, if any.
package com.live2d.cubism.doc;

import java.io.File;

public class CFileContent {
    private volatile File file;

    /** Null while the document was never saved. */
    public File getFile() {
        return file;
    }
}
