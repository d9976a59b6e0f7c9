/*
 * Outcomes of static verification: one success value and eight distinct failure reasons.
 */
package dev.calnolix.mapping.verification;

public enum StaticVerificationStatus {
    VERIFIED_STATIC,
    ARTIFACT_MISMATCH,
    CLASS_MISSING,
    MEMBER_MISSING,
    DESCRIPTOR_MISMATCH,
    ACCESS_MISMATCH,
    SUPERTYPE_MISMATCH,
    DUPLICATE_ALIAS,
    INVALID_CLASS_FILE
}
