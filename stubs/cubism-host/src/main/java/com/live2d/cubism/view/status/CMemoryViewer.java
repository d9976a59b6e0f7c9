// Stand-in for the Cubism Editor's memory viewer in the status bar: the heap in use and its limit,
// read again every two seconds.
package com.live2d.cubism.view.status;

import javax.swing.JLabel;
import javax.swing.Timer;

public class CMemoryViewer extends JLabel {
    private static final long MEGABYTE = 1024L * 1024L;

    public CMemoryViewer() {
        setName("cubism-memory-viewer");
        update();
        new Timer(2_000, event -> update()).start();
    }

    private void update() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE;
        setText(used + " / " + runtime.maxMemory() / MEGABYTE + " MB");
    }
}
