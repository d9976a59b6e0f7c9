/*
 * Exposes a texture-driven, region-based vertex planner as a host auto-mesh algorithm. `create`
 * builds the localized parameter descriptors, three presets and a `RegionCompute`, and hands the
 * same descriptor list to both the algorithm and the compute. Each optional planner setting
 * travels as text in two entries: an auto flag, plus a value that is read only while the flag is
 * false. `compute` turns the request's parameter text into `RegionPlacementParams` and runs the
 * planner on the texture's ARGB pixels. It then maps every planned pixel-space vertex to a UV and,
 * through the source mesh, to a model position. The result is Success with a one-line summary,
 * Rejected with a stable reason code, or Cancelled.
 */
package dev.calnolix.plugin.turbomesh.algorithm;

import dev.calnolix.plugin.turbomesh.domain.TextureUvMapping;
import dev.calnolix.plugin.turbomesh.domain.UvToPosition;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementParams;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlan;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlanner;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshCompute;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshRequest;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshResult;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.TexturePixels;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.CancellationToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Region-oriented placement exposed as an auto-mesh algorithm (see {@link RegionPlacementPlan}).
 */
public final class RegionAlgorithm {

    /** Registry id. */
    public static final String ID = "turbo-mesh.region";

    /** Stable reason code: the request carried no texture. */
    public static final String REASON_NO_TEXTURE = "no-texture";

    /** Stable reason code: the planner rejected the image or parameter combination. */
    public static final String REASON_PLANNING_FAILED = "planning-failed";
    /**
     * Every localization key of this algorithm starts with this prefix. The rejection keys embed
     * the public reason codes, so NO_TEXTURE_KEY becomes
     * "turbo-mesh.algorithm.region.rejected.no-texture".
     */
    private static final String KEY_PREFIX = "turbo-mesh.algorithm.region.";
    private static final String NAME_KEY = KEY_PREFIX + "name";
    private static final String DESCRIPTION_KEY = KEY_PREFIX + "description";
    private static final String NO_TEXTURE_KEY = KEY_PREFIX + "rejected." + REASON_NO_TEXTURE;
    private static final String PLANNING_FAILED_KEY = KEY_PREFIX + "rejected." + REASON_PLANNING_FAILED;
    private static final String PRESET_SPARSE_KEY = KEY_PREFIX + "preset.sparse";
    private static final String PRESET_DETAILED_KEY = KEY_PREFIX + "preset.detailed";
    private static final String PRESET_HARD_SURFACE_KEY = KEY_PREFIX + "preset.hard-surface";

    /** Parameter ids. Values travel as canonical {@link AlgorithmParameters} text; optional values
     * pair an auto flag with a value that applies only while the flag is off. */
    static final String PARAMETER_MIN_REGION_RATIO = "minRegionRatio";
    /**
     * Each AUTO_ id is the flag paired with the value id above it. Level and track count have no
     * flag and are always read as integers.
     */
    static final String PARAMETER_AUTO_MIN_REGION_RATIO = "autoMinRegionRatio";
    static final String PARAMETER_CONTRAST = "contrast";
    static final String PARAMETER_AUTO_CONTRAST = "autoContrast";
    static final String PARAMETER_LEVEL = "level";
    static final String PARAMETER_TRACK_COUNT = "trackCount";
    static final String PARAMETER_MAX_SPACING = "maxSpacing";
    static final String PARAMETER_AUTO_MAX_SPACING = "autoMaxSpacing";
    static final String PARAMETER_SIMPLIFY_TOLERANCE = "simplifyTolerance";
    static final String PARAMETER_AUTO_SIMPLIFY_TOLERANCE = "autoSimplifyTolerance";
    static final String PARAMETER_MIN_SPACING = "minSpacing";
    static final String PARAMETER_AUTO_MIN_SPACING = "autoMinSpacing";
    /**
     * Range for the region ratio. Four decimals are needed so that the 0.0005 step can be shown
     * exactly in the editor.
     */
    private static final double MIN_REGION_RATIO_MIN = 0.0005;
    private static final double MIN_REGION_RATIO_MAX = 0.5;
    private static final double MIN_REGION_RATIO_STEP = 0.0005;
    private static final int MIN_REGION_RATIO_DECIMALS = 4;
    /**
     * Contrast moves in half steps, so one decimal is enough to show every reachable value.
     */
    private static final double CONTRAST_MIN = 0.5;
    private static final double CONTRAST_MAX = 64.0;
    private static final double CONTRAST_STEP = 0.5;
    private static final int CONTRAST_DECIMALS = 1;
    /**
     * Level and track count are integer sliders that share UNIT_STEP. Their defaults, 1 and 3, are
     * written inline in `parameters`.
     */
    private static final int LEVEL_MIN = 1;
    private static final int LEVEL_MAX = 3;
    private static final int TRACK_COUNT_MIN = 1;
    private static final int TRACK_COUNT_MAX = 8;
    private static final int UNIT_STEP = 1;
    /**
     * Range for the max spacing value. SPACING_DEFAULT applies only once its auto flag is turned
     * off.
     */
    private static final double SPACING_MIN = 2.0;
    private static final double SPACING_MAX = 512.0;
    private static final double SPACING_STEP = 0.5;
    private static final int SPACING_DECIMALS = 1;
    private static final double SPACING_DEFAULT = 40.0;
    /**
     * The simplify tolerance step is 0.05, so two decimals keep values such as 0.15 from being
     * rounded in display.
     */
    private static final double TOLERANCE_MIN = 0.1;
    private static final double TOLERANCE_MAX = 20.0;
    private static final double TOLERANCE_STEP = 0.05;
    private static final int TOLERANCE_DECIMALS = 2;
    private static final double TOLERANCE_DEFAULT = 2.0;
    /**
     * The min spacing range tops out at 40.0, which is the same as SPACING_DEFAULT for max
     * spacing.
     */
    private static final double MIN_SPACING_MIN = 0.5;
    private static final double MIN_SPACING_MAX = 40.0;
    private static final double MIN_SPACING_STEP = 0.1;
    private static final int MIN_SPACING_DECIMALS = 1;
    private static final double MIN_SPACING_DEFAULT = 4.0;
    /**
     * Passed to AutoMeshAlgorithm as its multi-keyform flag, set to false.
     */
    private static final boolean SUPPORTS_MULTI_KEYFORM = false;

