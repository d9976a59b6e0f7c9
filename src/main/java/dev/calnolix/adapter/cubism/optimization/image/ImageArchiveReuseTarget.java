package dev.calnolix.adapter.cubism.optimization.image;

/** Internal class names of the host's image resource and writable image types. */
public final class ImageArchiveReuseTarget {
    /**
     * Slash-separated JVM internal names, as bytecode uses, not dotted source names.
     */
    public static final String RESOURCE_OWNER = "com/live2d/graphics/CImageResource";
    public static final String IMAGE_OWNER = "com/live2d/graphics/CWritableImage";

    private ImageArchiveReuseTarget() {}
}
