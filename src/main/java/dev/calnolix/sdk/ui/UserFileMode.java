/*
 * Access a grant permits; a handle has one mode, so a READ handle cannot be used to write.
 */
package dev.calnolix.sdk.ui;

/** What a user file grant allows. */
public enum UserFileMode {
    READ,
    WRITE
}