    /**
     * The class holds only static members and is never instantiated.
     */
    private RegionAlgorithm() {
    }

    /**
     * Creates the algorithm; the plugin lifecycle registers the result and owns its handle.
     */
    public static AutoMeshAlgorithm create(PluginLocalization localization) {
        // The list is built once so that RegionCompute parses request values against exactly the
        // descriptors that were advertised to the host.
        List<AlgorithmParameterDescriptor> parameters = parameters(localization);
        return new AutoMeshAlgorithm(
            ID,
            localization.text(NAME_KEY),
            localization.text(DESCRIPTION_KEY),
            parameters,
            presets(localization),
            SUPPORTS_MULTI_KEYFORM,
            new RegionCompute(localization, parameters)
        );
    }

    /**
     * For example, labelKey("contrast") yields
     * "turbo-mesh.algorithm.region.parameter.contrast.label". The literal repeats KEY_PREFIX plus
     * "parameter.".
     */
    private static String labelKey(String parameterId) {
        return "turbo-mesh.algorithm.region.parameter." + parameterId + ".label";
    }

    private static String descriptionKey(String parameterId) {
        return "turbo-mesh.algorithm.region.parameter." + parameterId + ".description";
    }

    /**
     * Descriptors are listed with each value followed by its auto flag. All auto flags default to
     * true, so the numeric defaults (0.006, 7.5, 40.0, 2.0, 4.0) take effect only after the user
     * switches auto off.
     */
    private static List<AlgorithmParameterDescriptor> parameters(PluginLocalization localization) {
        return List.of(
            new AlgorithmParameterDescriptor.DoubleParameter(
                PARAMETER_MIN_REGION_RATIO,
                localization.text(labelKey(PARAMETER_MIN_REGION_RATIO)),
                localization.text(descriptionKey(PARAMETER_MIN_REGION_RATIO)),
                MIN_REGION_RATIO_MIN,
                MIN_REGION_RATIO_MAX,
                MIN_REGION_RATIO_STEP,
                MIN_REGION_RATIO_DECIMALS,
                0.006
            ),
            new AlgorithmParameterDescriptor.BoolParameter(
                PARAMETER_AUTO_MIN_REGION_RATIO,
                localization.text(labelKey(PARAMETER_AUTO_MIN_REGION_RATIO)),
                localization.text(descriptionKey(PARAMETER_AUTO_MIN_REGION_RATIO)),
                true
            ),
            new AlgorithmParameterDescriptor.DoubleParameter(
                PARAMETER_CONTRAST,
                localization.text(labelKey(PARAMETER_CONTRAST)),
                localization.text(descriptionKey(PARAMETER_CONTRAST)),
                CONTRAST_MIN,
                CONTRAST_MAX,
                CONTRAST_STEP,
                CONTRAST_DECIMALS,
                7.5
            ),
            new AlgorithmParameterDescriptor.BoolParameter(
                PARAMETER_AUTO_CONTRAST,
                localization.text(labelKey(PARAMETER_AUTO_CONTRAST)),
                localization.text(descriptionKey(PARAMETER_AUTO_CONTRAST)),
                true
            ),
            new AlgorithmParameterDescriptor.IntParameter(
                PARAMETER_LEVEL,
                localization.text(labelKey(PARAMETER_LEVEL)),
                localization.text(descriptionKey(PARAMETER_LEVEL)),
                LEVEL_MIN,
                LEVEL_MAX,
                UNIT_STEP,
                1
            ),
            new AlgorithmParameterDescriptor.IntParameter(
                PARAMETER_TRACK_COUNT,
                localization.text(labelKey(PARAMETER_TRACK_COUNT)),
                localization.text(descriptionKey(PARAMETER_TRACK_COUNT)),
                TRACK_COUNT_MIN,
                TRACK_COUNT_MAX,
                UNIT_STEP,
                3
            ),
            new AlgorithmParameterDescriptor.DoubleParameter(
                PARAMETER_MAX_SPACING,
                localization.text(labelKey(PARAMETER_MAX_SPACING)),
                localization.text(descriptionKey(PARAMETER_MAX_SPACING)),
                SPACING_MIN,
                SPACING_MAX,
                SPACING_STEP,
                SPACING_DECIMALS,
                SPACING_DEFAULT
            ),
            new AlgorithmParameterDescriptor.BoolParameter(
                PARAMETER_AUTO_MAX_SPACING,
                localization.text(labelKey(PARAMETER_AUTO_MAX_SPACING)),
                localization.text(descriptionKey(PARAMETER_AUTO_MAX_SPACING)),
                true
            ),
            new AlgorithmParameterDescriptor.DoubleParameter(
                PARAMETER_SIMPLIFY_TOLERANCE,
                localization.text(labelKey(PARAMETER_SIMPLIFY_TOLERANCE)),
                localization.text(descriptionKey(PARAMETER_SIMPLIFY_TOLERANCE)),
                TOLERANCE_MIN,
                TOLERANCE_MAX,
                TOLERANCE_STEP,
                TOLERANCE_DECIMALS,
                TOLERANCE_DEFAULT
            ),
            new AlgorithmParameterDescriptor.BoolParameter(
                PARAMETER_AUTO_SIMPLIFY_TOLERANCE,
                localization.text(labelKey(PARAMETER_AUTO_SIMPLIFY_TOLERANCE)),
                localization.text(descriptionKey(PARAMETER_AUTO_SIMPLIFY_TOLERANCE)),
                true
            ),
            new AlgorithmParameterDescriptor.DoubleParameter(
                PARAMETER_MIN_SPACING,
                localization.text(labelKey(PARAMETER_MIN_SPACING)),
                localization.text(descriptionKey(PARAMETER_MIN_SPACING)),
                MIN_SPACING_MIN,
                MIN_SPACING_MAX,
                MIN_SPACING_STEP,
                MIN_SPACING_DECIMALS,
                MIN_SPACING_DEFAULT
            ),
            new AlgorithmParameterDescriptor.BoolParameter(
                PARAMETER_AUTO_MIN_SPACING,
                localization.text(labelKey(PARAMETER_AUTO_MIN_SPACING)),
                localization.text(descriptionKey(PARAMETER_AUTO_MIN_SPACING)),
                true
            )
        );
    }

