package dev.calnolix.bootstrap;

/**
 * The bridge half of one verified family: installing it publishes the family's bridge slots, closing
 * it releases the bridge.
 */
interface BridgeLayer extends AutoCloseable {

    /** A family with no bridge surface of its own. */
    BridgeLayer NONE = new BridgeLayer() {};

    /**
     * A bridge that fills its slots through the publisher on install and closes the given bridge when
     * the family closes.
     */
    static BridgeLayer of(SlotPublisher publisher, AutoCloseable bridge) {
        // Slots are published only on install. Closing always closes the bridge, even if publish
        // never ran or threw.
        return new BridgeLayer() {
            @Override
            public void install() throws Exception {
                publisher.publish();
            }

            @Override
            public void close() throws Exception {
                bridge.close();
            }
        };
    }

    /** Publishes this family's bridge slots; does nothing by default. */
    default void install() throws Exception {}

    @Override
    default void close() throws Exception {}

    /** Fills this family's bridge slots. */
    @FunctionalInterface
    interface SlotPublisher {
        void publish() throws Exception;
    }
}
