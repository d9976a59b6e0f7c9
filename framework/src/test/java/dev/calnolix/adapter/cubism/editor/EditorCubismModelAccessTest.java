/*
 * Compiles a small host whose App, Document, ModelSource and Model classes form an active-model
 * chain. It writes a record that maps each editor-model alias to a member of that host and binds
 * one shared resolver through the compatibility probe before any test runs. Each test pairs an
 * EditorModelGeneration with an EditorCubismModelAccess over that resolver and a coordinator whose
 * authoring supplier throws. The tests check that this binding leaves model access unavailable,
 * that replacing the host's model makes older handles throw while a new mint carries a higher
 * counter, and that textures bind from the mesh's own image. The static loader and resolver are
 * set in bindHost and closed in release. The staleness test mutates the host singleton, so later
 * mints in the same run see the replaced model.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.history.EditorHistoryPort;
import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.VerifiedEditorAuthoringTransactionHost;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.HostCompatibilityProbe;
import dev.calnolix.mapping.verification.HostCompatibilityProbeTest;
import dev.calnolix.mapping.verification.PinnedVerifiedResolverWorkflow;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorTextureSelectorContract;
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.model.ModelTextures;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor model over a small compiled host that carries the active-model chain, bound through
 * the compatibility path (the only one a host that is not a reviewed build can take).
 */
