/*
 * Decides when AWT cursor refreshes during validation and pointer-position lookups can be skipped,
 * based on AWT mouse and window events. install publishes four callbacks under fixed
 * system-property keys: a validate gate, a pointer-outside test, a dirty mark and a statistics
 * supplier. An AWT event listener is added lazily when the environment is not headless. It marks
 * the cursor dirty on every tracked event and caches the pointer's screen position from mouse
 * events. Each gate falls back to its non-eliding answer when the bridge is inactive, the listener
 * is missing or a non-fatal failure occurs.
 */
package dev.calnolix.adapter.cubism.optimization.cursor;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class CursorValidationElisionBridge implements AutoCloseable {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.cursorValidationElision";
    public static final String VALIDATE_PROPERTY = "calnolix.cursor-elision.validate";
    public static final String OUTSIDE_PROPERTY = "calnolix.cursor-elision.outside";
    public static final String DIRTY_PROPERTY = "calnolix.cursor-elision.dirty";
    public static final String STATS_PROPERTY = "calnolix.cursor-elision.stats";
    /**
     * 32_000_000 ns is 32 ms; an older cached pointer sample is re-read from MouseInfo.
     */
    private static final long POINTER_CACHE_TTL_NANOS = 32_000_000L;
    /**
     * Only these event kinds reach onAwtEvent, and each one sets cursorDirty.
     */
    private static final long TRACKED_EVENT_MASK = AWTEvent.MOUSE_EVENT_MASK
            | AWTEvent.MOUSE_MOTION_EVENT_MASK
            | AWTEvent.WINDOW_EVENT_MASK
            | AWTEvent.MOUSE_WHEEL_EVENT_MASK
            | AWTEvent.WINDOW_STATE_EVENT_MASK;

    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * These method references are created once and kept, so install and close put and remove the
     * very same objects under each key.
     */
    private final BooleanSupplier validateConsult = this::shouldUpdateCursorOnValidate;
    private final Predicate<Object> outsideConsult = this::isPointerOutsideContainer;
    private final Runnable dirtyCallback = this::markDirty;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    private final AWTEventListener eventListener = this::onAwtEvent;
    /**
     * Starts true so the first validate after install lets the cursor update through.
     */
    private volatile boolean cursorDirty = true;
    private volatile boolean pointerDirty = true;
    private volatile boolean hasPointerSample;
    private volatile int cachedScreenX;
    private volatile int cachedScreenY;
    private volatile long pointerSampleNanos;
    private volatile boolean listenerInstalled;
    private Properties installedProperties;

    /**
     * Counters reported by snapshot; they are incremented by whichever thread invokes the gates.
     */
    private long validateCalls;
    private long validateElided;
    private long validatePassed;

    private long mousePosCalls;
    private long mousePosElided;
    private long mousePosPassed;

    private long dirtyMarks;
    private long observerFailures;

    public synchronized void install() {
        if (this.active.get()) {
            throw new IllegalStateException("cursor validation elision already installed");
        }
        var properties = System.getProperties();
        // Properties locks itself in its own methods, so holding its monitor makes the
        // check-then-put below one step against other code using that monitor.
        synchronized (properties) {
            // If any slot is already taken, for example by another bridge, nothing is written and
            // install fails.
            if (properties.containsKey(VALIDATE_PROPERTY)
                    || properties.containsKey(OUTSIDE_PROPERTY)
                    || properties.containsKey(DIRTY_PROPERTY)
                    || properties.containsKey(STATS_PROPERTY)) {
                throw new IllegalStateException("cursor validation elision slots occupied");
            }
            properties.put(VALIDATE_PROPERTY, this.validateConsult);
            properties.put(OUTSIDE_PROPERTY, this.outsideConsult);
            properties.put(DIRTY_PROPERTY, this.dirtyCallback);
            properties.put(STATS_PROPERTY, this.statistics);
            this.installedProperties = properties;
            this.cursorDirty = true;
            this.pointerDirty = true;
            // Set last, after the slots are filled and both dirty flags are reset.
            this.active.set(true);
        }
        // Runs outside the properties lock; in headless mode it adds nothing, and the gates then
        // always pass through.
        this.ensureEventListenerInstalled();
    }

    @Override
    public synchronized void close() {
        // Only the call that flips active from true to false cleans up, so repeated close calls do
        // nothing.
        if (!this.active.compareAndSet(true, false)) {
            return;
        }
        if (this.listenerInstalled) {
            this.listenerInstalled = false;
            try {
                Toolkit.getDefaultToolkit().removeAWTEventListener(this.eventListener);
            } catch (Throwable cleanupFailure) {
                FatalErrors.rethrowIfFatal(cleanupFailure);
            }
        }
        var properties = this.installedProperties;
        this.installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                // Two-argument remove deletes an entry only if it still maps to this bridge's
                // object, so a slot replaced by other code stays.
                properties.remove(VALIDATE_PROPERTY, this.validateConsult);
                properties.remove(OUTSIDE_PROPERTY, this.outsideConsult);
                properties.remove(DIRTY_PROPERTY, this.dirtyCallback);
                properties.remove(STATS_PROPERTY, this.statistics);
            }
        }
    }

    public Map<String, Long> snapshot() {
        return Map.of(
                "validateCalls", this.validateCalls,
                "validateElided", this.validateElided,
                "validatePassed", this.validatePassed,
                "mousePosCalls", this.mousePosCalls,
                "mousePosElided", this.mousePosElided,
                "mousePosPassed", this.mousePosPassed,
                "dirtyMarks", this.dirtyMarks,
                "observerFailures", this.observerFailures);
    }

    /**
     * Any tracked event may change the cursor, so the next validate is allowed through.
     */
    private void onAwtEvent(AWTEvent event) {
        this.cursorDirty = true;
        if (event instanceof MouseEvent mouseEvent) {
            // Leaving a top-level window means later positions are not reported here, so the cache
            // must be re-read from MouseInfo.
            if (mouseEvent.getID() == MouseEvent.MOUSE_EXITED
                    && mouseEvent.getComponent() instanceof Window) {
                this.pointerDirty = true;
                return;
            }
            try {
                // Mouse events carry screen coordinates, which refresh the cache without polling
                // MouseInfo.
                Point screen = mouseEvent.getLocationOnScreen();
                this.cachedScreenX = screen.x;
                this.cachedScreenY = screen.y;
                this.pointerSampleNanos = System.nanoTime();
                this.hasPointerSample = true;
                this.pointerDirty = false;
                return;
            } catch (Throwable fastPathFailure) {
                FatalErrors.rethrowIfFatal(fastPathFailure);
            }
        }
        // Reached for window events and after a non-fatal failure reading the mouse location.
        this.pointerDirty = true;
    }

    private void ensureEventListenerInstalled() {
        // Lock-free checks first; they are repeated under the lock because another thread may have
        // installed the listener or closed the bridge meanwhile.
        if (this.listenerInstalled || !this.active.get() || GraphicsEnvironment.isHeadless()) {
            return;
        }
        synchronized (this) {
            if (this.listenerInstalled || !this.active.get()) {
                return;
            }
            try {
                Toolkit.getDefaultToolkit().addAWTEventListener(this.eventListener, TRACKED_EVENT_MASK);
                this.listenerInstalled = true;
            } catch (Throwable installFailure) {
                FatalErrors.rethrowIfFatal(installFailure);
                // listenerInstalled stays false, so the next gate call tries again.
                this.observerFailures++;
            }
        }
    }

    private void markDirty() {
        this.dirtyMarks++;
        this.cursorDirty = true;
        this.pointerDirty = true;
    }

    /**
     * Returns true to let the cursor update run and false to skip it.
     */
    private boolean shouldUpdateCursorOnValidate() {
        this.validateCalls++;
        if (!this.active.get()) {
            this.validatePassed++;
            return true;
        }
        try {
            this.ensureEventListenerInstalled();
            // Without the listener no events mark the cursor dirty, so eliding would miss changes.
            if (!this.listenerInstalled) {
                this.validatePassed++;
                return true;
            }
            // Consumes the mark: the first validate after an event or markDirty passes, and later
            // ones are elided until the next mark.
            if (this.cursorDirty) {
                this.cursorDirty = false;
                this.validatePassed++;
                return true;
            }
            this.validateElided++;
            return false;
        } catch (Throwable gateFailure) {
            FatalErrors.rethrowIfFatal(gateFailure);
            this.observerFailures++;
            this.validatePassed++;
            return true;
        }
    }

    /**
     * Returns true only when the pointer is known to be outside the component; false leaves the
     * caller's normal lookup in charge.
     */
    private boolean isPointerOutsideContainer(Object peer) {
        this.mousePosCalls++;
        if (!this.active.get() || !(peer instanceof Component component)) {
            this.mousePosPassed++;
            return false;
        }
        try {
            this.ensureEventListenerInstalled();
            int width = component.getWidth();
            int height = component.getHeight();
            // A zero-sized or hidden component cannot contain the pointer.
            if (width <= 0 || height <= 0 || !component.isVisible()) {
                this.mousePosElided++;
                return true;
            }
            // Accumulate the component's screen origin by walking up to its root window.
            int originX = 0;
            int originY = 0;
            Component cursor = component;
            Window rootWindow = null;
            // Example: a component at (10,20) inside a panel at (5,5) inside a window at (100,200)
            // gets origin (115,225).
            while (cursor != null) {
                if (!cursor.isVisible()) {
                    this.mousePosElided++;
                    return true;
                }
                originX += cursor.getX();
                originY += cursor.getY();
                if (cursor instanceof Window window) {
                    if (!window.isShowing()) {
                        this.mousePosElided++;
                        return true;
                    }
                    rootWindow = window;
                    break;
                }
                cursor = cursor.getParent();
            }
            // A parent chain that ends without a Window has no screen position, so the pointer
            // counts as outside.
            if (rootWindow == null) {
                this.mousePosElided++;
                return true;
            }
            // With no usable pointer sample the answer cannot be derived here.
            if (!this.refreshPointerSampleIfStale()) {
                this.mousePosPassed++;
                return false;
            }
            int px = this.cachedScreenX;
            int py = this.cachedScreenY;
            // Half-open bounds: with originX 115 and width 50, px 115 through 164 is inside and
            // 165 is outside.
            if (px < originX || py < originY || px >= originX + width || py >= originY + height) {
                this.mousePosElided++;
                return true;
            }
            this.mousePosPassed++;
            return false;
        } catch (Throwable gateFailure) {
            FatalErrors.rethrowIfFatal(gateFailure);
            this.observerFailures++;
            this.mousePosPassed++;
            return false;
        }
    }

    /**
     * Returns whether cachedScreenX and cachedScreenY hold a usable sample, re-reading MouseInfo
     * only when needed.
     */
    private boolean refreshPointerSampleIfStale() {
        long now = System.nanoTime();
        // The cache is reused only if no event marked it stale, a sample exists and its age is at
        // most 32 ms.
        if (!this.pointerDirty && this.hasPointerSample
                && now - this.pointerSampleNanos <= POINTER_CACHE_TTL_NANOS) {
            return true;
        }
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        // A null reading clears the sample so the outside test passes through.
        if (pointerInfo == null) {
            this.hasPointerSample = false;
            return false;
        }
        Point pointer = pointerInfo.getLocation();
        if (pointer == null) {
            this.hasPointerSample = false;
            return false;
        }
        this.cachedScreenX = pointer.x;
        this.cachedScreenY = pointer.y;
        this.pointerSampleNanos = now;
        this.hasPointerSample = true;
        this.pointerDirty = false;
        return true;
    }
}
