/*
 * Turns a GLB byte container or already-decoded surfaces into a prepared chart-warp candidate
 * without writing anything. prepareFramed bounds and copies the bytes and decodes them. When roll
 * is requested it verifies double-sided surfaces and clears their flag, then fits a camera and
 * delegates to prepareDecoded, adding a SHA-256 of the copied bytes. prepareDecoded discovers
 * charts, orders triangles by decreasing centroid z, compiles the chart plan and builds symmetric
 * yaw and pitch keys for authoring.
 */
package dev.calnolix.plugin.modelimport3d;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/** Prepares the source-derived chart Warp candidate without writing it. */
final class SurfaceWarpImportCandidate {
    private SurfaceWarpImportCandidate() {
        // Package utility namespace.
    }

    record Config(
        int tileSide,
        int cells,
        int keysPerAxis,
        double maximumIdealErrorPixels
    ) {
        Config {
            long lattice = (long) keysPerAxis * keysPerAxis;
            // keysPerAxis is odd so the lists built by keys have an exact zero centre key; lattice
            // caps the key count squared.
            if (tileSide < 1 || tileSide > 32 || cells < 1 || cells > 32
                || keysPerAxis < 3 || keysPerAxis > 63 || keysPerAxis % 2 != 1
                || lattice > 4096L
                || !Double.isFinite(maximumIdealErrorPixels)
                || maximumIdealErrorPixels <= 0.0) {
                throw new IllegalArgumentException("bounded source Warp configuration required");
            }
        }
    }

    static final Config DEFAULT = new Config(32, 16, 17, 1.0);

    /** Full-circle setting with coarser cells, denser keys and a looser error bound. */
    static final Config FULL_CIRCLE = new Config(32, 8, 49, 5.0);

    /** Prepared candidate: input hash, chart discovery, triangle order and authoring data. */
    record Prepared(
        String inputSha256,
        SurfaceQuadChartDiscovery.Result discovery,
        List<SurfaceWarpChartPlan.Triangle> candidateOrder,
        SurfaceWarpAuthoring.Prepared authoring
    ) {
        Prepared {
            candidateOrder = List.copyOf(candidateOrder);
        }
    }

