/*
 * Reads the pixels of a JOGL-backed preview panel into a BufferedImage, resolving the panel's GL
 * drawable and the JOGL classes reflectively through the drawable's own class loader. The
 * constructor builds one read-buffer helper. capture and close each run their GL work inside the
 * drawable's context via withContext, so the expected order is construct, capture, then close,
 * which disposes the helper with a live GL object.
 */
package dev.calnolix.adapter.cubism.preview;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.reflect.ReflectAccess;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

final class PreviewFramebufferCapture implements AutoCloseable {

    private final Object drawable;
    private final Class<?> runnableType;
    private final Class<?> drawableType;
    private final Object reader;
    private final Class<?> glType;

    /**
     * Any missing method or class fails here with an exception, before any GL work runs.
     */
    PreviewFramebufferCapture(Object panel) throws Exception {
        Object wrapper = invoke(panel, "getViewPanel");
        drawable = invoke(wrapper, "getRaw_glJPanel");
        ClassLoader loader = drawable.getClass().getClassLoader();
        runnableType = Class.forName("com.jogamp.opengl.GLRunnable", false, loader);
        drawableType = Class.forName("com.jogamp.opengl.GLAutoDrawable", false, loader);
        glType = Class.forName("com.jogamp.opengl.GL", false, loader);
        Class<?> profileType = Class.forName("com.jogamp.opengl.GLProfile", false, loader);
        Object profile = invoke(wrapper, "getGlProfile");
        reader = Class.forName("com.jogamp.opengl.util.awt.AWTGLReadBufferUtil", true, loader)
                .getConstructor(profileType, boolean.class).newInstance(profile, false);
    }

    /**
     * The image leaves the GL callback through an AtomicReference; a callback failure is rethrown
     * by withContext first, and a run that set nothing becomes an IllegalStateException rather
     * than a null return.
     */
    BufferedImage capture() throws Exception {
        AtomicReference<BufferedImage> pixels = new AtomicReference<>();
        withContext(gl -> pixels.set((BufferedImage) reader.getClass()
                .getMethod("readPixelsToBufferedImage", glType, boolean.class).invoke(reader, gl, true)));
        if (pixels.get() == null) {
            throw new IllegalStateException("Preview framebuffer unavailable");
        }
        return pixels.get();
    }

    @Override
    public void close() throws Exception {
        withContext(gl -> reader.getClass().getMethod("dispose", glType).invoke(reader, gl));
    }

    /**
     * The action runs inside a dynamic proxy of the JOGL runnable interface, invoked with the wait
     * flag set, so this call returns only after the action has run, and any exception it stored is
     * rethrown on the caller's thread.
     */
    private void withContext(GlAction action) throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        Object callback = Proxy.newProxyInstance(runnableType.getClassLoader(), new Class<?>[] { runnableType },
                (proxy, method, arguments) -> {
                    if ("run".equals(method.getName())) {
                        try {
                            Object gl = drawableType.getMethod("getGL").invoke(arguments[0]);
                            action.run(gl);
                        } catch (Exception exception) {
                            failure.set(exception);
                        }
                        return true;
                    }
                    if ("toString".equals(method.getName())) {
                        return "Calnolix preview capture";
                    }
                    if ("hashCode".equals(method.getName())) {
                        return System.identityHashCode(proxy);
                    }
                    // Any other Object method, in practice equals, is answered by identity: it is
                    // true only when the single argument is this proxy itself.
                    return arguments != null && arguments.length == 1 && proxy == arguments[0];
                });
        drawableType.getMethod("invoke", boolean.class, runnableType).invoke(drawable, true, callback);
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * Finds a zero-parameter method with this name through the cache, opens it for reflective
     * access and calls it; the registry also uses it to reach the panel's component.
     */
    static Object invoke(Object target, String name) throws Exception {
        Method method = MethodHandleCache.declaredByArity(target.getClass(), name, 0);
        ReflectAccess.open(method);
        return method.invoke(target);
    }

    @FunctionalInterface
    private interface GlAction {
        void run(Object gl) throws Exception;
    }
}
