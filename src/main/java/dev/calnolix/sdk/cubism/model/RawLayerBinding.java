/*
 * Immutable link from a model image input to one raw layer. It records the layer's position among
 * the inputs and whether the layer's transform and clipping can be read.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.id.RawLayerId;

import java.util.Objects;

/**
 * One raw layer a model image is composed from.
 *
 * @param rawImageId raw image of the layer
 * @param rawLayerId the layer
 * @param inputOrder position among the model image's inputs
 * @param transformAvailability whether the layer's transform can be read
 * @param clippingAvailability whether the layer's clipping can be read
 */
@CubismEditor(from = "5.0.00")
public record RawLayerBinding(
        RawImageId rawImageId,
        RawLayerId rawLayerId,
        int inputOrder,
        Availability transformAvailability,
        Availability clippingAvailability) {

    /**
     * UNKNOWN is kept separate from UNAVAILABLE, so callers should not read it as either yes or
     * no.
     */
    public enum Availability {
        AVAILABLE,
        UNKNOWN,
        UNAVAILABLE
    }

    /**
     * inputOrder is a primitive and gets no range check here.
     */
    public RawLayerBinding {
        Objects.requireNonNull(rawImageId, "rawImageId");
        Objects.requireNonNull(rawLayerId, "rawLayerId");
        Objects.requireNonNull(transformAvailability, "transformAvailability");
        Objects.requireNonNull(clippingAvailability, "clippingAvailability");
    }
}