    /**
     * Built-in starting points, one per {@link RegionPlacementParams} constant, written as
     * canonical parameter text.
     */
    private static List<AlgorithmPreset> presets(PluginLocalization localization) {
        // There is one preset per named RegionPlacementParams constant, each labelled from its own
        // localization key.
        return List.of(
            preset(localization, PRESET_SPARSE_KEY, RegionPlacementParams.SPARSE),
            preset(localization, PRESET_DETAILED_KEY, RegionPlacementParams.DETAILED),
            preset(localization, PRESET_HARD_SURFACE_KEY, RegionPlacementParams.HARD_SURFACE)
        );
    }

    private static AlgorithmPreset preset(
        PluginLocalization localization,
        String nameKey,
        RegionPlacementParams params
    ) {
        // A LinkedHashMap keeps the entries in the order they are put. For optional settings the
        // auto flag is written before its value.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        putOptional(values, PARAMETER_MIN_REGION_RATIO, PARAMETER_AUTO_MIN_REGION_RATIO, params.minRegionRatio());
        putOptional(values, PARAMETER_CONTRAST, PARAMETER_AUTO_CONTRAST, params.contrast());
        values.put(PARAMETER_LEVEL, Integer.toString(params.level()));
        values.put(PARAMETER_TRACK_COUNT, Integer.toString(params.trackCount()));
        putOptional(values, PARAMETER_MAX_SPACING, PARAMETER_AUTO_MAX_SPACING, params.maxSpacing());
        putOptional(values, PARAMETER_SIMPLIFY_TOLERANCE, PARAMETER_AUTO_SIMPLIFY_TOLERANCE, params.simplifyTolerance());
        putOptional(values, PARAMETER_MIN_SPACING, PARAMETER_AUTO_MIN_SPACING, params.minSpacing());
        return new AlgorithmPreset(localization.text(nameKey), values);
    }

