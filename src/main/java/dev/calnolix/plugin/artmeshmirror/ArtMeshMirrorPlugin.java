/*
 * Contributes a two-state toggle button to the view context strip that switches an ArtMesh mirror
 * service on and off, and draws both button icons in code. init must run before enable, which
 * reads the stored context to look up services, registers the mirror participation and the button
 * with the plugin's disposable scope, and routes button clicks to toggle. toggle flips the service
 * flag, pushes the matching button state and opens a canvas hint only while mirroring is on. The
 * hint handle is kept in a field so a later toggle or disable can close it.
 */
package dev.calnolix.plugin.artmeshmirror;

import dev.calnolix.sdk.cubism.mesh.ArtMeshMirrorService;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.ui.CanvasHintHandle;
import dev.calnolix.sdk.ui.CanvasHintNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.resource.UiRasterImage;
import dev.calnolix.sdk.ui.viewcontext.ViewContextMenuRegistry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

/** Installs the ArtMesh mirror toggle button in the view context strip. */
public final class ArtMeshMirrorPlugin implements CalnolixPlugin {

    private static final String BUTTON = "artmesh-mirror.toggle";
    private static final int STRIP_ORDER = 10;
    private static final int ICON_WIDTH = 120;
    private static final int ICON_HEIGHT = 72;
    private static final float ICON_STROKE_WIDTH = 4.5f;
    /**
     * The mirror axis: the left and right mesh points sit symmetrically about x = 54 (30 and 78
     * are each 24 px away, 38 and 70 each 16 px), so the glyph is itself a mirror image.
     */
    private static final int AXIS_X = 54;
    private static final int AXIS_TOP_Y = 7;
    private static final int AXIS_BOTTOM_Y = 65;
    private static final int LEFT_TOP_X = 30;
    private static final int LEFT_BOTTOM_X = 38;
    private static final int RIGHT_TOP_X = 78;
    private static final int RIGHT_BOTTOM_X = 70;
    private static final int MESH_TOP_Y = 18;
    private static final int MESH_BOTTOM_Y = 54;
    private static final int VERTEX_HALF = 4;
    private static final int VERTEX_SIZE = 8;
    private static final int PIVOT_RADIUS = 5;
    private static final int PIVOT_SIZE = 10;
    private static final int PIVOT_Y = 36;
    private static final Color ENABLED_COLOR = new Color(33, 157, 210);
    private static final Color OFF_COLOR = new Color(128, 128, 128);
    private static final float BADGE_WIDTH_RATIO = 0.28f;
    private static final int BADGE_MIN_SIZE = 7;
    private static final float BADGE_MARGIN_DIVISOR = 32f;
    /**
     * For a 120 px wide icon this is round(33.6) = 34 px; the floor of 7 only matters for much
     * narrower icons.
     */
    private static final int BADGE_SIZE =
            Math.max(BADGE_MIN_SIZE, Math.round(ICON_WIDTH * BADGE_WIDTH_RATIO));
    /**
     * round(120 / 32 = 3.75) gives a 4 px margin, so BADGE_X = 120 - 34 - 4 = 82 and BADGE_Y = 72
     * - 34 - 4 = 34.
     */
    private static final int BADGE_MARGIN =
            Math.max(1, Math.round(ICON_WIDTH / BADGE_MARGIN_DIVISOR));
    private static final int BADGE_X = ICON_WIDTH - BADGE_SIZE - BADGE_MARGIN;
    private static final int BADGE_Y = ICON_HEIGHT - BADGE_SIZE - BADGE_MARGIN;
    private static final Color BADGE_KEYLINE = new Color(244, 243, 255);
    private static final Color BADGE_BACKGROUND = new Color(103, 82, 199);
    private static final Color BADGE_FOREGROUND = Color.WHITE;
    /**
     * The badge fractions below are multiplied by the supersampled side in fillBadgeRect; an inset
     * of 0.10 with size 0.80 leaves a keyline rim of 10% on every side.
     */
    private static final float BADGE_INNER_MIN = 0.10f;
    private static final float BADGE_INNER_SIZE = 0.80f;
    private static final float BADGE_T_BAR_LEFT = 0.22f;
    private static final float BADGE_T_BAR_TOP = 0.23f;
    private static final float BADGE_T_BAR_WIDTH = 0.56f;
    private static final float BADGE_T_BAR_HEIGHT = 0.16f;
    /**
     * The stem spans 0.42 to 0.58 and the bar 0.22 to 0.78, so both are centred at 0.5; the stem
     * starts at 0.36, above the bar's lower edge at 0.39, so the two pieces overlap and join.
     */
    private static final float BADGE_T_STEM_LEFT = 0.42f;
    private static final float BADGE_T_STEM_TOP = 0.36f;
    private static final float BADGE_T_STEM_WIDTH = 0.16f;
    private static final float BADGE_T_STEM_HEIGHT = 0.42f;
    private static final int BADGE_SUPERSAMPLE = 8;

