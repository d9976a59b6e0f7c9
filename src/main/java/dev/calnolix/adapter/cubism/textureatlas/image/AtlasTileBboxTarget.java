/*
 * Names the host classes the tile bounding-box transformer watches; the list is empty, so it
 * watches none.
 */
package dev.calnolix.adapter.cubism.textureatlas.image;

import java.util.List;
import java.util.Objects;

/**
 * One reviewed host class whose atlas tile rendering the bounding-box instrumentation rewrites.
 *
 * @param cubismVersion the reviewed Cubism version
 * @param className     the binary name of the host class
 */
public record AtlasTileBboxTarget(String cubismVersion, String className) {
  /**
   * The reviewed targets. No reviewed host member for atlas tile bounding boxes has been named
   * yet, so the instrumentation has nothing to rewrite on any host.
   */
  public static final List<AtlasTileBboxTarget> REVIEWED = List.of();

  /**
   * Both components must be non-null; a null fails at construction, with the component name as the
   * message.
   */
  public AtlasTileBboxTarget {
    Objects.requireNonNull(cubismVersion, "cubismVersion");
    Objects.requireNonNull(className, "className");
  }
}
