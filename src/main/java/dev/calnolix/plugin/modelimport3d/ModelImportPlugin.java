/*
 * Imports a 3D model file or a built-in preset into the active model, writing meshes, deformers,
 * texture atlas pages and parameters. Control runs from a menu action to start on the Swing
 * thread, then through an asynchronous pendingImport (pick file, bounded read, normalize,
 * prepare), then back to the Swing thread for commit inside one authoring transaction. An epoch
 * token taken at enable guards each asynchronous step: disable bumps the epoch, so stale work
 * returns empty or throws, and busyEpoch stops a second import with the same token. PreparedImport
 * holds exactly one of four plan kinds, and prepare, planAtlas, commit and the Ui confirm methods
 * each branch on which one is set.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.GlbViewerLoader;
import dev.calnolix.plugin.modelimport3d.viewer.ModelPreviewPanel;
import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshSourceTriangulation;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterGroup;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.ui.UserFileHandle;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileReadResult;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.sdk.ui.UserFileRequestStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The public constructor leaves ui null so init installs SwingUi. The package-private constructor
 * lets a supplied Ui answer every dialog instead.
 */
public final class ModelImportPlugin implements CalnolixPlugin {
    private Ui ui;
    private PluginContext context;
    /**
     * Incremented on every enable and disable. Each action handler captures the value at enable,
     * and active(token) holds only while that value is still current and enabled is set. It is
     * volatile because the supplyAsync lambdas read it from pool threads.
     */
    private volatile long epoch;
    private volatile boolean enabled;
    /**
     * Holds the token of the import in progress, or 0 when idle. Tokens start at 1, since the
     * first enable does ++epoch from 0, so 0 never matches a live token. It is written only in
     * start and release.
     */
    private long busyEpoch;
    private static final String ACTION = "model-import-3d.import";
    private static final String PRESET_ACTION = "model-import-3d.import-preset";

    /**
     * Holds the page count and page size from the atlas planner, used only to fill the
     * confirmation and preset description text.
     */
    public record AtlasSummary(int pageCount, int width, int height) {}

    /**
     * Every atlas-aware or optimization-aware confirm overload falls back to a simpler one. An
     * implementation therefore has to supply only appearance, confirm, confirmLayers and message.
     * Richer overloads it does not override simply drop the extra argument.
     */
    interface Ui {
        /**
         * Returns the chosen option index. start treats 0 as source material and 1 as face
         * colours, and treats 2 or any negative value as cancel.
         */
        int appearance();
        default Optional<ModelPreset> preset() {
            return Optional.empty();
        }
        default String describePrepared(PreparedImport prepared, AtlasSummary atlas) {
            return "";
        }
        /**
         * When true, start hands preset choice, preparation and confirmation to
         * composePresetImport, and commit is then called with alreadyConfirmed set.
         */
        default boolean composesPresetPreview() {
            return false;
        }
        /**
         * build turns a chosen preset into a plan and may throw. describe turns a plan into the
         * text shown for it. An empty result ends the import without a message.
         */
        default Optional<PreparedImport> composePresetImport(
            Function<ModelPreset, PreparedImport> build,
            Function<PreparedImport, String> describe
        ) {
            return Optional.empty();
        }
        boolean confirm(SurfaceImport.Prepared prepared);
        default boolean confirm(SurfaceImport.Prepared prepared, AtlasSummary atlas) {
            return confirm(prepared);
        }
        boolean confirmLayers(SurfaceWarpLayerAuthoring.Prepared prepared);
        default boolean confirmLayers(SurfaceWarpLayerAuthoring.Prepared prepared, AtlasSummary atlas) {
            return confirmLayers(prepared);
        }
        /**
         * Defaults to refusal, so a Ui that does not override it rejects every direct-vertex plan.
         */
        default boolean confirmVertices(SurfaceVertexAuthoring.Prepared prepared) {
            return false;
        }
        default boolean confirmVertices(SurfaceVertexAuthoring.Prepared prepared, AtlasSummary atlas) {
            return confirmVertices(prepared);
        }
        default boolean confirmVertices(
            SurfaceVertexAuthoring.Prepared prepared,
            OptimizationSummary optimization
        ) {
            return confirmVertices(prepared);
        }
        default boolean confirmVertices(
            SurfaceVertexAuthoring.Prepared prepared,
            OptimizationSummary optimization,
            AtlasSummary atlas
        ) {
            return confirmVertices(prepared, optimization);
        }
        default boolean confirmCharacter(
            NativeModelImport.Prepared prepared,
            AtlasSummary atlas
        ) {
            return false;
        }
        /**
         * Dispatches on the one non-null plan in the same order as preparedRequestName. The
         * layered case is the final fallthrough, relying on PreparedImport's one-plan rule. Only
         * the vertex branch passes the optimization summary on.
         */
        default boolean confirmImport(PreparedImport prepared, AtlasSummary atlas) {
            return prepared.character() != null
                ? confirmCharacter(prepared.character(), atlas)
                : prepared.simple() != null
                    ? confirm(prepared.simple(), atlas)
                    : prepared.vertices() != null
                        ? confirmVertices(prepared.vertices(), prepared.optimization(), atlas)
                        : confirmLayers(prepared.layered(), atlas);
        }
        void message(String message, boolean error);
    }

    /**
     * Lets show render a failure from a localization key plus arguments. It falls back to
     * getMessage when no translation exists. getMessage is already supplied by Throwable, so
     * neither exception class below declares it.
     */
    interface LocalizedMessageCarrier {
        String messageKey();
        Object[] messageArgs();
        String getMessage();
    }

    /**
     * Keeps the key and raw arguments so show can re-format the text in the user's language. The
     * superclass message is the fallback formatted with MessageFormat, or the fallback unchanged
     * when there are no arguments, so a bare fallback with braces or quotes stays literal.
     * Example: fallback "{0} of {1}" with arguments 2 and 5 gives "2 of 5".
     */
    static final class LocalizedIllegalStateException
        extends IllegalStateException
        implements LocalizedMessageCarrier {
        private final String key;
        private final Object[] args;

        LocalizedIllegalStateException(String key, String fallback, Object... args) {
            this(key, null, fallback, args);
        }

        LocalizedIllegalStateException(
            String key,
            Throwable cause,
            String fallback,
            Object... args
        ) {
            super(
                args.length == 0
                    ? fallback
                    : MessageFormat.format(fallback, args),
                cause
            );
            // A null key is rejected at construction, because show later passes messageKey
            // straight to the localization lookup.
            this.key = Objects.requireNonNull(key, "key");
            this.args = args;
        }

        @Override
        public String messageKey() {
            return key;
        }

        @Override
        public Object[] messageArgs() {
            return args;
        }
    }

    /**
     * Twin of the state variant for argument failures. prepare's fallbacks catch
     * IllegalArgumentException, so a failure of this type thrown inside a guarded attempt triggers
     * the next fallback like any other argument error.
     */
    static final class LocalizedIllegalArgumentException
        extends IllegalArgumentException
        implements LocalizedMessageCarrier {
        private final String key;
        private final Object[] args;

        LocalizedIllegalArgumentException(String key, String fallback, Object... args) {
            this(key, null, fallback, args);
        }

        LocalizedIllegalArgumentException(
            String key,
            Throwable cause,
            String fallback,
            Object... args
        ) {
            super(
                args.length == 0
                    ? fallback
                    : MessageFormat.format(fallback, args),
                cause
            );
            this.key = Objects.requireNonNull(key, "key");
            this.args = args;
        }

        @Override
        public String messageKey() {
            return key;
        }

        @Override
        public Object[] messageArgs() {
            return args;
        }
    }

    /**
     * Holds the triangle counts before and after simplification, plus error bounds in pixels.
     * combinedErrorBoundPixels is the geometry error plus the vertex plan's interpolation bound,
     * and prepare rejects values above 5.0.
     */
    record OptimizationSummary(
        int sourceTriangles,
        int outputTriangles,
        double geometryErrorPixels,
        double combinedErrorBoundPixels
    ) {
    }

