/*
 * Shows an already decoded ViewerScene in a small embedded preview. It builds a controller around
 * that scene, draws each rendered frame scaled into a canvas, and turns drags and wheel turns into
 * camera rotation and zoom. The controller gets UserFileAccessService.unavailable() as its file
 * service, and the panel never calls choose. Closing the panel stops the controller's worker and
 * drops the last frame.
 */
package dev.calnolix.plugin.modelimport3d.viewer;

import dev.calnolix.sdk.ui.UserFileAccessService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ModelPreviewPanel extends JPanel implements AutoCloseable {
    private final PreviewCanvas canvas = new PreviewCanvas();
    private final ModelViewerController controller;

    public ModelPreviewPanel(final ViewerScene scene,
                             final Function<String, String> text,
                             final Consumer<Throwable> log) {
        super(new BorderLayout(0, 6));
        setName("model-import-preview");
        final JLabel status = new JLabel(text.apply("viewer.hint"), JLabel.CENTER);
        final SoftwareModelRenderer renderer = new SoftwareModelRenderer();
        // Preview frames are rendered at 256 by 240, matching the canvas preferred size, and the
        // camera zoom is scaled by .65, so the default zoom of 1 is drawn at .65; the geometry
        // flag is not passed to this renderer.
        this.controller = new ModelViewerController(
                UserFileAccessService.unavailable(),
                new ModelViewerController.View() {
                    @Override
                    public void status(final String value) {
                        status.setText(value);
                    }

                    @Override
                    public void loaded(final ViewerScene.Stats stats) {
                    }

                    @Override
                    public void frame(final BufferedImage image) {
                        canvas.image = image;
                        canvas.repaint();
                    }
                },
                text, log, GlbViewerLoader::load,
                (value, yaw, pitch, zoom, geometry) -> renderer.render(value,
                        256, 240, yaw, pitch, zoom * .65));
        // One adapter serves press, drag and wheel events; x and y hold the last pointer position,
        // so each drag sends only the movement since the previous event.
        final MouseAdapter mouse = new MouseAdapter() {
            int x;
            int y;

            @Override
            public void mousePressed(final MouseEvent event) {
                x = event.getX();
                y = event.getY();
            }

            @Override
            public void mouseDragged(final MouseEvent event) {
                // Each pixel of movement is .01 radians, so a 50 pixel drag to the right adds .5
                // to yaw.
                controller.rotate((event.getX() - x) * .01,
                        (event.getY() - y) * .01);
                x = event.getX();
                y = event.getY();
            }

            @Override
            public void mouseWheelMoved(final MouseWheelEvent event) {
                // The wheel zooms by powers of 1.12: a rotation of 1 multiplies zoom by about
                // .893, and a rotation of -1 multiplies it by 1.12.
                controller.zoom(Math.pow(1.12, -event.getPreciseWheelRotation()));
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        final JButton reset = new JButton(text.apply("viewer.reset"));
        reset.setName("model-import-preview-reset");
        reset.addActionListener(event -> controller.reset());
        final JPanel footer = new JPanel(new BorderLayout(0, 6));
        footer.add(status, BorderLayout.NORTH);
        footer.add(reset, BorderLayout.SOUTH);
        add(canvas, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);
        controller.load(scene);
    }

    @Override
    public void close() {
        // Closing the controller stops its worker, and clearing the image lets the last frame be
        // collected even while the panel stays in a hierarchy.
        controller.close();
        canvas.image = null;
    }

    private static final class PreviewCanvas extends JPanel {
        BufferedImage image;

        PreviewCanvas() {
            setName("model-import-preview-canvas");
            setPreferredSize(new Dimension(256, 240));
            setBackground(new Color(0xff2b2d30, true));
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            super.paintComponent(graphics);
            if (image == null) return;
            // Fit the image inside the canvas, keeping its aspect ratio, and center it: a 256 by
            // 240 frame on a 512 by 300 canvas scales by min(2, 1.25) = 1.25 to 320 by 300 at
            // offset 96, 0.
            final double scale = Math.min((double) getWidth() / image.getWidth(),
                    (double) getHeight() / image.getHeight());
            final int width = (int) (image.getWidth() * scale);
            final int height = (int) (image.getHeight() * scale);
            graphics.drawImage(image, (getWidth() - width) / 2,
                    (getHeight() - height) / 2, width, height, null);
        }
    }
}
