/*
 * Describes one class-file member to look for and checks, at construction, that its kind, names,
 * descriptor and access masks fit together, so the verifier and the resolver can rely on that
 * shape without checking it again. The two factories cover common shapes, and admitsAccess is the
 * one place where the masks are applied to flags read from a class file.
 */
package dev.calnolix.mapping.verification;

import java.util.Objects;

/**
 * One statically checkable host member: a class, a method, a constructor or a field, named by its
 * JVM internal owner name, member name and descriptor, with the access flags it must carry and the
 * flags it must not carry.
 *
 * @param mappingId            stable id of this selector within its mapping
 * @param alias                the alias callers use, for example {@code cubism.editor-model.model.class}
 * @param kind                 what the selector names
 * @param ownerInternalName    owner class in internal form, for example {@code a/b/Owner$Inner}
 * @param memberName           member name; {@code <init>} for constructors, null for classes
 * @param descriptor           JVM descriptor of the method or field; null for classes
 * @param requiredAccessFlags  class-file access flags that must all be set
 * @param forbiddenAccessFlags class-file access flags that must all be clear
 */
public record StaticSelector(
        String mappingId,
        String alias,
        Kind kind,
        String ownerInternalName,
        String memberName,
        String descriptor,
        int requiredAccessFlags,
        int forbiddenAccessFlags) {

    /** Class-file ACC_STATIC. */
    static final int ACC_STATIC = 0x0008;
    /**
     * The class-file name of every constructor; constructor selectors must carry it, and the
     * verifier looks constructors up under this name.
     */
    static final String CONSTRUCTOR_NAME = "<init>";

    public enum Kind {
        CLASS,
        METHOD,
        CONSTRUCTOR,
        FIELD
    }

    public StaticSelector {
        requireText(mappingId, "mappingId");
        requireText(alias, "alias");
        Objects.requireNonNull(kind, "kind");
        requireText(ownerInternalName, "ownerInternalName");
        // Dotted names are refused so the owner maps directly to a jar entry: a/b/Owner becomes
        // a/b/Owner.class, while a.b.Owner is rejected.
        if (ownerInternalName.indexOf('.') >= 0) {
            throw new IllegalArgumentException("owner must use the internal form with '/': " + ownerInternalName);
        }
        // Overlapping masks could never be met: with required 0x0008 and forbidden 0x0008, no
        // access value passes admitsAccess.
        if ((requiredAccessFlags & forbiddenAccessFlags) != 0) {
            throw new IllegalArgumentException("an access flag cannot be both required and forbidden: " + alias);
        }
        switch (kind) {
            case CLASS -> {
                if (memberName != null || descriptor != null) {
                    throw new IllegalArgumentException("a class selector names no member: " + alias);
                }
            }
            case CONSTRUCTOR -> {
                if (!CONSTRUCTOR_NAME.equals(memberName) || descriptor == null
                        || !descriptor.startsWith("(") || !descriptor.endsWith(")V")) {
                    throw new IllegalArgumentException("a constructor selector needs <init> and a void descriptor: "
                            + alias);
                }
            }
            case METHOD -> {
                requireText(memberName, "memberName");
                requireText(descriptor, "descriptor");
                // Names starting with '<' are the class-file constructor and static initializer,
                // which cannot be selected as ordinary methods.
                if (memberName.startsWith("<") || !descriptor.startsWith("(")) {
                    throw new IllegalArgumentException("a method selector needs a method name and descriptor: "
                            + alias);
                }
            }
            case FIELD -> {
                requireText(memberName, "memberName");
                requireText(descriptor, "descriptor");
                // A descriptor starting with '(' belongs to a method, so it cannot describe a
                // field.
                if (descriptor.startsWith("(")) {
                    throw new IllegalArgumentException("a field selector needs a field descriptor: " + alias);
                }
            }
        }
    }

    /** A class selector with no access rule. */
    public static StaticSelector classSelector(String mappingId, String alias, String ownerInternalName) {
        // Both masks are zero, so admitsAccess accepts any flags for this selector.
        return new StaticSelector(mappingId, alias, Kind.CLASS, ownerInternalName, null, null, 0, 0);
    }

    /** An instance-method selector: the method must carry {@code access} and must not be static. */
    public static StaticSelector method(
            String mappingId,
            String alias,
            String ownerInternalName,
            String name,
            String descriptor,
            int access) {
        // Because ACC_STATIC is forbidden, an access argument that includes 0x0008 makes the
        // constructor throw for overlapping masks.
        return new StaticSelector(mappingId, alias, Kind.METHOD, ownerInternalName, name, descriptor, access,
                ACC_STATIC);
    }

    /** Whether {@code access} carries every required flag and none of the forbidden ones. */
    public boolean admitsAccess(int access) {
        // Example: with required 0x0001 and forbidden 0x0008, access 0x0011 passes both tests,
        // while 0x0009 fails the second.
        return (access & requiredAccessFlags) == requiredAccessFlags && (access & forbiddenAccessFlags) == 0;
    }

    /**
     * A null value throws NullPointerException carrying the field name; a blank one throws
     * IllegalArgumentException.
     */
    private static void requireText(String value, String name) {
        if (Objects.requireNonNull(value, name).isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }
}