    /**
     * Exactly one of simple, layered, vertices or character is non-null. previewScene is optional
     * and, when set, adds a 3D preview to the confirmation dialog.
     */
    record PreparedImport(
        SurfaceImport.Prepared simple,
        SurfaceWarpLayerAuthoring.Prepared layered,
        SurfaceVertexAuthoring.Prepared vertices,
        OptimizationSummary optimization,
        NativeModelImport.Prepared character,
        ViewerScene previewScene
    ) {
        /**
         * Takes the preview scene from the character plan's materials when one is present, so
         * native plans carry a preview without a separate load. Every other plan kind gets null
         * here.
         */
        PreparedImport(
            SurfaceImport.Prepared simple,
            SurfaceWarpLayerAuthoring.Prepared layered,
            SurfaceVertexAuthoring.Prepared vertices,
            OptimizationSummary optimization,
            NativeModelImport.Prepared character
        ) {
            this(
                simple,
                layered,
                vertices,
                optimization,
                character,
                character == null ? null : character.materials().scene()
            );
        }

        PreparedImport(
            SurfaceImport.Prepared simple,
            SurfaceWarpLayerAuthoring.Prepared layered,
            SurfaceVertexAuthoring.Prepared vertices,
            OptimizationSummary optimization
        ) {
            this(simple, layered, vertices, optimization, null);
        }

        PreparedImport(
            SurfaceImport.Prepared simple,
            SurfaceWarpLayerAuthoring.Prepared layered,
            SurfaceVertexAuthoring.Prepared vertices
        ) {
            this(simple, layered, vertices, null);
        }

        PreparedImport(
            SurfaceImport.Prepared simple,
            SurfaceWarpLayerAuthoring.Prepared layered
        ) {
            this(simple, layered, null);
        }

        /**
         * Counts the non-null plans and throws unless the count is exactly one. For example,
         * PreparedImport(simple, layered) with both set counts 2 and is rejected, and all four
         * null counts 0.
         */
        PreparedImport {
            if (
                (simple == null ? 0 : 1) + (layered == null ? 0 : 1)
                    + (vertices == null ? 0 : 1)
                    + (character == null ? 0 : 1) != 1
            ) {
                throw new IllegalArgumentException("one import plan required");
            }
        }
    }

