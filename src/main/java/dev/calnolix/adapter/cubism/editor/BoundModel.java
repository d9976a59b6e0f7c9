package dev.calnolix.adapter.cubism.editor;

/** Generation identity paired with its model graph. */
record BoundModel(
        String identity,
        long generation,
        String modelId,
        Object document,
        Object source,
        Object model
) {
}
