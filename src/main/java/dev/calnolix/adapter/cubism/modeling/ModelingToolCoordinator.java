/*
 * Hands out selection brushes that share one radius held by the coordinator and guarded by its
 * monitor. Each brush remembers the connection generation it was made under. disconnect advances
 * the generation and resets the radius, so older brushes refuse setRadiusPixels but still report
 * the current radius. close also stops new brushes.
 */
package dev.calnolix.adapter.cubism.modeling;

import dev.calnolix.sdk.cubism.modeling.ModelingBrush;
import dev.calnolix.sdk.cubism.modeling.ModelingToolContext;

/**
 * The modeling tools of the connected editor: the selection brush plugins share. The radius is
 * kept within the brush limits; disconnecting from the host resets it and closes the brushes
 * handed out, which refuse further changes.
 */
public final class ModelingToolCoordinator implements ModelingToolContext, AutoCloseable {
    private static final int DEFAULT_RADIUS_PIXELS = 32;

    private int radiusPixels = DEFAULT_RADIUS_PIXELS;
    /**
     * A generation counter: each disconnect increments it, and a brush may write only while its
     * bound value still matches.
     */
    private long connection;
    private boolean closed;

    /** A brush bound to the connection it was handed out under. */
    private final class Brush implements ModelingBrush {
        private final long boundConnection;
        private boolean released;

        private Brush(long boundConnection) {
            this.boundConnection = boundConnection;
        }

        @Override
        public int radiusPixels() {
            synchronized (ModelingToolCoordinator.this) {
                return radiusPixels;
            }
        }

        /**
         * @throws IllegalStateException once the brush is closed or its connection ended
         */
        @Override
        public void setRadiusPixels(int requested) {
            synchronized (ModelingToolCoordinator.this) {
                if (released || closed || boundConnection != connection) {
                    throw new IllegalStateException("The selection brush is no longer connected.");
                }
                // Requests outside MIN_RADIUS_PIXELS and MAX_RADIUS_PIXELS are clamped, not
                // refused.
                radiusPixels = Math.max(MIN_RADIUS_PIXELS, Math.min(MAX_RADIUS_PIXELS, requested));
            }
        }

        @Override
        public void close() {
            synchronized (ModelingToolCoordinator.this) {
                released = true;
            }
        }
    }

    @Override
    public synchronized ModelingBrush selectionBrush() {
        if (closed) {
            throw new IllegalStateException("Modeling tools are closed.");
        }
        // The brush binds the current generation, so it works until the next disconnect or its own
        // close.
        return new Brush(connection);
    }

    /** The host connection ended: brushes handed out stop working and the radius starts over. */
    public synchronized void disconnect() {
        connection++;
        radiusPixels = DEFAULT_RADIUS_PIXELS;
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Disconnecting after marking closed also invalidates every brush handed out and resets
        // the radius.
        disconnect();
    }
}
