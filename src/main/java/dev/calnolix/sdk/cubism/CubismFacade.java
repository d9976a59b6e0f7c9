package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.history.HistoryService;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutService;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonLayoutService;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

import java.util.Optional;

/** A plugin's entry to the editor: the open project and model, and the services that change it. */
@CubismEditor
public interface CubismFacade {

    /** Returns whether a supported editor is connected. */
    boolean isHostPresent();

    /** Returns the open project; empty when none is open. */
    Optional<ProjectSnapshot> activeProject();

    /** Returns the focused document; empty when none is open. */
    Optional<DocumentSnapshot> activeDocument();

    /** Returns the focused modeling document; empty when the focused document is not one. */
    Optional<DocumentSnapshot> activeModelDocument();

    /** Returns the model of the focused modeling document. */
    Optional<ModelSnapshot> activeModel();

    /** Returns access to the active model. */
    CubismModelAccess model();

    /** Returns live UI state such as the selection. */
    CubismRuntime runtime();

    /** Returns the undo history of the active document. */
    @CubismEditor(from = "5.0.00")
    HistoryService history();

    /** Returns the transaction service for this plugin's model edits. */
    @CubismEditor(from = "5.0.00")
    AuthoringTransactionService authoringTransactions();

    /** Returns the editor's Core library. */
    CubismCoreRuntime coreRuntime();

    /** Returns the registry of atlas layout algorithms. */
    TextureAtlasLayoutAlgorithmRegistry textureAtlasAlgorithms();

    /** Returns the layout service of the open atlas. */
    TextureAtlasLayoutService textureAtlasLayouts();

    /** Returns the polygon layout service of the open atlas. */
    TextureAtlasPolygonLayoutService textureAtlasPolygonLayouts();
}
