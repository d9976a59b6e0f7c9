/*
 * Static helpers for label arrays, for converting a boxed list, and for packing two cell
 * coordinates into one long key.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.List;

/** Small array helpers shared by the region pipeline. */
final class RegionArrays {

    private RegionArrays() {
    }

    /** The largest label, or 0 for an empty array (label 0 is the masked-out background). */
    static int maxLabel(int[] labels) {
        // Starting at 0 also means negative labels never raise the result.
        int max = 0;
        for (int label : labels) {
            max = Math.max(max, label);
        }
        return max;
    }

    static int[] toIntArray(List<Integer> values) {
        final int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    /** Packs a bucket cell into one key: the low 32 bits of each axis, x in the high half. */
    static long cellKey(long qx, long qy) {
        // The mask stops a negative qy from sign-extending into qx's half. Example: cellKey(1, -1)
        // is 0x1_ffff_ffff.
        return qx << 32 | (qy & 0xffff_ffffL);
    }
}
