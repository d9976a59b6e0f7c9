package dev.calnolix.plugin.acp;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Turn-scoped throughput meter for the ACP session toolbar.
 *
 * <p>The trustworthy signals are:
 *
 * <ul>
 *   <li>usage-notification token deltas from the harness, and
 *   <li>decoded text.
 * </ul>
 *
 * <p>Decoded text is used both as a live token estimate and as a fallback estimate when a harness
 * omits usage.
 *
 * <p>The meter is pure Java. Tests can drive output, usage, and user-wait boundaries with a fake
 * clock.
 */
final class AcpTurnMeter {
  /**
   * Conservative English-heavy token weight for harnesses that stream raw text and omit usage.
   * Exact usage calibrates it with an EMA.
   */
  static final double DEFAULT_CHARS_PER_TOKEN = 3.6;

  private static final double MIN_CHARS_PER_TOKEN = 2.0;
  private static final double MAX_CHARS_PER_TOKEN = 8.0;
  private static final int MIN_CALIBRATION_CHARS = 40;
  private static final double CALIBRATION_EMA_WEIGHT = 0.35;
  /** Any above this is token/duration noise, regardless of model or fallback. */
  private static final double MAX_PLAUSIBLE_TOK_PER_SEC = 2000.0;

  private static final long NANOS_PER_MILLI = 1_000_000L;
  private static final long NANOS_PER_SECOND = 1_000_000_000L;
  /** Trailing live-rate window. Long enough for chunky output and calm enough not to strobe. */
  private static final long LIVE_WINDOW_NANOS = 2 * NANOS_PER_SECOND;
  private static final long MIN_LIVE_SPAN_NANOS = 200 * NANOS_PER_MILLI;
  private static final long SAMPLE_BUCKET_NANOS = 100 * NANOS_PER_MILLI;
  /** A pause this long is treated as model stalling/tool latency, not a fast decode. */
  private static final long STALL_GAP_NANOS = 3 * NANOS_PER_SECOND;
  /** Below this active/decode span, average rate is too unstable to display honestly. */
  private static final long MIN_AVERAGE_DECODE_NANOS = 50 * NANOS_PER_MILLI;

  /** Any approximate value gains this prefix. */
  private static final String APPROX_PREFIX = "≈";

  private static final String PLACEHOLDER = "—";

  private final LongSupplier clock;
  private final ArrayDeque<Sample> samples = new ArrayDeque<>();

  private double charsPerToken = DEFAULT_CHARS_PER_TOKEN;
  private boolean running;
  private boolean waitingOnUser;
  private long turnStartNanos;
  /** -1 before the first output event; TTFT remains unknown until then. */
  private long firstOutputNanos = -1L;
  private long lastOutputNanos = -1L;
  private long userWaitStartNanos = -1L;
  private long userWaitTotalNanos;
  private long userWaitBeforeFirstTokenNanos;
  private long streamedChars;
  private long reportedOutputTokens;
  private boolean sawExactUsage;

  private Snapshot settled = Snapshot.IDLE;

  private record Sample(long atNanos, double cumulativeTokens) {}

  /**
   * Immutable, UI-safe value object. Invisible with a blank pill when a completed turn truly produced
   * no token-work signal to show.
   */
  record Snapshot(
      boolean visible,
      boolean running,
      boolean waiting,
      boolean approximate,
      double liveTokPerSec,
      double averageTokPerSec,
      long outputTokens,
      long ttftMillis,
      long activeMillis) {
    static final Snapshot IDLE =
        new Snapshot(false, false, false, true, 0.0, 0.0, 0L, -1L, 0L);

    /** Compact pill text; never a dash-only pill for settled turns. */
    String pillText() {
      if (!visible) return "";
      if (running) {
        // Falls back to the average while the live window has no rate yet.
        double rate = liveTokPerSec > 0.0 ? liveTokPerSec : averageTokPerSec;
        if (rate <= 0.0) return "";
        return formatApproximate(formatRate(rate), approximate) + " tok/s";
      }
      if (averageTokPerSec <= 0.0) return "";
      return formatApproximate(formatRate(averageTokPerSec), approximate) + " tok/s";
    }
  }