    /**
     * A null value means "let the planner choose". It writes auto="true" and leaves the value id
     * out. A non-null value writes auto="false" plus its canonical decimal text: contrast 7.5
     * gives autoContrast="false" and contrast=canonicalDecimal(7.5).
     */
    private static void putOptional(Map<String, String> values, String valueId, String autoId, Double value) {
        values.put(autoId, Boolean.toString(value == null));
        if (value != null) {
            values.put(valueId, AlgorithmParameters.canonicalDecimal(value));
        }
    }

    /**
     * Performs the reverse of `preset`. Argument order must match the RegionPlacementParams
     * constructor: ratio, contrast, level, trackCount, maxSpacing, simplifyTolerance, minSpacing.
     */
    private static RegionPlacementParams toParams(AlgorithmParameters values) {
        return new RegionPlacementParams(
            optional(values, PARAMETER_MIN_REGION_RATIO, PARAMETER_AUTO_MIN_REGION_RATIO),
            optional(values, PARAMETER_CONTRAST, PARAMETER_AUTO_CONTRAST),
            values.integer(PARAMETER_LEVEL),
            values.integer(PARAMETER_TRACK_COUNT),
            optional(values, PARAMETER_MAX_SPACING, PARAMETER_AUTO_MAX_SPACING),
            optional(values, PARAMETER_SIMPLIFY_TOLERANCE, PARAMETER_AUTO_SIMPLIFY_TOLERANCE),
            optional(values, PARAMETER_MIN_SPACING, PARAMETER_AUTO_MIN_SPACING)
        );
    }

    /**
     * When the auto flag is true the value id is not read at all, so a stale number left in the
     * value entry has no effect and null reaches the planner.
     */
    private static Double optional(AlgorithmParameters values, String valueId, String autoId) {
        return values.flag(autoId) ? null : values.decimal(valueId);
    }

    /**
     * Holds the localization for rejection messages and the descriptor list shared with the
     * registered algorithm. Both are final and set only in the constructor.
     */
    private static final class RegionCompute implements AutoMeshCompute {

        private final PluginLocalization localization;
        private final List<AlgorithmParameterDescriptor> parameters;

        RegionCompute(PluginLocalization localization, List<AlgorithmParameterDescriptor> parameters) {
            this.localization = localization;
            this.parameters = parameters;
        }

