/*
 * Decides which points and edges the mirror adds to a deletion. mirrorOf takes the most recently
 * registered override and reads the current snapshot and mirror axis from the wrapped
 * counterparts. It hands all three to resolved. If either value is missing, or the override fails
 * in a non-fatal way, it returns the counterparts' own answer. Overrides live in a copy-on-write
 * list, so registering or closing on another thread does not disturb a lookup already running.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.mesh.MeshDeletion;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshEditContribution;
import dev.calnolix.sdk.cubism.mesh.MeshMirrorCounterpartResolver;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;
import dev.calnolix.sdk.cubism.mesh.MeshSnapshot;
import dev.calnolix.sdk.cubism.mesh.MirrorAxisState;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which points and edges mirror a deletion. The editor's own mirror answers unless a plugin
 * overrides the resolver; the latest override wins, and when it cannot answer (no mesh or axis,
 * or it throws) the editor's mirror answers instead.
 */
public final class PluginMeshMirrorCounterparts {
    private static final String DIAGNOSTIC = "mesh-mirror";

    private final NativeMeshMirrorBridge.Counterparts counterparts;
    /**
     * Only the last element is consulted. Closing that registration removes the resolver, so the
     * one registered before it answers again.
     */
    private final List<MeshMirrorCounterpartResolver> overrides = new CopyOnWriteArrayList<>();

    public PluginMeshMirrorCounterparts(NativeMeshMirrorBridge.Counterparts counterparts) {
        this.counterparts = Objects.requireNonNull(counterparts, "counterparts");
    }

    public Registration overrideResolver(MeshMirrorCounterpartResolver resolver) {
        Objects.requireNonNull(resolver, "resolver");
        overrides.add(resolver);
        return () -> overrides.remove(resolver);
    }

    public MeshEditContribution mirrorOf(MeshDeletion deletion) {
        Objects.requireNonNull(deletion, "deletion");
        MeshMirrorCounterpartResolver resolver = overrides.isEmpty() ? null : overrides.get(overrides.size() - 1);
        if (resolver != null) {
            Optional<MeshSnapshot> snapshot = counterparts.snapshot();
            Optional<MirrorAxisState> axis = counterparts.axis();
            // With no snapshot or no axis there is nothing to resolve against, so the override is
            // never called.
            if (snapshot.isPresent() && axis.isPresent()) {
                try {
                    return resolved(deletion, resolver, snapshot.get(), axis.get());
                } catch (RuntimeException failure) {
                    // A failure that FatalErrors.rethrowIfFatal does not rethrow is logged and
                    // falls through to the native answer.
                    FatalErrors.rethrowIfFatal(failure);
                    RuntimeDiagnostics.error(DIAGNOSTIC, "Mirror counterpart resolver failed", failure);
                }
            }
        }
        return counterparts.mirrorOf(deletion);
    }

    /**
     * Each deleted point's counterpart, and for each deleted edge the edge between its endpoints'
     * counterparts. Deleted items, points without a counterpart and edges whose ends meet are left
     * out.
     */
    static MeshEditContribution resolved(MeshDeletion deletion, MeshMirrorCounterpartResolver resolver,
            MeshSnapshot snapshot, MirrorAxisState axis) {
        // Edges carry only point ids, so the snapshot's points are indexed by id to find each
        // edge's endpoints. If two points share an id, the last one is kept.
        Map<Integer, MeshPointRef> byId = new HashMap<>();
        snapshot.points().forEach(point -> byId.put(point.id(), point));
        Set<MeshPointRef> points = new LinkedHashSet<>();
        for (MeshPointRef point : deletion.points()) {
            // A counterpart that is itself being deleted is dropped, for example a point that
            // mirrors onto itself. The set keeps one entry when two points share a counterpart.
            resolver.counterpart(point, snapshot, axis)
                    .filter(counterpart -> !deletion.points().contains(counterpart))
                    .ifPresent(points::add);
        }
        Set<MeshEdgeRef> edges = new LinkedHashSet<>();
        for (MeshEdgeRef edge : deletion.edges()) {
            MeshPointRef start = byId.get(edge.startPointId());
            MeshPointRef end = byId.get(edge.endPointId());
            // An edge with an endpoint that is not in the snapshot cannot be mirrored and is
            // skipped.
            if (start == null || end == null) {
                continue;
            }
            Optional<MeshPointRef> mirroredStart = resolver.counterpart(start, snapshot, axis);
            Optional<MeshPointRef> mirroredEnd = resolver.counterpart(end, snapshot, axis);
            // Example: deleting edge 3–7, where 3 mirrors to 10 and 7 to 11, yields edge 10–11 of
            // the same kind. If both ends map to one point, the edge collapses and is skipped.
            if (mirroredStart.isEmpty() || mirroredEnd.isEmpty()
                    || mirroredStart.get().id() == mirroredEnd.get().id()) {
                continue;
            }
            MeshEdgeRef mirrored = new MeshEdgeRef(mirroredStart.get().id(), mirroredEnd.get().id(), edge.kind());
            if (!deletion.edges().contains(mirrored)) {
                edges.add(mirrored);
            }
        }
        return new MeshEditContribution(new ArrayList<>(points), new ArrayList<>(edges));
    }
}
