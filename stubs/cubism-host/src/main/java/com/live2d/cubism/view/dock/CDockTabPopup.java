// Stand-in for the popup menu of a dock tab in the Cubism Editor: it knows the palette of its tab
// and starts with that palette's title.
package com.live2d.cubism.view.dock;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CDockTabPopup extends JPopupMenu {
    private final CPalette palette;

    public CDockTabPopup(CPalette palette) {
        this.palette = palette;
        JMenuItem title = new JMenuItem(palette.getTitle());
        title.setEnabled(false);
        append(title);
    }

    public void append(JMenuItem item) {
        add(item);
    }
}
