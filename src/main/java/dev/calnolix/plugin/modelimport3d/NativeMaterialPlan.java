/*
 * Bakes each mesh's material into one PNG texture and builds a plan that maps every source mesh to
 * an index in a list of distinct images. prepare walks the meshes in order and picks the material
 * for each. It checks that the base and emissive UVs agree, then keys a bake cache on material
 * index plus the first vertex colour. It calls bakeMeshTexture, which sends the work to one of
 * four bakers depending on which textures resolve. Each baker produces ARGB pixels, encodes them
 * as PNG and hashes them. prepare then deduplicates images by size and hash and charges only new
 * images against the cumulative pixel and byte budgets. Cancellation is polled between meshes and
 * every 64 rows of pixels.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Resolved material bindings for a {@link ViewerScene}.
 *
 * @param scene viewer scene the plan applies to
 * @param meshImageIndices image index for each source mesh, or -1 when none
 * @param images baked material images
 */
public record NativeMaterialPlan(ViewerScene scene, List<Integer> meshImageIndices, List<Image> images) {

  /**
   * Encoded image bytes.
   *
   * @param width image width
   * @param height image height
   * @param png PNG bytes
   * @param contentHash lowercase hex SHA-256 of the width, height, and ARGB pixel stream
   */
  public record Image(int width, int height, byte[] png, String contentHash) {
    /**
     * Rejects null bytes or hash and non-positive sizes, then stores a clone so later changes to
     * the caller's array cannot alter this image.
     */
    public Image {
      Objects.requireNonNull(png, "png bytes cannot be null");
      Objects.requireNonNull(contentHash, "contentHash cannot be null");
      if (width <= 0 || height <= 0) {
        throw new IllegalArgumentException("Image dimensions must be positive: " + width + "x" + height);
      }
      png = png.clone();
    }

    /**
     * Returns a defensive copy of the encoded PNG bytes.
     *
     * @return cloned PNG bytes
     */
    public byte[] png() {
      // Each call hands out a new array, so callers can never modify the bytes held by the record.
      return png.clone();
    }

    /**
     * Creates an image grant over a defensive PNG copy.
     *
     * @return fresh grant containing the image bytes
     */
    public AuthorizedImageContent newGrant() {
      // The default label carries the size, e.g. a 16x16 image gives "Native GLB material texture
      // 16x16".
      return newGrant("Native GLB material texture " + width + "x" + height);
    }

    /**
     * Creates an image grant over a defensive PNG copy.
     *
     * @param sourceDescription descriptive source label
     * @return fresh grant containing the image bytes
     */
    public AuthorizedImageContent newGrant(String sourceDescription) {
      Objects.requireNonNull(sourceDescription, "sourceDescription cannot be null");
      // A fresh copy of the bytes is passed on every call, along with the declared width and
      // height.
      return AuthorizedImageContent.ofDimensionsBounded(png.clone(), sourceDescription, width, height);
    }
  }

  /**
   * Configurable limits for baked texture generation.
   *
   * @param maxCumulativePixels cumulative pixel budget across all baked textures
   * @param maxCumulativePngBytes cumulative encoded PNG byte budget
   * @param maxImageDimension max image dimension limit
   * @param constantImageDimension side length of constant-color images
   */
  public record Options(
      long maxCumulativePixels,
      long maxCumulativePngBytes,
      int maxImageDimension,
      int constantImageDimension) {
    /**
     * Defaults are 67,108,864 cumulative pixels, 134,217,728 PNG bytes, 8192 pixels per side, and
     * 16x16 constant images. The int products fit without overflow.
     */
    public static final Options DEFAULT = new Options(64 * 1024 * 1024, 128 * 1024 * 1024, 8192, 16);
  }

  /**
   * Creates a material plan.
   *
   * @param scene rendered scene
   * @param meshImageIndices source mesh to image index mapping
   * @param images baked material images
   */
  public NativeMaterialPlan {
    Objects.requireNonNull(scene, "scene cannot be null");
    // List.copyOf makes immutable copies and throws NullPointerException if a list or any element
    // is null, so stored indices are never null.
    meshImageIndices = List.copyOf(meshImageIndices);
    images = List.copyOf(images);
  }

  /**
   * Returns the image bound to a mesh.
   *
   * @param sourceMeshIndex source mesh index
   * @return image, or null when no texture is bound
   */
  public Image imageForMesh(int sourceMeshIndex) {
    // Out-of-range mesh indices return null instead of throwing.
    if (sourceMeshIndex < 0 || sourceMeshIndex >= meshImageIndices.size()) {
      return null;
    }
    int idx = meshImageIndices.get(sourceMeshIndex);
    // The stored index can be -1 or point past the image list, and both cases map to null.
    return (idx >= 0 && idx < images.size()) ? images.get(idx) : null;
  }

