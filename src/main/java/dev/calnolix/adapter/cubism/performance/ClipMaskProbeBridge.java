/*
 * Publishes eight callback objects (a Runnable, LongSuppliers, LongConsumers, Consumers and a
 * Supplier) as values in the JVM system properties under fixed keys, so any code that knows a key
 * can look up the callback and call it. Each callback forwards to one ClipMaskProbeCounters
 * instance. The constructor resolves the reflection handles, install() writes the slots and turns
 * the callbacks on, and close() turns them off and removes only the entries that still hold this
 * instance's objects. The most recently installed bridge is kept in a static field so its counters
 * can be read without a reference. Non-fatal callback failures are counted rather than thrown back
 * to the caller.
 */
package dev.calnolix.adapter.cubism.performance;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Publishes clip mask probe observers through system property slots and feeds their counters. */
public final class ClipMaskProbeBridge implements AutoCloseable {
  /**
   * Each key names one slot; install() refuses to write any of them if even one of the eight is
   * already present.
   */
  public static final String FRAME_PROPERTY = "calnolix.clip-mask-probe.frame";
  public static final String MASK_DISPATCH_ENTER_PROPERTY =
      "calnolix.clip-mask-probe.mask-dispatch-enter";
  public static final String MASK_DISPATCH_EXIT_PROPERTY =
      "calnolix.clip-mask-probe.mask-dispatch-exit";
  public static final String MASK_SET_PROPERTY = "calnolix.clip-mask-probe.mask-set";
  public static final String BIND_PROPERTY = "calnolix.clip-mask-probe.bind";
  public static final String GROUP_ENTER_PROPERTY = "calnolix.clip-mask-probe.group-enter";
  public static final String GROUP_EXIT_PROPERTY = "calnolix.clip-mask-probe.group-exit";
  public static final String STATS_PROPERTY = "calnolix.clip-mask-probe.stats";

  // GClipping / GRenderTexture are looked up through the given loader once, not per call.
  private final Class<?> clippingType;
  /**
   * clippingMasks is only invoked after clippingType.isInstance passes in masksOf.
   */
  private final Method clippingMasks;
  private final Method textureWidth;
  private final Method textureHeight;

  private final ClipMaskProbeCounters counters = new ClipMaskProbeCounters();
  /**
   * Each callback is built once and kept in a final field so the exact object that was put is the
   * one matched by the two-argument remove in removeSlots; a fresh method reference would not
   * match, and its slot would stay behind.
   */
  private final Runnable frame = this::onFrame;
  private final LongSupplier maskEnter = this::onMaskEnter;
  private final LongConsumer maskExit = this::onMaskExit;
  private final Consumer<Object> maskSet = this::onMaskSet;
  private final Consumer<Object> bind = this::onBind;
  private final LongSupplier groupEnter = this::onGroupEnter;
  private final LongConsumer groupExit = this::onGroupExit;
  private final Supplier<Map<String, Long>> statistics = counters::snapshot;
  /**
   * The map written at install, kept so close() removes from that same map; null while not
   * installed.
   */
  private Properties installed;
  /**
   * Volatile because the callbacks read it without taking this object's monitor.
   */
  private volatile boolean active;

  /**
   * Passing false to Class.forName loads the classes without initializing them; a missing class or
   * a missing public no-argument method fails construction with a ReflectiveOperationException.
   */
  public ClipMaskProbeBridge(final ClassLoader loader) throws ReflectiveOperationException {
    clippingType = Class.forName("com.live2d.graphics3d.component.GClipping", false, loader);
    clippingMasks = clippingType.getMethod("getClippingMasks");
    final Class<?> texture =
        Class.forName("com.live2d.graphics3d.texture.GRenderTexture", false, loader);
    textureWidth = texture.getMethod("getWidth");
    textureHeight = texture.getMethod("getHeight");
  }

  /**
   * Set by install() and cleared by close() only if it still points at this bridge, so closing an
   * older bridge leaves a newer one published.
   */
  private static volatile ClipMaskProbeBridge current;

  public static ClipMaskProbeBridge installed() {
    return current;
  }

  /**
   * Returns an empty map when no bridge is installed; otherwise the snapshot carries active=1.
   */
  public static Map<String, Long> installedSnapshot() {
    final ClipMaskProbeBridge bridge = current;
    return bridge == null ? Map.of() : bridge.counters.snapshot();
  }

  public synchronized void install() {
    if (active) {
      throw new IllegalStateException("clip mask probe already installed");
    }
    final Properties properties = System.getProperties();
    // Holding the Properties monitor makes the occupancy check and the eight puts one step against
    // other code that also locks it.
    synchronized (properties) {
      final List<String> keys =
          List.of(
              FRAME_PROPERTY,
              MASK_DISPATCH_ENTER_PROPERTY,
              MASK_DISPATCH_EXIT_PROPERTY,
              MASK_SET_PROPERTY,
              BIND_PROPERTY,
              GROUP_ENTER_PROPERTY,
              GROUP_EXIT_PROPERTY,
              STATS_PROPERTY);
      // Checks every slot before writing any, so a slot left by a bridge that was never closed
      // fails the call with nothing written.
      for (String key : keys) {
        if (properties.containsKey(key)) {
          throw new IllegalStateException("clip mask probe slots occupied");
        }
      }
      try {
        properties.put(FRAME_PROPERTY, frame);
        properties.put(MASK_DISPATCH_ENTER_PROPERTY, maskEnter);
        properties.put(MASK_DISPATCH_EXIT_PROPERTY, maskExit);
        properties.put(MASK_SET_PROPERTY, maskSet);
        properties.put(BIND_PROPERTY, bind);
        properties.put(GROUP_ENTER_PROPERTY, groupEnter);
        properties.put(GROUP_EXIT_PROPERTY, groupExit);
        properties.put(STATS_PROPERTY, statistics);
      } catch (RuntimeException | Error failure) {
        removeSlots(properties);
        throw failure;
      }
      // active becomes true only after all eight puts succeed, so a callback fetched from a
      // half-written set of slots returns early.
      installed = properties;
      active = true;
    }
    current = this;
  }

