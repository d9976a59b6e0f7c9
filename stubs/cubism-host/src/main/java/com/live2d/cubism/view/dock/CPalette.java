// Stand-in for one of the Cubism Editor's palettes (Parts, Deformer, Parameter): an id, a title
// and the panel it shows in its dock tab.
package com.live2d.cubism.view.dock;

import javax.swing.JComponent;

public class CPalette {
    private final CPaletteId id;
    private final String title;
    private final JComponent panel;

    public CPalette(CPaletteId id, String title, JComponent panel) {
        this.id = id;
        this.title = title;
        this.panel = panel;
    }

    public CPaletteId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public JComponent getPanel() {
        return panel;
    }
}
