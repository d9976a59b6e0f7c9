package dev.calnolix.bootstrap;

/**
 * Builds the bridge layer for a verified contract within an install context.
 */
@FunctionalInterface
interface BridgeFactory<T> {

    BridgeLayer create(T contract, InstallContext context) throws Exception;

    /** A factory for families that carry no bridge layer. */
    static <T> BridgeFactory<T> none() {
        // Every contract maps to the shared NONE layer, whose install and close do nothing.
        return (contract, context) -> BridgeLayer.NONE;
    }
}