    private PluginContext context;
    private ArtMeshMirrorService mirror;
    /**
     * Holds the open hint only while mirroring is enabled; null otherwise.
     */
    private CanvasHintHandle hint;

    @Override public void init(PluginContext context) { this.context = context; }

    @Override
    public void enable() {
        mirror = context.services().require(ArtMeshMirrorService.class);
        context.disposableScope().register(mirror.participate());
        // Keys 0 and 1 are the button states, the same numbers toggle later sends to
        // updateButtonState, so both places must change together; the initial state follows the
        // service's current flag.
        context.disposableScope().register(
                context.services().require(ViewContextMenuRegistry.class)
                        .contributeStateButtons(new ViewContextMenuRegistry.StateButtonContribution(BUTTON,
                                        Map.of(0, icon(false), 1, icon(true)),
                                        mirror.isEnabled() ? 1 : 0,
                                        ignored -> toggle()),
                                STRIP_ORDER));
        context.logger().info("ArtMesh mirror button installed independently of Warp Deformer symmetry");
    }

    /** Toggles the mirror mode, updates the button state and shows a hint while enabled. */
    private void toggle() {
        // The new state comes from the service rather than a local copy, so the button tracks
        // whatever the service reports.
        final var enabled = !mirror.isEnabled();
        mirror.setEnabled(enabled);
        context.services().require(ViewContextMenuRegistry.class).updateButtonState(BUTTON, enabled ? 1 : 0);
        // Closing before opening keeps at most one hint alive; switching off only closes it.
        clearHint();
        if (enabled) {
            hint = context.services().require(UiHostCapabilityService.class)
                    .notifyCanvasHint(new CanvasHintNotification("artmesh-mirror.hint",
                            context.localization().text("mirror.hint"),
                            Float.POSITIVE_INFINITY));
        }
        context.logger().info("ARTMESH_MIRROR enabled=" + enabled);
    }

    /** Closes the current canvas hint, if any. */
    private void clearHint() {
        if (hint != null) {
            hint.close();
            hint = null;
        }
    }

    @Override
    public void disable() {
        // mirror is still null if enable never ran; disabling forces the flag off and drops any
        // open hint.
        if (mirror != null) mirror.setEnabled(false);
        clearHint();
    }

