package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/** Names a part: either its id or a part handle. */
@CubismEditor
public interface PartRef {

    /** Returns the id of the named part. */
    PartId partId();
}
