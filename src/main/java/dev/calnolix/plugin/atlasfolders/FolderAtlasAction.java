/*
 * Adds a menu action that re-lays out the current texture atlas so that images are grouped by the
 * Part folders of the active model. run() gets options from the dialog and checks that the atlas
 * snapshot belongs to the active model and has no single-page options. It then builds a folder
 * tree with capture() and plans it with FolderTextureAtlasPlanner wrapped around the chosen
 * algorithm's planner. The plan is applied through the layout service, and success or failure is
 * reported as a status notification.
 */
package dev.calnolix.plugin.atlasfolders;

import dev.calnolix.plugin.atlasfolders.layout.FolderTextureAtlasPlanner;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelImageRelation;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

final class FolderAtlasAction {

    /**
     * Serves as the action id, the menu entry's target and the source of every status
     * notification.
     */
    private static final String ID = "texture-atlas.layout-folders";

    private final PluginContext context;

    FolderAtlasAction(PluginContext context) {
        this.context = context;
    }

    void register() {
        // Both the action and the menu contribution are registered in the context's disposable
        // scope, so they are released together with it.
        this.context.disposableScope().register(this.context.actions().register(
                ID, new ActionRegistry.Action() {
                    @Override
                    public String id() {
                        return ID;
                    }

                    @Override
                    public String label() {
                        return text("folders.action");
                    }

                    @Override
                    public Consumer<ActionRegistry.ActionContext> handler() {
                        // The action context is ignored; run is deferred to the UI thread, and the
                        // scheduled task is also tied to the disposable scope.
                        return ignored -> FolderAtlasAction.this.context.disposableScope()
                                .register(FolderAtlasAction.this.context.uiScheduler()
                                        .runOnUiThread(FolderAtlasAction.this::run));
                    }
                }));
        this.context.disposableScope().register(this.context.menus().contribute(
                MenuRegistry.MenuContribution.of(
                        "Calnolix/" + this.text("folders.action"), ID, 150)));
    }

    void run() {
        var options = FolderAtlasDialog.show(this.context.localization(),
                this.context.cubism().textureAtlasAlgorithms()
                        .algorithms());
        // Empty means the dialog was cancelled, ran headless, offered no usable algorithm or ended
        // on an unavailable choice, so there is nothing to apply.
        if (options.isEmpty()) {
            return;
        }
        var parameters = options.orElseThrow();
        try {
            var service = this.context.cubism().textureAtlasLayouts();
            var snapshot = service.current().orElseThrow(
                    () -> new IllegalStateException(this.text("folders.noAtlas")));
            var model = this.context.cubism().model().active();
            // A snapshot for a different model and one with single-page options are both rejected
            // with the same noAtlas message.
            if (!model.id().value().equals(snapshot.modelId())
                    || snapshot.constraints().singlePageOptions() != null) {
                throw new IllegalStateException(this.text("folders.noAtlas"));
            }

            var tree = capture(model, snapshot.items(), this.text("folders.unassigned"));
            // Applies the dialog's availability rule again: the id must resolve to a non-native
            // algorithm whose planner supports a complete atlas.
            var algorithm = this.context.cubism().textureAtlasAlgorithms().find(parameters.algorithm())
                    .filter(candidate -> !candidate.isNative()
                            && candidate.planner().supportsCompleteAtlas())
                    .map(TextureAtlasLayoutAlgorithm::planner)
                    .orElseThrow(() -> new IllegalStateException(this.text("folders.notEnabled")));
            // Margin and padding take the larger of the dialog value and the snapshot constraint,
            // e.g. margin 3 against edgeMargin 8 gives 8.
            var plan = new FolderTextureAtlasPlanner(algorithm, parameters.automaticSize())
                    .plan(tree, parameters.maxEdge(), snapshot.constraints().maxPages(),
                            Math.max(parameters.margin(), snapshot.constraints().edgeMargin()),
                            Math.max(parameters.padding(), snapshot.constraints().itemPadding()));
            var result = service.apply(snapshot.target(), plan);
            // A failure code from apply becomes an exception so it goes through the same catch
            // block as every other error.
            if (result.failureCode().isPresent()) {
                throw new IllegalStateException(result.message().orElseThrow());
            }
            this.notifyStatus("INFO", this.context.localization().format(
                    "folders.success", plan.pageCount()));
        } catch (RuntimeException failure) {
            this.context.logger().error("Folder texture atlas layout failed.", failure);
            var message = failure.getMessage();
            // For a fit failure the message is rebuilt from its key and arguments, and argument 7
            // is itself a localization key that is translated first.
            if (failure instanceof FolderTextureAtlasPlanner.ItemFitFailure fit) {
                var arguments = fit.messageArguments();
                arguments[7] = this.text((String) arguments[7]);
                message = this.context.localization().format(fit.messageKey(), arguments);
            }
            this.notifyStatus("ERROR", this.context.localization()
                    .format("folders.failed", message));
        }
    }

