/*
 * An unchecked exception that alias-based host access raises when it cannot proceed; callers can
 * branch on failureKind and report the alias without parsing the message.
 */
package dev.calnolix.mapping.verification;

import java.util.Objects;

/**
 * A verified host access that could not be carried out. It names the alias and what kind of
 * failure stopped it; the message never carries host values.
 */
public final class VerifiedAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Why a verified access failed. */
    public enum FailureKind {
        /** The alias is not among the resolver's statically verified selectors. */
        UNVERIFIED_ALIAS,
        /** The alias names another kind of member than the operation needs. */
        KIND_MISMATCH,
        /** The verified member could not be linked through the host class loader. */
        LINKAGE,
        /** The receiver is null or not an instance of the member's owner. */
        INVALID_TARGET,
        /** The arguments do not fit the member's parameters. */
        INVALID_ARGUMENTS,
        /** The host member threw a checked exception. */
        INVOCATION,
        /** The type is not an interface that a functional proxy can implement. */
        NOT_FUNCTIONAL
    }

    private final String alias;
    private final FailureKind failureKind;

    /**
     * A failure with no underlying cause.
     */
    public VerifiedAccessException(String alias, FailureKind failureKind, String message) {
        this(alias, failureKind, message, null);
    }

    /**
     * alias and failureKind must be non-null, so both getters never return null; cause may be
     * null.
     */
    public VerifiedAccessException(String alias, FailureKind failureKind, String message, Throwable cause) {
        super(message, cause);
        this.alias = Objects.requireNonNull(alias, "alias");
        this.failureKind = Objects.requireNonNull(failureKind, "failureKind");
    }

    public String alias() {
        return alias;
    }

    public FailureKind failureKind() {
        return failureKind;
    }
}