  AcpTurnMeter() {
    this(System::nanoTime);
  }

  /** Tests use a tightly controlled monotonic clock. */
  AcpTurnMeter(LongSupplier clock) {
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  synchronized void reset() {
    running = false;
    waitingOnUser = false;
    samples.clear();
    turnStartNanos = 0L;
    firstOutputNanos = -1L;
    lastOutputNanos = -1L;
    userWaitStartNanos = -1L;
    userWaitTotalNanos = 0L;
    userWaitBeforeFirstTokenNanos = 0L;
    streamedChars = 0L;
    reportedOutputTokens = 0L;
    sawExactUsage = false;
    settled = Snapshot.IDLE;
  }

  /**
   * charsPerToken is left as is here and in reset, so calibration carries across turns.
   */
  synchronized void startTurn() {
    long now = clock.getAsLong();
    running = true;
    waitingOnUser = false;
    samples.clear();
    turnStartNanos = now;
    firstOutputNanos = -1L;
    lastOutputNanos = -1L;
    userWaitStartNanos = -1L;
    userWaitTotalNanos = 0L;
    userWaitBeforeFirstTokenNanos = 0L;
    streamedChars = 0L;
    reportedOutputTokens = 0L;
    sawExactUsage = false;
    settled = Snapshot.IDLE;
  }

  /** Records a non-empty decoded output chunk. */
  synchronized void recordOutputChars(int charCount) {
    // Output after finishTurn or empty chunks are ignored.
    if (!running || charCount <= 0) return;
    long now = clock.getAsLong();
    if (firstOutputNanos < 0L) {
      firstOutputNanos = now;
      userWaitBeforeFirstTokenNanos = currentUserWaitTotal(now);
    }
    // After a gap of more than 3 s, the next sample starts a new baseline so the live rate does
    // not average across the stall.
    if (lastOutputNanos >= 0L && now - lastOutputNanos > STALL_GAP_NANOS) {
      // Old samples must not contain the stalled interval by anchoring across it.
      samples.clear();
    }
    lastOutputNanos = now;
    streamedChars += charCount;
    pushSample(now, currentCumulativeTokens());
  }

  /**
   * A usage round is harness-reported exact even when it arrives after prompt completion or before
   * any text; it belongs to the same turn and corrects the settled snapshot.
   */
  synchronized void recordUsageOutputTokens(long outputTokens) {
    // Values are treated as deltas and summed; zero or negative values are ignored.
    if (outputTokens <= 0L) return;
    reportedOutputTokens += outputTokens;
    sawExactUsage = true;
    if (streamedChars >= MIN_CALIBRATION_CHARS) {
      // Both counts are turn totals, so the ratio compares all text seen so far with all usage so
      // far. Ratios outside 2..8 are ignored. Example: from 3.6, an observed 4.0 gives 3.6 * 0.65
      // + 4.0 * 0.35 = 3.74.
      double observedRatio = (double) streamedChars / (double) reportedOutputTokens;
      if (observedRatio >= MIN_CHARS_PER_TOKEN && observedRatio <= MAX_CHARS_PER_TOKEN) {
        charsPerToken =
            charsPerToken * (1.0 - CALIBRATION_EMA_WEIGHT)
                + observedRatio * CALIBRATION_EMA_WEIGHT;
      }
    }
    if (running) {
      long now = clock.getAsLong();
      if (firstOutputNanos < 0L) {
        firstOutputNanos = now;
        userWaitBeforeFirstTokenNanos = currentUserWaitTotal(now);
      }
      lastOutputNanos = now;
      pushSample(now, currentCumulativeTokens());
    } else if (settled.visible()) {
      settled =
          new Snapshot(
              true,
              false,
              false,
              false,
              0.0,
              computeRate(reportedOutputTokens, settled.activeMillis() * NANOS_PER_MILLI),
              reportedOutputTokens,
              settled.ttftMillis(),
              settled.activeMillis());
    }
  }

  /** Start/stop the window in which the turn waits on the user. */
  synchronized void beginUserWait() {
    if (!running || waitingOnUser) return;
    waitingOnUser = true;
    userWaitStartNanos = clock.getAsLong();
    // Time spent waiting on the user must not enter the live window.
    samples.clear();
  }

  synchronized void endUserWait() {
    if (!waitingOnUser) return;
    long now = clock.getAsLong();
    // A clock that did not advance adds no wait time.
    if (userWaitStartNanos >= 0L && now > userWaitStartNanos) {
      userWaitTotalNanos += now - userWaitStartNanos;
    }
    waitingOnUser = false;
    userWaitStartNanos = -1L;
    // Token/time accounting continues, but the post-prompt interval is not decode.
    samples.clear();
  }

  /** Freeze the turn at prompt completion/failure/cancellation. */
  synchronized void finishTurn() {
    if (!running) return;
    // Closes any open user wait first, so the settled snapshot excludes it.
    endUserWait();
    long now = clock.getAsLong();
    settled = buildRunningSnapshot(now, false);
    running = false;
    samples.clear();
  }

  /** Read-only immutable projection of the current turn. */
  synchronized Snapshot snapshot() {
    if (!running) return settled;
    return buildRunningSnapshot(clock.getAsLong(), true);
  }

  private Snapshot buildRunningSnapshot(long now, boolean stillRunning) {
    long outputTokens = Math.round(currentCumulativeTokens());
    // A turn with no tokens and no output stays invisible.
    if (outputTokens <= 0L && firstOutputNanos < 0L) return Snapshot.IDLE;

    long totalUserWait = currentUserWaitTotal(now);
    // Time spent waiting on the user before the first token is not counted toward time to first
    // token.
    long ttftMillis =
        firstOutputNanos < 0L
            ? -1L
            : Math.max(0L, (firstOutputNanos - turnStartNanos - userWaitBeforeFirstTokenNanos) / NANOS_PER_MILLI);
    long decodeEnd = stillRunning ? now : (lastOutputNanos >= 0L ? Math.max(lastOutputNanos, now) : now);
    // Only user waits after the first token are removed from the decode span; earlier waits were
    // already counted before it.
    long waitDuringDecode = Math.max(0L, totalUserWait - userWaitBeforeFirstTokenNanos);
    long decodeSpanNanos =
        firstOutputNanos < 0L
            ? 0L
            : Math.max(0L, decodeEnd - firstOutputNanos - waitDuringDecode);
    long totalActiveNanos = Math.max(0L, decodeEnd - turnStartNanos - totalUserWait);
    // Fall back to the whole active turn when the decode span is too short for a stable rate.
    long effectiveRateNanos = (decodeSpanNanos >= MIN_AVERAGE_DECODE_NANOS) ? decodeSpanNanos : totalActiveNanos;

    double live = stillRunning && !waitingOnUser ? computeLiveRate(now) : 0.0;
    double avg = computeRate(outputTokens, effectiveRateNanos);
    return new Snapshot(
        true,
        stillRunning,
        stillRunning && waitingOnUser,
        !sawExactUsage,
        live,
        avg,
        outputTokens,
        ttftMillis,
        effectiveRateNanos / NANOS_PER_MILLI);
  }

  private long currentUserWaitTotal(long now) {
    if (waitingOnUser && userWaitStartNanos >= 0L) {
      return userWaitTotalNanos + Math.max(0L, now - userWaitStartNanos);
    }
    return userWaitTotalNanos;
  }

  private double currentCumulativeTokens() {
    double estimated =
        streamedChars <= 0L ? 0.0 : Math.max(1.0, streamedChars / charsPerToken);
    // Exact usage can lag behind the text, so the larger of usage and estimate is used and the
    // count never drops when usage arrives.
    return sawExactUsage ? Math.max(reportedOutputTokens, estimated) : estimated;
  }

  private void pushSample(long now, double cumulativeTokens) {
    Sample newest = samples.peekLast();
    // Samples closer than 100 ms replace the newest one, so a burst of chunks leaves one sample
    // per bucket and the oldest baseline stays.
    if (newest != null && now - newest.atNanos() < SAMPLE_BUCKET_NANOS) {
      // Coalesce a chunk storm into one newest sample per ~100 ms; the baseline remains intact.
      samples.pollLast();
    }
    // Trimming always keeps at least two samples, so a slow stream keeps a baseline older than the
    // window.
    samples.addLast(new Sample(now, cumulativeTokens));
    // Keep a small tail for a baseline. A sparse 30 tok/s stream must not lose its only baseline.
    long cutoff = now - LIVE_WINDOW_NANOS;
    while (samples.size() > 2 && samples.peekFirst().atNanos() < cutoff) samples.pollFirst();
  }

  private double computeLiveRate(long now) {
    long cutoff = now - LIVE_WINDOW_NANOS;
    while (samples.size() > 1 && samples.peekFirst().atNanos() < cutoff) samples.pollFirst();
    // A rate needs two samples. A newest sample older than the window, or a span under 200 ms,
    // gives no live rate.
    if (samples.size() < 2) return 0.0;
    Sample oldest = samples.peekFirst();
    Sample newest = samples.peekLast();
    if (now - newest.atNanos() > LIVE_WINDOW_NANOS) return 0.0;
    long spanNanos = newest.atNanos() - oldest.atNanos();
    if (spanNanos < MIN_LIVE_SPAN_NANOS) return 0.0;
    double deltaTokens = newest.cumulativeTokens() - oldest.cumulativeTokens();
    if (deltaTokens <= 0.0) return 0.0;
    double rate = deltaTokens * NANOS_PER_SECOND / spanNanos;
    // Implausible rates read as 0 rather than being clamped, so the pill falls back to the average
    // or shows nothing.
    return rate <= MAX_PLAUSIBLE_TOK_PER_SEC ? rate : 0.0;
  }

  private static double computeRate(long tokens, long activeDecodeNanos) {
    if (tokens <= 0L || activeDecodeNanos < MIN_AVERAGE_DECODE_NANOS) return 0.0;
    double rate = tokens * (double) NANOS_PER_SECOND / activeDecodeNanos;
    return rate <= MAX_PLAUSIBLE_TOK_PER_SEC ? rate : 0.0;
  }

  static String formatRate(double rate) {
    if (!Double.isFinite(rate) || rate <= 0.0) return PLACEHOLDER;
    // Example: 123.4 gives "123", 12.34 gives "12.3", 1.234 gives "1.23".
    if (rate >= 100.0) return Long.toString(Math.round(rate));
    if (rate >= 10.0) return String.format(Locale.ROOT, "%.1f", rate);
    return String.format(Locale.ROOT, "%.2f", rate);
  }

  static String formatTokens(long tokens) {
    if (tokens < 0L) return PLACEHOLDER;
    if (tokens < 1_000L) return Long.toString(tokens);
    // Example: 1234 gives "1.2k", 12345 gives "12k".
    if (tokens < 10_000L) return String.format(Locale.ROOT, "%.1fk", tokens / 1_000.0);
    return Math.round(tokens / 1_000.0) + "k";
  }

  static String formatDurationMillis(long millis) {
    if (millis < 0L) return PLACEHOLDER;
    if (millis < 1_000L) return millis + "ms";
    if (millis < 60_000L) return String.format(Locale.ROOT, "%.1fs", millis / 1_000.0);
    long minutes = millis / 60_000L;
    long seconds = Math.round((millis % 60_000L) / 1_000.0);
    // Example: 75400 ms gives "1m15s".
    return String.format(Locale.ROOT, "%dm%02ds", minutes, seconds);
  }

  static String formatApproximate(String value, boolean approximate) {
    // The placeholder never gets the approximate prefix.
    if (PLACEHOLDER.equals(value)) return value;
    return approximate ? APPROX_PREFIX + value : value;
  }
}
