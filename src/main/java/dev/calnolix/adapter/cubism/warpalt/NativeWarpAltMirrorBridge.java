/*
 * Static meeting point between woven host code and plugins, shared by the whole process. The
 * transformer calls markInstalled() once it wove the ingress, and woven weight code calls
 * weightMirrored() for each mirrored write. Plugins use the participation object to count
 * themselves in and store the armed direction. Fields are atomic or volatile, so these arrive from
 * different threads without locks.
 */
package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.sdk.cubism.mirror.WarpMirrorDirection;
import dev.calnolix.sdk.cubism.warp.WarpAltMirrorParticipation;
import dev.calnolix.sdk.plugin.Registration;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Where the editor's woven warp alt-mirror code meets the runtime. The native mirror is active
 * once its input ingress was woven into the host; the woven weight code reports each mirrored
 * weight write here, and plugins read those reports and arm the mirror direction.
 */
public final class NativeWarpAltMirrorBridge {
    /**
     * Return types are matched against this name as a string, so the code refers to the host class
     * without linking against it.
     */
    private static final String MODELING_VIEW_CLASS = "com.live2d.cubism.view.context.CEViewContext_ModelingView";

    private static final AtomicBoolean INSTALLED = new AtomicBoolean();
    private static final AtomicInteger PARTICIPANTS = new AtomicInteger();
    private static final AtomicLong WEIGHT_MIRRORS = new AtomicLong();
    private static volatile int lastSource = -1;
    private static volatile int lastCounterpart = -1;
    /**
     * Kept as set even while no plugin participates; armedAxis() hides it then.
     */
    private static volatile Optional<WarpMirrorDirection> armedAxis = Optional.empty();

    private static final WarpAltMirrorParticipation PARTICIPATION = new WarpAltMirrorParticipation() {
        @Override
        public Registration participate() {
            PARTICIPANTS.incrementAndGet();
            AtomicBoolean closed = new AtomicBoolean();
            // The compare-and-set lets only a registration's first close decrement, so closing
            // twice cannot drop the count below the real number of participants.
            return () -> {
                if (closed.compareAndSet(false, true)) {
                    PARTICIPANTS.decrementAndGet();
                }
            };
        }

        @Override
        public void setArmedAxis(Optional<WarpMirrorDirection> axis) {
            armedAxis = Objects.requireNonNull(axis, "axis");
        }

        @Override
        public boolean nativeMirrorActive() {
            return active();
        }

        @Override
        public long weightMirrorAppliedCount() {
            return WEIGHT_MIRRORS.get();
        }

        @Override
        public int weightMirrorLastSourceIndex() {
            return lastSource;
        }

        @Override
        public int weightMirrorLastCounterpartIndex() {
            return lastCounterpart;
        }
    };

    private NativeWarpAltMirrorBridge() {
    }

    public static WarpAltMirrorParticipation moveParticipation() {
        return PARTICIPATION;
    }

    /** Whether the mirror's input ingress is woven into the editor. */
    static boolean active() {
        return INSTALLED.get();
    }

    /** Called once the transformer wove the input ingress into the editor's view. */
    static void markInstalled() {
        INSTALLED.set(true);
    }

    /** The direction plugins armed, while any participates. */
    static Optional<WarpMirrorDirection> armedAxis() {
        // A direction armed while one plugin participates is reported. Once that plugin closes and
        // the count is 0, this gives empty; the direction reappears if a plugin participates again
        // without re-arming.
        return PARTICIPANTS.get() > 0 ? armedAxis : Optional.empty();
    }

    /** Woven weight code reports one mirrored weight write from source to counterpart. */
    public static void weightMirrored(int source, int counterpart) {
        // The indices and the counter are written separately, so a reader may see the count of one
        // report with the indices of another.
        lastSource = source;
        lastCounterpart = counterpart;
        WEIGHT_MIRRORS.incrementAndGet();
    }

    /**
     * The modeling view an action manager drives: the value of its public no-argument method that
     * returns the editor's modeling view; null when it has none.
     */
    static Object actionView(Object manager) throws ReflectiveOperationException {
        if (manager == null) {
            return null;
        }
        // getMethods lists public methods, inherited ones included; the first no-argument method
        // whose return type has the modeling view's name is invoked. An exception from that method
        // arrives wrapped in InvocationTargetException, a ReflectiveOperationException.
        for (Method method : manager.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && MODELING_VIEW_CLASS.equals(method.getReturnType().getName())) {
                return method.invoke(manager);
            }
        }
        return null;
    }
}
