/*
 * Keeps running totals and per-frame peaks for the probe callbacks. Totals are changed and read
 * while holding a private lock, and snapshot() copies all of them in one hold. Nesting depths, the
 * shared start timestamp and the maskWorked flag are written outside that lock and steer how the
 * next bind or exit is billed. A call to frame() closes a frame by folding its tallies into the
 * peaks and resetting them, so the peaks only cover closed frames.
 */
package dev.calnolix.adapter.cubism.performance;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lock-held counters for clip mask dispatches, mask passes, render texture binds and group
 * renders, with per-frame peaks.
 */
final class ClipMaskProbeCounters {
  /**
   * Guards every counter and frameMaskSets; maskDepth, groupDepth, dispatchStarted and maskWorked
   * are not written under it.
   */
  private final Object lock = new Object();
  private long frames;
  private long maskDispatches;
  private long maskPasses;
  private long maskEntities;
  private long maskBinds;
  private long maskPixels;
  private long groups;
  private long groupBinds;
  private long groupPixels;
  private long maskPathNanos;
  private long groupPathNanos;
  private long distinctMaskSets;
  private long observerFailures;
  private long frameMaskPasses;
  private long frameDistinctMaskSets;
  private long frameMaskPixels;
  private long frameGroups;
  private long peakMaskPassesPerFrame;
  private long peakDistinctMaskSetsPerFrame;
  private long peakMaskPixelsPerFrame;
  private long peakGroupPassesPerFrame;
  /**
   * Digests already seen in the current frame, emptied by frame(). A set repeated in a later frame
   * counts as distinct again: set A twice in frame 1 and once in frame 2 gives distinctMaskSets 2.
   */
  private final Set<Long> frameMaskSets = new HashSet<>();

  /** Mask dispatch nesting depth, so binds inside a mask pass are not also billed as groups. */
  private int maskDepth;

  private int groupDepth;
  /**
   * One start timestamp shared by both enter methods; each enter overwrites it.
   */
  private long dispatchStarted;
  // Set once a dispatch renders a mask pass; only such dispatches are billed mask path nanos.
  private boolean maskWorked;

  /**
   * Peaks are taken before the reset. For example, 4 passes in the previous frame and 2 in this
   * one leave peakMaskPassesPerFrame at 4.
   */
  void frame() {
    synchronized (lock) {
      frames += 1L;
      peakMaskPassesPerFrame = Math.max(peakMaskPassesPerFrame, frameMaskPasses);
      peakDistinctMaskSetsPerFrame = Math.max(peakDistinctMaskSetsPerFrame, frameDistinctMaskSets);
      peakMaskPixelsPerFrame = Math.max(peakMaskPixelsPerFrame, frameMaskPixels);
      peakGroupPassesPerFrame = Math.max(peakGroupPassesPerFrame, frameGroups);
      frameMaskPasses = 0L;
      frameDistinctMaskSets = 0L;
      frameMaskPixels = 0L;
      frameGroups = 0L;
      frameMaskSets.clear();
    }
  }

  /**
   * A nested dispatch clears maskWorked and restarts the timer.
   */
  void enterMaskDispatch() {
    maskDepth += 1;
    maskWorked = false;
    dispatchStarted = System.nanoTime();
    synchronized (lock) {
      maskDispatches += 1L;
    }
  }

  /**
   * Depth never drops below zero on unmatched exits. Time is billed only when maskPass ran since
   * the last enter, and the Math.max clamps a negative elapsed value to zero.
   */
  void exitMaskDispatch() {
    if (maskDepth > 0) {
      maskDepth -= 1;
    }
    if (!maskWorked) {
      return;
    }
    maskWorked = false;
    final long elapsed = Math.max(0L, System.nanoTime() - dispatchStarted);
    synchronized (lock) {
      maskPathNanos += elapsed;
    }
  }

  /** Records one mask pass for the set with digest `setDigest` over `entities` masks. */
  void maskPass(final long setDigest, final int entities) {
    maskWorked = true;
    synchronized (lock) {
      maskPasses += 1L;
      maskEntities += entities;
      frameMaskPasses += 1L;
      // Set.add returns false for a digest already seen this frame, so only the first pass of each
      // set raises the distinct counts.
      if (frameMaskSets.add(setDigest)) {
        distinctMaskSets += 1L;
        frameDistinctMaskSets += 1L;
      }
    }
  }

  /**
   * Mask depth wins over group depth, and binds outside both are not counted. Texels are computed
   * in long, so 65536 by 65536 gives 4294967296 instead of overflowing int.
   */
  void bind(final int width, final int height) {
    if (maskDepth > 0) {
      synchronized (lock) {
        final long texels = (long) width * height;
        maskBinds += 1L;
        maskPixels += texels;
        frameMaskPixels += texels;
      }
    } else if (groupDepth > 0) {
      synchronized (lock) {
        groupBinds += 1L;
        groupPixels += (long) width * height;
      }
    }
  }

  void enterGroupRender() {
    groupDepth += 1;
    dispatchStarted = System.nanoTime();
    synchronized (lock) {
      frameGroups += 1L;
      groups += 1L;
    }
  }

  /**
   * Elapsed time runs from the latest enter of either kind.
   */
  void exitGroupRender() {
    if (groupDepth > 0) {
      groupDepth -= 1;
    }
    final long elapsed = Math.max(0L, System.nanoTime() - dispatchStarted);
    synchronized (lock) {
      groupPathNanos += elapsed;
    }
  }

  void fail() {
    synchronized (lock) {
      observerFailures += 1L;
    }
  }

  /**
   * The "active" entry is always 1 here. With 5 passes over 3 distinct sets, dedupeSavings is 2.
   */
  Map<String, Long> snapshot() {
    synchronized (lock) {
      final Map<String, Long> result = new LinkedHashMap<>();
      result.put("active", 1L);
      result.put("frames", frames);
      result.put("maskDispatches", maskDispatches);
      result.put("maskPasses", maskPasses);
      result.put("maskEntities", maskEntities);
      result.put("distinctMaskSets", distinctMaskSets);
      // Mask passes that repeated a set already seen in the same frame.
      result.put("dedupeSavings", maskPasses - distinctMaskSets);
      result.put("maskPassesPerFramePeak", peakMaskPassesPerFrame);
      result.put("distinctMaskSetsPerFramePeak", peakDistinctMaskSetsPerFrame);
      result.put("maskFboBinds", maskBinds);
      result.put("maskFboPixels", maskPixels);
      result.put("maskFboPixelsPerFramePeak", peakMaskPixelsPerFrame);
      result.put("groupPasses", groups);
      result.put("groupPassesPerFramePeak", peakGroupPassesPerFrame);
      result.put("groupFboBinds", groupBinds);
      result.put("groupFboPixels", groupPixels);
      result.put("maskPathNanos", maskPathNanos);
      result.put("groupPathNanos", groupPathNanos);
      result.put("observerFailures", observerFailures);
      return Collections.unmodifiableMap(result);
    }
  }
}
