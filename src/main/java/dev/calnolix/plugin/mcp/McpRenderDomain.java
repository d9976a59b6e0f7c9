/*
 * Exposes two read-only tools over the active Cubism model. One reports a binding state and the
 * live parameter pose, and the other renders that pose to a cropped, hashed PNG. context() builds
 * the binding from document, model, history and pose identity. capture makes the caller echo it
 * back as expectedState, renders, rebuilds it, and drops the image if anything moved. Every
 * RuntimeException is turned into an error envelope whose code depends on the exception type, and
 * both tools are registered with UI-thread affinity.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.ModelSnapshot;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismRenderedPixels;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class McpRenderDomain {
    /**
     * Tool names; the stale-state message in requireExpected spells the state tool's name as a
     * literal, so renaming here leaves that text behind.
     */
    static final String STATE = "calnolix.render.state";
    static final String CAPTURE = "calnolix.render.capture";

    /**
     * Per-side limit for render width and height, also used to bound crop coordinates to 0..1023.
     */
    static final int MAX_DIMENSION = 1024;
    /**
     * Equal to 1024 * 1024, so any two in-range dimensions pass the pixel check in capture today;
     * that check only starts rejecting requests if either constant changes.
     */
    static final int MAX_PIXELS = 1_048_576;
    /**
     * 3 MiB, 3,145,728 bytes, checked against the encoded PNG after compression rather than
     * predicted beforehand.
     */
    static final int MAX_PNG_BYTES = 3 * 1024 * 1024;

    /**
     * Shared by the runtime check in context() and the maxItems of parametersSchema.
     */
    private static final int MAX_PARAMETERS = 2048;

    private final CubismFacade cubism;
    private final McpExecutionBridge execution;

    McpRenderDomain(CubismFacade cubism, McpExecutionBridge execution) {
        this.cubism = Objects.requireNonNull(cubism, "cubism");
        this.execution = Objects.requireNonNull(execution, "execution");
    }

    McpToolCatalog tools() {
        // Both operations advertise the same sorted version list.
        List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        McpVersionSupport support = McpVersionSupport.exact("cubism.editor-model.render.read", versions, List.of(
                McpVersionSupport.OperationSupport.available("state", McpOperationEffect.READ, false,
                        McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                        "Document/history/live-pose discovery; does not probe the GPU renderer."),
                McpVersionSupport.OperationSupport.available("capture", McpOperationEffect.READ, false,
                        McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                        "SDK native renderPixels; exact Runtime authorization and GPU readiness checked on invocation. No fallback.")
        ));
        return McpToolCatalog.of(List.of(
                McpRegisteredTool.typed(definition(STATE, "Read current render state", McpSchemas.object(Map.of()),
                                stateSchema()), McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                        support, execution, this::state),
                McpRegisteredTool.typed(definition(CAPTURE, "Render the current model pose", captureInputSchema(),
                                captureSchema()), McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                        support, execution, this::capture)
        ));
    }

    /**
     * Takes no arguments and returns the binding the caller must later pass to capture, plus the
     * limits needed to size a request.
     */
    private Map<String, Object> state(Map<String, Object> arguments) {
        try {
            if (!arguments.isEmpty()) throw new IllegalArgumentException("state accepts no arguments");
            Context context = context();
            return envelope(Map.of("ok", true, "state", context.state(), "parameters",
                    context.parameters(), "maxDimension", MAX_DIMENSION, "maxPixels", MAX_PIXELS,
                    "maxPngBytes", MAX_PNG_BYTES), null);
        } catch (RuntimeException failure) {
            // Validation failures and model failures alike come back as an error envelope rather
            // than propagating.
            return failure(failure);
        }
    }

    /**
     * Validates every argument before touching the model, then renders between two state reads so
     * the returned pose provably matches the image.
     */
    Map<String, Object> capture(Map<String, Object> arguments) {
        try {
            Set<String> required = Set.of("expectedState", "width", "height");
            HashSet<String> allowed = new HashSet<>(required);
            allowed.add("crop");
            // Rejects both a missing required key and any extra key; for example {expectedState,
            // width, height, scale} fails because scale is not in the allowed set.
            if (!arguments.keySet().containsAll(required) || !allowed.containsAll(arguments.keySet())) {
                throw new IllegalArgumentException("capture requires expectedState, width, height and optional pixel crop only");
            }
            int width = dimension(arguments.get("width"));
            int height = dimension(arguments.get("height"));
            // The long cast keeps the product from overflowing int if the limits are ever raised.
            if ((long) width * height > MAX_PIXELS) {
                throw new IllegalArgumentException("render pixel budget exceeded");
            }
            // Without crop, the rectangle is the whole raster, so the output size equals the
            // render size.
            Crop crop = arguments.containsKey("crop")
                    ? crop(arguments.get("crop"), width, height)
                    : new Crop(0, 0, width, height);
            Context before = context();
            // Fails with STALE_STATE before rendering if the caller's snapshot is out of date, so
            // no render work is spent on a stale request.
            requireExpected(arguments.get("expectedState"), before.state());
            CubismRenderedPixels pixels = before.model().renderPixels(width, height);
            // The offset arithmetic in setRGB below assumes the raster is exactly width by height,
            // so a mismatch is rejected instead of read out of step.
            if (pixels.width() != width || pixels.height() != height) {
                throw new IllegalStateException("Native renderer returned incorrect dimensions");
            }
            // A second snapshot after rendering catches edits, undo or pose changes that happened
            // while the renderer ran.
            Context after = context();
            if (!before.state().equals(after.state())) {
                throw new StaleState("Document, history or parameter pose changed during capture; image discarded");
            }
            BufferedImage raster = new BufferedImage(crop.width(), crop.height(), BufferedImage.TYPE_INT_ARGB);
            // Reads argb as rows of width values starting at crop.y * width + crop.x; for a 100x80
            // render with crop x=10, y=5 the first pixel read is index 510 and each row advances
            // by 100.
            raster.setRGB(0, 0, crop.width(), crop.height(), pixels.argb(), crop.y() * width + crop.x(), width);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            try {
                // ImageIO.write returns false when no PNG writer is registered; that case becomes
                // an IOException so it reports ENCODING_FAILED.
                if (!ImageIO.write(raster, "png", encoded)) throw new IOException("PNG encoder unavailable");
            } finally {
                raster.flush();
            }
            byte[] png = encoded.toByteArray();
            // The whole render and encode have already run when this fires; the caller must shrink
            // width, height or crop and retry.
            if (png.length > MAX_PNG_BYTES) throw new BudgetExceeded("PNG byte budget exceeded; request smaller dimensions");
            LinkedHashMap<String, Object> output = new LinkedHashMap<>();
            output.put("ok", true);
            output.put("captureId", UUID.randomUUID().toString());
            output.put("capturedAt", Instant.now().toString());
            // after equals before at this point, so the reported state describes the returned
            // image.
            output.put("state", after.state());
            output.put("parameters", after.parameters());
            // Structured and image dimensions always describe the returned PNG.
            output.put("width", crop.width());
            output.put("height", crop.height());
            // Native Cubism raster provenance; source pixel = returned image pixel + crop origin.
            output.put("renderWidth", width);
            output.put("renderHeight", height);
            output.put("crop", crop.metadata());
            output.put("mimeType", "image/png");
            output.put("byteLength", png.length);
            output.put("sha256", hash(png));
            output.put("renderer", "cubism.native.renderPixels");
            output.put("pixelCoordinates", "origin-top-left,x-right,y-down");
            // No model-to-pixel mapping is computed; the output schema types this field as null.
            output.put("modelToPixelTransform", null);
            return envelope(output, Base64.getEncoder().encodeToString(png));
        } catch (IOException failure) {
            // Encoding failures get their own code, separate from the RuntimeException mapping.
            return error("ENCODING_FAILED", "Native raster could not be encoded as PNG");
        } catch (RuntimeException failure) {
            return failure(failure);
        }
    }

    /**
     * Builds the binding snapshot; each check throws a typed exception that failure() maps to a
     * specific code.
     */
    Context context() {
        DocumentSnapshot document = cubism.activeModelDocument()
                .orElseThrow(() -> new NoModel("No active model document"));
        ModelSnapshot snapshot = cubism.activeModel().orElseThrow(() -> new NoModel("No active model"));
        CubismModel model = cubism.model().active();
        // Requires a non-blank live model id and a document whose model id matches the active
        // model snapshot, so state is never bound across two different models.
        if (model.id().value().isBlank() || document.model().isEmpty()
                || !document.model().get().modelId().equals(snapshot.modelId())) {
            throw new StaleState("Active document/model identities disagree");
        }
        HistorySnapshot history = cubism.history().snapshot();
        // The history generation and revision are part of the binding, so without them capture
        // could not detect undo or edits and is refused as UNAVAILABLE.
        if (history.availability() != HistorySnapshot.Availability.AVAILABLE) {
            throw new UnsupportedOperationException("History identity is unavailable; capture cannot be state-bound");
        }
        ArrayList<Map<String, Object>> parameters = new ArrayList<>();
        List<Parameter> all = model.parameters().all();
        if (all.size() > MAX_PARAMETERS) throw new BudgetExceeded("Parameter metadata budget exceeded");
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < all.size(); index++) {
            Parameter parameter = all.get(index);
            // Duplicate display ids would make the pose ambiguous, so the whole read fails instead
            // of keeping one of the entries.
            if (!ids.add(parameter.id().value())) throw new AmbiguousParameters();
            float value = parameter.getValue();
            // A NaN or infinite value could not be serialized as a JSON number, so it stops the
            // read and reports RENDER_FAILED.
            if (!Float.isFinite(value)) throw new IllegalStateException("Non-finite live parameter value");
            // The ordinal is the list index, so poseHash changes if the parameter order changes
            // even when the values do not.
            parameters.add(Map.of("ordinal", index, "id", parameter.id().value(), "value", value));
        }
        // Caps the serialized pose at 128 KiB, 131,072 bytes, in addition to the MAX_PARAMETERS
        // count limit.
        if (Json.stringify(parameters).getBytes(StandardCharsets.UTF_8).length > 131_072) {
            throw new BudgetExceeded("Parameter metadata byte budget exceeded");
        }
        Map<String, Object> binding = Map.of(
                "documentId", document.documentId(),
                "modelId", snapshot.modelId(),
                "historyGeneration", history.generation(),
                "historyRevision", history.revision(),
                "poseHash", hash(Json.stringify(parameters).getBytes(StandardCharsets.UTF_8)));
        return new Context(model, binding, List.copyOf(parameters));
    }

    /**
     * Requires expected to have exactly the binding's keys, then compares each value. Numbers are
     * compared by their decimal value, so an Integer 3 matches a Long 3 or a Double 3.0. Other
     * values use equals, so a string "5" never matches the number 5. A non-finite Double makes
     * BigDecimal throw NumberFormatException, which is an IllegalArgumentException and reports
     * INVALID_ARGUMENT.
     */
    static void requireExpected(Object value, Map<String, Object> actual) {
        if (!(value instanceof Map<?, ?> expected) || !expected.keySet().equals(actual.keySet())) {
            throw new IllegalArgumentException("expectedState must contain the complete discovered render state");
        }
        for (String key : actual.keySet()) {
            Object current = actual.get(key);
            Object previous = expected.get(key);
            boolean same;
            if (current instanceof Number number && previous instanceof Number prior) {
                same = new BigDecimal(number.toString()).compareTo(new BigDecimal(prior.toString())) == 0;
            } else {
                same = Objects.equals(current, previous);
            }
            if (!same) throw new StaleState("Render state changed; read calnolix.render.state before retrying");
        }
    }

    static int dimension(Object value) {
        return boundedInteger(value, 1, MAX_DIMENSION);
    }

    /**
     * Going through BigDecimal accepts 12.0 as 12 but rejects 12.5 through intValueExact, and
     * rejects Infinity or NaN through the parse. The range message says dimension even when it is
     * checking crop coordinates.
     */
    private static int boundedInteger(Object value, int minimum, int maximum) {
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("render dimensions must be integers");
        }
        int result;
        try {
            result = new BigDecimal(number.toString()).intValueExact();
        } catch (NumberFormatException | ArithmeticException failure) {
            throw new IllegalArgumentException("render dimensions must be finite integers", failure);
        }
        if (result < minimum || result > maximum) {
            throw new IllegalArgumentException("render dimension budget exceeded");
        }
        return result;
    }

    /**
     * A pixel rectangle inside the native render, origin at top-left.
     */
    record Crop(int x, int y, int width, int height) {
        Map<String, Object> metadata() {
            return Map.of("x", x, "y", y, "width", width, "height", height);
        }
    }

    /**
     * Requires exactly the four keys, bounds each one, then checks that the rectangle fits. With a
     * 200x100 render, x=150 and width=60 gives 210 > 200 and is rejected. The sums stay at most
     * 2047, so they cannot overflow.
     */
    static Crop crop(Object raw, int renderWidth, int renderHeight) {
        if (!(raw instanceof Map<?, ?> fields)
                || !fields.keySet().equals(Set.of("x", "y", "width", "height"))) {
            throw new IllegalArgumentException("Invalid crop fields");
        }
        int x = boundedInteger(fields.get("x"), 0, MAX_DIMENSION - 1);
        int y = boundedInteger(fields.get("y"), 0, MAX_DIMENSION - 1);
        int width = dimension(fields.get("width"));
        int height = dimension(fields.get("height"));
        if (x + width > renderWidth || y + height > renderHeight) {
            throw new IllegalArgumentException("Crop exceeds native raster");
        }
        return new Crop(x, y, width, height);
    }

    /**
     * Mirrors the per-field bounds of crop(); the rule that the rectangle must fit inside the
     * render is only enforced at runtime.
     */
    static Map<String, Object> cropSchema() {
        Map<String, Object> coordinate = Map.of(
                "type", "integer", "minimum", 0, "maximum", MAX_DIMENSION - 1);
        return McpSchemas.object(Map.of(
                "x", coordinate,
                "y", coordinate,
                "width", dimension(),
                "height", dimension()));
    }

    private static Map<String, Object> captureInputSchema() {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("expectedState", bindingSchema());
        fields.put("width", dimension());
        fields.put("height", dimension());
        // Captured before crop is added, so crop stays optional; the put below replaces any
        // required list the object schema already carried.
        List<String> required = List.copyOf(fields.keySet());
        fields.put("crop", cropSchema());
        LinkedHashMap<String, Object> input = new LinkedHashMap<>(McpSchemas.object(fields));
        input.put("required", required);
        return input;
    }

    /**
     * Produces 64 lowercase hex characters; a missing SHA-256 provider becomes
     * IllegalStateException and reports RENDER_FAILED.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static Map<String, Object> failure(RuntimeException failure) {
        // Order matters. AmbiguousParameters is an UnsupportedOperationException and the three
        // custom types are IllegalStateExceptions, so each must be tested before the broader
        // branches. Otherwise they would report UNAVAILABLE or RENDER_FAILED.
        String code = failure instanceof NoModel
                ? "NO_ACTIVE_MODEL"
                : failure instanceof AmbiguousParameters
                ? "AMBIGUOUS_PARAMETER_IDS"
                : failure instanceof StaleState
                ? "STALE_STATE"
                : failure instanceof BudgetExceeded
                ? "BUDGET_EXCEEDED"
                : failure instanceof SecurityException || failure instanceof CubismPermissionException
                ? "PERMISSION_DENIED"
                : failure instanceof UnsupportedOperationException || failure instanceof CubismEditorApiUnavailableException
                ? "UNAVAILABLE"
                : failure instanceof IllegalArgumentException
                ? "INVALID_ARGUMENT"
                : "RENDER_FAILED";
        // Each code has a fixed message, so exception texts such as "Crop exceeds native raster"
        // never reach the caller.
        String text = switch (code) {
            case "NO_ACTIVE_MODEL" -> "No active model document";
            case "AMBIGUOUS_PARAMETER_IDS" -> "Duplicate display IDs prevent reliable native parameter pose binding; GUID addressing is required";
            case "STALE_STATE" -> "Document, history or pose changed; rediscover state";
            case "BUDGET_EXCEEDED" -> "Render data budget exceeded; reduce the requested data";
            case "PERMISSION_DENIED" -> "Model read permission is required";
            case "UNAVAILABLE" -> "Native renderer or state reader is not admitted by the current host";
            case "INVALID_ARGUMENT" -> "Invalid render request";
            default -> "Native render failed; no image or cached fallback returned";
        };
        return error(code, text);
    }

    private static Map<String, Object> error(String code, String message) {
        return envelope(Map.of("ok", false, "error", Map.of("code", code, "message", message)), null);
    }

    /**
     * The same encodable map goes into both the text block and structuredContent. An image block
     * is added only when PNG data is given, and isError is set unless ok is exactly Boolean.TRUE.
     */
    private static Map<String, Object> envelope(Map<String, Object> output, String png) {
        Map<String, Object> safe = McpJsonSupport.encodable(output);
        ArrayList<Map<String, Object>> content = new ArrayList<>();
        content.add(Map.of("type", "text", "text", Json.stringify(safe)));
        if (png != null) content.add(Map.of("type", "image", "mimeType", "image/png", "data", png));
        return Map.of("content", List.copyOf(content), "structuredContent", safe, "isError", !Boolean.TRUE.equals(output.get("ok")));
    }

    private static Map<String, Object> definition(String name, String title, Map<String, Object> input,
                                                  Map<String, Object> success) {
        // The output schema is a oneOf between the tool's success shape and the shared ok=false
        // error shape produced by error().
        return Map.of("name", name, "title", title, "description", title + ". Read-only; never moves parameters or selection. "
                        + "No screenshot/cache fallback. Discover render.state before capture. Optional capture "
                        + "crop={x,y,width,height} selects a bounded top-left-origin pixel rectangle from the native "
                        + "width/height raster without resizing or improving resolution. Output width/height describe "
                        + "the returned PNG; renderWidth/renderHeight and crop preserve its source mapping "
                        + "(source pixel = output pixel + crop origin). Native pixel/memory budget still applies to "
                        + "the full raster, and modelToPixelTransform remains unknown.",
                "inputSchema", input, "outputSchema", Map.of("oneOf", List.of(success, McpSchemas.object(Map.of(
                        "ok", Map.of("const", false),
                        "error", McpSchemas.object(Map.of("code", McpSchemas.id(), "message", McpSchemas.id())))))),
                "annotations", Map.of("readOnlyHint", true, "destructiveHint", false,
                        "idempotentHint", true, "openWorldHint", false));
    }

    /**
     * Its five keys match the binding built in context(), which requireExpected demands key for
     * key.
     */
    static Map<String, Object> bindingSchema() {
        return McpSchemas.object(Map.of("documentId", McpSchemas.id(), "modelId", McpSchemas.id(),
                "historyGeneration", McpSchemas.nonNegativeInteger(), "historyRevision", McpSchemas.nonNegativeInteger(),
                "poseHash", McpSchemas.id()));
    }

    private static Map<String, Object> parametersSchema() {
        return Map.of("type", "array", "maxItems", MAX_PARAMETERS, "items", McpSchemas.object(Map.of(
                "ordinal", McpSchemas.nonNegativeInteger(), "id", McpSchemas.id(), "value", Map.of("type", "number"))));
    }

    private static Map<String, Object> stateSchema() {
        return McpSchemas.object(Map.of("ok", Map.of("const", true), "state", bindingSchema(),
                "parameters", parametersSchema(), "maxDimension", McpSchemas.nonNegativeInteger(),
                "maxPixels", McpSchemas.nonNegativeInteger(), "maxPngBytes", McpSchemas.nonNegativeInteger()));
    }

    /**
     * Lists the same keys that capture puts into its output map.
     */
    private static Map<String, Object> captureSchema() {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("ok", Map.of("const", true));
        fields.put("captureId", McpSchemas.id());
        fields.put("capturedAt", McpSchemas.id());
        fields.put("state", bindingSchema());
        fields.put("parameters", parametersSchema());
        fields.put("width", McpSchemas.nonNegativeInteger());
        fields.put("height", McpSchemas.nonNegativeInteger());
        fields.put("renderWidth", McpSchemas.nonNegativeInteger());
        fields.put("renderHeight", McpSchemas.nonNegativeInteger());
        fields.put("crop", cropSchema());
        fields.put("byteLength", McpSchemas.nonNegativeInteger());
        fields.put("mimeType", Map.of("const", "image/png"));
        fields.put("sha256", McpSchemas.id());
        fields.put("renderer", Map.of("const", "cubism.native.renderPixels"));
        fields.put("pixelCoordinates", McpSchemas.id());
        fields.put("modelToPixelTransform", Map.of("type", "null"));
        return McpSchemas.object(fields);
    }

    /**
     * Schema counterpart of dimension(Object); both use the range 1..MAX_DIMENSION.
     */
    private static Map<String, Object> dimension() {
        return Map.of("type", "integer", "minimum", 1, "maximum", MAX_DIMENSION);
    }

    /**
     * Carries the live model used for rendering, the binding compared across reads, and an
     * immutable copy of the pose list.
     */
    record Context(CubismModel model, Map<String, Object> state, List<Map<String, Object>> parameters) {}

    private static final class AmbiguousParameters extends UnsupportedOperationException {}

    private static final class NoModel extends IllegalStateException {
        NoModel(String message) { super(message); }
    }

    private static final class StaleState extends IllegalStateException {
        StaleState(String message) { super(message); }
    }

    private static final class BudgetExceeded extends IllegalStateException {
        BudgetExceeded(String message) { super(message); }
    }
}
