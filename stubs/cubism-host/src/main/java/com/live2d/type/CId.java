// Stand-in for the Cubism Editor's id type: a readable identifier.
package com.live2d.type;

public class CId {
    private final String value;

    public CId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
