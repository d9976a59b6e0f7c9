package dev.calnolix.adapter.cubism.core;

/**
 * Default members refuse borrowed publication and ignore related requests, so only overriding
 * sources support it.
 */
interface ActiveCoreModelSource extends AutoCloseable {
    CoreModelAcquisition acquire(CorePublicApiProvider api);

    /// Adopts a host-owned model when this source can accept it.
    ///
    /// The default implementation refuses borrowed publication.
    /// @param model host-owned model instance
    /// @param identity proposed publication identity
    /// @return whether the source adopted the model
    default boolean tryPublishBorrowedModel(Object model, String identity) {
        return false;
    }

    /// Permanently refuses borrowed publication for `identity`.
    ///
    /// The default ignores the request.
    /// @param identity proposed publication identity
    default void refusePublication(String identity) {}

    /// Returns whether borrowed publication has been permanently refused.
    /// @param identity proposed publication identity
    /// @return refused publication state
    default boolean isRefusedPublication(String identity) {
        return false;
    }

    /// Releases adapter-retained resources once the source is idle.
    ///
    /// The default does nothing.
    default void releaseWhenIdle() {}

    /// Returns the model currently published by this source.
    /// @return the model instance, or `null` while unavailable
    default Object publishedModel() {
        return null;
    }

    /// Registers a listener for when the source's model is cleared.
    ///
    /// The default ignores the request.
    /// @param listener retirement callback
    default void onModelCleared(Runnable listener) {}

    long currentGeneration();

    /**
     * Narrowed from AutoCloseable so closing throws no checked exception.
     */
    @Override
    void close();
}