    /** Reads a raw GLB container, frames the camera and prepares the candidate. */
    static Prepared prepareFramed(byte[] glb, SurfaceImport.Request request, Config config) throws IOException {
        Objects.requireNonNull(glb);
        Objects.requireNonNull(request);
        Objects.requireNonNull(config);
        if (glb.length > 16_777_216) {
            throw new IllegalArgumentException("GLB container byte budget before copy");
        }
        // Decoding and hashing the same private copy keeps the recorded hash tied to exactly the
        // bytes that were decoded, even if the caller changes the array afterwards.
        byte[] frozen = glb.clone();
        List<GlbSurfaceReader.Surface> sources = GlbSurfaceReader.read(frozen);
        // With roll, double-sided surfaces pass only after ClosedConvexSurfaceProof.verify and are
        // rebuilt with the double-sided flag false so prepareDecoded accepts them; without roll, a
        // double-sided surface reaches prepareDecoded and is rejected there.
        if (request.roll().isPresent() && sources.stream().anyMatch(GlbSurfaceReader.Surface::doubleSided)) {
            ClosedConvexSurfaceProof.verify(sources);
            sources = sources.stream()
                .map(surface -> new GlbSurfaceReader.Surface(
                    surface.node(), surface.mesh(), surface.primitive(), surface.material(),
                    surface.positions(), surface.sourceNormals(), surface.textureUvs(),
                    surface.indices(), surface.baseColor(), false, surface.reflected(), surface.texture()))
                .toList();
        }
        SurfaceProjection.Camera camera = SurfaceAutoCamera.fit(
            sources, request.camera().centerX(), request.camera().centerY(), 400.0);
        // The request is copied field for field, with only the camera replaced by the fitted one.
        SurfaceImport.Request framed = new SurfaceImport.Request(
            request.name(), request.yaw(), request.pitch(), camera, request.yawLimit(),
            request.pitchLimit(), request.maxProjectedVertices(), request.roll(), request.labels());
        Prepared prepared = prepareDecoded(sources, framed, config);
        try {
            return new Prepared(
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(frozen)),
                prepared.discovery(), prepared.candidateOrder(), prepared.authoring());
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Prepares the candidate from decoded surfaces. */
    static Prepared prepareDecoded(
        List<GlbSurfaceReader.Surface> sources,
        SurfaceImport.Request request,
        Config config
    ) throws IOException {
        Objects.requireNonNull(sources);
        Objects.requireNonNull(request);
        Objects.requireNonNull(config);
        if (sources.stream().anyMatch(GlbSurfaceReader.Surface::doubleSided)) {
            throw new IllegalArgumentException("source Warp candidate requires single-sided primitives");
        }
        SurfaceQuadChartDiscovery.Result discovery =
            SurfaceQuadChartDiscovery.discover(sources, config.tileSide());

        ArrayList<SurfaceWarpChartPlan.Triangle> order = new ArrayList<>();
        HashMap<SurfaceWarpChartPlan.Triangle, Double> depths = new HashMap<>();
        for (SurfaceWarpChartPlan.ChartTriangle attributed : discovery.attribution()) {
            SurfaceWarpChartPlan.Triangle triangle = attributed.source();
            GlbSurfaceReader.Surface source = sources.get(triangle.surface());
            // Centroid depth is the mean z of the three corner positions, each term divided by
            // three before summing.
            double z = 0.0;
            for (int corner = 0; corner < 3; corner++) {
                z += source.positions().get(source.indices()
                    .get(triangle.triangle() * 3 + corner)).z() / 3.0;
            }
            if (!Double.isFinite(z)) {
                throw new IllegalArgumentException("nonfinite source centroid depth");
            }
            order.add(triangle);
            depths.put(triangle, z);
        }
        // Sorts by decreasing depth; List.sort is stable, so equal depths keep attribution order.
        order.sort(Comparator.comparingDouble((SurfaceWarpChartPlan.Triangle t) ->
            depths.get(t)).reversed());

        int chartCount = discovery.charts().size();
        // Chart columns grow as ceil(sqrt(2 * charts)), capped at the chart count: 8 charts give 4
        // columns in 2 rows, and 1 chart gives 1 column.
        int columns = Math.min(chartCount, (int) Math.ceil(Math.sqrt(2.0 * chartCount)));
        // maxProjectedVertices becomes the control-sample budget, and 65_535 the per-mesh slot
        // cap, the largest value Layout allows.
        SurfaceWarpChartPlan.Plan geometry = SurfaceWarpChartPlan.compile(
            sources, discovery.attribution(), order,
            new SurfaceWarpChartPlan.Layout(
                chartCount, config.cells(), columns, config.keysPerAxis(),
                request.maxProjectedVertices(), 65_535));
        List<Double> yaw = keys(request.yawLimit(), config.keysPerAxis());
        List<Double> pitch = keys(request.pitchLimit(), config.keysPerAxis());
        SurfaceWarpAuthoring.Prepared authoring = SurfaceWarpAuthoring.prepare(
            geometry, request, new SurfaceKeyPlan.Grid(yaw, pitch, 0.0),
            config.maximumIdealErrorPixels());
        // The hash field is left empty here; prepareFramed supplies it.
        return new Prepared("", discovery, order, authoring);
    }

    /**
     * Builds count evenly spaced keys from -limit to +limit: count 17 gives half 8 and steps of
     * limit / 8, so limit 30 yields -30, -26.25, …, 30, with the centre set to exactly 0.0.
     */
    private static List<Double> keys(double limit, int count) {
        ArrayList<Double> result = new ArrayList<>();
        int half = count / 2;
        for (int i = -half; i <= half; i++) {
            result.add(i == 0 ? 0.0 : limit * ((double) i / half));
        }
        return List.copyOf(result);
    }
}