    /**
     * Builds per-file parameter ids from a sanitized stem of the display name plus the random
     * suffix. Trace for "C:\models\My Car.v2.glb": the text after the last separator is "My
     * Car.v2.glb", and dropping the extension leaves "My Car.v2". Non-word characters then become
     * underscores, giving "My_Car_v2", so the prefix is "Param3D_My_Car_v2_" plus the suffix.
     * Camera, limits, vertex cap and labels are copied from base.
     */
    static SurfaceImport.Request requestForFile(
        SurfaceImport.Request base,
        String displayName,
        String suffix
    ) {
        // A null name becomes "Model". strip removes surrounding whitespace before the separator
        // and dot searches.
        String name = displayName == null ? "Model" : displayName.strip();
        // Both slash kinds are checked, so Windows and Unix style paths both reduce to the last
        // segment. Without a separator, slash is -1 and substring(0) keeps the whole name.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a leading-dot name such as ".glb" intact instead of emptying it.
        // Sanitizing then turns ".glb" into "_glb".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        if (name.isBlank()) {
            name = "Model";
        }
        // Runs of underscores collapse to one. A name made only of other characters, for example
        // "***" or one written wholly in non-Latin letters, becomes "_". The check below then
        // replaces it with "Model_" plus the name's hash in hex.
        String stem = name.replaceAll("[^A-Za-z0-9_]", "_")
            .replaceAll("_+", "_");
        if (stem.isBlank() || stem.equals("_")) {
            stem = "Model_" + Integer.toUnsignedString(name.hashCode(), 16);
        }
        // Caps the stem at 20 characters, so the ids' length no longer grows with the file name.
        if (stem.length() > 20) {
            stem = stem.substring(0, 20);
        }
        String prefix = "Param3D_" + stem + "_" + suffix;
        // The display name keeps its original characters, and only the ids use the sanitized stem.
        // A roll id is produced only when base has one, since map keeps an empty Optional empty.
        return new SurfaceImport.Request(
            name,
            new ParameterId(prefix + "_Yaw"),
            new ParameterId(prefix + "_Pitch"),
            base.camera(),
            base.yawLimit(),
            base.pitchLimit(),
            base.maxProjectedVertices(),
            base.roll().map(ignored -> new ParameterId(prefix + "_Roll")),
            base.labels()
        );
    }

    /**
     * Non-GLB input always returns false. A GLB larger than 16777216 bytes, or one the viewer
     * loader flags as needing a rig import, returns true without further parsing. Any other GLB
     * returns true only when its surfaces fail the closed convex check.
     */
    private static boolean needsNativeSourceImport(byte[] bytes) {
        if (!NativeModelImport.isGlb(bytes)) {
            return false;
        }
        if (
            bytes.length > 16777216
                || GlbViewerLoader.requiresNativeRigImport(bytes)
        ) {
            return true;
        }
        // The proof reports a failed check by throwing IllegalArgumentException, which means
        // native import. Any other exception from reading or verifying propagates to the caller.
        try {
            ClosedConvexSurfaceProof.verify(GlbSurfaceReader.read(bytes));
            return false;
        } catch (IllegalArgumentException unsupportedLegacySolid) {
            return true;
        }
    }

    /**
     * Chooses one plan kind for the bytes and appearance. Face colours with a roll id either take
     * the native plan or recurse with source material and recolour the result. Source material
     * with a roll id tries native, then full-circle warp layers, then the editable vertex path.
     * Without a roll id it tries the simple surface import, then, for source material only,
     * default warp layers. Each fallback attaches the earlier failure as suppressed.
     */
    static PreparedImport prepare(
        byte[] bytes,
        SurfaceImport.Request request,
        SurfaceBaseColorPlan.Appearance appearance
    ) throws IOException {
        if (
            appearance == SurfaceBaseColorPlan.Appearance.FACE_COLORS
                && request.roll().isPresent()
        ) {
            // Tested on the raw bytes first, so a GLB that needs native import is prepared without
            // normalization.
            if (
                NativeModelImport.isGlb(bytes) && needsNativeSourceImport(bytes)
            ) {
                return new PreparedImport(
                    null,
                    null,
                    null,
                    null,
                    NativeModelImport.prepare(
                        bytes,
                        request,
                        appearance,
                        () -> false
                    )
                );
            }
            // needsNativeSourceImport returns false for anything that is not GLB. Input that only
            // becomes GLB after normalization is therefore tested here.
            bytes = ModelInputNormalizer.normalize(bytes);
            if (needsNativeSourceImport(bytes)) {
                return new PreparedImport(
                    null,
                    null,
                    null,
                    null,
                    NativeModelImport.prepare(
                        bytes,
                        request,
                        appearance,
                        () -> false
                    )
                );
            }
            // The recursion runs the source-material roll path on the already normalized bytes.
            // The code below converts a layered or vertex result to face colours, keeping
            // geometry, draw orders and keys.
            PreparedImport prepared = prepare(
                bytes,
                request,
                SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL
            );
            if (prepared.layered() != null) {
                SurfaceWarpLayerAuthoring.Prepared layer = prepared.layered();
                return new PreparedImport(
                    null,
                    new SurfaceWarpLayerAuthoring.Prepared(
                        SurfaceWarpAuthoring.faceColors(layer.surface()),
                        layer.orders(),
                        layer.layerYawKeys(),
                        layer.layerPitchKeys()
                    )
                );
            }
            // Only the image plan is replaced by its face-colour version. Request, geometry,
            // orders, error bound, sampling and the optimization summary carry over unchanged.
            SurfaceVertexAuthoring.Prepared vertex = prepared.vertices();
            return new PreparedImport(
                null,
                null,
                new SurfaceVertexAuthoring.Prepared(
                    vertex.request(),
                    vertex.geometry(),
                    SurfaceWarpImagePlan.faceColors(vertex.images()),
                    vertex.orders(),
                    vertex.interpolationErrorBoundPixels(),
                    vertex.sampling()
                ),
                prepared.optimization()
            );
        }
        // Recorded before normalization, so the second native check below runs only for input that
        // was not GLB to begin with. GLB input already had its check on the raw bytes.
        boolean originalGlb = NativeModelImport.isGlb(bytes);
        if (
            request.roll().isPresent()
                && appearance == SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL
                && needsNativeSourceImport(bytes)
        ) {
            return new PreparedImport(
                null,
                null,
                null,
                null,
                NativeModelImport.prepare(bytes, request, () -> false)
            );
        }
        bytes = ModelInputNormalizer.normalize(bytes);
        if (
            !originalGlb && request.roll().isPresent()
                && appearance == SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL
                && needsNativeSourceImport(bytes)
        ) {
            return new PreparedImport(
                null,
                null,
                null,
                null,
                NativeModelImport.prepare(bytes, request, () -> false)
            );
        }
        // With a roll id only source material is accepted here. Face colours with a roll returned
        // above, and any other appearance is rejected with a localized error.
        if (request.roll().isPresent()) {
            if (
                appearance != SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL
            ) {
                throw new LocalizedIllegalArgumentException(
                    "error.source-material-required",
                    "XYZ 360° 导入使用源模型材质与贴图。"
                );
            }
            // Warp layers framed for a full circle are the first choice. Their
            // IllegalArgumentException starts the editable vertex path, and an IOException
            // propagates directly.
            try {
                SurfaceWarpImportCandidate.Prepared candidate = SurfaceWarpImportCandidate.prepareFramed(
                    bytes,
                    request,
                    SurfaceWarpImportCandidate.FULL_CIRCLE
                );
                return new PreparedImport(
                    null,
                    SurfaceWarpLayerAuthoring.prepareStorageBoundedDerived(
                        candidate
                    )
                );
            } catch (IllegalArgumentException warpFailure) {
                try {
                    List<GlbSurfaceReader.Surface> sources = GlbSurfaceReader.read(
                        bytes
                    );
                    // The camera is refitted to the parsed surfaces around the request's centre,
                    // passing 400.0, before cost planning. The refitted request keeps every other
                    // field.
                    SurfaceProjection.Camera camera = SurfaceAutoCamera.fit(
                        sources,
                        request.camera().centerX(),
                        request.camera().centerY(),
                        400.0
                    );
                    SurfaceImport.Request framed = new SurfaceImport.Request(
                        request.name(),
                        request.yaw(),
                        request.pitch(),
                        camera,
                        request.yawLimit(),
                        request.pitchLimit(),
                        request.maxProjectedVertices(),
                        request.roll(),
                        request.labels()
                    );
                    // chooseEditable returns the simplified geometry with its error figures and
                    // the interpolation allowance. The same 1001 limit is passed to
                    // compileEditableVertex just below.
                    SurfaceImportCostPlan.Candidate choice = SurfaceImportCostPlan.chooseEditable(
                        sources,
                        framed,
                        512,
                        1001
                    );
                    SurfaceSimplifier.Result optimized = choice.simplified();
                    SurfaceWarpImagePlan.EditableVertex editable = SurfaceWarpImagePlan.compileEditableVertex(
                        choice.geometry(),
                        camera,
                        1001
                    );
                    SurfaceVertexAuthoring.Prepared vertices = SurfaceVertexAuthoring.prepareGeometry(
                        framed,
                        editable.geometry(),
                        editable.images(),
                        choice.interpolationAllowance()
                    );
                    // Worked bound: an interpolation bound of 3.2 px plus a geometry error of 1.5
                    // px gives 4.7 px, which passes. A total of 3.2 + 2.0 = 5.2 px throws, and the
                    // catch below reports it with the warp failure attached.
                    double combined = vertices.interpolationErrorBoundPixels()
                        + optimized.maximumGeometryErrorPixels();
                    if (combined > 5.0) {
                        throw new IllegalArgumentException(
                            "combined geometry/interpolation bound exceeds 5px"
                        );
                    }
                    return new PreparedImport(
                        null,
                        null,
                        vertices,
                        new OptimizationSummary(
                            optimized.sourceTriangles(),
                            optimized.outputTriangles(),
                            optimized.maximumGeometryErrorPixels(),
                            combined
                        )
                    );
                } catch (
                    IOException | IllegalArgumentException vertexFailure
                ) {
                    // Rethrows the vertex failure so the caller sees the last attempt, with the
                    // warp-layer failure kept as suppressed.
                    vertexFailure.addSuppressed(warpFailure);
                    throw vertexFailure;
                }
            }
        }
        // This path runs only without a roll id, trying the simple surface import first. A
        // face-colour failure is rethrown as is, because the warp fallback exists only for source
        // material.
        try {
            return new PreparedImport(
                SurfaceImport.prepareFramed(bytes, request, appearance),
                null
            );
        } catch (IllegalArgumentException simpleFailure) {
            if (
                appearance != SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL
            ) {
                throw simpleFailure;
            }
            try {
                SurfaceWarpImportCandidate.Prepared candidate =
                    SurfaceWarpImportCandidate.prepareFramed(
                        bytes,
                        request,
                        SurfaceWarpImportCandidate.DEFAULT
                    );
                return new PreparedImport(
                    null,
                    SurfaceWarpLayerAuthoring.prepareStorageBoundedDerived(
                        candidate
                    )
                );
            } catch (IOException | IllegalArgumentException layerFailure) {
                // The layer failure is thrown with the simple-import failure attached, so both
                // reasons reach the log in show.
                layerFailure.addSuppressed(simpleFailure);
                throw layerFailure;
            }
        }
    }

    /**
     * Entry point used by the host. Leaves ui unset so init creates the Swing dialogs.
     */
    public ModelImportPlugin() {
        this(null);
    }

    /**
     * Lets a supplied Ui replace all Swing dialogs. A null ui behaves like the public constructor.
     */
    ModelImportPlugin(Ui ui) {
        this.ui = ui;
    }

    @Override
    public void init(PluginContext value) {
        // The context must be stored before any other method runs, because start, commit, text and
        // format all read it.
        context = Objects.requireNonNull(value);
        if (ui == null) {
            // SwingUi is created only when no Ui was supplied. Its localization supplier reads
            // context at call time, and preview failures are logged as warnings rather than shown.
            ui = new SwingUi(
                () -> context != null ? context.localization() : null,
                failure -> context.logger().warn(
                    "3D import preview failed: " + failure
                )
            );
        }
    }

    /**
     * Returns the localized text, or the fallback when there is no context or localization or the
     * lookup throws. It also returns the fallback when the lookup hands back the key itself, which
     * is taken to mean no translation exists.
     */
    private String text(String key, String fallback) {
        if (context == null) {
            return fallback;
        }
        try {
            var loc = context.localization();
            if (loc == null) {
                return fallback;
            }
            String val = loc.text(key);
            return key.equals(val) ? fallback : val;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Checks the raw pattern first, so a missing key formats the fallback with MessageFormat
     * instead of formatting the key. Any exception also ends at the fallback. Example: fallback
     * "{0} page {1}" with "Car" and 3 gives "Car page 3".
     */
    private String format(String key, String fallback, Object... args) {
        if (context == null) {
            return MessageFormat.format(fallback, args);
        }
        try {
            var loc = context.localization();
            if (loc != null) {
                String pattern = loc.text(key);
                if (key.equals(pattern)) {
                    return MessageFormat.format(fallback, args);
                }
                return loc.format(key, args);
            }
        } catch (Exception e) {
            // fall through
        }
        return MessageFormat.format(fallback, args);
    }

    @Override
    public void enable() {
        // enabled is set before the token is taken, so handlers that run right away already see
        // themselves as active.
        enabled = true;
        // Every handler and menu item below captures this one token. After disable or a new
        // enable, actions from this registration stop at active and do nothing.
        long token = ++epoch;
        // Registrations are added to the context's disposable scope. Each handler only posts start
        // to the Swing thread, so the action callback returns at once.
        context.disposableScope().register(context.actions().register(
            PRESET_ACTION,
            new ActionRegistry.Action() {
                @Override public String id() { return PRESET_ACTION; }
                @Override public String label() {
                    return text("action.preset.label", "从预设导入…");
                }
                @Override public Consumer<ActionRegistry.ActionContext> handler() {
                    return ignored -> SwingUtilities.invokeLater(
                        () -> start(token, true)
                    );
                }
            }
        ));
        context.disposableScope().register(
            context.menus().contribute(
                new MenuRegistry.MenuContribution() {
                    // The path is rebuilt on each call from the current localization, with the
                    // group label and action label as its last two segments.
                    @Override public String menuPath() {
                        return "Calnolix/"
                            + text("menu.group", "3D 模型")
                            + "/"
                            + text("action.preset.label", "从预设导入…");
                    }
                    @Override public String actionId() { return PRESET_ACTION; }
                    @Override public int order() { return 110; }
                }
            )
        );
        context.disposableScope().register(context.actions().register(
            ACTION,
            new ActionRegistry.Action() {
                @Override public String id() { return ACTION; }
                @Override public String label() {
                    return text(
                        "action.import.label",
                        "导入 3D 模型…"
                    );
                }
                @Override public Consumer<ActionRegistry.ActionContext> handler() {
                    return ignored -> SwingUtilities.invokeLater(
                        () -> start(token)
                    );
                }
            }
        ));
        context.disposableScope().register(
            context.menus().contribute(
                new MenuRegistry.MenuContribution() {
                    @Override public String menuPath() {
                        return "Calnolix/"
                            + text("menu.group", "3D 模型")
                            + "/"
                            + text(
                                "action.import.label",
                                "导入 3D 模型…"
                            );
                    }
                    @Override public String actionId() { return ACTION; }
                    @Override public int order() { return 100; }
                }
            )
        );
    }

    @Override
    public void disable() {
        // Clearing enabled and bumping epoch makes every outstanding token fail active. Running
        // futures then return empty, Swing callbacks skip their work, and requireTarget throws.
        enabled = false;
        ++epoch;
    }

    @Override
    public void shutdown() {
        disable();
    }

    /**
     * True only while the plugin is enabled and no enable or disable has happened since this token
     * was issued.
     */
    private boolean active(long token) {
        return enabled && epoch == token;
    }

    private void start(long token) {
        start(token, false);
    }

    /**
     * Runs on the Swing thread. It checks the document, model and atlas support, then either runs
     * the composed preset dialog inline or builds pendingImport, whose result is posted back to
     * the Swing thread for commit. busyEpoch blocks re-entry with the same token. Each early
     * return and the final catch release it, and the asynchronous path releases in its Swing
     * callback.
     */
    private void start(long token, boolean fromPreset) {
        if (!active(token) || busyEpoch == token) {
            return;
        }
        busyEpoch = token;
        try {
            // A missing active document is reported as a localized error through the catch at the
            // end of this method.
            DocumentSnapshot document = context.cubism()
                .activeDocument()
                .orElseThrow(
                    () -> new LocalizedIllegalStateException(
                        "error.no-active-document",
                        "请先打开一个模型工程"
                    )
                );
            CubismModel target = context.cubism().model().active();
            // The return value is discarded; only a failure thrown for the canvas size matters
            // here.
            SurfacePlacementAuthoring.canvasForm(
                target.canvas().widthPixels(),
                target.canvas().heightPixels()
            );
            // Fails before any dialog when the model cannot append atlas pages, since every commit
            // path writes through an atlas plan.
            if (!target.textures().supportsAppendTextureAtlasPages()) {
                throw new LocalizedIllegalStateException(
                    "error.texture-atlas-unavailable",
                    "当前环境不支持纹理图集功能。"
                );
            }
            if (fromPreset && ui.composesPresetPreview()) {
                Optional<PreparedImport> confirmed =
                    preparePresetInteractively(token, target);
                // active is re-checked after the modal dialog closes, because the plugin may have
                // been disabled while it was open.
                if (confirmed.isEmpty() || !active(token)) {
                    release(token);
                    return;
                }
                // alreadyConfirmed is true because the composed dialog has already shown the
                // plan's description.
                commit(
                    token,
                    document.documentId(),
                    target,
                    confirmed.orElseThrow(),
                    true
                );
                release(token);
                return;
            }
            Optional<ModelPreset> preset = fromPreset
                ? ui.preset()
                : Optional.empty();
            if (
                fromPreset
                    && (preset.isEmpty() || !active(token))
            ) {
                release(token);
                return;
            }
            // Preset imports always use source material, index 0, without showing the appearance
            // dialog.
            int choice = fromPreset ? 0 : ui.appearance();
            // 2 is the dialog's cancel button, and a negative value comes from closing it.
            if (
                choice < 0 || choice == 2
                    || !active(token)
            ) {
                release(token);
                return;
            }
            SurfaceBaseColorPlan.Appearance appearance = choice == 0
                ? SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL
                : SurfaceBaseColorPlan.Appearance.FACE_COLORS;
            // Twelve hex characters from a random UUID make this import's parameter ids distinct.
            // The same suffix also names the file request.
            String suffix = UUID.randomUUID().toString().replace("-", "")
                .substring(0, 12);
            SurfaceImport.Request request = importRequest(suffix);
            CompletionStage<Optional<PreparedImport>> pendingImport;
            if (fromPreset) {
                ModelPreset selectedPreset = preset.orElseThrow();
                String presetName = text(
                    selectedPreset.labelKey(),
                    selectedPreset.fallbackLabel()
                );
                SurfaceImport.Request presetRequest = requestForFile(
                    request,
                    presetName + ".glb",
                    suffix
                );
                // Preset preparation runs on the common fork-join pool. The token is checked
                // before starting and passed as a cancel supplier, and checked exceptions are
                // wrapped in CompletionException.
                pendingImport = CompletableFuture.supplyAsync(
                    () -> {
                        if (!active(token)) {
                            return Optional.empty();
                        }
                        try {
                            return Optional.of(
                                new PreparedImport(
                                    null,
                                    null,
                                    null,
                                    null,
                                    NativeModelImport.preparePreset(
                                        selectedPreset,
                                        presetRequest,
                                        () -> !active(token)
                                    )
                                )
                            );
                        } catch (Exception failure) {
                            throw new CompletionException(failure);
                        }
                    }
                );
            } else {
                var files = context.userFiles();
                pendingImport = files.request(
                    new UserFileRequest(
                        "import-model-" + suffix,
                        text(
                            "file.chooser.title",
                            "选择 GLB、glTF、OBJ 或模型 ZIP"
                        ),
                        List.of("glb", "gltf", "obj", "zip"),
                        UserFileMode.READ,
                        UserFileLifetime.ONE_OPERATION
                    )
                ).thenCompose(selected -> {
                    // CANCELED gives a quiet empty result. Any other status that is not GRANTED
                    // becomes a localized failure that names the status.
                    if (
                        selected.status()
                            == UserFileRequestStatus.CANCELED
                    ) {
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    if (
                        selected.status()
                            != UserFileRequestStatus.GRANTED
                    ) {
                        throw new CompletionException(
                            new LocalizedIllegalStateException(
                                "error.file-select",
                                "无法选择文件：{0}",
                                selected.status()
                            )
                        );
                    }
                    // When the plugin was disabled while the chooser was open, the granted handle
                    // is closed before returning empty.
                    if (!active(token)) {
                        selected.handle().orElseThrow().close();
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    UserFileHandle handle = selected.handle().orElseThrow();
                    SurfaceImport.Request fileRequest = requestForFile(
                        request,
                        handle.displayName(),
                        suffix
                    );
                    CompletionStage<UserFileReadResult<byte[]>> pending;
                    // If starting the read throws, the handle is closed here, because the
                    // whenComplete that normally closes it is never attached.
                    try {
                        pending = files.readBytesBounded(
                            handle,
                            134217728
                        );
                    } catch (RuntimeException failure) {
                        handle.close();
                        throw failure;
                    }
                    // whenComplete closes the handle once the read finishes, whether it succeeded
                    // or failed, before the bytes are processed.
                    return pending
                        .whenComplete((value, error) -> handle.close())
                        .thenCompose(read -> {
                            if (!active(token)) {
                                return CompletableFuture.completedFuture(Optional.empty());
                            }
                            // The read is capped at 134217728 bytes (128 MiB), and a truncated
                            // result is rejected rather than parsed in part.
                            if (read.truncated()) {
                                throw new CompletionException(
                                    new LocalizedIllegalArgumentException(
                                        "error.character-file-too-large",
                                        "GLB 模型文件超过 128 MiB 限制。"
                                    )
                                );
                            }
                            byte[] bytes = read.value().orElseThrow(
                                () -> new LocalizedIllegalStateException(
                                    "error.file-read",
                                    "无法读取所选模型。"
                                )
                            );
                                    // A GLB that needs native import skips normalization and is
                                    // prepared on the common pool, with cancellation tied to the
                                    // token.
                                    if (needsNativeSourceImport(bytes)) {
                                        return CompletableFuture.supplyAsync(() -> {
                                            if (!active(token)) {
                                                return Optional.empty();
                                            }
                                            try {
                                                return Optional.<PreparedImport>of(new PreparedImport(
                                                    null, null, null, null,
                                                    NativeModelImport.prepare(bytes, fileRequest, appearance, () -> !active(token))
                                                ));
                                            } catch (Exception error) {
                                                throw new CompletionException(error);
                                            }
                                        });
                                    }
                                    // Other input goes through ModelInputFiles.normalize, which
                                    // receives the file service, the request id prefix, an active
                                    // check and localization. An empty result or a stale token
                                    // ends with an empty import.
                                    return ModelInputFiles.normalize(
                                        bytes,
                                        files,
                                        "import-model-" + suffix,
                                        () -> active(token),
                                        context.localization()
                                    ).thenApplyAsync(normalized -> {
                                        if (normalized.isEmpty() || !active(token)) {
                                            return Optional.empty();
                                        }
                                        try {
                                            byte[] source = normalized.orElseThrow();
                                            // prepare may still choose a native plan, and then
                                            // that plan's scene is reused. Otherwise a preview
                                            // scene is loaded from the normalized bytes with the
                                            // same cancellation check.
                                            PreparedImport plan = prepare(source, fileRequest, appearance);
                                            ViewerScene scene = plan.character() != null
                                                ? plan.character().materials().scene()
                                                : GlbViewerLoader.load(source, () -> !active(token));
                                            return Optional.<PreparedImport>of(new PreparedImport(
                                                plan.simple(), plan.layered(), plan.vertices(), plan.optimization(), plan.character(), scene
                                            ));
                                        } catch (Exception failure) {
                                            throw new CompletionException(failure);
                                        }
                                    });
                        });
                });
            }
            // Completion, success or failure, is handed to the Swing thread. A stale token returns
            // before release. That cannot block later imports, because start compares busyEpoch
            // only with its own newer token.
            pendingImport.whenComplete((prepared, failure) -> SwingUtilities.invokeLater(() -> {
                if (!active(token)) {
                    return;
                }
                try {
                    if (failure != null) {
                        // Failures are rewrapped so show always unwraps a CompletionException
                        // chain down to the real cause.
                        throw new CompletionException(failure);
                    }
                    // An empty Optional means cancellation somewhere along the chain, and it ends
                    // silently.
                    if (prepared.isPresent()) {
                        commit(
                            token,
                            document.documentId(),
                            target,
                            prepared.orElseThrow(),
                            false
                        );
                    }
                } catch (Exception error) {
                    show(error);
                } finally {
                    release(token);
                }
            }));
        } catch (Exception failure) {
            release(token);
            show(failure);
        }
    }

    /**
     * Builds the base request: camera values 512, 512 and 200 with an origin vertex, limits of
     * 180, a cap of 20,000,000 projected vertices, and a roll id. Because the roll id is always
     * present, requests built from this one take prepare's roll branches.
     */
    private SurfaceImport.Request importRequest(String suffix) {
        return new SurfaceImport.Request(
            text("model.default-name", "3D 模型"),
            new ParameterId("Param3DYaw" + suffix),
            new ParameterId("Param3DPitch" + suffix),
            new SurfaceProjection.Camera(
                512,
                512,
                200,
                new SurfaceProjection.Vertex(0, 0, 0)
            ),
            180,
            180,
            20_000_000,
            Optional.of(new ParameterId("Param3DRoll" + suffix)),
            ModelObjectNames.labels(this::text)
        );
    }

    /**
     * One suffix and base request are shared by every preset the user tries in the dialog, so all
     * candidates use the same parameter ids. The existing page count is read once for page
     * numbering.
     */
    private Optional<PreparedImport> preparePresetInteractively(
        long token,
        CubismModel target
    ) {
        String suffix = UUID.randomUUID().toString()
                    .replace("-", "")
                    .substring(0, 12);
                SurfaceImport.Request request = importRequest(suffix);
                int existingPages = target.textures().textureAtlases().size();
                return ui.composePresetImport(
            preset -> {
                // build is a Function, so cancellation and IOException are turned into
                // IllegalStateException for the dialog to handle.
                if (!active(token)) {
                    throw new IllegalStateException("import cancelled");
                }
                String presetName = text(
                    preset.labelKey(),
                    preset.fallbackLabel()
                );
                SurfaceImport.Request presetRequest = requestForFile(
                    request,
                    presetName + ".glb",
                    suffix
                );
                try {
                    return new PreparedImport(
                        null, null, null, null,
                        NativeModelImport.preparePreset(
                            preset, presetRequest, () -> !active(token)
                        )
                    );
                } catch (IOException failure) {
                    throw new IllegalStateException(
                        failure.getMessage(),
                        failure
                    );
                }
            },
            prepared -> ui.describePrepared(
                prepared,
                                atlasSummary(
                            target,
                            prepared,
                            preparedRequestName(prepared),
                            existingPages
                        )
                    )
                );
    }

    /**
     * Plans the atlas only to report its page count and size. New pages are numbered after the
     * existing ones, so 2 existing pages make the first new page number 3.
     */
    private AtlasSummary atlasSummary(
        CubismModel target,
        PreparedImport prepared,
        String requestName,
        int existingPages
    ) {
        IntFunction<String> pageNames = pageIndex -> format(
            "atlas.page-name",
            "{0} 图集 {1}",
            requestName,
            existingPages + pageIndex + 1
        );
        ModelTextureAtlasPlanner.PlannedAtlas plan = planAtlas(
            target,
            prepared,
            pageNames
        );
        return new AtlasSummary(
            plan.pageCount(),
            plan.pageWidth(),
            plan.pageHeight()
        );
    }

    /**
     * Takes the request name from whichever plan is set, in the same order as confirmImport. This
     * name labels the transaction, the atlas pages and the parameter group.
     */
    private static String preparedRequestName(PreparedImport prepared) {
        return prepared.character() != null
            ? prepared.character().geometry().request().name()
            : prepared.simple() != null
                ? prepared.simple().request.name()
                : prepared.vertices() != null
                    ? prepared.vertices().request().name()
                    : prepared.layered().surface().request.name();
    }

    /**
     * Vertex plans report 0 stages because their progress uses writing() rather than numbered
     * steps.
     */
    private static int stageCount(PreparedImport prepared) {
        if (prepared.character() != null) {
            return ImportProgress.characterStages();
        }
        if (prepared.simple() != null) {
            return SurfaceImport.Stage.values().length;
        }
        if (prepared.layered() != null) {
            return SurfaceWarpAuthoring.Stage.values().length;
        }
        return 0;
    }

    /**
     * Clears the flag only if this token still owns it, so a late callback from an older import
     * cannot free a newer one.
     */
    private void release(long token) {
        if (busyEpoch == token) {
            busyEpoch = 0;
        }
    }

    /**
     * Native plans delegate to NativeModelImport. The others add one layout item per material or
     * image, with ids prefixed mat-, layer-img- or vert-img-. commit uses those same ids as keys
     * of bindingsBySourceId, so the two naming schemes must stay in step.
     */
    static ModelTextureAtlasPlanner.PlannedAtlas planAtlas(
        CubismModel target,
        PreparedImport prepared,
        IntFunction<String> pageNameProvider
    ) {
        if (prepared.character() != null) {
            return NativeModelImport.planAtlas(
                prepared.character(),
                pageNameProvider
            );
        }
        ArrayList<TextureAtlasLayoutItem> items = new ArrayList<>();
        if (prepared.simple() != null) {
            List<SurfaceBaseColorPlan.Material> materials =
                prepared.simple().appearance.materials();
            for (int i = 0; i < materials.size(); i++) {
                SurfaceBaseColorPlan.Material m = materials.get(i);
                items.add(
                    new TextureAtlasLayoutItem("mat-" + i, m.width(), m.height())
                );
            }
        } else if (prepared.layered() != null) {
            SurfaceWarpImagePlan.Plan images =
                prepared.layered().surface().images;
            for (int i = 0; i < images.imageCount(); i++) {
                items.add(
                    new TextureAtlasLayoutItem(
                        "layer-img-" + i,
                        images.width,
                        images.height
                    )
                );
            }
        } else {
            SurfaceWarpImagePlan.Plan images = prepared.vertices().images();
            for (int i = 0; i < images.imageCount(); i++) {
                items.add(
                    new TextureAtlasLayoutItem(
                        "vert-img-" + i,
                        images.width,
                        images.height
                    )
                );
            }
        }
        return ModelTextureAtlasPlanner.plan(
            items,
            ModelTextureAtlasPlanner.Options.DEFAULT,
            pageNameProvider
        );
    }

    /**
     * Runs on the Swing thread. It checks the target, refines vertex plans against the live model,
     * plans the atlas, asks for confirmation, then writes everything in one authoring transaction
     * while a progress window is shown. The repeated requireTarget calls make a document switch or
     * disable at any step abort with error.target-switched.
     */
    private void commit(
        long token,
        String documentId,
        CubismModel target,
        PreparedImport prepared,
        boolean alreadyConfirmed
    ) {
        requireTarget(token, documentId, target);
        // Vertex plans are refined here rather than in prepare, because refinement needs the live
        // model's triangulation preview. The target is re-checked before and after each preview
        // call.
        if (prepared.vertices() != null) {
            prepared = finalizeEditableVertices(
                prepared,
                geometry -> {
                    requireTarget(token, documentId, target);
                    ArtMeshSourceTriangulation triangulation =
                        target.drawables().previewSourceTriangulation(geometry);
                    requireTarget(token, documentId, target);
                    return triangulation;
                }
            );
        }
        String requestName = preparedRequestName(prepared);
        // Read after refinement and before confirmation. Page names are fixed inside atlasPlan, so
        // this count decides the numbers the new pages get.
        int existingCount = target.textures().textureAtlases().size();
        IntFunction<String> pageNames = pageIdx -> format(
            "atlas.page-name",
            "{0} 图集 {1}",
            requestName,
            existingCount + pageIdx + 1
        );
        ModelTextureAtlasPlanner.PlannedAtlas atlasPlan =
            planAtlas(target, prepared, pageNames);
        AtlasSummary atlasSummary = new AtlasSummary(
            atlasPlan.pageCount(),
            atlasPlan.pageWidth(),
            atlasPlan.pageHeight()
        );
        // The confirmation and the transaction use the same atlasPlan, so the summary the user
        // approved is what gets written.
        boolean confirmed = alreadyConfirmed
            || ui.confirmImport(prepared, atlasSummary);
        if (!confirmed) {
            return;
        }
        requireTarget(token, documentId, target);
        Supplier<CubismModel> current = () -> {
            requireTarget(token, documentId, target);
            return target;
        };
        AuthoringTransactionService transactions = context.cubism()
            .authoringTransactions();
        PreparedImport finalPrepared = prepared;
        // stageCount tells the progress window how many steps to expect. The step and mesh
        // formatters receive {current, total} pairs.
        ImportProgress progress = new ImportProgress(
            text("progress.title", "正在导入 3D 模型"),
            text("progress.preparing", "正在准备…"),
            step -> format(
                "progress.step",
                "正在写入模型（{0}/{1}）",
                step[0],
                step[1]
            ),
            mesh -> format(
                "progress.mesh",
                "正在创建网格（{0}/{1}）",
                mesh[0],
                mesh[1]
            ),
            text("progress.writing", "正在写入模型…"),
            stageCount(prepared)
        );
        progress.show();
        AuthoringTransactionResult<Void> result;
        try {
            result = transactions.execute(
                AuthoringTransactionOptions.of("Import 3D " + requestName),
                () -> {
                    requireTarget(token, documentId, target);
                    // Any canvas other than 1024×1024 triggers fitting. The deformer ids present
                    // before the import are collected first and later passed to fitCanvas with the
                    // new mesh ids.
                    boolean fitCanvas =
                        target.canvas().widthPixels() != 1024f
                        || target.canvas().heightPixels() != 1024f;
                    Set<DeformerId> existingDeformers = fitCanvas
                        ? SurfacePlacementAuthoring.deformerIds(target)
                        : Set.of();
                    // Native plans do all their writing, including atlas pages, inside
                    // NativeModelImport.assemble. They return before the parameter grouping and
                    // atlas steps below.
                    if (finalPrepared.character() != null) {
                        NativeCharacterAuthoring.Created created =
                            NativeModelImport.assemble(
                                target,
                                finalPrepared.character(),
                                atlasPlan,
                                stage -> {
                                    context.logger().info(
                                        "Native import stage: " + stage
                                    );
                                    progress.stage(stage);
                                },
                                transactions::batchStoredSourceWrites,
                                progress::meshCreated
                            );
                        if (fitCanvas) {
                            SurfacePlacementAuthoring.fitCanvas(
                                target,
                                existingDeformers,
                                created.meshIds(),
                                finalPrepared.character().geometry()
                                    .request()
                                    .placementName()
                            );
                        }
                        requireTarget(token, documentId, target);
                        return null;
                    }
                    // Snapshot of the parameter ids before writing. Every parameter missing from
                    // it afterwards is moved into the new group.
                    Set<ParameterId> existingParameters = target.parameters()
                        .all()
                        .stream()
                        .map(p -> p.id())
                        .collect(Collectors.toSet());
                    ArrayList<ArtMeshId> meshIds = new ArrayList<>();
                    // Keyed by the planner's item ids. putIfAbsent keeps the first binding for a
                    // material or image shared by several meshes, while meshImageBindings records
                    // every mesh.
                    LinkedHashMap<String, ModelImageBinding> bindingsBySourceId = new LinkedHashMap<>();
                    LinkedHashMap<ArtMeshId, ModelImageBinding> meshImageBindings = new LinkedHashMap<>();
                    if (finalPrepared.simple() != null) {
                        SurfaceImport.Imported imported = SurfaceImport.assemble(
                            target,
                            finalPrepared.simple(),
                            stage -> progress.step(
                                stage.ordinal(),
                                SurfaceImport.Stage.values().length
                            )
                        );
                        for (
                            SurfaceImportGeometry.BoundPatch patch :
                            imported.geometry().patches()
                        ) {
                            meshIds.add(patch.meshId());
                        }
                        List<SurfaceBaseColorPlan.PatchMaterial> patches =
                            finalPrepared.simple().appearance.patches();
                        List<SurfaceBaseColorPlan.Material> materials =
                            finalPrepared.simple().appearance.materials();
                        for (int i = 0; i < patches.size(); i++) {
                            SurfaceBaseColorPlan.Material mat =
                                patches.get(i).material();
                            // indexOf finds the material's position in the list planAtlas used,
                            // giving the same mat-i id. Example: patches using materials A, B, A
                            // give mat-0, mat-1, mat-0, and the third binding is recorded only in
                            // meshImageBindings.
                            int materialIndex = materials.indexOf(mat);
                            // imported.materials() and imported.geometry().patches() are indexed
                            // in step with the patch list.
                            SurfaceImportAppearance.BoundMaterial bound =
                                imported.materials().get(i);
                            bindingsBySourceId.putIfAbsent(
                                "mat-" + materialIndex,
                                bound.binding()
                            );
                            meshImageBindings.put(
                                imported.geometry().patches().get(i).meshId(),
                                bound.binding()
                            );
                        }
                    } else if (finalPrepared.vertices() != null) {
                        progress.writing();
                        SurfaceVertexAuthoring.Created created =
                            SurfaceVertexAuthoring.assemble(
                                target,
                                finalPrepared.vertices()
                            );
                        meshIds.addAll(created.meshes());
                        SurfaceWarpImagePlan.Plan images =
                            finalPrepared.vertices().images();
                        for (
                            int m = 0;
                            m < created.meshes().size();
                            m++
                        ) {
                            // meshImages maps a mesh index to its image index, so meshes sharing
                            // an image resolve to one vert-img id.
                            int imageIndex = images.meshImages.get(m);
                            ModelImageBinding binding =
                                created.images().get(m);
                            ArtMeshId meshId = created.meshes().get(m);
                            bindingsBySourceId.putIfAbsent(
                                "vert-img-" + imageIndex,
                                binding
                            );
                            meshImageBindings.put(meshId, binding);
                        }
                    } else {
                        SurfaceWarpAuthoring.Created created =
                            SurfaceWarpLayerAuthoring.assemble(
                                target,
                                finalPrepared.layered(),
                                stage -> progress.step(
                                    stage.ordinal(),
                                    SurfaceWarpAuthoring.Stage.values().length
                                )
                            );
                        meshIds.addAll(created.meshIds());
                        SurfaceWarpImagePlan.Plan images =
                            finalPrepared.layered().surface().images;
                        for (
                            int m = 0;
                            m < created.meshIds().size();
                            m++
                        ) {
                            int imageIndex = images.meshImages.get(m);
                            ModelImageBinding binding =
                                created.imageBindings().get(m);
                            ArtMeshId meshId = created.meshIds().get(m);
                            bindingsBySourceId.putIfAbsent(
                                "layer-img-" + imageIndex,
                                binding
                            );
                            meshImageBindings.put(meshId, binding);
                        }
                    }
                    // Re-checked after assembly, which may take long, before fitting and atlas
                    // writes touch the model.
                    requireTarget(token, documentId, target);
                    if (fitCanvas) {
                        SurfacePlacementAuthoring.fitCanvas(
                            target,
                            existingDeformers,
                            meshIds,
                            finalPrepared.simple() != null
                                ? finalPrepared.simple().request.placementName()
                                : finalPrepared.vertices() != null
                                    ? finalPrepared.vertices().request().placementName()
                                    : finalPrepared.layered()
                                        .surface()
                                        .request
                                        .placementName()
                        );
                    }
                    // Packs the bound images into the planned atlas pages after fitting and before
                    // parameter grouping, using the plan that was confirmed.
                    ModelTextureAtlasAuthoring.apply(
                        target,
                        meshIds,
                        bindingsBySourceId,
                        meshImageBindings,
                        atlasPlan
                    );
                    // The group is named after the request name. Any parameter that did not exist
                    // before the transaction is moved into it.
                    ParameterGroup group = target
                        .parameterGroups()
                        .addGroup(requestName);
                    for (Parameter parameter : target.parameters().all()) {
                        if (
                            !existingParameters.contains(parameter.id())
                        ) {
                            target.parameterGroups().moveParameter(
                                parameter.id(),
                                group.id()
                            );
                        }
                    }
                    return null;
                }
            );
        } finally {
            // The progress window closes even when the transaction throws.
            progress.close();
        }
        // A non-committed outcome becomes a localized error naming the outcome, followed by the
        // diagnostic id in full-width parentheses when one exists.
        if (result.outcome() != AuthoringTransactionOutcome.COMMITTED) {
            String diag = result
                .diagnosticId()
                .map(id -> "（" + id + "）")
                .orElse("");
            throw new LocalizedIllegalStateException(
                "error.transaction-uncommitted",
                "导入未完成：{0}{1}",
                result.outcome(),
                diag
            );
        }
        // Simple plans, and layered plans without a roll id, get the yaw/pitch success text.
        // Native, vertex and roll-bearing layered plans get the three-axis rotation text.
        ui.message(
            prepared.character() == null
                && prepared.vertices() == null
                && (
                    prepared.layered() == null
                        || !prepared.layered()
                            .surface()
                            .request
                            .roll()
                            .isPresent()
                )
                ? text(
                    "success.yaw-pitch",
                    "导入完成。"
                        + "拖动新增的 Yaw / Pitch 参数即可旋转。"
                )
                : text(
                    "success.xyz-rotation",
                    "导入完成。"
                        + "拖动新增的 X / Y / Z 旋转参数（各 \u00b1180°）即可旋转一整圈。\n"
                        + "整体移动或缩放时，"
                        + "请选择“整体定位”变形器。"
                ),
            false
        );
    }

    /**
     * Refines the vertex plan's topology using the given triangulation preview. It then
     * re-prepares the plan with an interpolation allowance of 5.0 minus the geometry error,
     * keeping the total at 5 px. Example: a geometry error of 1.8 px leaves 3.2 px, and without an
     * optimization summary the full 5.0 is allowed. The combined bound is recomputed, and the
     * preview scene is carried over.
     */
    static PreparedImport finalizeEditableVertices(
        PreparedImport prepared,
        Function<ArtMeshGeometry, ArtMeshSourceTriangulation> preview
    ) {
        SurfaceVertexAuthoring.Prepared p = Objects.requireNonNull(
            prepared.vertices(),
            "direct vertex plan required"
        );
        SurfaceWarpImagePlan.EditableTopologyVertex refined =
            SurfaceWarpImagePlan.refineEditableVertex(
                p.geometry(),
                p.images(),
                new SurfaceEditableTopologyPlan.Limits(1001, 8192, 100_000),
                preview
            );
        double geometryError = prepared.optimization() == null
            ? 0.0
            : prepared.optimization().geometryErrorPixels();
        SurfaceVertexAuthoring.Prepared vertices =
            SurfaceVertexAuthoring.prepareGeometry(
                p.request(),
                refined.geometry(),
                refined.images(),
                5.0 - geometryError
            );
        OptimizationSummary optimization =
            prepared.optimization() == null
                ? null
                : new OptimizationSummary(
                    prepared.optimization().sourceTriangles(),
                    prepared.optimization().outputTriangles(),
                    geometryError,
                    geometryError
                        + vertices.interpolationErrorBoundPixels()
                );
        return new PreparedImport(
            null,
            null,
            vertices,
            optimization,
            null,
            prepared.previewScene()
        );
    }

    /**
     * Throws unless the token is current, the active document has the same id, and the active
     * model has the same id as target. An absent active document counts as switched.
     */
    private void requireTarget(
        long token,
        String documentId,
        CubismModel target
    ) {
        if (
            !active(token)
                || !context.cubism()
                    .activeDocument()
                    .map(d -> d.documentId().equals(documentId))
                    .orElse(false)
                || !context.cubism()
                    .model()
                    .active()
                    .id()
                    .equals(target.id())
        ) {
            throw new LocalizedIllegalStateException(
                "error.target-switched",
                "目标文档已切换，请重新发起导入。"
            );
        }
        target.canvas();
    }

    private void show(Throwable failure) {
        // Unwraps nested CompletionExceptions until it reaches one without a cause or a cause of
        // another type.
        for (
            ;
            failure.getCause() != null
                && failure instanceof CompletionException;
            failure = failure.getCause()
        ) {
            // unwrap completion exceptions
        }
        context.logger().warn("3D import failed: " + failure);
        String userMessage;
        // Localized carriers are translated through their key. They are formatted only when they
        // have arguments, with the carrier's own message as the fallback.
        if (failure instanceof LocalizedMessageCarrier carrier) {
            userMessage = carrier.messageArgs().length == 0
                ? text(carrier.messageKey(), carrier.getMessage())
                : format(
                    carrier.messageKey(),
                    carrier.getMessage(),
                    carrier.messageArgs()
                );
        } else {
            String raw = failure.getMessage();
            // Raw messages are shown as they are, unless they are null, blank or contain Han
            // characters. Those cases get the generic localized text instead.
            if (raw == null || raw.isBlank() || containsCjk(raw)) {
                userMessage = text(
                    "error.generic-failure",
                    "3D 模型导入失败，请检查文件或重试。"
                );
            } else {
                userMessage = raw;
            }
        }
        ui.message(userMessage, true);
    }

    /**
     * Tests each char for the Han script. Characters outside the basic plane arrive as surrogate
     * halves and do not match.
     */
    private static boolean containsCjk(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) return true;
        }
        return false;
    }

    /**
     * Default Ui built on JOptionPane dialogs. previewScene is set only for the duration of
     * confirmImport, so confirmDialog can add a 3D preview. Confirm calls made outside it show
     * text only.
     */
    private static final class SwingUi implements Ui {
        private final Supplier<PluginLocalization> i18nSupplier;
        private final Consumer<Throwable> log;
        private ViewerScene previewScene;

        SwingUi(
            Supplier<PluginLocalization> i18nSupplier,
            Consumer<Throwable> log
        ) {
            this.i18nSupplier = Objects.requireNonNull(i18nSupplier);
            this.log = Objects.requireNonNull(log);
        }

        @Override
        public boolean confirmImport(PreparedImport prepared, AtlasSummary atlas) {
            // The scene is cleared in finally, so a later dialog never reuses the previous
            // import's preview.
            previewScene = prepared.previewScene();
            try {
                return Ui.super.confirmImport(prepared, atlas);
            } finally {
                previewScene = null;
            }
        }

        /**
         * Without a scene it shows a plain OK/Cancel dialog. With one it shows a preview panel
         * above a centred, read-only description. The panel is closed by try-with-resources once
         * the dialog returns.
         */
        private boolean confirmDialog(String message) {
            if (previewScene == null) {
                return JOptionPane.showConfirmDialog(
                    null,
                    message,
                    text("dialog.confirm.title", "确认导入"),
                    JOptionPane.OK_CANCEL_OPTION
                ) == JOptionPane.OK_OPTION;
            }
            try (ModelPreviewPanel preview = new ModelPreviewPanel(
                previewScene,
                key -> text(key, key),
                log
            )) {
                var content = new JPanel(new BorderLayout(0, 12));
                JTextPane description = new JTextPane();
                description.setEditable(false);
                description.setFocusable(false);
                description.setOpaque(false);
                description.setBorder(null);
                description.setFont(UIManager.getFont("Label.font"));
                description.setText(message);
                var alignment = new SimpleAttributeSet();
                StyleConstants.setAlignment(
                    alignment,
                    StyleConstants.ALIGN_CENTER
                );
                description.getStyledDocument().setParagraphAttributes(
                    0,
                    message.length(),
                    alignment,
                    false
                );
                // The width is 32 widths of 'm'. Setting a very tall size first lets the text pane
                // wrap at that width, so the preferred height read next covers all lines.
                int width = description.getFontMetrics(description.getFont())
                    .charWidth('m') * 32;
                description.setSize(width, Short.MAX_VALUE);
                description.setPreferredSize(new Dimension(
                    width,
                    description.getPreferredSize().height
                ));
                content.add(preview, BorderLayout.CENTER);
                content.add(description, BorderLayout.SOUTH);
                return JOptionPane.showConfirmDialog(
                    null,
                    content,
                    text("dialog.confirm.title", "确认导入"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE
                ) == JOptionPane.OK_OPTION;
            }
        }

        /**
         * Same fallback rules as the plugin's text, but localization comes from the supplier,
         * which may return null before init has stored a context.
         */
        private String text(String key, String fallback) {
            var loc = i18nSupplier.get();
            if (loc == null) {
                return fallback;
            }
            try {
                String val = loc.text(key);
                return key.equals(val) ? fallback : val;
            } catch (Exception ignored) {
                return fallback;
            }
        }

        private String format(String key, String fallback, Object... args) {
            var loc = i18nSupplier.get();
            if (loc == null) {
                return MessageFormat.format(fallback, args);
            }
            try {
                String pattern = loc.text(key);
                if (key.equals(pattern)) {
                    return MessageFormat.format(fallback, args);
                }
                return loc.format(key, args);
            } catch (Exception ignored) {
                return MessageFormat.format(fallback, args);
            }
        }

        @Override
        public String describePrepared(
            PreparedImport prepared,
            AtlasSummary atlas
        ) {
            // Only native character plans get a detailed description. Every other plan gets a
            // short ready message.
            return prepared.character() == null
                ? text("dialog.preset.prepared", "准备完成。")
                : describeCharacter(prepared.character(), atlas);
        }

        @Override
        public boolean confirmCharacter(
            NativeModelImport.Prepared p,
            AtlasSummary atlas
        ) {
            return confirmDialog(describeCharacter(p, atlas));
        }

        private String describeCharacter(
            NativeModelImport.Prepared p,
            AtlasSummary atlas
        ) {
            NativeCharacterPlan.Plan geometry = p.geometry();
            String atlasInfo = format(
                "dialog.confirm.atlas-info",
                "纹理图集：将创建 {0} 张 {1}×{2} 图集。",
                atlas.pageCount(),
                atlas.width(),
                atlas.height()
            );
            // Counts distinct parts among visible meshes, using the body part or, when it is
            // blank, the appearance group. Example: visible meshes with parts arm, arm and a blank
            // part in group hair count as 2.
            long partCount = p.materials().scene().meshes().stream()
                .filter(m -> m.visible())
                .map(m -> m.bodyPart().isBlank() ? m.appearanceGroup() : m.bodyPart())
                .distinct()
                .count();
            String sourceControls = format(
                "dialog.confirm.character-controls",
                "源形态与显隐：{0} 个融合参数；{1} 个源部位。",
                p.controls().controls().size(),
                partCount
            );
            // Placeholder {3} carries the atlas line and the source-control line joined by a
            // newline.
            return format(
                "dialog.confirm.character",
                "将创建 {0} 个原生网格，保留 {1} 个三角形。\n"
                    + "X / Y 参数各 {2} 个绑定点，Z 参数支持整圈旋转。\n"
                    + "遮挡采用分组排序，复杂交叠可能有偏差。\n"
                    + "{3}\n"
                    + "可用一次撤销撤回本次导入。继续？",
                geometry.partitions().size(),
                geometry.totalTriangles(),
                geometry.keys().size(),
                atlasInfo + "\n" + sourceControls
            );
        }

        @Override
        public boolean composesPresetPreview() {
            return true;
        }

        @Override
        public Optional<PreparedImport> composePresetImport(
            Function<ModelPreset, PreparedImport> build,
            Function<PreparedImport, String> describe
        ) {
            // The first preset is preselected. The dialog calls build and describe as the user
            // picks, and is closed by try-with-resources.
            ModelPreset[] presets = ModelPreset.values();
            try (PresetImportDialog dialog = new PresetImportDialog(
                owner(),
                List.of(presets),
                presets[0],
                build::apply,
                describe::apply,
                key -> text(key, key),
                log
            )) {
                return dialog.show();
            }
        }

        /**
         * Prefers a showing frame whose title contains the host editor's window title. Otherwise
         * it uses the active window, which may be null.
         */
        private static Window owner() {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()
                    && frame.getTitle().contains("Live2D Cubism Editor")) {
                    return frame;
                }
            }
            return KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .getActiveWindow();
        }

        /**
         * Maps the selected label back to a preset by position. If two presets share a label, the
         * first one wins, and closing the dialog returns empty.
         */
        @Override
        public Optional<ModelPreset> preset() {
            ModelPreset[] presets = ModelPreset.values();
            String[] labels = Arrays
                .stream(presets)
                .map(preset -> text(
                    preset.labelKey(),
                    preset.fallbackLabel()
                ))
                .toArray(String[]::new);
            Object selected = JOptionPane.showInputDialog(
                null,
                text(
                    "dialog.preset.message",
                    "选择基础形状。导入后可替换模型图像来更换贴图；"
                        + "请保持图像尺寸和 UV 布局。"
                ),
                text(
                    "action.preset.label",
                    "从预设导入…"
                ),
                JOptionPane.QUESTION_MESSAGE,
                null,
                labels,
                labels[0]
            );
            if (selected == null) {
                return Optional.empty();
            }
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].equals(selected)) {
                    return Optional.of(presets[i]);
                }
            }
            return Optional.empty();
        }

        @Override
        public int appearance() {
            Object[] choices = {
                text("dialog.appearance.option.source-material", "保留原材质"),
                text("dialog.appearance.option.face-colors", "按面区分颜色"),
                text("dialog.appearance.option.cancel", "取消")
            };
            // Returns the clicked index, or -1 when the dialog is closed, which start treats as
            // cancel.
            return JOptionPane.showOptionDialog(
                null,
                text(
                    "dialog.appearance.message",
                    "支持不透明静态 GLB、glTF、OBJ 与模型 ZIP。\n"
                        + "选择单独模型后，可按提示补选引用的材质、buffer "
                        + "和 PNG/JPEG 贴图；也可一起打包为 ZIP。\n"
                        + "仅还原基础颜色；凹凸、光照与透明材质暂不支持。\n"
                        + "两种颜色方式均支持 X / Y / Z 各 ±180° 整圈旋转。\n"
                        + "颜色方式："
                ),
                text("dialog.appearance.title", "导入 3D 模型"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                choices,
                choices[0]
            );
        }

        @Override
        public boolean confirm(SurfaceImport.Prepared p) {
            return confirm(p, null);
        }

        @Override
        public boolean confirm(SurfaceImport.Prepared p, AtlasSummary atlas) {
            // The form count is faces times keys; for example, 6 patches with 25 keys report 150
            // forms.
            int faces = p.geometry.patches().size();
            int keys = p.geometry.keys().size();
            String atlasInfo = atlas != null
                ? format(
                    "dialog.confirm.atlas-info",
                    "纹理图集：将创建 {0} 张 {1}×{2} 图集。",
                    atlas.pageCount(),
                    atlas.width(),
                    atlas.height()
                )
                : "";
            return confirmDialog(format(
                "dialog.confirm.simple",
                "将创建 {0} 个网格，共 {1} 个形态。\n"
                    + "水平 / 垂直参数绑定点：{2} / {3}。\n"
                    + "{4}\n"
                    + "可用一次撤销撤回本次导入。继续？",
                faces,
                faces * keys,
                p.geometry.grid().yawKeys().size(),
                p.geometry.grid().pitchKeys().size(),
                atlasInfo
            ));
        }

        @Override
        public boolean confirmLayers(SurfaceWarpLayerAuthoring.Prepared layered) {
            return confirmLayers(layered, null);
        }

        @Override
        public boolean confirmLayers(
            SurfaceWarpLayerAuthoring.Prepared layered,
            AtlasSummary atlas
        ) {
            SurfaceWarpAuthoring.Prepared p = layered.surface();
            int meshes = p.geometry.meshes().size();
            String rollNote = p.request.roll().isPresent()
                ? text(
                    "dialog.confirm.layers.roll-note",
                    " Z 旋转：5 点，三轴各 ±180°。"
                )
                : "";
            String atlasInfo = atlas != null
                ? format(
                    "dialog.confirm.atlas-info",
                    "纹理图集：将创建 {0} 张 {1}×{2} 图集。",
                    atlas.pageCount(),
                    atlas.width(),
                    atlas.height()
                )
                : "";
            // The deformer count shown is 3 with a roll id and 2 without. The layer-order key
            // counts come from the layered plan, not the surface.
            return confirmDialog(format(
                "dialog.confirm.layers",
                "将创建 {0} 个曲面网格和 {1} 个变形器，保留源模型几何与贴图。\n"
                    + "水平 / 垂直参数绑定点：{2} / {3}。{4}\n"
                    + "遮挡层序采样点：{5} / {6}。\n"
                    + "{7}\n"
                    + "复杂交叠在旋转时仍可能有偏差。"
                    + "可用一次撤销撤回本次导入。继续？",
                meshes,
                p.request.roll().isPresent() ? 3 : 2,
                p.yawKeys.size(),
                p.pitchKeys.size(),
                rollNote,
                layered.layerYawKeys().size(),
                layered.layerPitchKeys().size(),
                atlasInfo
            ));
        }

        @Override
        public boolean confirmVertices(SurfaceVertexAuthoring.Prepared p) {
            return confirmVertices(
                p,
                (OptimizationSummary) null,
                null
            );
        }

        @Override
        public boolean confirmVertices(
            SurfaceVertexAuthoring.Prepared p,
            AtlasSummary atlas
        ) {
            return confirmVertices(
                p,
                (OptimizationSummary) null,
                atlas
            );
        }

        @Override
        public boolean confirmVertices(
            SurfaceVertexAuthoring.Prepared p,
            OptimizationSummary optimization
        ) {
            return confirmVertices(p, optimization, null);
        }

        @Override
        public boolean confirmVertices(
            SurfaceVertexAuthoring.Prepared p,
            OptimizationSummary optimization,
            AtlasSummary atlas
        ) {
            String atlasInfo = atlas != null
                ? format(
                    "dialog.confirm.atlas-info",
                    "纹理图集：将创建 {0} 张 {1}×{2} 图集。",
                    atlas.pageCount(),
                    atlas.width(),
                    atlas.height()
                )
                : "";
            if (optimization == null) {
                int meshes = p.geometry().meshes().size();
                long triangles = p.geometry().meshes().stream()
                    .mapToLong(m -> m.triangles().size())
                    .sum();
                return confirmDialog(format(
                    "dialog.confirm.vertices",
                    "将创建 {0} 个曲面网格，保留原始 {1} 个三角形、UV 和贴图。\n"
                        + "{2}\n"
                        + "X / Y 各 9 个绑定点，使用椭圆插值；"
                        + "Z 旋转：5 点，三轴各 ±180°。\n"
                        + "遮挡采用分组近似，复杂交叠仍可能有少量偏差。\n"
                        + "可用一次撤销撤回本次导入。"
                        + "整体移动或缩放时选择“整体定位”变形器。继续？",
                    meshes,
                    triangles,
                    atlasInfo
                ));
            }
            // Formatted with Locale.ROOT so the bound always uses a dot, for example 4.70. In the
            // pattern the atlas line {4} appears before the bound {3}.
            String bound = String.format(
                Locale.ROOT,
                "%.2f",
                optimization.combinedErrorBoundPixels()
            );
            return confirmDialog(format(
                "dialog.confirm.vertices-optimized",
                "将创建 {0} 个曲面网格。\n"
                    + "源模型 {1} 面 → 导入 {2} 面，保留材质边界和 UV 接缝。\n"
                    + "{4}\n"
                    + "曲面几何与参数插值的合计偏差上界：{3} 像素（不含遮挡分组近似）。\n"
                    + "X / Y 各 9 点椭圆插值；Z 5 点；三轴各 ±180°。\n"
                    + "整体移动或缩放时选择“整体定位”变形器。可用一次撤销撤回本次导入。继续？",
                p.geometry().meshes().size(),
                optimization.sourceTriangles(),
                optimization.outputTriangles(),
                bound,
                atlasInfo
            ));
        }

        @Override
        public void message(String text, boolean error) {
            // The error flag picks both the dialog title and the message icon.
            JOptionPane.showMessageDialog(
                null,
                text,
                error
                    ? text(
                        "dialog.message.error.title",
                        "无法导入 3D 模型"
                    )
                    : text(
                        "dialog.message.info.title",
                        "3D 模型"
                    ),
                error
                    ? JOptionPane.ERROR_MESSAGE
                    : JOptionPane.INFORMATION_MESSAGE
            );
        }
    }
}
