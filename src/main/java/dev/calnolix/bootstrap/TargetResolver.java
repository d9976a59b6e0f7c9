/*
 * Maps a candidate path to an optional target, possibly throwing any exception.
 */
package dev.calnolix.bootstrap;

import java.nio.file.Path;
import java.util.Optional;

@FunctionalInterface
interface TargetResolver<T> {
    Optional<T> resolve(Path candidate) throws Exception;
}
