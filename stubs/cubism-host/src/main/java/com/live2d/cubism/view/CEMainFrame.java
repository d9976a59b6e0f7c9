// Stand-in for the Cubism Editor's main window: a frame with a menu bar and the dock area. Closing
// it ends the program, as closing the editor does.
package com.live2d.cubism.view;

import com.live2d.cubism.view.dock.CDockWrapper;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

public class CEMainFrame extends JFrame {
    private final CDockWrapper dockManager = new CDockWrapper();

    public CEMainFrame() {
        super("Cubism host stand-in 5.3.04");
        setName("cubism-main-frame");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(event -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        file.add(exit);
        menuBar.add(file);
        setJMenuBar(menuBar);
        add(dockManager.createDockArea(), BorderLayout.CENTER);
        setSize(1024, 720);
        setLocationRelativeTo(null);
    }

    public CDockWrapper getDockManager() {
        return dockManager;
    }
}