class EditorCubismModelAccessTest {
    /**
     * Every Guid returns "m1", so model, mesh, image and raw-image ids all read as m1. Image.ONE
     * and Mesh.ONE are shared instances, and the mesh's texture input leads back to Image.ONE.
     * replaceModel swaps only the Model inside the singleton App's ModelSource, so the source's
     * guid stays m1.
     */
    private static final String HOST = """
            package host;
            public class App {
                private static final App APP = new App();
                public final Document document = new Document();
                public static App instance() { return APP; }
                public Document currentDocument() { return document; }
                public static void replaceModel() { APP.document.source.model = new Model(); }
            }
            class Document {
                public final ModelSource source = new ModelSource();
                public ModelSource modelSource() { return source; }
            }
            class ModelSource {
                public Model model = new Model();
                public Model currentInstance() { return model; }
                public java.util.List<Mesh> allArtMeshes() { return java.util.List.of(Mesh.ONE); }
                public TextureManager textureManager() { return new TextureManager(); }
                public Guid guid() { return new Guid(); }
            }
            class Model {
            }
            class Guid {
                public String value() { return "m1"; }
            }
            class TextureManager {
                public java.util.List<Image> allModelImages() { return java.util.List.of(Image.ONE); }
            }
            class Image {
                static final Image ONE = new Image();
                public Guid guid() { return new Guid(); }
                public java.util.List<Guid> linkedRawImages() { return java.util.List.of(new Guid()); }
            }
            class Mesh {
                static final Mesh ONE = new Mesh();
                final Extension extension = new Extension();
                public Guid id() { return new Guid(); }
                public boolean lockedInHierarchy() { return false; }
                public java.util.List<Object> parentDeformers() { return java.util.List.of(); }
                public java.util.List<Object> extensions() { return java.util.List.of(extension); }
                public Extension textureInput() { return extension; }
            }
            class Extension {
                public Input currentInput() { return new Input(); }
            }
            class Input {
                public Image modelImage() { return Image.ONE; }
            }
            """;
    /**
     * This JSON fragment is spliced into both records. Owners use slash-separated internal names,
     * every descriptor must match the HOST signatures exactly, and only instance is marked static.
     * The aliases id.value and guid.value point at the same Guid.value method. The texture test
     * searches this text for quoted aliases, so an alias listed here is not added again.
     */
    private static final String SELECTORS = """
            {"alias":"cubism.editor-model.model-source.all-art-meshes","kind":"method","owner":"host/ModelSource",
             "name":"allArtMeshes","descriptor":"()Ljava/util/List;"},
            {"alias":"cubism.editor-model.model-source.texture-manager","kind":"method","owner":"host/ModelSource",
             "name":"textureManager","descriptor":"()Lhost/TextureManager;"},
            {"alias":"cubism.editor-model.texture-manager.all-model-images","kind":"method",
             "owner":"host/TextureManager","name":"allModelImages","descriptor":"()Ljava/util/List;"},
            {"alias":"cubism.editor-model.model-image.class","kind":"class","owner":"host/Image"},
            {"alias":"cubism.editor-model.model-image.guid","kind":"method","owner":"host/Image","name":"guid",
             "descriptor":"()Lhost/Guid;"},
            {"alias":"cubism.editor-model.model-image.linked-raw-image-guids","kind":"method","owner":"host/Image",
             "name":"linkedRawImages","descriptor":"()Ljava/util/List;"},
            {"alias":"cubism.editor-model.art-mesh-source.class","kind":"class","owner":"host/Mesh"},
            {"alias":"cubism.editor-model.parameter-controllable-source.id","kind":"method","owner":"host/Mesh",
             "name":"id","descriptor":"()Lhost/Guid;"},
            {"alias":"cubism.editor-model.id.value","kind":"method","owner":"host/Guid","name":"value",
             "descriptor":"()Ljava/lang/String;"},
            {"alias":"cubism.editor-model.parameter-controllable-source.locked-in-hierarchy","kind":"method",
             "owner":"host/Mesh","name":"lockedInHierarchy","descriptor":"()Z"},
            {"alias":"cubism.editor-model.parameter-controllable-source.all-parent-deformers","kind":"method",
             "owner":"host/Mesh","name":"parentDeformers","descriptor":"()Ljava/util/List;"},
            {"alias":"cubism.editor-model.parameter-controllable-source.extensions","kind":"method",
             "owner":"host/Mesh","name":"extensions","descriptor":"()Ljava/util/List;"},
            {"alias":"cubism.editor-model.art-mesh-source.texture-input-extension","kind":"method",
             "owner":"host/Mesh","name":"textureInput","descriptor":"()Lhost/Extension;"},
            {"alias":"cubism.editor-model.texture-input-extension.current-input","kind":"method",
             "owner":"host/Extension","name":"currentInput","descriptor":"()Lhost/Input;"},
            {"alias":"cubism.editor-model.texture-input-model-image.class","kind":"class","owner":"host/Input"},
            {"alias":"cubism.editor-model.texture-input-model-image.model-image","kind":"method",
             "owner":"host/Input","name":"modelImage","descriptor":"()Lhost/Image;"},
            {"alias":"cubism.editor-model.app-controller.instance","kind":"method","owner":"host/App",
             "name":"instance","descriptor":"()Lhost/App;","access":["static"]},
            {"alias":"cubism.editor-model.app-controller.current-document","kind":"method","owner":"host/App",
             "name":"currentDocument","descriptor":"()Lhost/Document;"},
            {"alias":"cubism.editor-model.modeling-document.class","kind":"class","owner":"host/Document"},
            {"alias":"cubism.editor-model.modeling-document.model-source","kind":"method","owner":"host/Document",
             "name":"modelSource","descriptor":"()Lhost/ModelSource;"},
            {"alias":"cubism.editor-model.model-source.current-instance","kind":"method","owner":"host/ModelSource",
             "name":"currentInstance","descriptor":"()Lhost/Model;"},
            {"alias":"cubism.editor-model.model.class","kind":"class","owner":"host/Model"},
            {"alias":"cubism.editor-model.model-source.guid","kind":"method","owner":"host/ModelSource",
             "name":"guid","descriptor":"()Lhost/Guid;"},
            {"alias":"cubism.editor-model.guid.value","kind":"method","owner":"host/Guid","name":"value",
             "descriptor":"()Ljava/lang/String;"}
            """;

    /**
     * A static directory is shared by bindHost and every test; the texture test reuses the
     * host.jar built here.
     */
    @TempDir
    static Path dir;
    /**
     * The loader stays open across all tests, because the resolvers and the reflective
     * replaceModel call load host classes through it.
     */
    private static URLClassLoader loader;
    /**
     * This resolver is shared by the first two tests; the texture test builds its own resolver
     * from a wider record.
     */
    private static VerifiedMemberResolver resolver;

