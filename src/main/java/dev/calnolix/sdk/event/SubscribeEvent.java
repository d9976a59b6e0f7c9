package dev.calnolix.sdk.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter entrypoint method that receives events of its parameter type. The build
 * generates a {@link GeneratedSubscriberCatalog} for the entrypoint; the plugin must declare the
 * {@code calnolix.event.subscribe} permission.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    /**
     * @return delivery order among the event's subscribers
     */
    EventPriority priority() default EventPriority.NORMAL;
}
