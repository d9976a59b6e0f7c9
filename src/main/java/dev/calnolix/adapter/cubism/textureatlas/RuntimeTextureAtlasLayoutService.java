/*
 * Serves one owner's reads and layout applications on the open texture atlas; reads need the
 * model-read permission and writes need model-write. apply turns every refusal into a failed
 * result instead of an exception, checking in this order: permission, whether the target is a
 * TextureAtlasAuthoringState captured here, plan validity against that state, host connection,
 * whether the host's own layout is running, and whether the current capture still equals the
 * target. Only then does it call the layout coordinator and map the outcome, or any non-fatal
 * throwable, to a result. validate is a static check that needs no host.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutApplyResult;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutApplyStatus;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutFailureCode;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutService;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSnapshot;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutTarget;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPageSize;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Reads and lays out the open texture atlas for one owner, checked against that owner's model
 * permissions. A plan is validated against the state it targets before the provider sees it, and
 * refused while the host runs its own layout or once the atlas changed since the capture.
 */
public final class RuntimeTextureAtlasLayoutService implements TextureAtlasLayoutService {
    private static final String MODEL_READ = "calnolix.cubism.model.read";
    private static final String MODEL_WRITE = "calnolix.cubism.model.write";

    private final TextureAtlasLayoutCoordinator layouts;
    private final CubismPermissionGate permissions;
    private final TextureAtlasNativeInvocationCoordinator nativeInvocations;

    public RuntimeTextureAtlasLayoutService(TextureAtlasLayoutCoordinator layouts,
            CubismPermissionGate permissions, TextureAtlasNativeInvocationCoordinator nativeInvocations) {
        this.layouts = Objects.requireNonNull(layouts, "layouts");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
        this.nativeInvocations = Objects.requireNonNull(nativeInvocations, "nativeInvocations");
    }

    @Override
    public Optional<TextureAtlasLayoutSnapshot> current() {
        // A denied read propagates as the gate's exception; unlike apply, current does not turn it
        // into a result.
        permissions.check(MODEL_READ, "cubism.texture-atlas.layout.current");
        // Empty when the coordinator holds no capture; otherwise the plugin-facing snapshot of the
        // captured state.
        return layouts.current().map(TextureAtlasAuthoringState::snapshot);
    }

    @Override
    public TextureAtlasLayoutApplyResult apply(TextureAtlasLayoutTarget target, TextureAtlasLayoutPlan plan) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(plan, "plan");
        try {
            // Checked before anything about the target or plan is examined, so a caller without
            // write access gets PERMISSION_DENIED whatever it passed.
            permissions.check(MODEL_WRITE, "cubism.texture-atlas.layout.apply");
        } catch (CubismPermissionException denied) {
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.PERMISSION_DENIED,
                    denied.getMessage());
        }
        // A snapshot's target is the state itself, so any other TextureAtlasLayoutTarget
        // implementation is refused as an invalid plan.
        if (!(target instanceof TextureAtlasAuthoringState expected)) {
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.PLAN_INVALID,
                    "The layout target was not captured from this editor.");
        }
        // Validation uses only the captured state, so a malformed plan is reported as invalid even
        // when no atlas is connected.
        Optional<String> invalid = validate(expected, plan);
        if (invalid.isPresent()) {
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.PLAN_INVALID, invalid.get());
        }
        if (!layouts.isConnected()) {
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.CAPABILITY_UNAVAILABLE,
                    "No texture atlas is available on this host.");
        }
        // Refused while nativeLayoutRunning reports the editor's own layout in progress; this is
        // reported as a provider rejection, not as staleness.
        if (nativeInvocations.nativeLayoutRunning()) {
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.PROVIDER_REJECTED,
                    "The editor is laying out the atlas itself.");
        }
        // Record equality compares every component, revision and items included, so any newer
        // capture, or no capture at all, makes the target stale. A target captured at revision 7
        // fails here once the current capture is at revision 8.
        if (!layouts.current().map(expected::equals).orElse(false)) {
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.TARGET_STALE,
                    "The texture atlas changed since it was read.");
        }
        try {
            // The switch expression covers the coordinator's three outcomes with no default, so
            // any new outcome needs a case here.
            return switch (layouts.apply(expected, plan)) {
                case APPLIED -> TextureAtlasLayoutApplyResult.succeeded(TextureAtlasLayoutApplyStatus.APPLIED);
                case NO_CHANGE -> TextureAtlasLayoutApplyResult.succeeded(TextureAtlasLayoutApplyStatus.NO_CHANGE);
                case REJECTED -> TextureAtlasLayoutApplyResult.failed(
                        TextureAtlasLayoutFailureCode.PROVIDER_REJECTED, "The editor rejected the layout.");
            };
        } catch (Throwable failure) {
            // Fatal errors are rethrown; anything else becomes PROVIDER_FAILED, and the message
            // names only the exception class.
            FatalErrors.rethrowIfFatal(failure);
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.PROVIDER_FAILED,
                    "The layout failed: " + failure.getClass().getName());
        }
    }

    @Override
    public boolean isAvailable() {
        // Depends only on the connection, not on the caller's permissions.
        return layouts.isConnected();
    }

    /**
     * A plan must place every texture of the state exactly once, on a page inside the plan and the
     * atlas's page limit, and inside that page's bounds.
     */
    static Optional<String> validate(TextureAtlasAuthoringState state, TextureAtlasLayoutPlan plan) {
        // The page count is checked first; a 3-page plan on an atlas allowing 2 fails here before
        // any placement is examined.
        if (plan.pageCount() > state.constraints().maxPages()) {
            return Optional.of("The plan uses " + plan.pageCount() + " pages; the atlas allows "
                    + state.constraints().maxPages() + ".");
        }
        // Indexes the state's textures by id; on a duplicate id the merge keeps the first item, so
        // the size compared at the end counts distinct ids.
        Map<String, TextureAtlasLayoutItem> items = state.items().stream()
                .collect(Collectors.toMap(TextureAtlasLayoutItem::textureId, Function.identity(), (a, b) -> a));
        Set<String> placed = new HashSet<>();
        for (TextureAtlasPlacement placement : plan.placements()) {
            if (!items.containsKey(placement.textureId())) {
                return Optional.of("The plan places unknown texture " + placement.textureId() + ".");
            }
            // add returns false on a repeat, which catches a texture placed twice even on
            // different pages.
            if (!placed.add(placement.textureId())) {
                return Optional.of("The plan places texture " + placement.textureId() + " twice.");
            }
            // The page size comes from the plan, looked up by the placement's page index.
            TextureAtlasPageSize page = plan.pageSize(placement.pageIndex());
            // Widening to long keeps x + width from overflowing int. With x = 2147483000 and width
            // = 1000 the sum is 2147484000 rather than a negative number, so it fails against any
            // int page width.
            if ((long) placement.x() + placement.width() > page.width()
                    || (long) placement.y() + placement.height() > page.height()) {
                return Optional.of("Texture " + placement.textureId() + " lies outside page "
                        + placement.pageIndex() + ".");
            }
        }
        // Every counted placement was a distinct known id, so any shortfall is textures left
        // unplaced; 5 items with 3 placements reports 2 unplaced.
        if (placed.size() != items.size()) {
            return Optional.of("The plan leaves " + (items.size() - placed.size()) + " textures unplaced.");
        }
        return Optional.empty();
    }
}
