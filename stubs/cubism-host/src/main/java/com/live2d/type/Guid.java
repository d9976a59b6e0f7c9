// Stand-in for the Cubism Editor's GUID type.
package com.live2d.type;

import java.util.UUID;

public class Guid {
    private final String value;

    public Guid(String value) {
        this.value = value;
    }

    public static Guid random() {
        return new Guid(UUID.randomUUID().toString());
    }

    public String getValue() {
        return value;
    }
}
