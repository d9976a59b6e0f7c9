/*
 * Pairs mesh geometry with an optional texture. The Optional itself must be non-null, and of
 * builds the geometry-only case with an empty texture.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.TexturePixels;

import java.util.Objects;
import java.util.Optional;

public record AutoMeshWriteLayout(ArtMeshGeometry geometry, Optional<TexturePixels> texture) {
  public AutoMeshWriteLayout {
    geometry = Objects.requireNonNull(geometry, "geometry");
    texture = Objects.requireNonNull(texture, "texture");
  }

  public static AutoMeshWriteLayout of(ArtMeshGeometry geometry) {
    return new AutoMeshWriteLayout(geometry, Optional.empty());
  }
}
