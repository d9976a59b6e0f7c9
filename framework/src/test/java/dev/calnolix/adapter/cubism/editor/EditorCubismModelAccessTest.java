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
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The editor model over a small compiled host that carries the active-model chain, bound through
 * the compatibility path (the only one a host that is not a reviewed build can take).
 */
class EditorCubismModelAccessTest {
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
                public Guid guid() { return new Guid(); }
            }
            class Model {
            }
            class Guid {
                public String value() { return "m1"; }
            }
            """;
    private static final String SELECTORS = """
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

    @TempDir
    static Path dir;
    private static URLClassLoader loader;
    private static VerifiedMemberResolver resolver;

    @BeforeAll
    static void bindHost() throws IOException {
        Path source = Files.writeString(Files.createDirectories(dir.resolve("src/host")).resolve("App.java"), HOST);
        Path jar = HostCompatibilityProbeTest.hostJar(dir.resolve("classes"), dir.resolve("host.jar"), List.of(source));
        Path record = Files.writeString(dir.resolve("editor.json"), """
                {"format":"calnolix.verification-record/1","verificationId":"test.editor",
                 "slice":"adapter.editor-model.readwrite","cubismVersion":"5.3.04",
                 "capabilities":["cubism.editor-model.read"],"selectors":[%s]}
                """.formatted(SELECTORS));
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, null,
                Map.of("editor-model", record));
        loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null);
        resolver = new PinnedVerifiedResolverWorkflow().createCompatible(record, jar, loader,
                resolution.slice("editor-model").contract().orElseThrow());
    }

    @AfterAll
    static void release() throws IOException {
        loader.close();
    }

    private static EditorAuthoringTransactionCoordinator coordinatorFor(EditorModelGeneration generation) {
        return new EditorAuthoringTransactionCoordinator(new VerifiedEditorAuthoringTransactionHost(resolver,
                () -> {
                    throw new IllegalStateException("no authoring in this test");
                }, generation::generation, new EditorHistoryPort(Optional::empty, generation::generation)));
    }

    @Test
    void aCompatibilityBindingNeverServesTheModel() {
        CubismModelAccess models = new EditorParameterCombinedAccess(resolver, "s1").modelAccess(Optional.empty());
        assertFalse(models.isAvailable());
        assertThrows(CubismEditorApiUnavailableException.class, models::active);

        EditorModelGeneration generation = new EditorModelGeneration(resolver, "s1");
        CubismModelAccess facade = new EditorCubismModelAccess(resolver, generation::mint,
                generation::requireCurrent, coordinatorFor(generation), Optional.empty());
        assertFalse(facade.isAvailable());
        // Plugins catch IllegalStateException around active() and show their no-model status.
        assertThrows(IllegalStateException.class, facade::active);
    }

    @Test
    void aModelReplacedInTheEditorIsRefusedAsStale() throws ReflectiveOperationException {
        EditorModelGeneration generation = new EditorModelGeneration(resolver, "s1");
        EditorCubismModelAccess facade = new EditorCubismModelAccess(resolver, generation::mint,
                generation::requireCurrent, coordinatorFor(generation), Optional.empty());
        BoundModel bound = EditorHostThread.dispatch("mint", generation::mint);
        assertEquals("s1:m1:1", bound.identity());
        EditorCubismModelAccess.EditorModel model = facade.new EditorModel(bound);
        assertEquals(new ModelId("m1"), model.id());

        loader.loadClass("host.App").getMethod("replaceModel").invoke(null);

        assertThrows(IllegalStateException.class, model::id);
        assertThrows(IllegalStateException.class, model::drawables);
        BoundModel rebound = EditorHostThread.dispatch("mint", generation::mint);
        assertEquals("s1:m1:2", rebound.identity());
        assertEquals(new ModelId("m1"), facade.new EditorModel(rebound).id());
    }
}
