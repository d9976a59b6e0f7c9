package dev.calnolix.sdk.cubism.psd;

import dev.calnolix.sdk.CubismEditor;

/** Describes a PSD save. */
@CubismEditor
public interface PsdFileRevision {}
