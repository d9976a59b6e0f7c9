/*
 * Holds the small routines a parameter row pass uses to compare and copy reference arrays, to fold
 * a widget's visual facts into a running hash, and to write a model parameter value into a row
 * only when the bits changed.
 */
package dev.calnolix.adapter.cubism.optimization.paramrow;

import java.util.List;
import java.util.Objects;

final class ParameterRowVisualSync {
    private static final int MODEL_BITS_INDEX = 0;
    private static final int ROW_BITS_INDEX = 1;
    /**
     * Shared for null or empty lists, so callers must not write into a returned array.
     */
    static final Object[] EMPTY_REFERENCES = new Object[0];

    private final ParameterRowHostAccess host;

    ParameterRowVisualSync(ParameterRowHostAccess host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    /**
     * Compares by identity, not equals.
     */
    static boolean containsReference(Object[] references, Object needle) {
        for (int index = 0; index < references.length; index++) {
            if (references[index] == needle) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null live list counts as empty, so an empty record matches it. Elements are compared with
     * equals, in order.
     */
    static boolean sameElements(Object[] recorded, List<?> live) {
        int liveSize = live == null ? 0 : live.size();
        if (recorded.length != liveSize) {
            return false;
        }
        for (int index = 0; index < liveSize; index++) {
            if (!Objects.equals(recorded[index], live.get(index))) {
                return false;
            }
        }
        return true;
    }

    static Object[] copyReferences(List<?> live) {
        if (live == null || live.isEmpty()) {
            return EMPTY_REFERENCES;
        }
        Object[] copy = new Object[live.size()];
        for (int index = 0; index < copy.length; index++) {
            copy[index] = live.get(index);
        }
        return copy;
    }

    /**
     * The visible flag is always mixed in. Background, y, width and height are mixed in, in that
     * order, only when the widget has a component.
     */
    long mixWidget(long seed, Object widget) throws Throwable {
        ParameterRowHostAccess.WidgetVisualFacts facts = host.readWidgetVisuals(widget);
        long hash = ParameterRowKeyformHasher.mixFlag(seed, facts.visible());
        if (!facts.hasComponent()) {
            return hash;
        }
        hash = ParameterRowKeyformHasher.mix(hash, facts.backgroundArgb());
        hash = ParameterRowKeyformHasher.mix(hash, facts.y());
        hash = ParameterRowKeyformHasher.mix(hash, facts.width());
        return ParameterRowKeyformHasher.mix(hash, facts.height());
    }

    /**
     * cachedBits holds two entries: the model bits last written and the row bits read back
     * afterwards. Returns true only when it wrote a value. Raw bits are compared, so 0.0 against
     * -0.0, for example, counts as a change.
     */
    boolean syncValue(Object row, Object paramSet, boolean secondary, int[] cachedBits, boolean forceSync)
            throws Throwable {
        if (paramSet == null || !host.isParameterRow(row)) {
            return false;
        }
        Object paramId = host.parameterRowId(row, secondary);
        if (paramId == null) {
            return false;
        }
        Object parameter = host.parameter(paramSet, paramId);
        if (parameter == null) {
            return false;
        }
        float modelValue = host.parameterValue(parameter);
        int modelBits = Float.floatToRawIntBits(modelValue);
        int rowBits = Float.floatToRawIntBits(host.parameterRowValue(row, secondary));
        // Skips only when both the model value and the row value are unchanged since the last
        // sync, so an edit made to the row elsewhere also triggers a resync.
        if (!forceSync && modelBits == cachedBits[MODEL_BITS_INDEX] && rowBits == cachedBits[ROW_BITS_INDEX]) {
            return false;
        }
        host.setParameterRowValue(row, secondary, modelValue);
        cachedBits[MODEL_BITS_INDEX] = modelBits;
        // Read back after setting, since the row may not keep the value exactly as given.
        cachedBits[ROW_BITS_INDEX] = Float.floatToRawIntBits(host.parameterRowValue(row, secondary));
        return true;
    }
}
