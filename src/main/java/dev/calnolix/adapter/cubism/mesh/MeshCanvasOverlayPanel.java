/*
 * Draws a transparent Swing layer that previews a mesh over a canvas: edges given as index pairs,
 * square vertex markers, and a diamond-and-cross marker at an anchor point. Callers push a
 * snapshot with updatePreview and remove it with clearPreview. Both replace the three stored
 * fields, set a client property recording whether a preview is shown, and request a repaint.
 * paintComponent draws nothing while the anchor is null, so a cleared panel stays invisible. Hit
 * testing is narrowed to the supplied input region, and once the panel has a parent it sizes
 * itself to fill it.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.model.Point2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;

final class MeshCanvasOverlayPanel extends JPanel {

    static final String COMPONENT_NAME = "calnolix:mesh-canvas-overlay";
    /**
     * Kept as a client property so any code holding the component can read it through
     * getClientProperty; previewVisible treats any value other than Boolean.TRUE as hidden.
     */
    static final String PREVIEW_VISIBLE_PROPERTY = "calnolix:mesh-canvas-preview-visible";

    /**
     * Dark translucent color, drawn as a wider stroke under each colored stroke so the thin line
     * on top stays readable over any background.
     */
    private static final Color SHADOW_COLOR = new Color(0x14, 0x16, 0x1A, 0xD8);
    private static final Color EDGE_COLOR = new Color(0x21, 0xB8, 0xFF, 0xF0);
    private static final Color VERTEX_FILL_COLOR = new Color(0xFF, 0xFF, 0xFF, 0xF5);
    private static final Color ANCHOR_COLOR = new Color(0xFF, 0x9F, 0x1C, 0xFA);

    private final InputRegion inputRegion;
    /**
     * Null whenever no preview is set; paintComponent uses it as the only signal to skip all
     * drawing.
     */
    private Point2 anchorComponent;
    private List<Point2> vertices = List.of();
    private int[] edgePairs = new int[0];

    MeshCanvasOverlayPanel(InputRegion inputRegion) {
        this.inputRegion = Objects.requireNonNull(inputRegion, "inputRegion");
        // Non-opaque so the canvas beneath shows through wherever nothing is drawn; not focusable
        // so keyboard focus stays on other components.
        this.setOpaque(false);
        this.setFocusable(false);
        this.setEnabled(true);
        this.setName(COMPONENT_NAME);
        this.putClientProperty(PREVIEW_VISIBLE_PROPERTY, Boolean.FALSE);
    }

    // Only points inside the input region are treated as part of the overlay.
    @Override
    public boolean contains(final int x, final int y) {
        // Swing uses contains for mouse hit testing, so points outside the region can fall through
        // to components underneath.
        return super.contains(x, y) && this.inputRegion.contains(x, y);
    }

    // Once attached, the overlay always covers the whole parent regardless of the requested bounds.
    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        final Container owner = this.getParent();
        if (owner == null) {
            super.setBounds(x, y, width, height);
            return;
        }

        // The requested values are ignored here: setBounds(10, 10, 50, 50) inside an 800x600
        // parent yields bounds (0, 0, 800, 600).
        super.setBounds(0, 0, owner.getWidth(), owner.getHeight());
    }

    /**
     * A null center throws before any field changes; null vertices or edges become empty. Both
     * inputs are copied, so later changes by the caller do not alter the drawn preview.
     */
    void updatePreview(final Point2 centerPoint, final List<Point2> vertexPoints, final int[] edges) {
        this.anchorComponent = Objects.requireNonNull(centerPoint, "centerPoint");
        this.vertices = vertexPoints == null ? List.of() : List.copyOf(vertexPoints);
        this.edgePairs = edges == null ? new int[0] : edges.clone();
        this.putClientProperty(PREVIEW_VISIBLE_PROPERTY, Boolean.TRUE);
        this.repaint();
    }

    /**
     * Restores the same state a newly constructed panel has.
     */
    void clearPreview() {
        this.anchorComponent = null;
        this.vertices = List.of();
        this.edgePairs = new int[0];
        this.putClientProperty(PREVIEW_VISIBLE_PROPERTY, Boolean.FALSE);
        this.repaint();
    }

    boolean previewVisible() {
        return Boolean.TRUE.equals(this.getClientProperty(PREVIEW_VISIBLE_PROPERTY));
    }

    Point2 centerForTests() {
        return this.anchorComponent;
    }

    /**
     * Returns the stored list itself, which is unmodifiable because it always comes from List.of
     * or List.copyOf.
     */
    List<Point2> verticesForTests() {
        return this.vertices;
    }

    int[] edgePairsForTests() {
        return this.edgePairs.clone();
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        super.paintComponent(graphics);

        // The fields are read once into locals, so the whole paint uses one consistent set of
        // values.
        final var currentCenter = this.anchorComponent;
        final var currentVertices = this.vertices;
        final var currentEdges = this.edgePairs;
        if (currentCenter == null) {
            return;
        }

        // Drawing on a copy of the Graphics lets the hints, colors and strokes change freely;
        // disposing it in finally leaves the caller's Graphics untouched.
        final var g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // With fewer than three vertices, only the anchor is drawn: two vertices with edges
            // {0, 1} show just the marker.
            if (currentVertices.size() >= 3) {
                paintEdges(g2, currentVertices, currentEdges);
                paintVertices(g2, currentVertices);
            }

            paintAnchor(g2, currentCenter);
        }
        finally {
            g2.dispose();
        }
    }

    // Edges are stored as consecutive index pairs into the vertex list; out-of-range pairs are skipped.
    private static void paintEdges(final Graphics2D g2, final List<Point2> vertexPoints, final int[] edges) {
        // An odd trailing index is also dropped by the loop condition, so edges {0, 1, 2} draw
        // only the 0–1 edge.
        if (edges.length < 2) {
            return;
        }

        final var path = new Path2D.Float();
        final var size = vertexPoints.size();
        for (var index = 0; index + 1 < edges.length; index += 2) {
            final var u = edges[index];
            final var v = edges[index + 1];
            // With four vertices, the pair (2, 4) is skipped, while (3, 0) is drawn.
            if (u < 0 || u >= size || v < 0 || v >= size) {
                continue;
            }

            final var p1 = vertexPoints.get(u);
            final var p2 = vertexPoints.get(v);
            // Each edge is its own subpath, so one draw call per stroke renders all of them
            // without joining them together.
            path.moveTo(p1.x(), p1.y());
            path.lineTo(p2.x(), p2.y());
        }

        // The 3.6 shadow stroke goes down first, and the 1.9 colored stroke over it leaves a dark
        // rim of about 0.85 on each side.
        g2.setColor(SHADOW_COLOR);
        g2.setStroke(new BasicStroke(3.6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(path);

        g2.setColor(EDGE_COLOR);
        g2.setStroke(new BasicStroke(1.9F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(path);
    }

    private static void paintVertices(final Graphics2D g2, final List<Point2> vertexPoints) {
        final var half = 3.5F;
        final var size = half * 2.0F;
        for (final var vertex : vertexPoints) {
            // The box is centered on the vertex: a vertex at (10, 10) gets a 7x7 square from (6.5,
            // 6.5) to (13.5, 13.5).
            final var box = new Rectangle2D.Float(vertex.x() - half, vertex.y() - half, size, size);
            g2.setColor(VERTEX_FILL_COLOR);
            g2.fill(box);
            g2.setColor(SHADOW_COLOR);
            g2.setStroke(new BasicStroke(1.5F));
            g2.draw(box);
        }
    }

    private static void paintAnchor(final Graphics2D g2, final Point2 anchor) {
        final var cx = anchor.x();
        final var cy = anchor.y();
        // The diamond tips sit 9 from the center and the cross arms reach 13, so the cross extends
        // 4 beyond each tip.
        final var diamondRadius = 9.0F;
        final var crossArm = 13.0F;

        final var diamond = new Path2D.Float();
        diamond.moveTo(cx, cy - diamondRadius);
        diamond.lineTo(cx + diamondRadius, cy);
        diamond.lineTo(cx, cy + diamondRadius);
        diamond.lineTo(cx - diamondRadius, cy);
        diamond.closePath();

        g2.setColor(SHADOW_COLOR);
        g2.setStroke(new BasicStroke(3.6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(diamond);
        g2.draw(new Line2D.Float(cx - crossArm, cy, cx + crossArm, cy));
        g2.draw(new Line2D.Float(cx, cy - crossArm, cx, cy + crossArm));

        g2.setColor(ANCHOR_COLOR);
        g2.setStroke(new BasicStroke(1.8F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(diamond);
        g2.draw(new Line2D.Float(cx - crossArm, cy, cx + crossArm, cy));
        g2.draw(new Line2D.Float(cx, cy - crossArm, cx, cy + crossArm));
        // A 5-wide dot centered on the anchor, filled in the anchor color on top of both strokes.
        g2.fill(new Ellipse2D.Float(cx - 2.5F, cy - 2.5F, 5.0F, 5.0F));
    }

    @FunctionalInterface
    interface InputRegion {
        boolean contains(int x, int y);
    }
}
