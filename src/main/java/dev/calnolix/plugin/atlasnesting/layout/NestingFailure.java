package dev.calnolix.plugin.atlasnesting.layout;

import java.util.Arrays;

/**
 * A diagnosable packer rejection. {@link #messageKey()} names a
 * message entry; {@link #arguments()} are its arguments.
 */
public final class NestingFailure extends IllegalArgumentException {
    private final String messageKey;
    private final Object[] arguments;

    /**
     * Arguments are copied on the way in and out, so callers cannot change the stored array.
     */
    public NestingFailure(String code, Object... arguments) {
        super("Bitmask Nesting: " + code + " "
                + Arrays.toString(arguments));
        // The code selects a message entry under a shared prefix.
        this.messageKey = "texture-atlas.nesting.error." + code;
        this.arguments = arguments.clone();
    }

    public String messageKey() {
        return messageKey;
    }

    public Object[] arguments() {
        return arguments.clone();
    }
}
