/*
 * Declares an unchecked exception that adds no fields or messages.
 */
package dev.calnolix.plugin.atlasdalsoo.dalsoo;

public final class PackingCancelledException extends RuntimeException {
}