    /** Constructs the custom disabled/enabled ArtMesh mirror icon. */
    static UiRasterImage icon(final boolean enabled) {
        final var image = new BufferedImage(ICON_WIDTH, ICON_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        final var graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setColor(enabled ? ENABLED_COLOR : OFF_COLOR);
            graphics.setStroke(new BasicStroke(ICON_STROKE_WIDTH));
            graphics.drawLine(AXIS_X, AXIS_TOP_Y, AXIS_X, AXIS_BOTTOM_Y);
            graphics.drawLine(LEFT_TOP_X, MESH_TOP_Y, LEFT_BOTTOM_X, MESH_BOTTOM_Y);
            graphics.drawLine(RIGHT_TOP_X, MESH_TOP_Y, RIGHT_BOTTOM_X, MESH_BOTTOM_Y);
            graphics.drawLine(LEFT_TOP_X, MESH_TOP_Y, LEFT_BOTTOM_X, MESH_TOP_Y);
            graphics.drawLine(RIGHT_BOTTOM_X, MESH_TOP_Y, RIGHT_TOP_X, MESH_TOP_Y);
            // Each vertex square starts VERTEX_HALF up and left of its point, so the 8 px square
            // is centred on it.
            for (final var vertex : new int[][]{
                    {LEFT_TOP_X, MESH_TOP_Y}, {LEFT_BOTTOM_X, MESH_BOTTOM_Y},
                    {RIGHT_TOP_X, MESH_TOP_Y}, {RIGHT_BOTTOM_X, MESH_BOTTOM_Y}}) {
                graphics.fillRect(vertex[0] - VERTEX_HALF, vertex[1] - VERTEX_HALF, VERTEX_SIZE, VERTEX_SIZE);
            }
            graphics.fillOval(AXIS_X - PIVOT_RADIUS, PIVOT_Y - PIVOT_RADIUS, PIVOT_SIZE, PIVOT_SIZE);
            // The badge is drawn after the glyph so it sits on top.
            drawCornerBadge(graphics);
        } finally {
            graphics.dispose();
        }
        // getRGB with scansize ICON_WIDTH returns 120 × 72 = 8640 packed ARGB ints, row by row.
        return new UiRasterImage(ICON_WIDTH, ICON_HEIGHT,
                image.getRGB(0, 0, ICON_WIDTH, ICON_HEIGHT, null, 0, ICON_WIDTH));
    }

    /**
     * Stamps a T badge into the lower-right corner.
     *
     * <p>The badge is drawn supersampled (keyline rim, indigo field and a T monogram) and then
     * scaled down onto the icon with bicubic interpolation.</p>
     */
    private static void drawCornerBadge(final Graphics2D target) {
        // 34 × 8 = 272 px per side; drawing large and letting drawImage shrink it 8:1 gives
        // smoother edges than drawing at 34 px.
        final var supersample = BADGE_SIZE * BADGE_SUPERSAMPLE;
        final var source = new BufferedImage(
                supersample, supersample, BufferedImage.TYPE_INT_ARGB);
        final var g = source.createGraphics();
        try {
            g.setColor(BADGE_KEYLINE);
            // The keyline fills the whole square first and the indigo field then covers all but
            // the rim: offset round(0.10 × 272) = 27, side round(0.80 × 272) = 218.
            g.fillRect(0, 0, supersample, supersample);
            g.setColor(BADGE_BACKGROUND);
            fillBadgeRect(g, supersample,
                    BADGE_INNER_MIN, BADGE_INNER_MIN,
                    BADGE_INNER_SIZE, BADGE_INNER_SIZE);
            g.setColor(BADGE_FOREGROUND);
            fillBadgeRect(g, supersample,
                    BADGE_T_BAR_LEFT, BADGE_T_BAR_TOP,
                    BADGE_T_BAR_WIDTH, BADGE_T_BAR_HEIGHT);
            fillBadgeRect(g, supersample,
                    BADGE_T_STEM_LEFT, BADGE_T_STEM_TOP,
                    BADGE_T_STEM_WIDTH, BADGE_T_STEM_HEIGHT);
        } finally {
            g.dispose();
        }
        // The hint is set on the icon's graphics, which icon disposes right after this call.
        target.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        target.drawImage(source, BADGE_X, BADGE_Y, BADGE_SIZE, BADGE_SIZE, null);
    }

    private static void fillBadgeRect(final Graphics2D g, final int scale,
                                      final float x, final float y,
                                      final float w, final float h) {
        // Each value is rounded on its own, so for the T bar at scale 272 the rectangle is x 60, y
        // 63, 152 wide and 44 high.
        g.fillRect(Math.round(x * scale), Math.round(y * scale),
                Math.round(w * scale), Math.round(h * scale));
    }
}
