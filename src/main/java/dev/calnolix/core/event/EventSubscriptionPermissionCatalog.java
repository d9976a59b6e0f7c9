/*
 * Works out the permissions an event needs by walking its class hierarchy and matching each type's
 * name against a fixed table. That result is used twice: to test a permission checker before
 * delivery, and to check a plugin descriptor's subscribers at registration. Because matching is by
 * name, this code never loads the table's classes.
 */
package dev.calnolix.core.event;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.permission.CubismPermissionException;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The permissions an event type needs before it is delivered, and the subscription rules checked
 * when a plugin registers its annotated subscribers.
 *
 * <p>Event types are matched by name along their whole type hierarchy, so a subtype needs what its
 * supertypes need, and the catalog loads none of the event classes itself.</p>
 */
public final class EventSubscriptionPermissionCatalog {

    private static final String SDK_PACKAGE = "dev.calnolix.sdk.";
    /**
     * The operation name passed with each permission when delivery is checked.
     */
    private static final String DELIVERY_OPERATION = "event.deliver";

    /** Event root type names and the permission receiving them needs. */
    private static final Map<String, String> REQUIRED = Map.of(
            "dev.calnolix.sdk.cubism.event.ParameterValueEvent", "calnolix.cubism.model.read",
            "dev.calnolix.sdk.cubism.event.CubismActivityChangedEvent", "calnolix.cubism.project.read",
            "dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCapturedEvent", "calnolix.ui.recent-preview.manage",
            "dev.calnolix.sdk.cubism.recentpreview.RecentPreviewDeletedEvent", "calnolix.ui.recent-preview.manage");

    private EventSubscriptionPermissionCatalog() {
    }

    /** The permissions receiving {@code eventType} needs; empty for an unrestricted event. */
    public static Set<String> requiredPermissions(Class<?> eventType) {
        Set<String> required = new LinkedHashSet<>();
        // seen stops a type that is reached by several paths, such as an interface inherited
        // twice, from being visited again.
        Set<Class<?>> seen = new HashSet<>();
        ArrayDeque<Class<?>> pending = new ArrayDeque<>();
        pending.add(Objects.requireNonNull(eventType, "eventType"));
        // Breadth-first: the type itself is looked up, then its superclass and interfaces, then
        // theirs. Object ends the superclass chain because its superclass is null, and interfaces
        // have none.
        while (!pending.isEmpty()) {
            Class<?> type = pending.poll();
            if (!seen.add(type)) {
                continue;
            }
            String permission = REQUIRED.get(type.getName());
            if (permission != null) {
                required.add(permission);
            }
            if (type.getSuperclass() != null) {
                pending.add(type.getSuperclass());
            }
            pending.addAll(List.of(type.getInterfaces()));
        }
        // Set.copyOf does not keep the insertion order collected above, so callers get an
        // immutable set with unspecified iteration order.
        return Set.copyOf(required);
    }

    /** Whether the checker grants everything receiving {@code eventType} needs. */
    public static boolean isPermitted(Class<? extends EventBus.CalnolixEvent> eventType, PermissionChecker checker) {
        Objects.requireNonNull(checker, "checker");
        for (String permission : requiredPermissions(eventType)) {
            try {
                // Any denial ends the check at once with false; other exceptions from the checker
                // propagate.
                checker.check(permission, DELIVERY_OPERATION);
            } catch (CubismPermissionException denied) {
                return false;
            }
        }
        // An event that needs no permission is always permitted, whatever the checker would say.
        return true;
    }

    /**
     * Checks a plugin's annotated subscribers against its descriptor: each subscribed type must be
     * an SDK event, one the plugin exports, or one it declares in {@code eventImports}, and the
     * descriptor must request every permission the type needs.
     *
     * @throws IllegalArgumentException naming the first subscriber that breaks a rule
     */
    public static void requireDeclared(PluginDescriptor descriptor, List<EventSubscriberDescriptor> subscribers) {
        Objects.requireNonNull(descriptor, "descriptor");
        // Only the id of each requested permission is compared.
        Set<String> granted = descriptor.permissions().stream()
                .map(PluginDescriptor.PermissionRef::id)
                .collect(Collectors.toSet());
        Set<String> declaredTypes = new HashSet<>();
        descriptor.eventExports().forEach(export -> declaredTypes.add(export.eventType()));
        descriptor.eventImports().forEach(imported -> declaredTypes.add(imported.eventType()));
        for (EventSubscriberDescriptor subscriber : subscribers) {
            String typeName = subscriber.eventType().getName();
            // This is a prefix test on the name: any type in an SDK package passes the declaration
            // rule, but it still has to pass the permission rule below.
            if (!typeName.startsWith(SDK_PACKAGE) && !declaredTypes.contains(typeName)) {
                throw new IllegalArgumentException("@SubscribeEvent " + subscriber.signature()
                        + " receives an event type " + descriptor.id() + " neither exports nor imports");
            }
            // Example: a subscriber to a subtype of ParameterValueEvent must request
            // calnolix.cubism.model.read, because the walk finds that root among its supertypes.
            for (String permission : requiredPermissions(subscriber.eventType())) {
                if (!granted.contains(permission)) {
                    throw new IllegalArgumentException("@SubscribeEvent " + subscriber.signature()
                            + " requires " + permission + ": " + descriptor.id());
                }
            }
        }
    }
}
