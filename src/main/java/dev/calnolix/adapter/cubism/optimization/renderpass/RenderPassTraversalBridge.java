/*
 * Publishes two shared arrays of precomputed draw labels, "pre draw[i]" and "post draw[i]" for i
 * from 0 to 4095, as JVM system property values while installed, and puts back whatever the
 * properties held before when closed. install() remembers the old values that put returns, and
 * close() restores or removes each key only if it still holds this class's own array, so a later
 * writer's value is left alone. Both calls are synchronized and do nothing when repeated. The
 * static label getters serve cached strings in range and build a new string outside it.
 */
package dev.calnolix.adapter.cubism.optimization.renderpass;

import java.util.Objects;
import java.util.Properties;

public final class RenderPassTraversalBridge implements AutoCloseable {

    public static final String ENABLE_PROPERTY = "calnolix.optimization.renderPassTraversal";
    public static final String PRE_DRAW_LABELS_PROPERTY = "calnolix.render-pass.pre-draw-labels";
    public static final String POST_DRAW_LABELS_PROPERTY = "calnolix.render-pass.post-draw-labels";
    /**
     * Length of each label array, so indices 0 to 4095 are served from the cache.
     */
    public static final int LABEL_CACHE_SIZE = 4096;

    private static final String PRE_DRAW_PREFIX = "pre draw[";
    private static final String POST_DRAW_PREFIX = "post draw[";
    private static final String LABEL_SUFFIX = "]";
    /**
     * These exact array instances are published by install and compared by identity in close, so
     * they must never be replaced.
     */
    private static final String[] PRE_DRAW_LABELS = buildLabels(PRE_DRAW_PREFIX);
    private static final String[] POST_DRAW_LABELS = buildLabels(POST_DRAW_PREFIX);

    /**
     * The Properties object written by install, kept so close writes back to that same object even
     * if System.setProperties swaps the system set in between.
     */
    private Properties installedProperties;
    /**
     * Value that put returned at install, which is null when the key was absent; close then
     * removes the key instead of restoring it.
     */
    private Object previousPreLabels;
    private Object previousPostLabels;
    private boolean installed;

    public synchronized void install() {
        // Returning early keeps a second install from recording this class's own arrays as the
        // "previous" values, which would make close leave them behind.
        if (installed) {
            return;
        }
        Properties properties = System.getProperties();
        // Publish the shared label arrays, remembering whatever was there before.
        previousPreLabels = properties.put(PRE_DRAW_LABELS_PROPERTY, PRE_DRAW_LABELS);
        previousPostLabels = properties.put(POST_DRAW_LABELS_PROPERTY, POST_DRAW_LABELS);
        installedProperties = properties;
        installed = true;
    }

    @Override
    public synchronized void close() {
        if (!installed) {
            return;
        }
        Properties properties = installedProperties;
        if (properties != null) {
            restoreOrRemove(properties, PRE_DRAW_LABELS_PROPERTY, PRE_DRAW_LABELS, previousPreLabels);
            restoreOrRemove(properties, POST_DRAW_LABELS_PROPERTY, POST_DRAW_LABELS, previousPostLabels);
        }
        // Clearing all state lets a later install start fresh and record new previous values.
        installedProperties = null;
        previousPreLabels = null;
        previousPostLabels = null;
        installed = false;
    }

    public synchronized boolean active() {
        return installed;
    }

    /**
     * Index 5 returns the cached PRE_DRAW_LABELS[5] ("pre draw[5]"), while -1 or 5000 falls back
     * to building "pre draw[-1]" or "pre draw[5000]" as a new string.
     */
    public static String preDrawLabel(int index) {
        return index >= 0 && index < PRE_DRAW_LABELS.length
                ? PRE_DRAW_LABELS[index]
                : PRE_DRAW_PREFIX + index + LABEL_SUFFIX;
    }

    public static String postDrawLabel(int index) {
        return index >= 0 && index < POST_DRAW_LABELS.length
                ? POST_DRAW_LABELS[index]
                : POST_DRAW_PREFIX + index + LABEL_SUFFIX;
    }

    private static String[] buildLabels(String prefix) {
        String[] labels = new String[LABEL_CACHE_SIZE];
        for (int i = 0; i < labels.length; i++) {
            // For example, with the prefix "post draw[" and i = 0 this gives "post draw[0]".
            labels[i] = prefix + i + LABEL_SUFFIX;
        }
        return labels;
    }

    private static void restoreOrRemove(Properties properties,
                                        String key,
                                        Object expectedValue,
                                        Object previousValue) {
        Object current = properties.get(key);
        // This is an identity comparison: if another writer has replaced the array since install,
        // close neither restores nor removes that key.
        if (current != expectedValue) {
            return;
        }
        if (previousValue == null) {
            properties.remove(key);
        } else {
            properties.put(key, Objects.requireNonNull(previousValue));
        }
    }
}