        @Override
        public AutoMeshResult compute(AutoMeshRequest request, CancellationToken cancellation) {
            // Checking before any work means a request cancelled while queued skips texture access
            // and planning.
            if (cancellation.isCancellationRequested()) {
                return AutoMeshResult.Cancelled.INSTANCE;
            }
            // The texture is optional on the request. Without it there are no pixels to plan from,
            // so the request is rejected with REASON_NO_TEXTURE rather than failing.
            TexturePixels texture = request.texture().orElse(null);
            if (texture == null) {
                return new AutoMeshResult.Rejected(
                    REASON_NO_TEXTURE,
                    localization.text(NO_TEXTURE_KEY)
                );
            }
            try {
                // Parsing sits inside the try block, so an IllegalArgumentException or
                // IllegalStateException raised here becomes a planning-failed rejection, the same
                // as a planner failure.
                RegionPlacementParams params = toParams(AlgorithmParameters.of(parameters, request.parameterValues()));
                // The planner receives the raw ARGB array with its width and height. Every vertex
                // it returns is in texture pixel coordinates.
                RegionPlacementPlan plan = RegionPlacementPlanner.plan(
                    texture.argb(),
                    texture.width(),
                    texture.height(),
                    params
                );
                // A plan that finished after cancellation was requested reports Cancelled, not a
                // stale success.
                if (cancellation.isCancellationRequested()) {
                    return AutoMeshResult.Cancelled.INSTANCE;
                }
                // The geometry is built only after the second cancellation check, so cancelled
                // work never pays for the UV and position mapping.
                return new AutoMeshResult.Success(
                    toGeometry(plan, texture, request.geometry()),
                    summary(plan)
                );
            } catch (CancellationException cancelled) {
                // Cancellation raised while planning.
                return AutoMeshResult.Cancelled.INSTANCE;
            } catch (IllegalArgumentException | IllegalStateException failure) {
                // The stable code lets callers branch on the failure kind, while the text carries
                // the localized category and the exception detail.
                return new AutoMeshResult.Rejected(
                    REASON_PLANNING_FAILED,
                    rejection(failure)
                );
            }
        }

        /**
         * When the message is null, toString is used instead. An IllegalStateException with no
         * message therefore yields "<localized text>: java.lang.IllegalStateException", which
         * RejectionText caps at 512 characters.
         */
        private String rejection(RuntimeException failure) {
            String detail = failure.getMessage() == null ? failure.toString() : failure.getMessage();
            return RejectionText.of(localization.text(PLANNING_FAILED_KEY), detail);
        }

        private static String summary(RegionPlacementPlan plan) {
            // The fallback part is added only when the planner had to use a fallback, so a normal
            // run's summary ends at triangleIou.
            String stages = plan.fallback() == RegionPlacementPlan.Fallback.NONE
                ? ""
                : ", fallback=" + plan.fallback();
            // Produces text such as "regions=5, vertices=120, triangles=200, triangleIou=0.9731".
            // Locale.ROOT keeps the decimal point as '.' whatever the default locale is.
            return "regions=" + plan.regions().regionCount()
                + ", vertices=" + plan.vertexCountAfterMerge()
                + ", triangles=" + plan.triangleCount()
                + ", triangleIou=" + String.format(java.util.Locale.ROOT, "%.4f", plan.triangleIou())
                + stages;
        }

        private static ArtMeshGeometry toGeometry(
            RegionPlacementPlan plan,
            TexturePixels texture,
            ArtMeshGeometry source
        ) {
            // The plan lives in pixel space; map each vertex to UV, then to a model position
            // through the source mesh.
            TextureUvMapping pixelToUv = TextureUvMapping.of(texture.width(), texture.height(), texture.uvToPixel());
            // This builds a lookup from the source mesh's UVs, positions and triangles. Each new
            // UV is turned into a model position through it, so the new mesh follows the existing
            // mesh's shape.
            UvToPosition uvToPosition = UvToPosition.of(source.uvs(), source.positions(), source.triangleIndices());
            // Both lists are filled in plan vertex order. Index i in `uvs`, in `positions` and in
            // the plan's triangle indices therefore refers to the same vertex, and the plan's
            // triangles stay valid without renumbering.
            java.util.List<dev.calnolix.sdk.cubism.model.Point2> uvs = new java.util.ArrayList<>(plan.vertices().size());
            java.util.List<dev.calnolix.sdk.cubism.model.Point2> positions = new java.util.ArrayList<>(plan.vertices().size());
            for (dev.calnolix.sdk.cubism.model.Point2 vertex : plan.vertices()) {
                // A vertex is first converted from pixel coordinates to UV using the texture size
                // and its uvToPixel mapping, and that UV is then reused for the position lookup.
                dev.calnolix.sdk.cubism.model.Point2 uv = pixelToUv.map(vertex.x(), vertex.y());
                uvs.add(uv);
                positions.add(uvToPosition.map(uv.x(), uv.y()));
            }
            // The argument order is positions, then UVs, then triangle indices.
            return new ArtMeshGeometry(positions, uvs, triangleIndices(plan.triangleIndices()));
        }

        /**
         * Copies the planner's primitive index array into a boxed list of the same length and
         * order, because ArtMeshGeometry takes triangle indices as a List<Integer>.
         */
        private static java.util.List<Integer> triangleIndices(int[] indices) {
            java.util.List<Integer> boxed = new java.util.ArrayList<>(indices.length);
            for (int index : indices) {
                boxed.add(index);
            }
            return boxed;
        }
    }

}
