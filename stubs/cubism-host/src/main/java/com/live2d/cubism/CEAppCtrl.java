// Stand-in for the Cubism Editor's application controller and entry class (the class the agent
// watches for). It holds the open project and document in memory; nothing is read or saved.
package com.live2d.cubism;

import com.live2d.cubism.doc.CProject;
import com.live2d.cubism.doc.IDocument;
import com.live2d.cubism.doc.modeling.CModelingDocument;
import com.live2d.cubism.view.CEMainFrame;
import com.live2d.cubism.view.context.CEViewContext;

import javax.swing.SwingUtilities;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CEAppCtrl {
    private static final CEAppCtrl INSTANCE = new CEAppCtrl();

    private final CProject project = new CProject();
    private final List<CEViewContext> viewContextHistory = new CopyOnWriteArrayList<>();
    private volatile IDocument currentDocument;
    private volatile CEMainFrame mainFrame;

    private CEAppCtrl() {
        // The editor starts with one new, unsaved model open.
        CModelingDocument document = new CModelingDocument();
        project.getDocuments().add(document);
        viewContextHistory.add(0, new CEViewContext(document));
        currentDocument = document;
    }

    public static void main(String[] arguments) {
        SwingUtilities.invokeLater(() -> {
            CEMainFrame frame = new CEMainFrame();
            INSTANCE.mainFrame = frame;
            frame.setVisible(true);
        });
    }

    public static CEAppCtrl getInstance() {
        return INSTANCE;
    }

    public IDocument getCurrentDocument() {
        return currentDocument;
    }

    public CProject getCurrentProject() {
        return project;
    }

    /** Null until the main window is built on the event thread. */
    public CEMainFrame getMainFrame() {
        return mainFrame;
    }

    /** The view contexts, the most recently active first. */
    public List<CEViewContext> getViewContextHistory() {
        return viewContextHistory;
    }
}
