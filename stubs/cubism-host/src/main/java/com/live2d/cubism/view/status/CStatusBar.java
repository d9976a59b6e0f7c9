// Stand-in for the Cubism Editor's status bar: the strip along the bottom of the main window that
// shows the memory viewer and the widgets added to it, newest first, left of the viewer.
package com.live2d.cubism.view.status;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

public class CStatusBar extends JPanel {
    public CStatusBar() {
        super(new FlowLayout(FlowLayout.RIGHT, 12, 2));
        setName("cubism-status-bar");
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        add(new CMemoryViewer());
    }

    /** A widget goes in front of the others, so the memory viewer stays at the right end. */
    @Override
    public Component add(Component widget) {
        return super.add(widget, 0);
    }

    /** The bar is laid out and drawn again without the widget. */
    @Override
    public void remove(Component widget) {
        super.remove(widget);
        revalidate();
        repaint();
    }

    @Override
    public Component[] getComponents() {
        return super.getComponents();
    }
}
