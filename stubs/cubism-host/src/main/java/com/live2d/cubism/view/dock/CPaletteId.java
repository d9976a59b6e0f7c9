// Stand-in for the id the Cubism Editor knows one of its palettes by.
package com.live2d.cubism.view.dock;

import java.util.Objects;

public class CPaletteId {
    private final String value;

    public CPaletteId(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CPaletteId id && id.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
