/*
 * Decides whether an SDK interface method is limited to certain editor versions by gathering every
 * CubismEditor annotation that CubismEditorAvailabilityPolicy judges restrictive, on the
 * interface, its superinterfaces and the matching method declarations, and passing them to the
 * policy. Results are cached per interface and method, so the reflective walk runs once per pair.
 * restricts answers the coarser question of whether a type carries any restrictive declaration at
 * all.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.compatibility.policy.CubismEditorAvailabilityPolicy;
import dev.calnolix.sdk.CubismEditor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class CubismEditorAvailabilityResolver {
    /**
     * ClassValue lazily gives each interface its own concurrent map, so cache entries are scoped
     * to the class a lookup starts from.
     */
    private static final ClassValue<ConcurrentMap<Method, CubismEditorAvailabilityPolicy.Resolution>> RESOLUTIONS =
            new ClassValue<>() {
                @Override
                protected ConcurrentMap<Method, CubismEditorAvailabilityPolicy.Resolution> computeValue(
                        Class<?> type
                ) {
                    return new ConcurrentHashMap<>();
                }
            };

    private CubismEditorAvailabilityResolver() {}

    static CubismEditorAvailabilityPolicy.Resolution resolve(Method method) {
        // Starting from the declaring class means annotations on subinterfaces are not seen; use
        // the two-argument form to start lower.
        return resolve(method.getDeclaringClass(), method);
    }

    static CubismEditorAvailabilityPolicy.Resolution resolve(Class<?> sdkInterface, Method method) {
        // computeIfAbsent on ConcurrentHashMap runs the walk atomically per key, so concurrent
        // callers share one result.
        return RESOLUTIONS.get(sdkInterface).computeIfAbsent(method, key ->
                resolveUncached(sdkInterface, key));
    }

    private static CubismEditorAvailabilityPolicy.Resolution resolveUncached(
            Class<?> sdkInterface,
            Method method
    ) {
        List<CubismEditor> declarations = declarations(sdkInterface, method);
        // With nothing restrictive found, the policy is skipped and an unrestricted resolution
        // with empty lists is returned.
        if (declarations.isEmpty()) {
            return new CubismEditorAvailabilityPolicy.Resolution(false, List.of(), List.of());
        }
        return CubismEditorAvailabilityPolicy.resolve(declarations, apiId(method));
    }

    static boolean restricts(Class<?> type) {
        // getMethods includes public methods inherited from superinterfaces, so one annotated
        // inherited method is enough.
        return hasTypeDeclaration(type, new LinkedHashSet<>()) || declaresAnnotatedMethod(type);
    }

    static List<String> reviewedVersions() {
        return CubismEditorAvailabilityPolicy.reviewedVersions();
    }

    private static List<CubismEditor> declarations(Class<?> sdkInterface, Method method) {
        ArrayList<CubismEditor> declarations = new ArrayList<>();
        collectDeclarations(sdkInterface, method, declarations, new LinkedHashSet<>());
        return List.copyOf(declarations);
    }

    private static void collectDeclarations(
            Class<?> type,
            Method method,
            List<CubismEditor> declarations,
            Set<Class<?>> visited
    ) {
        // The visited set keeps a diamond-shaped hierarchy from contributing a shared parent's
        // annotations twice.
        if (!visited.add(type)) {
            return;
        }
        // Parents are recursed first, so ancestor declarations come before the type's own, and
        // each type's type-level annotation precedes its method-level one.
        for (Class<?> parent : type.getInterfaces()) {
            collectDeclarations(parent, method, declarations, visited);
        }
        CubismEditor direct = type.getAnnotation(CubismEditor.class);
        if (CubismEditorAvailabilityPolicy.isRestrictive(direct)) {
            declarations.add(direct);
        }
        try {
            // Looked up by name and parameter types, so a redeclaration of the same signature in
            // this type is matched.
            CubismEditor methodDeclaration =
                    type.getDeclaredMethod(method.getName(), method.getParameterTypes())
                            .getAnnotation(CubismEditor.class);
            if (CubismEditorAvailabilityPolicy.isRestrictive(methodDeclaration)) {
                declarations.add(methodDeclaration);
            }
        } catch (NoSuchMethodException ignored) {
            // This type does not declare the method; only its type-level declaration applies.
        }
    }

    private static boolean declaresAnnotatedMethod(Class<?> type) {
        for (Method method : type.getMethods()) {
            if (CubismEditorAvailabilityPolicy.isRestrictive(
                    method.getAnnotation(CubismEditor.class))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTypeDeclaration(Class<?> type, Set<Class<?>> visited) {
        if (!visited.add(type)) {
            return false;
        }
        if (CubismEditorAvailabilityPolicy.isRestrictive(type.getAnnotation(CubismEditor.class))) {
            return true;
        }
        for (Class<?> parent : type.getInterfaces()) {
            if (hasTypeDeclaration(parent, visited)) {
                return true;
            }
        }
        return false;
    }

    private static String apiId(Method method) {
        ArrayList<String> parameters = new ArrayList<>();
        for (Class<?> parameter : method.getParameterTypes()) {
            parameters.add(parameter.getTypeName());
        }
        // For example, bar(int, String[]) declared on com.example.Api yields
        // "com.example.Api#bar(int,java.lang.String[])".
        return method.getDeclaringClass().getName() + "#" + method.getName()
                + "(" + String.join(",", parameters) + ")";
    }
}
