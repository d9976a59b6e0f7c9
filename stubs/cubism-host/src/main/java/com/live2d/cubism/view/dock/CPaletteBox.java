// Stand-in for a dock area of the Cubism Editor that holds palettes as tabs. The popup trigger on
// a tab (a right click) opens that tab's popup menu.
package com.live2d.cubism.view.dock;

import javax.swing.JTabbedPane;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class CPaletteBox extends JTabbedPane {
    private final List<CPalette> palettes = new ArrayList<>();

    public CPaletteBox() {
        MouseAdapter popups = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                openTabPopup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                openTabPopup(event);
            }
        };
        addMouseListener(popups);
    }

    public void addPalette(CPalette palette) {
        palettes.add(palette);
        addTab(palette.getTitle(), palette.getPanel());
    }

    private void openTabPopup(MouseEvent event) {
        int tab = indexAtLocation(event.getX(), event.getY());
        if (event.isPopupTrigger() && tab >= 0) {
            new CDockTabPopup(palettes.get(tab)).show(this, event.getX(), event.getY());
        }
    }
}
