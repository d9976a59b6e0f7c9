/*
 * Shows a small undecorated, always-on-top AWT dialog with a spinner, title and subtitle while
 * startup runs. A daemon timer ticks every 16 ms on its own thread and posts at most one frame job
 * at a time to the event dispatch thread. That job builds the dialog on first use, syncs the
 * message, advances the fade-in and repaints through a scaled offscreen buffer. Callers report
 * progress with phase(); FAILED or TIMED_OUT freeze the state, replace the spinner with a warning
 * mark and show the phase message, and the window closes itself 30 seconds later. close() runs
 * once and disposes the dialog on the event thread.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class StartupLoadingWindow implements AutoCloseable {
    private static final String TITLE = "Calnolix";

    /**
     * FAILED and TIMED_OUT are terminal: once either is set, phase() ignores every later call.
     */
    enum Phase { WAITING, INITIALIZING, PLUGINS, INTERFACE, FAILED, TIMED_OUT }

    private static final Color BACKGROUND = Color.WHITE;
    private static final Color TITLE_COLOR = new Color(35, 39, 47);
    private static final Color SUBTITLE_COLOR = new Color(105, 110, 119);
    private static final Color WARNING_COLOR = new Color(0xB0, 0x5F, 0x1E);
    private static final Color SPINNER_TRACK = new Color(224, 228, 235);
    private static final Color SPINNER_ACCENT = new Color(65, 112, 210);
    private static final Font TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, 19);
    private static final Font SUBTITLE_FONT = new Font(Font.DIALOG, Font.PLAIN, 14);
    private static final Font WARNING_FONT = new Font(Font.DIALOG, Font.BOLD, 24);

    private static final int PADDING = 18;
    private static final int SPINNER_SIZE = 22;
    private static final int TEXT_GAP = 14;
    private static final int LINE_GAP = 3;
    private static final int ARC_DEGREES = 100;
    private static final String ELLIPSIS = "\u2026";
    private static final int MAX_SUBTITLE_WIDTH = 420;

    /**
     * Tick period of roughly 60 per second; a tick posts a repaint only when frameKey changes.
     */
    private static final long FRAME_INTERVAL_MILLIS = 16L;
    /**
     * The spinner completes one 360-degree turn every 1.1 seconds.
     */
    private static final long SPIN_PERIOD_NANOS = TimeUnit.MILLISECONDS.toNanos(1100L);
    private static final long FADE_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(140L);
    /**
     * Floor for the fade alpha, used before the dialog is visible and at the very start of the
     * fade.
     */
    private static final float MIN_FADE_ALPHA = 0.02F;

    /**
     * Set by close() or by a headless open; the timer tick and each posted frame job check it
     * first and stop.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Keeps at most one frame job queued on the event thread; cleared in the job's finally block
     * or when posting fails.
     */
    private final AtomicBoolean repaintPending = new AtomicBoolean();
    private final String motto;
    private final boolean chinese = Locale.getDefault(Locale.Category.DISPLAY).getLanguage().equals("zh");
    private final long startedAt = System.nanoTime();
    private volatile Phase phase = Phase.WAITING;
    /**
     * nanoTime when a terminal phase was entered; 0 means startup is still in progress.
     */
    private volatile long terminalAt;
    /**
     * Stays 0 until the dialog is visible, which holds fadeAlpha at its floor.
     */
    private volatile long shownAt;

    /**
     * Starts at a value frameKey never returns, so the first tick always posts a frame.
     */
    private volatile int renderedKey = Integer.MIN_VALUE;
    /**
     * Spinner angle captured on the timer thread and read by render; -1 once terminal.
     */
    private volatile int renderedAngle;

    /**
     * Filled once in showWindow, one resolved subtitle per phase, so later frames reuse them.
     */
    private final Map<Phase, StartupSubtitleFont.ResolvedText> phaseSubtitles =
            new EnumMap<>(Phase.class);

    /**
     * Everything from here down is created and touched only on the event dispatch thread.
     */
    private Dialog window;
    private Canvas content;
    // 离屏渲染目标。全程由 EDT 作图与持有，不出现跨线程竞争。
    private BufferedImage backBuffer;
    private StartupSubtitleFont.ResolvedText mottoSubtitle;
    private StartupSubtitleFont.ResolvedText displayedSubtitle;
    private String displayedMessage;
    /**
     * The stable slot is the largest size of the motto and the non-terminal phase texts, so the
     * layout keeps one size until a larger subtitle appears.
     */
    private int stableSubtitleWidth;
    private int stableSubtitleHeight;
    private int stableSubtitleAscent;
    /**
     * Baseline offset for the current subtitle, never below the stable ascent, so the baseline
     * stays put when fonts differ.
     */
    private int displayedSubtitleAscent;

    // 窗口级透明可用时由窗口控制淡入；否则由内容层按透明度绘制模拟。
    private float contentAlpha = MIN_FADE_ALPHA;
    /**
     * True while the device supports translucent windows and setOpacity has not failed; selects
     * window fade versus content fade.
     */
    private boolean windowOpacity;
    /**
     * Set once the window reaches full opacity, after which setOpacity is no longer called.
     */
    private boolean fadeSettled;

    /**
     * Left null in headless mode.
     */
    private Timer timer;

    private StartupLoadingWindow() {
        this(StartupMottoCatalog.choose(ThreadLocalRandom.current()));
    }

    private StartupLoadingWindow(String motto) {
        this.motto = motto;
    }

    /**
     * Picks a random motto for the subtitle.
     */
    static StartupLoadingWindow open() {
        return open(new StartupLoadingWindow());
    }

    static StartupLoadingWindow openWithMotto(String motto) {
        return open(new StartupLoadingWindow(motto));
    }

    /**
     * The dialog is not created here; the first timer tick builds it on the event thread. Headless
     * environments get an already closed instance, so phase() and close() do nothing on it. A
     * non-fatal failure while starting the timer closes the instance instead of propagating.
     */
    private static StartupLoadingWindow open(StartupLoadingWindow loading) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                loading.closed.set(true);
                return loading;
            }
            loading.timer = new Timer("calnolix-startup-loading", true);
            loading.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    loading.tick();
                }
            }, 0L, FRAME_INTERVAL_MILLIS);
        } catch (Throwable startupFailure) {
            FatalErrors.rethrowIfFatal(startupFailure);
            loading.close();
        }
        return loading;
    }

    /**
     * Synchronized so the terminal check and the write of terminalAt cannot interleave with the
     * timer's timeout call. Example: phase(PLUGINS) after FAILED leaves FAILED in place.
     */
    synchronized void phase(Phase next) {
        if (terminalAt != 0L || closed.get()) {
            return;
        }
        phase = next;
        if (next == Phase.FAILED || next == Phase.TIMED_OUT) {
            terminalAt = System.nanoTime();
        }
    }

    private void tick() {
        if (closed.get()) {
            return;
        }
        long now = System.nanoTime();
        // After 180 seconds without a terminal phase the window switches itself to TIMED_OUT.
        if (terminalAt == 0L && now - startedAt >= TimeUnit.SECONDS.toNanos(180L)) {
            phase(Phase.TIMED_OUT);
        }
        // Thirty seconds after any terminal phase the window closes itself.
        if (terminalAt != 0L && now - terminalAt >= TimeUnit.SECONDS.toNanos(30L)) {
            close();
            return;
        }
        int key = frameKey(now);
        // The window null check forces the first frame, which also builds the dialog.
        if (key == renderedKey && window != null) {
            return;
        }
        // If the previous frame job has not finished, this tick is skipped; renderedKey is left
        // unchanged, so the next tick tries again.
        if (!repaintPending.compareAndSet(false, true)) {
            return;
        }
        renderedKey = key;
        // The angle is fixed here from the timer's timestamp, not when the event thread later runs
        // the job.
        renderedAngle = terminalAt == 0L ? spinnerDegrees(now) : -1;
        try {
            EventQueue.invokeLater(() -> {
                try {
                    if (closed.get()) {
                        return;
                    }
                    if (window == null) {
                        showWindow();
                    }
                    applyMessage();
                    presentFrame();
                } catch (Throwable frameFailure) {
                    FatalErrors.rethrowIfFatal(frameFailure);
                    close();
                } finally {
                    repaintPending.set(false);
                }
            });
        } catch (Throwable schedulingFailure) {
            FatalErrors.rethrowIfFatal(schedulingFailure);
            repaintPending.set(false);
            close();
        }
    }

    /**
     * Packs spinner degree and fade step into one int so a repaint happens only on a visible
     * change. Example: 90 degrees at alpha 0.5 gives 9000 + 1 + 49 = 9050; after the fade, 9000.
     * The fade offset stays within 1 to 98, so it cannot reach the next degree's key. Terminal
     * frames share the key -1, so only one is drawn.
     */
    private int frameKey(long now) {
        if (terminalAt != 0L) {
            return -1;
        }
        int degrees = spinnerDegrees(now);
        float alpha = fadeAlpha(now);
        return alpha >= 1.0F ? degrees * 100 : degrees * 100 + 1 + (int) (alpha * 98.0F);
    }

    /**
     * Elapsed time modulo the period, scaled to 0 through 359. Example: 550 ms into a cycle gives
     * 550 / 1100 × 360 = 180.
     */
    private int spinnerDegrees(long now) {
        return (int) ((now - startedAt) % SPIN_PERIOD_NANOS * 360L / SPIN_PERIOD_NANOS);
    }

    /**
     * Linear ramp over 140 ms from shownAt, never below the floor: 70 ms gives 0.5. A terminal
     * phase jumps to full opacity.
     */
    private float fadeAlpha(long now) {
        if (terminalAt != 0L) {
            return 1.0F;
        }
        if (shownAt == 0L) {
            return MIN_FADE_ALPHA;
        }
        long elapsed = now - shownAt;
        if (elapsed >= FADE_IN_NANOS) {
            return 1.0F;
        }
        return Math.max(MIN_FADE_ALPHA, (float) elapsed / FADE_IN_NANOS);
    }

    /**
     * Runs on the event thread for the first frame. The dialog is non-modal and never takes focus.
     * content must exist before any measuring, because the measure helpers use its font metrics.
     * The subtitles must be resolved before cacheStableSubtitleMetrics reads them.
     */
    private void showWindow() {
        window = new Dialog((Frame) null, TITLE, false);
        window.setUndecorated(true);
        window.setName("calnolix-startup-loading");
        window.setBackground(BACKGROUND);
        window.setResizable(false);
        window.setAutoRequestFocus(false);
        window.setFocusableWindowState(false);
        if (window.isAlwaysOnTopSupported()) {
            window.setAlwaysOnTop(true);
        }
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                close();
            }
        });

        // update is routed straight to paint, skipping AWT's background clear, since each paint
        // covers the whole area from the back buffer.
        content = new Canvas() {
            @Override
            public void update(Graphics graphics) {
                paint(graphics);
            }

            @Override
            public void paint(Graphics graphics) {
                paintContent((Graphics2D) graphics);
            }
        };
        content.setBackground(BACKGROUND);
        mottoSubtitle = fitSubtitle(motto);
        for (Phase candidate : Phase.values()) {
            phaseSubtitles.put(candidate, StartupSubtitleFont.resolve(SUBTITLE_FONT, message(candidate)));
        }
        cacheStableSubtitleMetrics();
        // Before a terminal phase the subtitle is the motto; afterwards it is that phase's
        // message.
        displayedSubtitle = terminalAt == 0L ? mottoSubtitle : phaseSubtitles.get(phase);
        displayedSubtitleAscent = Math.max(stableSubtitleAscent, measureAscent(displayedSubtitle));
        displayedMessage = message();
        window.getAccessibleContext().setAccessibleDescription(displayedMessage);
        content.setPreferredSize(contentSize(displayedSubtitle));
        window.add(content);
        window.pack();
        window.setLocationRelativeTo(null);

        // Checked after pack, so the canvas has a graphics configuration to ask.
        GraphicsConfiguration configuration = content.getGraphicsConfiguration();
        windowOpacity = configuration != null && configuration.getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
        float initialAlpha = fadeAlpha(System.nanoTime());
        // 窗口透明可控时始终以全不透明内容绘制，淡入只动窗口属性。
        contentAlpha = windowOpacity ? 1.0F : initialAlpha;
        if (windowOpacity) {
            applyWindowOpacity(initialAlpha);
        }
        window.setVisible(true);
        // Recorded after setVisible so the fade starts when the dialog can be seen.
        shownAt = System.nanoTime();
    }

    /**
     * Updates the accessible description whenever the phase text changes, and swaps the subtitle
     * by comparing texts. The dialog is packed and centred again only when the new subtitle
     * changes the preferred size.
     */
    private void applyMessage() {
        String message = message();
        if (!message.equals(displayedMessage)) {
            displayedMessage = message;
            window.getAccessibleContext().setAccessibleDescription(message);
        }
        StartupSubtitleFont.ResolvedText subtitle = terminalAt == 0L ? mottoSubtitle : phaseSubtitles.get(phase);
        if (subtitle.text().equals(displayedSubtitle.text())) {
            return;
        }
        displayedSubtitle = subtitle;
        displayedSubtitleAscent = Math.max(stableSubtitleAscent, measureAscent(subtitle));
        Dimension size = contentSize(subtitle);
        // 稳定排版使内容几何在本次启动期间基本不变；仅当副标题实测超出
        // 稳定槽位时才重排窗口。
        if (size.equals(content.getPreferredSize())) {
            return;
        }
        content.setPreferredSize(size);
        window.pack();
        window.setLocationRelativeTo(null);
    }

    /**
     * Sends the fade alpha either to the window or to the content, depending on windowOpacity.
     */
    private void presentFrame() {
        float alpha = fadeAlpha(System.nanoTime());
        if (windowOpacity) {
            applyWindowOpacity(alpha);
        } else {
            contentAlpha = alpha;
        }
        content.repaint();
    }

    // 平台拒绝设置窗口透明度时退化为内容层混合；到达完全不透明后不再
    // 重复设置。
    private void applyWindowOpacity(float alpha) {
        // On failure this switches permanently to content-alpha blending, because windowOpacity
        // stays false.
        if (fadeSettled) {
            return;
        }
        try {
            window.setOpacity(alpha >= 1.0F ? 1.0F : alpha);
            fadeSettled = alpha >= 1.0F;
        } catch (Throwable ignored) {
            FatalErrors.rethrowIfFatal(ignored);
            windowOpacity = false;
            contentAlpha = alpha;
        }
    }

    /**
     * Width is two paddings + spinner + gap + the widest of title, stable slot and subtitle;
     * height is two paddings + the larger of spinner and title line + gap + subtitle. Example: a
     * text width of 300 gives 36 + 22 + 14 + 300 = 372.
     */
    private Dimension contentSize(StartupSubtitleFont.ResolvedText subtitle) {
        FontMetrics title = content.getFontMetrics(TITLE_FONT);
        int textWidth = Math.max(
                Math.max(title.stringWidth(TITLE), stableSubtitleWidth),
                measureWidth(subtitle));
        int textHeight = title.getHeight() + LINE_GAP + Math.max(stableSubtitleHeight, measureHeight(subtitle));
        return new Dimension(
                PADDING * 2 + SPINNER_SIZE + TEXT_GAP + textWidth,
                PADDING * 2 + Math.max(SPINNER_SIZE, textHeight));
    }

    private void cacheStableSubtitleMetrics() {
        FontMetrics baseBody = content.getFontMetrics(SUBTITLE_FONT);
        // The motto width is capped at the same 420 limit that fitSubtitle truncates to.
        int width = Math.min(measureWidth(mottoSubtitle), MAX_SUBTITLE_WIDTH);
        int height = Math.max(baseBody.getHeight(), measureHeight(mottoSubtitle));
        int ascent = Math.max(baseBody.getAscent(), measureAscent(mottoSubtitle));
        for (Phase candidate : Phase.values()) {
            // Terminal messages stay out of the stable slot, so a longer one resizes the dialog
            // when it appears.
            if (candidate == Phase.FAILED || candidate == Phase.TIMED_OUT) {
                continue;
            }
            StartupSubtitleFont.ResolvedText resolved = phaseSubtitles.get(candidate);
            width = Math.max(width, measureWidth(resolved));
            height = Math.max(height, measureHeight(resolved));
            ascent = Math.max(ascent, measureAscent(resolved));
        }
        stableSubtitleWidth = width;
        stableSubtitleHeight = height;
        stableSubtitleAscent = ascent;
    }

    /**
     * Drops one code point at a time from the end and appends an ellipsis until the text fits in
     * 420 pixels. Stepping by code point keeps surrogate pairs intact.
     */
    private StartupSubtitleFont.ResolvedText fitSubtitle(String text) {
        StartupSubtitleFont.ResolvedText full = StartupSubtitleFont.resolve(SUBTITLE_FONT, text);
        if (measureWidth(full) <= MAX_SUBTITLE_WIDTH) {
            return full;
        }
        Font single = full.singleFont();
        // When one font renders the whole text and can draw the ellipsis, candidates are measured
        // with its metrics directly instead of being resolved on each step.
        FontMetrics fastMetrics = single != null && single.canDisplay(ELLIPSIS.codePointAt(0))
                ? content.getFontMetrics(single)
                : null;
        for (int end = text.length(); end > 0;) {
            int previous = Character.offsetByCodePoints(text, end, -1);
            String candidate = text.substring(0, previous) + ELLIPSIS;
            if (fastMetrics != null) {
                if (fastMetrics.stringWidth(candidate) <= MAX_SUBTITLE_WIDTH) {
                    return StartupSubtitleFont.resolve(SUBTITLE_FONT, candidate);
                }
            } else {
                StartupSubtitleFont.ResolvedText resolved = StartupSubtitleFont.resolve(SUBTITLE_FONT, candidate);
                if (measureWidth(resolved) <= MAX_SUBTITLE_WIDTH) {
                    return resolved;
                }
            }
            end = previous;
        }
        // If no prefix fits, only the ellipsis is shown.
        return StartupSubtitleFont.resolve(SUBTITLE_FONT, ELLIPSIS);
    }

    private int measureWidth(StartupSubtitleFont.ResolvedText resolved) {
        return resolved.width(content, SUBTITLE_FONT);
    }

    private int measureHeight(StartupSubtitleFont.ResolvedText resolved) {
        return resolved.height(content, SUBTITLE_FONT);
    }

    private int measureAscent(StartupSubtitleFont.ResolvedText resolved) {
        return resolved.ascent(content, SUBTITLE_FONT);
    }

    /**
     * Draws into a back buffer sized in device pixels, then scales it onto the logical area. The
     * scale comes from the graphics transform, then the configuration's default transform, then 1.
     * Example: 372×76 at 1.5 gives a 558×114 buffer.
     */
    private void paintContent(Graphics2D graphics) {
        int width = Math.max(1, content.getWidth());
        int height = Math.max(1, content.getHeight());
        AffineTransform tx = graphics.getTransform();
        double scaleX;
        double scaleY;
        if (tx != null && tx.getScaleX() > 0.0D && tx.getScaleY() > 0.0D) {
            scaleX = tx.getScaleX();
            scaleY = tx.getScaleY();
        } else {
            GraphicsConfiguration configuration = content.getGraphicsConfiguration();
            AffineTransform defaultTx = configuration == null ? null : configuration.getDefaultTransform();
            if (defaultTx != null && defaultTx.getScaleX() > 0.0D && defaultTx.getScaleY() > 0.0D) {
                scaleX = defaultTx.getScaleX();
                scaleY = defaultTx.getScaleY();
            } else {
                scaleX = 1.0D;
                scaleY = 1.0D;
            }
        }
        int bufferWidth = Math.max(1, (int) Math.round(width * scaleX));
        int bufferHeight = Math.max(1, (int) Math.round(height * scaleY));
        if (backBuffer == null || backBuffer.getWidth() != bufferWidth || backBuffer.getHeight() != bufferHeight) {
            backBuffer = createBackBuffer(bufferWidth, bufferHeight);
        }
        Graphics2D buffer = backBuffer.createGraphics();
        try {
            // 先以 Src 清空整个缓冲区再绘制，避免残留旧帧。
            buffer.setComposite(AlphaComposite.Src);
            buffer.setColor(BACKGROUND);
            buffer.fillRect(0, 0, bufferWidth, bufferHeight);
            // Maps logical coordinates onto the device-pixel buffer, so render draws in logical
            // units.
            buffer.scale(bufferWidth / (double) width, bufferHeight / (double) height);
            render(buffer, width, height);
        } finally {
            buffer.dispose();
        }
        // sync flushes the drawing so animation frames appear without waiting for the toolkit.
        graphics.drawImage(backBuffer, 0, 0, width, height, null);
        Toolkit.getDefaultToolkit().sync();
    }

    private BufferedImage createBackBuffer(int width, int height) {
        GraphicsConfiguration configuration = content.getGraphicsConfiguration();
        if (configuration != null) {
            try {
                return configuration.createCompatibleImage(width, height);
            } catch (Throwable ignored) {
                FatalErrors.rethrowIfFatal(ignored);
            }
        }
        // The fallback is an opaque RGB image, which the white clear fully covers.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Clears to white with Src, then draws with SrcOver at contentAlpha, so without window opacity
     * the content fades in over white.
     */
    private void render(Graphics2D graphics, int width, int height) {
        // 先以 Src 无条件清空整幅画布。
        graphics.setComposite(AlphaComposite.Src);
        graphics.setColor(BACKGROUND);
        graphics.fillRect(0, 0, width, height);
        // 按当前淡入透明度设定内容的合成规则。
        graphics.setComposite(contentAlpha >= 1.0F
                ? AlphaComposite.SrcOver
                : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, contentAlpha));

        // 叠加桌面字体渲染提示；桌面未提供文本抗锯齿设置时自行开启。
        boolean hasTextAntialiasingHint = false;
        // A missing or failing desktop hints property only means the default hints below apply.
        try {
            Object desktopHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (desktopHints instanceof Map<?, ?> hints) {
                graphics.addRenderingHints(hints);
                hasTextAntialiasingHint = hints.containsKey(RenderingHints.KEY_TEXT_ANTIALIASING);
            }
        } catch (RuntimeException ignored) {
        }
        graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        if (!hasTextAntialiasingHint) {
            graphics.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        graphics.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);

        FontMetrics title = graphics.getFontMetrics(TITLE_FONT);
        int textX = PADDING + SPINNER_SIZE + TEXT_GAP;
        graphics.setColor(TITLE_COLOR);
        graphics.setFont(TITLE_FONT);
        graphics.drawString(TITLE, textX, PADDING + title.getAscent());

        graphics.setColor(SUBTITLE_COLOR);
        // The baseline sits below the title line at the stable ascent, so it does not shift
        // between subtitles.
        int baseline = PADDING + title.getHeight() + LINE_GAP + displayedSubtitleAscent;
        displayedSubtitle.draw(graphics, textX, baseline);

        int spinnerY = (height - SPINNER_SIZE) / 2;
        // Terminal phases draw a warning mark in place of the spinner.
        if (terminalAt != 0L) {
            graphics.setColor(WARNING_COLOR);
            graphics.setFont(WARNING_FONT);
            graphics.drawString("!", PADDING + 6, spinnerY + SPINNER_SIZE);
            return;
        }
        graphics.setStroke(new BasicStroke(3.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(SPINNER_TRACK);
        graphics.drawOval(PADDING, spinnerY, SPINNER_SIZE, SPINNER_SIZE);
        graphics.setColor(SPINNER_ACCENT);
        // drawArc counts positive angles counter-clockwise, so negating the angle turns the
        // 100-degree accent clockwise as time passes.
        graphics.drawArc(PADDING, spinnerY, SPINNER_SIZE, SPINNER_SIZE, -renderedAngle, ARC_DEGREES);
    }

    private String message() {
        return message(phase);
    }

    /**
     * The language comes from the display locale; Chinese text is used only when it is "zh".
     */
    private String message(Phase current) {
        return switch (current) {
            case WAITING -> chinese ? "正在启动 Cubism…" : "Starting Cubism…";
            case INITIALIZING -> chinese ? "正在初始化 Calnolix…" : "Initializing Calnolix…";
            case PLUGINS -> chinese ? "正在加载插件…" : "Loading plugins…";
            case INTERFACE -> chinese ? "正在准备界面…" : "Preparing the interface…";
            case FAILED -> chinese ? "Calnolix 加载失败，请查看启动日志" : "Calnolix failed to load. Check the startup log.";
            case TIMED_OUT -> chinese ? "启动等待超时，请查看启动日志" : "Startup wait timed out. Check the startup log.";
        };
    }

    @Override
    public void close() {
        // Only the first call acts, from any thread; it stops the timer, so no new frames are
        // posted.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        // Disposal is posted to the event thread, which owns window; if the dialog was never
        // built, nothing is left to release.
        EventQueue.invokeLater(() -> {
            if (window == null) {
                return;
            }
            try {
                window.dispose();
            } catch (Throwable disposeFailure) {
                FatalErrors.rethrowIfFatal(disposeFailure);
            }
        });
    }
}
