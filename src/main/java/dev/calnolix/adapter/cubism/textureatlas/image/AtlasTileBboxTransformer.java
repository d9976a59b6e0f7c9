/*
 * Observes class loading without changing any class. transform always returns null, which leaves a
 * class's bytes as they are, and only records whether a listed target was defined. The two atomic
 * fields let class loading on any thread update them while other code reads outcome() and
 * diagnostic().
 */
package dev.calnolix.adapter.cubism.textureatlas.image;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Watches class definitions for the reviewed atlas tile targets. A target seen is declined (its
 * bytes are left unchanged) until its rewrite is reviewed; the outcome reports what was seen.
 */
public final class AtlasTileBboxTransformer implements ClassFileTransformer {

  /** What the transformer did so far. */
  public enum Outcome {
    /** No reviewed target was defined. */
    NONE,
    /** A reviewed target was defined and left unchanged. */
    DECLINED
  }

  /**
   * Targets hold binary names with dots, but transform receives internal names with slashes, so
   * each is converted once here; a.b.C becomes a/b/C.
   */
  private static final Set<String> TARGETS = AtlasTileBboxTarget.REVIEWED.stream()
      .map(target -> target.className().replace('.', '/'))
      .collect(Collectors.toUnmodifiableSet());

  private final AtomicReference<Outcome> outcome = new AtomicReference<>(Outcome.NONE);
  private final AtomicReference<String> diagnostic = new AtomicReference<>("");

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // A null class name never matches. The outcome only moves from NONE to DECLINED, and
    // diagnostic keeps the last target seen; it stays empty until one is seen.
    if (className != null && TARGETS.contains(className)) {
      outcome.set(Outcome.DECLINED);
      diagnostic.set("ATLAS_TILE_BBOX_TARGET_UNREVIEWED " + className);
    }
    return null;
  }

  public Outcome outcome() {
    return outcome.get();
  }

  public String diagnostic() {
    return diagnostic.get();
  }
}
