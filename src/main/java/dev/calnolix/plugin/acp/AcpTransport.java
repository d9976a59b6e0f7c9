package dev.calnolix.plugin.acp;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/** Standard streams and lifecycle control of an agent connection. */
interface AcpTransport extends AutoCloseable {
    InputStream stdout();

    InputStream stderr();

    OutputStream stdin();

    boolean isAlive();

    void terminate(Duration grace);

    /**
     * Narrows AutoCloseable.close so callers need not handle a checked exception.
     */
    @Override
    void close();
}
