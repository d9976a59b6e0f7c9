/*
 * Builds the plugin's adaptive auto-mesh algorithm and runs its planning step. `create` puts
 * together an `AutoMeshAlgorithm` from the id, a localized name and description, five parameter
 * descriptors, one preset per `DensityPreset`, and an `AdaptiveCompute`. When a request comes in,
 * `AdaptiveCompute` reads the raw values through `AlgorithmParameters`, using the same descriptor
 * list the algorithm publishes. It turns them into `PlacementSettings` and `FeatureOptions` and
 * hands both to `PlacementDomainPlanner.plan`. Cancellation is checked before and after planning;
 * planner, argument and state failures become a `Rejected` result with localized text, and success
 * carries the planned geometry plus a stats summary.
 */
package dev.calnolix.plugin.turbomesh.algorithm;

import dev.calnolix.plugin.turbomesh.domain.PlacementDomainPlanner;
import dev.calnolix.plugin.turbomesh.domain.PlacementSettings;
import dev.calnolix.plugin.turbomesh.domain.TurboMeshPlanner;
import dev.calnolix.plugin.turbomesh.domain.features.DensityPreset;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshCompute;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshRequest;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshResult;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.CancellationToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * The automatic algorithm. Exposes the density budgets as typed parameters and plans the mesh with the
 * plugin's placement planner.
 */
public final class AdaptiveAlgorithm {

    public static final String ID = "turbo-mesh.adaptive";
    /**
     * The reason code carried by the one `Rejected` result that `compute` can return.
     */
    public static final String REASON_PLANNING_FAILED = "planning-failed";

    /**
     * Every localization key shares this prefix; for example, `labelKey("density")` yields
     * `turbo-mesh.algorithm.adaptive.parameter.density.label`.
     */
    private static final String KEY_PREFIX = "turbo-mesh.algorithm.adaptive.";
    private static final String NAME_KEY = KEY_PREFIX + "name";
    private static final String DESCRIPTION_KEY = KEY_PREFIX + "description";
    private static final String PLANNING_FAILED_KEY = KEY_PREFIX + "rejected.planning-failed";

    /**
     * Each id serves three roles: the descriptor id, the lookup key in `AlgorithmParameters`, and
     * part of the label and description keys. Renaming one changes all three.
     */
    static final String PARAMETER_DENSITY = "density";
    static final String PARAMETER_MAX_BOUNDARY_SPACING = "maxBoundarySpacing";
    static final String PARAMETER_INTERIOR_SPACING = "interiorSpacing";
    static final String PARAMETER_MIN_SPACING = "minSpacing";
    static final String PARAMETER_MAX_POINTS = "maxPoints";

    /**
     * These give each slider's range, step and shown decimals; the default each slider starts at
     * comes from `PlacementSettings.defaults()`, not from here.
     */
    private static final double BOUNDARY_SPACING_MIN = 0.005D;
    private static final double BOUNDARY_SPACING_MAX = 0.5D;
    private static final double BOUNDARY_SPACING_STEP = 0.005D;
    private static final int BOUNDARY_SPACING_DECIMALS = 3;
    private static final double INTERIOR_SPACING_MIN = 0.005D;
    private static final double INTERIOR_SPACING_MAX = 1.0D;
    private static final double INTERIOR_SPACING_STEP = 0.005D;
    private static final int INTERIOR_SPACING_DECIMALS = 3;
    private static final double MIN_SPACING_MIN = 0.001D;
    private static final double MIN_SPACING_MAX = 0.1D;
    private static final double MIN_SPACING_STEP = 0.001D;
    private static final int MIN_SPACING_DECIMALS = 3;
    /**
     * The point budget moves in steps of 64, from 64 up to 65536, which is 1024 steps.
     */
    private static final int MAX_POINTS_MIN = 64;
    private static final int MAX_POINTS_MAX = 65536;
    private static final int MAX_POINTS_STEP = 64;

    private static final boolean SUPPORTS_MULTI_KEYFORM = false;

    private AdaptiveAlgorithm() {
    }

    /**
     * Same as the two-argument form, with a diagnostics consumer that discards every message.
     */
    public static AutoMeshAlgorithm create(PluginLocalization localization) {
        return create(localization, message -> {
        });
    }