    @BeforeAll
    static void bindHost() throws IOException {
        // The source goes under src/host so that its path matches package host, and the file is
        // named after the public class App.
        Path source = Files.writeString(Files.createDirectories(dir.resolve("src/host")).resolve("App.java"), HOST);
        Path jar = HostCompatibilityProbeTest.hostJar(dir.resolve("classes"), dir.resolve("host.jar"), List.of(source));
        Path record = Files.writeString(dir.resolve("editor.json"), """
                {"format":"calnolix.verification-record/1","verificationId":"test.editor",
                 "slice":"adapter.editor-model.readwrite","cubismVersion":"5.3.04",
                 "capabilities":["cubism.editor-model.read"],"selectors":[%s]}
                """.formatted(SELECTORS));
        // Only the "editor-model" slice is probed, and the same key is used when reading the
        // contract below.
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, null,
                Map.of("editor-model", record));
        // With a null parent, host classes come only from the jar, and reflective calls in the
        // tests reach these same loaded classes.
        loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null);
        // orElseThrow fails setup if the probe gave no contract for the slice, so every test
        // depends on this binding having succeeded.
        resolver = new PinnedVerifiedResolverWorkflow().createCompatible(record, jar, loader,
                resolution.slice("editor-model").contract().orElseThrow());
    }

    @AfterAll
    static void release() throws IOException {
        // The loader is closed only after all tests, because each one still loads host classes
        // through it.
        loader.close();
    }

    /**
     * Builds a coordinator whose host uses the shared resolver and reads the generation's counter
     * both directly and through the history port. The history port's first supplier always returns
     * empty.
     */
    private static EditorAuthoringTransactionCoordinator coordinatorFor(EditorModelGeneration generation) {
        return new EditorAuthoringTransactionCoordinator(new VerifiedEditorAuthoringTransactionHost(resolver,
                () -> {
                    // Reaching this supplier means a read path started authoring, and the
                    // exception makes the test fail loudly.
                    throw new IllegalStateException("no authoring in this test");
                }, generation::generation, new EditorHistoryPort(Optional::empty, generation::generation)));
    }

    /**
     * Under a compatibility binding, both the combined access and the facade report unavailable,
     * but they throw different exception types from active().
     */
    @Test
    void aCompatibilityBindingNeverServesTheModel() {
        // The same "s1" string later appears as the first part of a minted identity.
        CubismModelAccess models = new EditorParameterCombinedAccess(resolver, "s1").modelAccess(Optional.empty());
        assertFalse(models.isAvailable());
        // The combined access throws CubismEditorApiUnavailableException from active().
        assertThrows(CubismEditorApiUnavailableException.class, models::active);

        EditorModelGeneration generation = new EditorModelGeneration(resolver, "s1");
        // The facade gets mint and requireCurrent from one generation, so minting and the
        // staleness check share the same counter.
        CubismModelAccess facade = new EditorCubismModelAccess(resolver, generation::mint,
                generation::requireCurrent, coordinatorFor(generation), Optional.empty());
        assertFalse(facade.isAvailable());
        // Plugins catch IllegalStateException around active() and show their no-model status.
        assertThrows(IllegalStateException.class, facade::active);
    }

    /**
     * A handle minted before the host's model changes must refuse every read afterwards.
     */
    @Test
    void aModelReplacedInTheEditorIsRefusedAsStale() throws ReflectiveOperationException {
        EditorModelGeneration generation = new EditorModelGeneration(resolver, "s1");
        EditorCubismModelAccess facade = new EditorCubismModelAccess(resolver, generation::mint,
                generation::requireCurrent, coordinatorFor(generation), Optional.empty());
        // The mint runs through EditorHostThread.dispatch, under the name "mint".
        BoundModel bound = EditorHostThread.dispatch("mint", generation::mint);
        // The identity joins "s1", the ModelSource guid value m1, and the generation counter,
        // which is 1 on the first mint.
        assertEquals("s1:m1:1", bound.identity());
        // EditorModel is an inner class, so the handle is tied to this facade and its
        // requireCurrent check.
        EditorCubismModelAccess.EditorModel model = facade.new EditorModel(bound);
        assertEquals(new ModelId("m1"), model.id());

        // Calls the static replaceModel reflectively through the test loader, since the host
        // classes exist only there; it installs a new Model in the same ModelSource.
        loader.loadClass("host.App").getMethod("replaceModel").invoke(null);

        // Both id and drawables now throw, because requireCurrent sees that the model no longer
        // matches the minted one.
        assertThrows(IllegalStateException.class, model::id);
        assertThrows(IllegalStateException.class, model::drawables);
        // Minting again bumps the counter to 2, while the guid part stays m1 because the
        // ModelSource itself was not replaced.
        BoundModel rebound = EditorHostThread.dispatch("mint", generation::mint);
        assertEquals("s1:m1:2", rebound.identity());
        // A handle built from the new mint reads the id normally.
        assertEquals(new ModelId("m1"), facade.new EditorModel(rebound).id());
    }

    /**
     * textures() hands binding to the registration access, which reads the host's mesh and model
     * image, and answers for atlas page appends. The aliases neither path reaches verify against a
     * host class, so the texture contracts authorize.
     */
    @Test
    void texturesBindAnImageAndAnswerForAtlasAppends() throws IOException {
        // Collects the aliases required by the register, write and atlas-append contracts, plus
        // group-undo, that SELECTORS lacks. Each one becomes a class selector on host/Model, so it
        // verifies against a real class. distinct drops aliases that appear in more than one set,
        // and the search includes the quotes so that an alias which is only a prefix of a listed
        // one still counts as missing.
        String unreached = Stream.of(EditorTextureSelectorContract.REGISTER_BIND_REQUIRED_ALIASES,
                        EditorTextureSelectorContract.WRITE_REQUIRED_ALIASES,
                        EditorTextureAtlasAppendAccess.APPEND_ATLAS_REQUIRED_ALIASES,
                        Set.of("cubism.editor-model.undo.group-undo"))
                .flatMap(Set::stream).distinct().filter(alias -> !SELECTORS.contains('"' + alias + '"'))
                .map(alias -> "{\"alias\":\"" + alias + "\",\"kind\":\"class\",\"owner\":\"host/Model\"}")
                .collect(Collectors.joining(","));
        // This reuses the jar built in bindHost through the shared static directory.
        Path jar = dir.resolve("host.jar");
        // The record joins the shared selectors and the added class selectors with a comma.
        Path record = Files.writeString(dir.resolve("textures.json"), """
                {"format":"calnolix.verification-record/1","verificationId":"test.textures",
                 "slice":"adapter.editor-model.readwrite","cubismVersion":"5.3.04",
                 "capabilities":["cubism.editor-model.read"],"selectors":[%s,%s]}
                """.formatted(SELECTORS, unreached));
        // A fresh probe of the wider record gives a second resolver over the same loader.
        VerifiedMemberResolver textures = new PinnedVerifiedResolverWorkflow().createCompatible(record, jar, loader,
                HostCompatibilityProbe.probe(jar, null, Map.of("editor-model", record)).slice("editor-model")
                        .contract().orElseThrow());
        // Uses a separate generation and facade, so the counter here starts independently of the
        // other tests.
        EditorModelGeneration generation = new EditorModelGeneration(textures, "s1");
        EditorCubismModelAccess facade = new EditorCubismModelAccess(textures, generation::mint,
                generation::requireCurrent, coordinatorFor(generation), Optional.empty());
        // The mint runs through the host-thread dispatch, and the resulting handle yields the
        // ModelTextures under test.
        ModelTextures model = facade.new EditorModel(EditorHostThread.dispatch("mint", generation::mint)).textures();

        // The mesh already carries the image, so the binding is answered from the host's objects.
        assertEquals(new RawImageId("m1"), model.bindModelImage(new ModelImageId("m1"), new ArtMeshId("m1"))
                .rawImageId());
        // Atlas page appends report as supported because every alias the append contract requires
        // now resolves.
        assertTrue(model.supportsAppendTextureAtlasPages());
    }
}
