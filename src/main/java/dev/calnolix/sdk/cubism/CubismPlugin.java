package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.CalnolixPlugin;

/** A plugin entrypoint that works on the editor's Cubism model. */
@CubismEditor
public interface CubismPlugin extends CalnolixPlugin {
}
