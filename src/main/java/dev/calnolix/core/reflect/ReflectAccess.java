/*
 * Gives reflective access to members that are looked up by name, and turns every lookup or call
 * failure except a fatal error into a null result. open simply flips the access flag, and lets
 * InaccessibleObjectException escape. findField and tryInvokeZeroArg use trySetAccessible instead,
 * so a member closed by module rules also yields null. Member lookup is handed to
 * MethodHandleCache, and this class only opens and calls what it gets back.
 */
package dev.calnolix.core.reflect;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Small reflective helpers for reaching host members the adapters read by name. */
public final class ReflectAccess {

    private ReflectAccess() {
    }

    /**
     * Makes the member accessible and returns it, so a lookup and its opening read as one
     * expression. A member the module rules keep closed throws
     * {@link java.lang.reflect.InaccessibleObjectException}.
     */
    public static <T extends AccessibleObject> T open(T member) {
        // This throws for members in packages a module does not open; callers that cannot tolerate
        // that should use findField or tryInvokeZeroArg.
        member.setAccessible(true);
        return member;
    }

    /**
     * The field with this name on {@code type} or a superclass, opened; null when {@code type} is
     * null, the field is absent, or it cannot be opened.
     */
    public static Field findField(Class<?> type, String name) {
        if (type == null) {
            return null;
        }
        try {
            Field field = MethodHandleCache.declaredFieldUp(type, name);
            // trySetAccessible reports a closed member as false rather than throwing, so it takes
            // the same null path as an absent field.
            return field.trySetAccessible() ? field : null;
        } catch (NoSuchFieldException absent) {
            return null;
        }
    }

    /**
     * Calls the no-argument method with this name on {@code target}, public or declared up the
     * class hierarchy. Returns null when the target is null, the method is absent or cannot be
     * opened, or the call throws.
     */
    public static Object tryInvokeZeroArg(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        Method method = null;
        // The loop only takes the first zero-argument overload that is returned, if there is one;
        // which candidate that is depends on the iteration order of overloads.
        for (Method candidate : MethodHandleCache.overloads(type, name, 0)) {
            method = candidate;
            break;
        }
        if (method == null) {
            try {
                // This fallback runs only when the first lookup found nothing, and its not-found
                // exception is what ends in null.
                method = MethodHandleCache.declaredByArity(type, name, 0);
            } catch (NoSuchMethodException absent) {
                return null;
            }
        }
        if (!method.trySetAccessible()) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (InvocationTargetException failed) {
            // The exception thrown by the target method is unwrapped so that fatal errors still
            // propagate; any other exception it throws becomes null.
            FatalErrors.rethrowIfFatal(failed.getCause());
            return null;
        } catch (IllegalAccessException | RuntimeException failed) {
            return null;
        }
    }
}