    /**
     * Each item is owned by the deepest Part shared by all ArtMeshes that use its image. The tree
     * root carries the unassigned label and holds items without such a Part, and its children
     * mirror the Part hierarchy.
     */
    static FolderTextureAtlasPlanner.Folder capture(
            CubismModel model, List<TextureAtlasLayoutItem> items, String unassigned) {
        var relations = model.textures().relations();
        if (!relations.isAvailable()) {
            throw new IllegalStateException("Texture relations are unavailable.");
        }
        var parts = new LinkedHashMap<PartId, Part>();
        for (var part : model.parts().all()) {
            // Parts are keyed by id, so a repeated id would silently overwrite an entry; it is
            // rejected instead.
            if (parts.put(part.id(), part) != null) {
                throw new IllegalStateException("Duplicate Part identity.");
            }
        }
        var meshPaths = new HashMap<String, List<PartId>>();
        for (var mesh : model.drawables().all()) {
            // A mesh with no parent Part gets an empty path, because path(null) returns an empty
            // list.
            meshPaths.put(mesh.id().value(), path(mesh.parentPartId().orElse(null), parts));
        }

        var assigned = new HashMap<String, List<TextureAtlasLayoutItem>>();
        var images = new HashMap<String, ModelImageRelation>();
        for (var image : relations.modelImages()) {
            images.put(image.id().value(), image);
        }
        for (var item : items) {
            // Items are matched to model images by texture id; an unknown id leaves common null,
            // and the item becomes unassigned.
            var image = images.get(item.textureId());
            // Deepest Part shared by every ArtMesh that uses this image.
            List<PartId> common = null;
            if (image != null) {
                for (var user : image.usingArtMeshIds()) {
                    var userPath = meshPaths.get(user.value());
                    if (userPath == null) {
                        throw new IllegalStateException("Image references a missing ArtMesh.");
                    }
                    if (common == null) {
                        common = new ArrayList<>(userPath);
                        continue;
                    }
                    // Keeps the longest common prefix of the two root-first paths, e.g. [A,B,C]
                    // and [A,B,D] give [A,B], so the owner is B.
                    var length = 0;
                    while (length < common.size() && length < userPath.size()
                            && common.get(length).equals(userPath.get(length))) {
                        length++;
                    }
                    common = new ArrayList<>(common.subList(0, length));
                }
            }
            // The empty key marks unassigned items: no matching image, an image with no users, or
            // users with no shared Part.
            var owner = common == null || common.isEmpty() ? ""
                    : common.get(common.size() - 1).value();
            assigned.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(item);
        }
        // Walks every Part's ancestry, including Parts without meshes, so a cycle or a missing
        // parent throws here. Otherwise children(), which starts from root Parts, would silently
        // leave such Parts out of the tree.
        for (var part : parts.values()) {
            path(part.id(), parts);
        }
        // Owners are keyed by PartId.value(), the same string children() uses to look up each
        // Part's items.
        return new FolderTextureAtlasPlanner.Folder(unassigned, assigned.getOrDefault("", List.of()),
                children(null, parts, assigned));
    }

    /**
     * Returns the ids from the topmost ancestor down to id, e.g. C under B under A gives [A,B,C].
     * It throws if an id repeats or is not a known Part.
     */
    private static List<PartId> path(PartId id, Map<PartId, Part> parts) {
        var result = new ArrayList<PartId>();
        var visited = new HashSet<PartId>();
        while (id != null) {
            if (!visited.add(id) || !parts.containsKey(id)) {
                throw new IllegalStateException("Invalid Part hierarchy.");
            }
            result.add(id);
            id = parts.get(id).parentId().orElse(null);
        }
        Collections.reverse(result);
        return result;
    }

    private static List<FolderTextureAtlasPlanner.Folder> children(
            PartId parent, Map<PartId, Part> parts,
            Map<String, List<TextureAtlasLayoutItem>> assigned) {
        // Selects the Parts whose parent equals the given one, with null meaning root, orders them
        // by index and recurses, so the tree's depth follows the Part hierarchy.
        return parts.values().stream()
                .filter(part -> Objects.equals(part.parentId().orElse(null), parent))
                .sorted(Comparator.comparingInt(Part::index))
                .map(part -> new FolderTextureAtlasPlanner.Folder(
                        part.name(), assigned.getOrDefault(part.id().value(), List.of()),
                        children(part.id(), parts, assigned)))
                .toList();
    }

    private String text(String key) {
        return this.context.localization().text(key);
    }

    private void notifyStatus(String severity, String message) {
        // Does nothing if the host offers no UI capability service.
        this.context.services().find(UiHostCapabilityService.class).ifPresent(
                ui -> ui.notifyStatus(new StatusNotification(ID, severity, message)));
    }
}
