// Stand-in for the Cubism Editor's main window: a frame with a menu bar, the dock area and a
// status bar. Closing it ends the program, as closing the editor does. It is its own main-frame
// controller.
package com.live2d.cubism.view;

import com.live2d.cubism.view.dock.CDockWrapper;
import com.live2d.cubism.view.status.CStatusBar;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Container;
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
        getContentPane().add(new CStatusBar(), BorderLayout.SOUTH);
        add(dockManager.createDockArea(), BorderLayout.CENTER);
        setSize(1024, 720);
        setLocationRelativeTo(null);
    }

    public CDockWrapper getDockManager() {
        return dockManager;
    }

    /** The window the controller shows: this frame. */
    public JFrame getFrame() {
        return this;
    }

    /** The editor's frame declares its content-pane member itself; here it is Swing's. */
    @Override
    public Container getContentPane() {
        return super.getContentPane();
    }
}
