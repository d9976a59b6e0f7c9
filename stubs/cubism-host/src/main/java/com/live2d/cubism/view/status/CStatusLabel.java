// Stand-in for the Cubism Editor's status-bar label, the widget that shows a short text in the
// status bar. The editor's widgets declare these members themselves; here they are Swing's.
package com.live2d.cubism.view.status;

import javax.swing.JLabel;

public class CStatusLabel extends JLabel {
    public CStatusLabel(String text) {
        super(text);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public String getText() {
        return super.getText();
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
    }

    @Override
    public void revalidate() {
        super.revalidate();
    }

    @Override
    public void repaint() {
        super.repaint();
    }
}