    public static AutoMeshAlgorithm create(PluginLocalization localization, Consumer<String> diagnostics) {
        // The list is built once and given to both the algorithm and `AdaptiveCompute`, so request
        // values are canonicalized by the same descriptors that are published.
        List<AlgorithmParameterDescriptor> parameters = parameters(localization);
        return new AutoMeshAlgorithm(
                ID,
                localization.text(NAME_KEY),
                localization.text(DESCRIPTION_KEY),
                parameters,
                presets(localization),
                SUPPORTS_MULTI_KEYFORM,
                new AdaptiveCompute(localization, parameters, diagnostics)
        );
    }

    private static String labelKey(String parameterId) {
        return KEY_PREFIX + "parameter." + parameterId + ".label";
    }

    private static String descriptionKey(String parameterId) {
        return KEY_PREFIX + "parameter." + parameterId + ".description";
    }

    /**
     * The option's label key uses the preset's `keyToken`, while the option's stored value is the
     * enum `name()`.
     */
    private static String optionKey(DensityPreset preset) {
        return KEY_PREFIX + "option.density." + preset.keyToken();
    }

    private static String presetKey(DensityPreset preset) {
        return KEY_PREFIX + "preset." + preset.keyToken();
    }

    /**
     * Descriptors are returned in this order: the density choice defaulting to `AUTO_BLEND`, the
     * three spacing decimals, then the integer point budget.
     */
    private static List<AlgorithmParameterDescriptor> parameters(PluginLocalization localization) {
        PlacementSettings defaults = PlacementSettings.defaults();

        List<AlgorithmParameterDescriptor.EnumParameter.Option> densityOptions = new ArrayList<>();
        for (DensityPreset preset : DensityPreset.values()) {
            densityOptions.add(new AlgorithmParameterDescriptor.EnumParameter.Option(
                    preset.name(),
                    localization.text(optionKey(preset))
            ));
        }

        return List.of(
                new AlgorithmParameterDescriptor.EnumParameter(
                        PARAMETER_DENSITY,
                        localization.text(labelKey(PARAMETER_DENSITY)),
                        localization.text(descriptionKey(PARAMETER_DENSITY)),
                        densityOptions,
                        DensityPreset.AUTO_BLEND.name()
                ),
                new AlgorithmParameterDescriptor.DoubleParameter(
                        PARAMETER_MAX_BOUNDARY_SPACING,
                        localization.text(labelKey(PARAMETER_MAX_BOUNDARY_SPACING)),
                        localization.text(descriptionKey(PARAMETER_MAX_BOUNDARY_SPACING)),
                        BOUNDARY_SPACING_MIN,
                        BOUNDARY_SPACING_MAX,
                        BOUNDARY_SPACING_STEP,
                        BOUNDARY_SPACING_DECIMALS,
                        defaults.maxBoundarySpacingUv()
                ),
                new AlgorithmParameterDescriptor.DoubleParameter(
                        PARAMETER_INTERIOR_SPACING,
                        localization.text(labelKey(PARAMETER_INTERIOR_SPACING)),
                        localization.text(descriptionKey(PARAMETER_INTERIOR_SPACING)),
                        INTERIOR_SPACING_MIN,
                        INTERIOR_SPACING_MAX,
                        INTERIOR_SPACING_STEP,
                        INTERIOR_SPACING_DECIMALS,
                        defaults.interiorSpacingUv()
                ),
                new AlgorithmParameterDescriptor.DoubleParameter(
                        PARAMETER_MIN_SPACING,
                        localization.text(labelKey(PARAMETER_MIN_SPACING)),
                        localization.text(descriptionKey(PARAMETER_MIN_SPACING)),
                        MIN_SPACING_MIN,
                        MIN_SPACING_MAX,
                        MIN_SPACING_STEP,
                        MIN_SPACING_DECIMALS,
                        defaults.minSpacingUv()
                ),
                new AlgorithmParameterDescriptor.IntParameter(
                        PARAMETER_MAX_POINTS,
                        localization.text(labelKey(PARAMETER_MAX_POINTS)),
                        localization.text(descriptionKey(PARAMETER_MAX_POINTS)),
                        MAX_POINTS_MIN,
                        MAX_POINTS_MAX,
                        MAX_POINTS_STEP,
                        defaults.maxPoints()
                )
        );
    }

