package dev.calnolix.sdk.cubism.preview;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.action.UiActionEvent;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.PanelView;

import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;

/** Captures and controls a rendering preview surface delivered to its panel scope. */
@CubismEditor
public interface PreviewFrameSource extends AutoCloseable {

    /** @return The stable rendering preview identifier. */
    String surfaceId();

    /** @return The current preview width in pixels, or zero before it is known. */
    int width();

    /** @return The current preview height in pixels, or zero before it is known. */
    int height();

    /** @return A queued PNG frame capture. */
    CompletionStage<PreviewFrame> capture();

    /**
     * Attaches contributed controls and registers a preview-scoped action listener.
     *
     * @param panel Panel scope that owns the preview.
     * @param listener UI action listener to register.
     * @return A registration removing the contributed controls and listener.
     */
    Registration attachControls(PanelView panel, BiConsumer<String, Optional<UiActionEvent>> listener);

    /** Synchronizes contributed controls and bindings with current preview state. */
    void updateControls(PanelView panel);

    /** Detaches future capture access from the preview surface. */
    @Override
    void close();
}
