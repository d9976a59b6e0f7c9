// Stand-in for the Cubism Editor's dock manager: it knows the workspace last shown, and lays out
// the Parts and Deformer palettes on the left and the Parameter palette on the right.
package com.live2d.cubism.view.dock;

import com.live2d.type.CId;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

public class CDockWrapper {
    private volatile CWorkspace lastWorkspace = new CWorkspace(new CId("modeling"), "Modeling");

    public CWorkspace getLastWorkspace() {
        return lastWorkspace;
    }

    private final CPaletteManager paletteManager = new CPaletteManager(this);

    public CPaletteManager getPaletteManager() {
        return paletteManager;
    }

    /** The dock area: the palette boxes around the empty canvas. */
    public JComponent createDockArea() {
        CPaletteBox left = new CPaletteBox();
        left.addPalette(palette("parts", "Parts"));
        left.addPalette(palette("deformer", "Deformer"));
        CPaletteBox right = new CPaletteBox();
        right.addPalette(palette("parameter", "Parameter"));
        JPanel canvas = new JPanel();
        canvas.setBackground(Color.DARK_GRAY);
        JPanel area = new JPanel(new BorderLayout());
        area.add(left, BorderLayout.WEST);
        area.add(canvas, BorderLayout.CENTER);
        area.add(right, BorderLayout.EAST);
        return area;
    }

    private static CPalette palette(String id, String title) {
        JLabel empty = new JLabel("No objects", SwingConstants.CENTER);
        empty.setPreferredSize(new Dimension(220, 400));
        return new CPalette(new CPaletteId(id), title, empty);
    }
}