    /**
     * Builds one preset per `DensityPreset`, in enum order; each preset's map holds only the
     * density entry and no spacing or point values.
     */
    private static List<AlgorithmPreset> presets(PluginLocalization localization) {
        List<AlgorithmPreset> presets = new ArrayList<>(DensityPreset.values().length);
        for (DensityPreset preset : DensityPreset.values()) {
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            values.put(PARAMETER_DENSITY, preset.name());
            presets.add(new AlgorithmPreset(localization.text(presetKey(preset)), values));
        }
        return presets;
    }

    /**
     * `valueOf` throws `IllegalArgumentException` for a name that is not a `DensityPreset`
     * constant; `compute` turns that into a `Rejected` result.
     */
    private static DensityPreset toPreset(AlgorithmParameters values) {
        return DensityPreset.valueOf(values.option(PARAMETER_DENSITY));
    }

    /**
     * Starts from the default settings and overrides only the four density budgets; a value absent
     * from the request arrives here as its descriptor's default.
     */
    private static PlacementSettings toSettings(AlgorithmParameters values) {
        return PlacementSettings.defaults().withDensity(
                values.decimal(PARAMETER_MAX_BOUNDARY_SPACING),
                values.decimal(PARAMETER_INTERIOR_SPACING),
                values.decimal(PARAMETER_MIN_SPACING),
                values.integer(PARAMETER_MAX_POINTS)
        );
    }

    /**
     * Stateless apart from its constructor arguments; each `compute` call builds its own
     * parameters, settings and plan.
     */
    private static final class AdaptiveCompute implements AutoMeshCompute {

        private final PluginLocalization localization;
        private final List<AlgorithmParameterDescriptor> parameters;
        private final Consumer<String> diagnostics;

        AdaptiveCompute(PluginLocalization localization,
                        List<AlgorithmParameterDescriptor> parameters,
                        Consumer<String> diagnostics) {
            this.localization = localization;
            this.parameters = parameters;
            this.diagnostics = diagnostics;
        }

        @Override
        public AutoMeshResult compute(AutoMeshRequest request, CancellationToken cancellation) {
            // Returns before any parsing or planning when the request is already cancelled.
            if (cancellation.isCancellationRequested()) {
                return AutoMeshResult.Cancelled.INSTANCE;
            }
            try {
                // Parsing sits inside the try, so a malformed number (`NumberFormatException` is
                // an `IllegalArgumentException`) or an undeclared id ends as `Rejected` rather
                // than escaping.
                AlgorithmParameters values = AlgorithmParameters.of(parameters, request.parameterValues());
                PlacementSettings settings = toSettings(values);
                FeatureOptions options = FeatureOptions.forPreset(toPreset(values));
                TurboMeshPlanner.PlacementPlan plan = PlacementDomainPlanner.plan(
                        request.geometry(),
                        request.texture().orElse(null),
                        settings,
                        options,
                        diagnostics
                );
                // Drops a finished plan if cancellation was requested while planning ran.
                if (cancellation.isCancellationRequested()) {
                    return AutoMeshResult.Cancelled.INSTANCE;
                }
                return new AutoMeshResult.Success(plan.geometry(), summary(plan));
            } catch (CancellationException cancelled) {
                return AutoMeshResult.Cancelled.INSTANCE;
            } catch (TurboMeshPlanner.PlacementException | IllegalArgumentException | IllegalStateException failure) {
                return new AutoMeshResult.Rejected(
                        REASON_PLANNING_FAILED,
                        rejection(failure.getMessage())
                );
            }
        }

        private String rejection(String detail) {
            // Combines the localized planning-failed text with the exception message through
            // `RejectionText.of`.
            return RejectionText.of(localization.text(PLANNING_FAILED_KEY), detail);
        }

        /**
         * Produces a one-line summary such as `regions=2, boundary=40, interior=120,
         * triangles=300` from the plan's stats.
         */
        private static String summary(TurboMeshPlanner.PlacementPlan plan) {
            TurboMeshPlanner.Stats stats = plan.stats();
            return "regions=" + stats.regionCount()
                    + ", boundary=" + stats.boundaryPoints()
                    + ", interior=" + stats.interiorPoints()
                    + ", triangles=" + stats.triangleCount();
        }
    }
}