  public Map<String, Long> snapshot() {
    return counters.snapshot();
  }

  @Override
  public synchronized void close() {
    if (!active) {
      return;
    }
    active = false;
    if (installed != null) {
      removeSlots(installed);
    }
    installed = null;
    if (current == this) {
      current = null;
    }
  }

  // Only our own entries are removed; slots holding other values are left alone.
  private void removeSlots(final Properties properties) {
    properties.remove(FRAME_PROPERTY, frame);
    properties.remove(MASK_DISPATCH_ENTER_PROPERTY, maskEnter);
    properties.remove(MASK_DISPATCH_EXIT_PROPERTY, maskExit);
    properties.remove(MASK_SET_PROPERTY, maskSet);
    properties.remove(BIND_PROPERTY, bind);
    properties.remove(GROUP_ENTER_PROPERTY, groupEnter);
    properties.remove(GROUP_EXIT_PROPERTY, groupExit);
    properties.remove(STATS_PROPERTY, statistics);
  }

  /**
   * Shared handler pattern: return at once when inactive, forward to the counters, rethrow
   * whatever FatalErrors.rethrowIfFatal rethrows, and count every other Throwable in
   * observerFailures.
   */
  private void onFrame() {
    if (!active) {
      return;
    }
    try {
      counters.frame();
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
    }
  }

  /**
   * Returns 1 when the dispatch was counted and 0 when inactive or failed. onMaskExit ignores
   * token 0, so an exit is only recorded when its enter was, which keeps maskDepth paired.
   */
  private long onMaskEnter() {
    if (!active) {
      return 0L;
    }
    try {
      counters.enterMaskDispatch();
      return 1L;
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
      return 0L;
    }
  }

  private void onMaskExit(final long token) {
    if (!active || token == 0L) {
      return;
    }
    try {
      counters.exitMaskDispatch();
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
    }
  }

  /**
   * A non-GClipping argument or a non-List result yields an empty list, which still counts as a
   * pass with zero entities and the digest of an empty list.
   */
  private void onMaskSet(final Object clipping) {
    if (!active) {
      return;
    }
    try {
      final List<?> masks = masksOf(clipping);
      counters.maskPass(digestOf(masks), masks.size());
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
    }
  }

  /**
   * A texture that is not a GRenderTexture, or a size that is not a Number, throws inside the try
   * and is counted as a failure instead of a bind.
   */
  private void onBind(final Object texture) {
    if (!active) {
      return;
    }
    try {
      counters.bind(
          ((Number) textureWidth.invoke(texture)).intValue(),
          ((Number) textureHeight.invoke(texture)).intValue());
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
    }
  }

  /**
   * Same token contract as onMaskEnter, pairing groupDepth with onGroupExit.
   */
  private long onGroupEnter() {
    if (!active) {
      return 0L;
    }
    try {
      counters.enterGroupRender();
      return 1L;
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
      return 0L;
    }
  }

  private void onGroupExit(final long token) {
    if (!active || token == 0L) {
      return;
    }
    try {
      counters.exitGroupRender();
    } catch (final Throwable failure) {
      FatalErrors.rethrowIfFatal(failure);
      counters.fail();
    }
  }

  private List<?> masksOf(final Object clipping) throws ReflectiveOperationException {
    if (!clippingType.isInstance(clipping)) {
      return List.of();
    }
    final Object value = clippingMasks.invoke(clipping);
    return value instanceof List<?> list ? list : List.of();
  }

  /** Order-sensitive identity digest of a mask list, mixed with its size. */
  static long digestOf(final List<?> masks) {
    // Arithmetic wraps on overflow. For an empty list the loop leaves the seed unchanged and the
    // result is seed * 31 + 0; equal but distinct mask objects usually give different digests
    // because identity hashes are used.
    long digest = 0x9E3779B97F4A7C15L;
    for (final Object mask : masks) {
      digest = (digest ^ System.identityHashCode(mask)) * 0x100000001B3L;
    }
    return digest * 31L + masks.size();
  }

  /**
   * Copying into a LinkedHashMap keeps the source's iteration order and skips "active"; for
   * example {active=1, frames=3} gives " frames=3" with a leading space, and an empty map gives
   * "".
   */
  public static String report(final Map<String, Long> stats) {
    final StringBuilder text = new StringBuilder();
    for (final Map.Entry<String, Long> entry : new LinkedHashMap<>(stats).entrySet()) {
      if ("active".equals(entry.getKey())) {
        continue;
      }
      text.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
    }
    return text.toString();
  }
}