  /**
   * Returns the image bound to each source mesh.
   *
   * @return per-mesh image list
   */
  public List<Image> meshImages() {
    // Stream.toList accepts nulls, so the result has one entry per mesh, with null wherever no
    // image resolves.
    return meshImageIndices.stream()
        .map(idx -> (idx >= 0 && idx < images.size()) ? images.get(idx) : null)
        .toList();
  }

  /**
   * Returns an image index for a source mesh.
   *
   * @param sourceMeshIndex source mesh index
   * @return image index, or -1
   */
  public int imageIndexForMesh(int sourceMeshIndex) {
    // Returns the stored index as is, without checking it against the size of the image list.
    if (sourceMeshIndex < 0 || sourceMeshIndex >= meshImageIndices.size()) {
      return -1;
    }
    return meshImageIndices.get(sourceMeshIndex);
  }

  /**
   * Builds a plan of constant-color palette images assigned to meshes in rotation.
   *
   * @param scene original viewer scene
   * @return plan over the given scene with one palette image per mesh
   */
  static NativeMaterialPlan faceColors(ViewerScene scene) {
    // Builds one constant image per palette colour at the default constant size, with no
    // deduplication. Meshes take the images in rotation, e.g. three colours and five meshes give
    // indices 0,1,2,0,1. An empty palette with any meshes makes i % 0 throw ArithmeticException.
    List<Image> images = new ArrayList<>();
    for (int color : SurfaceBaseColorPlan.FACE_PALETTE) {
      int side = Options.DEFAULT.constantImageDimension();
      int[] pixels = new int[side * side];
      java.util.Arrays.fill(pixels, color);
      images.add(new Image(
          side,
          side,
          encodePng(side, side, pixels),
          computeSha256(side, side, pixels)));
    }
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < scene.meshes().size(); i++) {
      indices.add(i % images.size());
    }
    return new NativeMaterialPlan(scene, indices, images);
  }

  /**
   * Builds a material-resolution plan using default limits.
   *
   * @param scene imported preview scene
   * @return material plan
   */
  public static NativeMaterialPlan prepare(ViewerScene scene) {
    // The supplier never reports cancellation, but checkCancelled still reacts to thread
    // interruption.
    return prepare(scene, Options.DEFAULT, () -> false);
  }

  /**
   * Builds a material-resolution plan using default limits and cancellation support.
   *
   * @param scene imported preview scene
   * @param cancelled cancellation predicate
   * @return material plan
   */
  public static NativeMaterialPlan prepare(ViewerScene scene, BooleanSupplier cancelled) {
    return prepare(scene, Options.DEFAULT, cancelled);
  }

  /**
   * Builds a material-resolution plan.
   *
   * @param scene imported preview scene
   * @param options bounded material preparation options
   * @param cancelled cancellation predicate
   * @return material plan
   */
  public static NativeMaterialPlan prepare(ViewerScene scene, Options options, BooleanSupplier cancelled) {
    Objects.requireNonNull(scene, "scene cannot be null");
    Objects.requireNonNull(options, "options cannot be null");
    // Polled before any work so an already-cancelled request does nothing.
    checkCancelled(cancelled);

    List<ViewerScene.Mesh> originalMeshes = scene.meshes();
    if (originalMeshes.isEmpty()) {
      // A scene without meshes yields a plan with no mesh bindings and no images.
      return new NativeMaterialPlan(scene, List.of(), List.of());
    }

    // Normalize scene: when a material has only an emissive texture, use the
    // emissive UVs (if present) as the mesh's primary UVs
    List<ViewerScene.Mesh> normalizedMeshes = new ArrayList<>(originalMeshes.size());
    // The normalized meshes only feed the scene stored in the returned plan. Baking below still
    // reads originalMeshes and the original scene.
    for (ViewerScene.Mesh mesh : originalMeshes) {
      checkCancelled(cancelled);
      int matIdx = mesh.materialIndex();
      // A negative or out-of-range material index is treated as having no material.
      ViewerScene.Material mat = (matIdx >= 0 && matIdx < scene.materials().size())
          ? scene.materials().get(matIdx)
          : null;

      float[] finalUvs = mesh.uvs();
      if (mat != null) {
        int baseTex = mat.baseColorTexture();
        int emissiveTex = mat.emissiveTexture();
        // Checks the raw texture indices, not resolveTexture, so an emissive index that later
        // fails to resolve still swaps the UVs.
        if (baseTex == -1 && emissiveTex != -1) {
          float[] emissiveUvs = mesh.emissiveUvs();
          if (emissiveUvs != null && emissiveUvs.length > 0) {
            // Copies the emissive UVs, so the primary UV array of the new mesh does not share
            // storage with its emissiveUvs field.
            finalUvs = emissiveUvs.clone();
          }
        }
      }

      // Every field except the primary UVs passes through with the same references.
      normalizedMeshes.add(new ViewerScene.Mesh(
          mesh.name(),
          mesh.positions(),
          mesh.normals(),
          finalUvs,
          mesh.emissiveUvs(),
          mesh.colors(),
          mesh.indices(),
          mesh.materialIndex(),
          mesh.visible(),
          mesh.appearanceGroup(),
          mesh.bodyPart(),
          mesh.controlSamples(),
          mesh.opacityControls()));
    }

    // Materials, textures, bounds, stats and controls are reused unchanged from the input scene.
    ViewerScene normalizedScene = new ViewerScene(normalizedMeshes, scene.materials(), scene.textures(), scene.bounds(), scene.stats(), scene.controls());

    // Budgets grow only when a distinct image is added. Reused images cost nothing.
    long cumulativePixels = 0;
    long cumulativePngBytes = 0;
    List<Image> images = new ArrayList<>();
    // Maps "WxH:hash" to the position of that image in the images list.
    Map<String, Integer> hashToImageIndex = new HashMap<>();
    // Maps the material and colour key to its bake result, so meshes with the same key are baked
    // only once.
    Map<String, BakedTexture> bakeCache = new HashMap<>();
    List<Integer> meshImageIndices = new ArrayList<>(originalMeshes.size());

    for (int i = 0; i < originalMeshes.size(); i++) {
      checkCancelled(cancelled);
      ViewerScene.Mesh mesh = originalMeshes.get(i);
      int matIdx = mesh.materialIndex();
      ViewerScene.Material mat = (matIdx >= 0 && matIdx < scene.materials().size())
          ? scene.materials().get(matIdx)
          : null;

      // Multi-UV compositing safety check
      if (mat != null) {
        int baseTex = mat.baseColorTexture();
        int emissiveTex = mat.emissiveTexture();
        // Throws only when both texture indices are set and uvsMatch finds two non-empty arrays
        // that differ. A missing or empty UV array counts as matching.
        if (baseTex != -1 && emissiveTex != -1 && !uvsMatch(mesh.uvs(), mesh.emissiveUvs())) {
          throw new IllegalArgumentException(
              "Multi-UV compositing of baseColorTexture and emissiveTexture is unsupported: base and emissive use different UV channels for mesh '"
                  + mesh.name() + "'");
        }
      }

      // Only the first vertex's RGBA is used. Meshes with fewer than four colour floats get opaque
      // white.
      float[] vertColor = getConstantVertexColor(mesh);

      // Bake cache keyed by material index and constant vertex color
      String cacheKey = matIdx + ":" + vertColor[0] + "," + vertColor[1] + "," + vertColor[2] + "," + vertColor[3];
      BakedTexture baked = bakeCache.get(cacheKey);
      if (baked == null) {
        // Determine target dimensions
        int targetW;
        int targetH;
        // Constant-size output when there is no material or neither raw texture index is set.
        if (mat == null || (mat.baseColorTexture() == -1 && mat.emissiveTexture() == -1)) {
          targetW = options.constantImageDimension();
          targetH = options.constantImageDimension();
        } else {
          ViewerScene.Texture baseTex = resolveTexture(scene, mat.baseColorTexture());
          ViewerScene.Texture emissTex = resolveTexture(scene, mat.emissiveTexture());
          int bw = (baseTex != null) ? baseTex.width() : 0;
          int bh = (baseTex != null) ? baseTex.height() : 0;
          int ew = (emissTex != null) ? emissTex.width() : 0;
          int eh = (emissTex != null) ? emissTex.height() : 0;
          // Example: a 512x256 base and a 1024x128 emissive give 1024x256. Only the combined baker
          // uses this size. The single-texture bakers use their own texture's size.
          targetW = Math.max(bw, ew);
          targetH = Math.max(bh, eh);
          // When both indices are set but neither texture resolves, the sizes are 0 and the
          // constant dimension is used instead.
          if (targetW == 0 || targetH == 0) {
            targetW = options.constantImageDimension();
            targetH = options.constantImageDimension();
          }
        }

        validateDimensions(targetW, targetH, options);

        // Checks the budget before the costly bake. Example: 67,000,000 pixels already used plus
        // 512x512 (262,144) gives 67,262,144, which exceeds the default 67,108,864 and throws,
        // even if the result would later have been deduplicated.
        long potentialPixels = cumulativePixels + (long) targetW * targetH;
        if (potentialPixels > options.maxCumulativePixels()) {
          throw new IllegalArgumentException("Cumulative texture pixels (" + potentialPixels + ") would exceed budget of " + options.maxCumulativePixels());
        }

        baked = bakeMeshTexture(mesh, scene, mat, vertColor, targetW, targetH, options, cancelled);
        bakeCache.put(cacheKey, baked);
      }

      // Content hash deduplication
      String dedupKey = baked.width() + "x" + baked.height() + ":" + baked.contentHash();
      Integer existingIndex = hashToImageIndex.get(dedupKey);
      if (existingIndex != null) {
        // A duplicate image reuses the existing index and adds nothing to either budget.
        meshImageIndices.add(existingIndex);
      } else {
        // Cumulative limits check
        cumulativePixels += (long) baked.width() * baked.height();
        if (cumulativePixels > options.maxCumulativePixels()) {
          throw new IllegalArgumentException("Cumulative texture pixels (" + cumulativePixels + ") exceed budget of " + options.maxCumulativePixels());
        }
        cumulativePngBytes += baked.pngBytes().length;
        if (cumulativePngBytes > options.maxCumulativePngBytes()) {
          throw new IllegalArgumentException("Cumulative PNG bytes (" + cumulativePngBytes + ") exceed budget of " + options.maxCumulativePngBytes());
        }

        int newIndex = images.size();
        // The Image constructor clones the PNG bytes, so the cached BakedTexture array is not
        // shared with the plan.
        images.add(new Image(baked.width(), baked.height(), baked.pngBytes(), baked.contentHash()));
        hashToImageIndex.put(dedupKey, newIndex);
        meshImageIndices.add(newIndex);
      }
    }

    // The returned plan carries the UV-normalized scene, not the input scene.
    return new NativeMaterialPlan(normalizedScene, meshImageIndices, images);
  }

  /**
   * Internal bake result whose byte array is held as is, with no copy.
   */
  private record BakedTexture(int width, int height, byte[] pngBytes, String contentHash) {}

  private static BakedTexture bakeMeshTexture(
      ViewerScene.Mesh mesh,
      ViewerScene scene,
      ViewerScene.Material mat,
      float[] vertColor,
      int targetW,
      int targetH,
      Options options,
      BooleanSupplier cancelled) {
    if (mat == null) {
      // With no material, the baker produces white tinted by the vertex colour, fully opaque.
      return bakeConstantImage(1.0f, 1.0f, 1.0f, 1.0f, vertColor, "OPAQUE", 0.0f, options);
    }

    ViewerScene.Texture baseTex = resolveTexture(scene, mat.baseColorTexture());
    ViewerScene.Texture emissTex = resolveTexture(scene, mat.emissiveTexture());

    float[] bf = mat.baseColorFactor();
    // Missing base-colour components default to 1 and missing emissive components default to 0, so
    // a null factor array leaves the colour unchanged.
    float bfR = (bf != null && bf.length > 0) ? bf[0] : 1.0f;
    float bfG = (bf != null && bf.length > 1) ? bf[1] : 1.0f;
    float bfB = (bf != null && bf.length > 2) ? bf[2] : 1.0f;
    float bfA = (bf != null && bf.length > 3) ? bf[3] : 1.0f;

    float[] ef = mat.emissiveFactor();
    float efR = (ef != null && ef.length > 0) ? ef[0] : 0.0f;
    float efG = (ef != null && ef.length > 1) ? ef[1] : 0.0f;
    float efB = (ef != null && ef.length > 2) ? ef[2] : 0.0f;

    String alphaMode = mat.alphaMode() != null ? mat.alphaMode() : "OPAQUE";
    // A negative alpha cutoff is raised to 0, which makes every pixel pass in MASK mode.
    float alphaCutoff = Math.max(0.0f, mat.alphaCutoff());

    // The choice of baker depends on whether each texture resolves, not just on whether its index
    // is set.
    if (baseTex == null && emissTex == null) {
      // Example: base factor 0.5, white vertex colour and zero emissive give linear 0.5, which
      // becomes sRGB about 0.7354 and a channel value of 188.
      float linR = bfR * vertColor[0] + efR;
      float linG = bfG * vertColor[1] + efG;
      float linB = bfB * vertColor[2] + efB;
      float rawA = bfA * vertColor[3];
      // The vertex colour is already multiplied in, so white is passed to avoid applying it twice.
      return bakeConstantImage(linR, linG, linB, rawA, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, alphaMode, alphaCutoff, options);
    } else if (baseTex != null && emissTex == null) {
      return bakeBaseOnly(baseTex, bfR, bfG, bfB, bfA, efR, efG, efB, vertColor, alphaMode, alphaCutoff, options, cancelled);
    } else if (baseTex == null && emissTex != null) {
      return bakeEmissiveOnly(emissTex, bfR, bfG, bfB, bfA, efR, efG, efB, vertColor, alphaMode, alphaCutoff, options, cancelled);
    } else {
      // Combined (baseTex != null && emissTex != null)
      return bakeCombined(baseTex, emissTex, targetW, targetH, bfR, bfG, bfB, bfA, efR, efG, efB, vertColor, alphaMode, alphaCutoff, options, cancelled);
    }
  }

  private static BakedTexture bakeConstantImage(
      float linR, float linG, float linB, float rawA, float[] vertColor, String alphaMode, float alphaCutoff, Options options) {
    // Output is always a square of the constant dimension, whatever the texture sizes of the
    // material.
    int dim = options.constantImageDimension();
    float finalLinR = linR * vertColor[0];
    float finalLinG = linG * vertColor[1];
    float finalLinB = linB * vertColor[2];
    float finalRawA = rawA * vertColor[3];

    int outR = clamp255(linearToSrgb(finalLinR));
    int outG = clamp255(linearToSrgb(finalLinG));
    int outB = clamp255(linearToSrgb(finalLinB));
    int outA;
    // Alpha modes are compared ignoring case. Any other string, e.g. BLEND, keeps the clamped
    // alpha. Example: MASK with cutoff 0.5 and alpha 0.4 gives 0.
    if ("OPAQUE".equalsIgnoreCase(alphaMode)) {
      outA = 255;
    } else if ("MASK".equalsIgnoreCase(alphaMode)) {
      outA = finalRawA >= alphaCutoff ? 255 : 0;
    } else {
      outA = clamp255(finalRawA);
    }

    // Every channel is already clamped to 0 to 255, so the shifted fields cannot overlap.
    int argbPixel = (outA << 24) | (outR << 16) | (outG << 8) | outB;
    int[] pixels = new int[dim * dim];
    java.util.Arrays.fill(pixels, argbPixel);

    byte[] pngBytes = encodePng(dim, dim, pixels);
    String hash = computeSha256(dim, dim, pixels);
    return new BakedTexture(dim, dim, pngBytes, hash);
  }

  private static BakedTexture bakeBaseOnly(
      ViewerScene.Texture baseTex,
      float bfR, float bfG, float bfB, float bfA,
      float efR, float efG, float efB,
      float[] vertColor,
      String alphaMode, float alphaCutoff, Options options, BooleanSupplier cancelled) {
    int w = baseTex.width();
    int h = baseTex.height();
    // Output takes the base texture's own size, and that size must also pass the per-image limits.
    validateDimensions(w, h, options);
    int[] srcPixels = baseTex.argb();
    int[] outPixels = new int[w * h];

    boolean isOpaqueMode = "OPAQUE".equalsIgnoreCase(alphaMode);
    boolean isMaskMode = "MASK".equalsIgnoreCase(alphaMode);
    float factorA = bfA * vertColor[3];

    // When the colour factors are neutral, source sRGB channels are copied exactly, which avoids
    // rounding from a linear round trip. Alpha factors still apply.
    boolean isColorIdentity = (bfR == 1.0f && bfG == 1.0f && bfB == 1.0f && efR == 0.0f && efG == 0.0f && efB == 0.0f
        && vertColor[0] == 1.0f && vertColor[1] == 1.0f && vertColor[2] == 1.0f);

    for (int y = 0; y < h; y++) {
      // Polls on rows 0, 64, 128 and so on, which keeps the cost of checking low on large images.
      if ((y & 63) == 0) {
        checkCancelled(cancelled);
      }
      int rowOffset = y * w;
      for (int x = 0; x < w; x++) {
        int idx = rowOffset + x;
        int src = srcPixels[idx];
        int srcA = (src >>> 24) & 0xFF;
        int srcR = (src >>> 16) & 0xFF;
        int srcG = (src >>> 8) & 0xFF;
        int srcB = src & 0xFF;

        int outA;
        if (isOpaqueMode) {
          outA = 255;
        } else {
          // Example: source alpha 128 with factorA 1 gives about 0.502. BLEND stores 128, and MASK
          // with cutoff 0.5 stores 255.
          float aNorm = (srcA / 255.0f) * factorA;
          if (isMaskMode) {
            outA = aNorm >= alphaCutoff ? 255 : 0;
          } else {
            outA = clamp255(aNorm);
          }
        }

        int outR, outG, outB;
        if (isColorIdentity) {
          outR = srcR;
          outG = srcG;
          outB = srcB;
        } else {
          // Decodes to linear light, applies the base and vertex factors, adds the emissive
          // factor, then re-encodes to sRGB.
          float linR = (srgbToLinear(srcR / 255.0f) * bfR) * vertColor[0] + efR;
          float linG = (srgbToLinear(srcG / 255.0f) * bfG) * vertColor[1] + efG;
          float linB = (srgbToLinear(srcB / 255.0f) * bfB) * vertColor[2] + efB;
          outR = clamp255(linearToSrgb(linR));
          outG = clamp255(linearToSrgb(linG));
          outB = clamp255(linearToSrgb(linB));
        }

        outPixels[idx] = (outA << 24) | (outR << 16) | (outG << 8) | outB;
      }
    }

    byte[] pngBytes = encodePng(w, h, outPixels);
    String hash = computeSha256(w, h, outPixels);
    return new BakedTexture(w, h, pngBytes, hash);
  }

  private static BakedTexture bakeEmissiveOnly(
      ViewerScene.Texture emissTex,
      float bfR, float bfG, float bfB, float bfA,
      float efR, float efG, float efB,
      float[] vertColor,
      String alphaMode, float alphaCutoff, Options options, BooleanSupplier cancelled) {
    int w = emissTex.width();
    int h = emissTex.height();
    validateDimensions(w, h, options);
    int[] srcPixels = emissTex.argb();
    int[] outPixels = new int[w * h];

    boolean isOpaqueMode = "OPAQUE".equalsIgnoreCase(alphaMode);
    boolean isMaskMode = "MASK".equalsIgnoreCase(alphaMode);
    float factorA = bfA * vertColor[3];
    // The emissive texture's alpha is ignored, so one alpha value computed from factors covers
    // every pixel.
    int outA;
    if (isOpaqueMode) {
      outA = 255;
    } else if (isMaskMode) {
      outA = factorA >= alphaCutoff ? 255 : 0;
    } else {
      outA = clamp255(factorA);
    }

    // Without a base texture, the base colour comes only from the factors and the vertex colour.
    float linBaseR = bfR * vertColor[0];
    float linBaseG = bfG * vertColor[1];
    float linBaseB = bfB * vertColor[2];

    // With zero emissive every pixel gets the same base colour, and the texture's contents are not
    // read.
    boolean isEmissiveZero = (efR == 0.0f && efG == 0.0f && efB == 0.0f);
    // With a black base and unit emissive the output equals the texture, so texels are copied
    // without conversion.
    boolean isPureEmissiveIdentity = (linBaseR == 0.0f && linBaseG == 0.0f && linBaseB == 0.0f
        && efR == 1.0f && efG == 1.0f && efB == 1.0f);

    for (int y = 0; y < h; y++) {
      if ((y & 63) == 0) {
        checkCancelled(cancelled);
      }
      int rowOffset = y * w;
      for (int x = 0; x < w; x++) {
        int idx = rowOffset + x;
        int src = srcPixels[idx];
        int srcR = (src >>> 16) & 0xFF;
        int srcG = (src >>> 8) & 0xFF;
        int srcB = src & 0xFF;

        int outR, outG, outB;
        if (isEmissiveZero) {
          outR = clamp255(linearToSrgb(linBaseR));
          outG = clamp255(linearToSrgb(linBaseG));
          outB = clamp255(linearToSrgb(linBaseB));
        } else if (isPureEmissiveIdentity) {
          outR = srcR;
          outG = srcG;
          outB = srcB;
        } else {
          float linEmR = srgbToLinear(srcR / 255.0f) * efR;
          float linEmG = srgbToLinear(srcG / 255.0f) * efG;
          float linEmB = srgbToLinear(srcB / 255.0f) * efB;
          outR = clamp255(linearToSrgb(linBaseR + linEmR));
          outG = clamp255(linearToSrgb(linBaseG + linEmG));
          outB = clamp255(linearToSrgb(linBaseB + linEmB));
        }

        outPixels[idx] = (outA << 24) | (outR << 16) | (outG << 8) | outB;
      }
    }

    byte[] pngBytes = encodePng(w, h, outPixels);
    String hash = computeSha256(w, h, outPixels);
    return new BakedTexture(w, h, pngBytes, hash);
  }

  private static BakedTexture bakeCombined(
      ViewerScene.Texture baseTex, ViewerScene.Texture emissTex,
      int targetW, int targetH,
      float bfR, float bfG, float bfB, float bfA,
      float efR, float efG, float efB,
      float[] vertColor,
      String alphaMode, float alphaCutoff, Options options, BooleanSupplier cancelled) {
    // Output uses the target size: the larger width and the larger height of the two textures.
    int[] outPixels = new int[targetW * targetH];

    boolean isOpaqueMode = "OPAQUE".equalsIgnoreCase(alphaMode);
    boolean isMaskMode = "MASK".equalsIgnoreCase(alphaMode);
    float factorA = bfA * vertColor[3];

    // A texture that already matches the target is read by index. Otherwise it is resampled at
    // pixel centres.
    boolean baseSameDim = (baseTex.width() == targetW && baseTex.height() == targetH);
    boolean emissSameDim = (emissTex.width() == targetW && emissTex.height() == targetH);
    int[] baseArgb = baseTex.argb();
    int[] emissArgb = emissTex.argb();

    for (int y = 0; y < targetH; y++) {
      if ((y & 63) == 0) {
        checkCancelled(cancelled);
      }
      int rowOffset = y * targetW;
      for (int x = 0; x < targetW; x++) {
        int idx = rowOffset + x;
        // Example: targetW 1024 and x 0 give u = 0.5/1024 ≈ 0.000488.
        int basePix = baseSameDim ? baseArgb[idx] : sampleBilinear(baseTex, (x + 0.5f) / targetW, (y + 0.5f) / targetH);
        int emissPix = emissSameDim ? emissArgb[idx] : sampleBilinear(emissTex, (x + 0.5f) / targetW, (y + 0.5f) / targetH);

        int baseA = (basePix >>> 24) & 0xFF;
        int baseR = (basePix >>> 16) & 0xFF;
        int baseG = (basePix >>> 8) & 0xFF;
        int baseB = basePix & 0xFF;

        int emR = (emissPix >>> 16) & 0xFF;
        int emG = (emissPix >>> 8) & 0xFF;
        int emB = emissPix & 0xFF;

        int outA;
        if (isOpaqueMode) {
          outA = 255;
        } else {
          // Alpha comes from the base texture alone. The emissive texel's alpha is ignored.
          float aNorm = (baseA / 255.0f) * factorA;
          if (isMaskMode) {
            outA = aNorm >= alphaCutoff ? 255 : 0;
          } else {
            outA = clamp255(aNorm);
          }
        }

        float linBaseR = (srgbToLinear(baseR / 255.0f) * bfR) * vertColor[0];
        float linBaseG = (srgbToLinear(baseG / 255.0f) * bfG) * vertColor[1];
        float linBaseB = (srgbToLinear(baseB / 255.0f) * bfB) * vertColor[2];

        float linEmR = srgbToLinear(emR / 255.0f) * efR;
        float linEmG = srgbToLinear(emG / 255.0f) * efG;
        float linEmB = srgbToLinear(emB / 255.0f) * efB;

        // The sum can exceed 1, and linearToSrgb caps its input at 1, so bright sums saturate to
        // 255.
        int outR = clamp255(linearToSrgb(linBaseR + linEmR));
        int outG = clamp255(linearToSrgb(linBaseG + linEmG));
        int outB = clamp255(linearToSrgb(linBaseB + linEmB));

        outPixels[idx] = (outA << 24) | (outR << 16) | (outG << 8) | outB;
      }
    }

    byte[] pngBytes = encodePng(targetW, targetH, outPixels);
    String hash = computeSha256(targetW, targetH, outPixels);
    return new BakedTexture(targetW, targetH, pngBytes, hash);
  }

  private static void checkCancelled(BooleanSupplier cancelled) {
    // Thread.interrupted clears the thread's interrupt flag, so an interrupt surfaces only as this
    // CancellationException.
    if (Thread.interrupted() || (cancelled != null && cancelled.getAsBoolean())) {
      throw new CancellationException("Native material preparation was cancelled");
    }
  }

  private static void validateDimensions(int width, int height, Options options) {
    // Also used on target sizes, so a texture-derived size of zero would be rejected here.
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Texture dimensions must be positive: " + width + "x" + height);
    }
    if (width > options.maxImageDimension() || height > options.maxImageDimension()) {
      throw new IllegalArgumentException("Texture dimensions (" + width + "x" + height + ") exceed max dimension limit (" + options.maxImageDimension() + ")");
    }
    // The per-image cap is 4096x4096 pixels. With the default 8192 side limit, 8192x4096
    // (33,554,432) passes the side check but fails here.
    if ((long) width * height > 16_777_216L) {
      throw new IllegalArgumentException("Texture pixels (" + ((long)width * height) + ") exceed single image RGBA budget (16777216)");
    }
  }

  private static ViewerScene.Texture resolveTexture(ViewerScene scene, int textureIndex) {
    // Returns null for an out-of-range index, a null entry, a non-positive size or missing pixels.
    // Callers treat null as no texture.
    if (textureIndex < 0 || textureIndex >= scene.textures().size()) {
      return null;
    }
    ViewerScene.Texture tex = scene.textures().get(textureIndex);
    if (tex == null || tex.width() <= 0 || tex.height() <= 0 || tex.argb() == null) {
      return null;
    }
    return tex;
  }

  private static float[] getConstantVertexColor(ViewerScene.Mesh mesh) {
    float[] colors = mesh.colors();
    // Returns a new array each time, so callers can use it without affecting the mesh.
    if (colors == null || colors.length < 4) {
      return new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
    }
    float r0 = colors[0];
    float g0 = colors[1];
    float b0 = colors[2];
    float a0 = colors[3];
    return new float[] { r0, g0, b0, a0 };
  }

  private static boolean uvsMatch(float[] uvs1, float[] uvs2) {
    // The same reference, or a missing or empty set, counts as a match. Otherwise Arrays.equals
    // compares each float, where 0.0 and -0.0 differ.
    if (uvs1 == uvs2) {
      return true;
    }
    if (uvs1 == null || uvs2 == null) {
      return true; // a missing UV set is considered matching
    }
    if (uvs1.length == 0 || uvs2.length == 0) {
      return true;
    }
    return java.util.Arrays.equals(uvs1, uvs2);
  }

  private static int sampleBilinear(ViewerScene.Texture tex, float u, float v) {
    int w = tex.width();
    int h = tex.height();
    int[] argb = tex.argb();

    u = u - (float) Math.floor(u); // Wrap-around (repeat)
    v = v - (float) Math.floor(v);

    // Shifts by half a texel so sample points line up with texel centres. Example: w 4 and u 0.5
    // give fx 1.5, blending texels 1 and 2 equally.
    float fx = u * w - 0.5f;
    float fy = v * h - 0.5f;

    int x0 = (int) Math.floor(fx);
    int y0 = (int) Math.floor(fy);
    int x1 = x0 + 1;
    int y1 = y0 + 1;

    float dx = fx - x0;
    float dy = fy - y0;

    // Clamp coordinates
    x0 = Math.max(0, Math.min(w - 1, x0));
    x1 = Math.max(0, Math.min(w - 1, x1));
    y0 = Math.max(0, Math.min(h - 1, y0));
    y1 = Math.max(0, Math.min(h - 1, y1));

    int p00 = argb[y0 * w + x0];
    int p10 = argb[y0 * w + x1];
    int p01 = argb[y1 * w + x0];
    int p11 = argb[y1 * w + x1];

    float w00 = (1 - dx) * (1 - dy);
    float w10 = dx * (1 - dy);
    float w01 = (1 - dx) * dy;
    float w11 = dx * dy;

    // Each channel is weighted separately and rounded. Straight, not premultiplied, alpha is
    // interpolated.
    int a = Math.round(((p00 >>> 24) & 0xFF) * w00 + ((p10 >>> 24) & 0xFF) * w10 + ((p01 >>> 24) & 0xFF) * w01 + ((p11 >>> 24) & 0xFF) * w11);
    int r = Math.round(((p00 >>> 16) & 0xFF) * w00 + ((p10 >>> 16) & 0xFF) * w10 + ((p01 >>> 16) & 0xFF) * w01 + ((p11 >>> 16) & 0xFF) * w11);
    int g = Math.round(((p00 >>> 8) & 0xFF) * w00 + ((p10 >>> 8) & 0xFF) * w10 + ((p01 >>> 8) & 0xFF) * w01 + ((p11 >>> 8) & 0xFF) * w11);
    int b = Math.round((p00 & 0xFF) * w00 + (p10 & 0xFF) * w10 + (p01 & 0xFF) * w01 + (p11 & 0xFF) * w11);

    return (Math.min(255, Math.max(0, a)) << 24) | (Math.min(255, Math.max(0, r)) << 16)
        | (Math.min(255, Math.max(0, g)) << 8) | Math.min(255, Math.max(0, b));
  }

  private static byte[] encodePng(int width, int height, int[] argb) {
    // TYPE_INT_ARGB keeps the alpha channel, and setRGB reads rows of exactly width pixels.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, width, height, argb, 0, width);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // The in-memory stream does not fail itself, but an encoder IOException is still wrapped as
      // unchecked.
      ImageIO.write(image, "png", baos);
    } catch (IOException e) {
      throw new IllegalStateException("Failed to encode PNG for dimensions " + width + "x" + height, e);
    }
    return baos.toByteArray();
  }

  private static String computeSha256(int width, int height, int[] argb) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Hashes the pixels, not the PNG bytes, so identical pixels give the same hash however they
      // are encoded. ByteBuffer writes the size and each pixel big-endian, taking 4 bytes per
      // pixel plus 8.
      ByteBuffer bb = ByteBuffer.allocate(8 + argb.length * 4);
      bb.putInt(width);
      bb.putInt(height);
      for (int pixel : argb) {
        bb.putInt(pixel);
      }
      byte[] digest = md.digest(bb.array());
      StringBuilder sb = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        // Character.forDigit yields lowercase hex, two characters per digest byte.
        sb.append(Character.forDigit((b >> 4) & 0xF, 16));
        sb.append(Character.forDigit(b & 0xF, 16));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 unavailable", e);
    }
  }

  public static float srgbToLinear(float c) {
    // This is the piecewise sRGB-to-linear curve, and inputs outside 0 to 1 are clamped. Example:
    // 0.5 gives about 0.214.
    if (c <= 0.04045f) {
      return Math.max(0.0f, c / 12.92f);
    }
    return (float) Math.pow((Math.min(1.0f, c) + 0.055) / 1.055, 2.4);
  }

  public static float linearToSrgb(float c) {
    // This is the inverse curve, with input limited to 0 to 1, so linear sums above 1 map to 1.
    if (c <= 0.0031308f) {
      return Math.max(0.0f, c * 12.92f);
    }
    return (float) (1.055 * Math.pow(Math.min(1.0, c), 1.0 / 2.4) - 0.055);
  }

  private static int clamp255(float val) {
    // Scales and rounds half up, then clamps. Example: 0.5 gives 128 and 1.2 gives 255.
    int v = Math.round(val * 255.0f);
    return Math.max(0, Math.min(255, v));
  }
}
