/*
 * Carries the item id and the reason a packing planner gave up, so callers can tell an item too
 * large for any page apart from a run that ran out of pages. The reason is required and starts the
 * message. The id may be null and is only appended.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** Thrown by a planner that cannot place every item. */
@CubismEditor
public class TextureAtlasPackingException extends RuntimeException {

    /** Why packing stopped. */
    public enum Reason {
        /** The item does not fit on an empty page. */
        ITEM_DOES_NOT_FIT,
        /** Items remain after the last allowed page. */
        PAGE_BUDGET_EXHAUSTED
    }

    private final String textureId;
    private final Reason reason;

    public TextureAtlasPackingException(String textureId, Reason reason) {
        // requireNonNull runs inside the super call, so a null reason fails before any message is
        // built. A reason ITEM_DOES_NOT_FIT with the id "eye" gives the message
        // "ITEM_DOES_NOT_FIT: eye".
        super(Objects.requireNonNull(reason, "reason") + ": " + textureId);
        this.textureId = textureId;
        this.reason = reason;
    }

    /** Returns the item packing stopped at. */
    public String textureId() {
        return textureId;
    }

    public Reason reason() {
        return reason;
    }
}
