package dev.calnolix.sdk.event;

/**
 * Build-generated list of an entrypoint's {@link SubscribeEvent} methods, named
 * {@code <Entrypoint>__CalnolixSubscriberCatalog} beside the entrypoint.
 *
 * @param <T> entrypoint type
 */
public interface GeneratedSubscriberCatalog<T> {
    /**
     * @return the entrypoint class the catalog belongs to
     */
    Class<T> entrypointType();

    /**
     * Registers every subscriber of the target with the registrar.
     *
     * @param target    entrypoint instance
     * @param registrar receives the subscribers
     */
    void register(T target, EventSubscriberRegistrar registrar);
}
