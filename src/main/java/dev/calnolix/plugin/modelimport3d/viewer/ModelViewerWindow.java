/*
 * Builds a standalone viewer frame around a ModelViewerController. The Open button asks the
 * controller to request a glb file from the user, reset and the geometry check box adjust
 * rendering, and mouse drags and wheel turns move the camera. The controller's View callbacks
 * write status text and scene statistics into a label and hand each frame to a canvas that scales
 * it to fit. The controller is closed both when the frame is disposed and through close(), which
 * may be called from any thread.
 */
package dev.calnolix.plugin.modelimport3d.viewer;

import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class ModelViewerWindow implements AutoCloseable {
    private final JFrame frame;
    private final ModelViewerController controller;
    private final JLabel status;
    private final Canvas canvas;

    public ModelViewerWindow(final UserFileAccessService files,
                             final Function<String, String> text,
                             final Consumer<Throwable> log) {
        this.frame = CalnolixWindowFactory.frame(text.apply("viewer.title"));
        // A null frame from the factory stops construction with an exception before any controller
        // or worker thread is created.
        if (frame == null)
            throw new IllegalStateException("Viewer requires a graphical environment");
        frame.setName("calnolix-model-viewer");
        this.status = new JLabel(text.apply("viewer.hint"));
        this.canvas = new Canvas();
        canvas.setName("model-viewer-canvas");
        this.controller = new ModelViewerController(files,
                new ModelViewerController.View() {
                    @Override
                    public void status(final String value) {
                        status.setText(value);
                    }

                    @Override
                    public void loaded(final ViewerScene.Stats stats) {
                        // The stats template gets the mesh, triangle and texture counts as
                        // arguments 0, 1 and 2.
                        status.setText(MessageFormat.format(
                                text.apply("viewer.stats"),
                                stats.meshCount(), stats.triangleCount(),
                                stats.textureCount()));
                    }

                    @Override
                    public void frame(final BufferedImage image) {
                        canvas.image = image;
                        canvas.repaint();
                    }
                }, text, log);
        final JButton open = new JButton(text.apply("viewer.open"));
        open.setName("model-viewer-open");
        open.addActionListener(event -> controller.choose());
        final JButton reset = new JButton(text.apply("viewer.reset"));
        reset.setName("model-viewer-reset");
        reset.addActionListener(event -> controller.reset());
        final JCheckBox geometry = new JCheckBox(text.apply("viewer.geometry"));
        geometry.setName("model-viewer-geometry");
        geometry.setToolTipText(text.apply("viewer.geometry-hint"));
        // The controller reads the box state on each click and renders again with geometry or
        // material shading.
        geometry.addActionListener(event -> controller.geometry(geometry.isSelected()));
        final JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEADING));
        controls.add(open);
        controls.add(reset);
        controls.add(geometry);
        final JPanel footer = new JPanel(new BorderLayout());
        footer.add(status, BorderLayout.NORTH);
        // The lower label always keeps the hint text, while the upper one shows the changing
        // status.
        footer.add(new JLabel(text.apply("viewer.hint")), BorderLayout.SOUTH);
        frame.add(controls, BorderLayout.NORTH);
        frame.add(canvas, BorderLayout.CENTER);
        frame.add(footer, BorderLayout.SOUTH);
        // DISPOSE_ON_CLOSE makes the close button dispose the frame, which fires windowClosed
        // below and stops the controller.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent event) {
                controller.close();
                // Drop the last rendered frame.
                canvas.image = null;
            }
        });
        final MouseAdapter mouse = new MouseAdapter() {
            int lastX;
            int lastY;

            @Override
            public void mousePressed(final MouseEvent event) {
                lastX = event.getX();
                lastY = event.getY();
            }

            @Override
            public void mouseDragged(final MouseEvent event) {
                // Drag distance becomes rotation at .01 radians per pixel, measured from the
                // previous event, so 100 pixels down adds 1 radian of pitch before clamping.
                controller.rotate((event.getX() - lastX) * .01,
                        (event.getY() - lastY) * .01);
                lastX = event.getX();
                lastY = event.getY();
            }

            @Override
            public void mouseWheelMoved(final MouseWheelEvent event) {
                // Each wheel unit scales zoom by 1.12, inverted so a positive rotation zooms out:
                // a rotation of 2 gives 1.12^-2, about .797.
                controller.zoom(Math.pow(1.12, -event.getPreciseWheelRotation()));
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        frame.setSize(760, 820);
        frame.setMinimumSize(new Dimension(440, 480));
        frame.setLocationRelativeTo(null);
    }

    public void show() {
        frame.setVisible(true);
        // toFront raises a window that is already visible, so calling show again brings it
        // forward.
        frame.toFront();
    }

    public boolean isClosed() {
        return controller.isClosed();
    }

    @Override
    public void close() {
        // The controller is closed straight away because its close is synchronized; Swing state is
        // touched only on the event dispatch thread, either now or through invokeLater.
        controller.close();
        if (SwingUtilities.isEventDispatchThread()) {
            canvas.image = null;
            frame.dispose();
        } else SwingUtilities.invokeLater(() -> {
            canvas.image = null;
            frame.dispose();
        });
    }

    private static final class Canvas extends JPanel {
        BufferedImage image;

        Canvas() {
            setBackground(new Color(32, 34, 40));
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            super.paintComponent(graphics);
            if (image == null) return;
            final double scale = Math.min((double) getWidth() / image.getWidth(),
                    (double) getHeight() / image.getHeight());
            final int width = (int) (image.getWidth() * scale);
            final int height = (int) (image.getHeight() * scale);
            graphics.drawImage(image, (getWidth() - width) / 2,
                    (getHeight() - height) / 2, width, height, null);
        }
    }
}
