/*
 * Immutable group of at least two distinct parameters kept in sync, with an ID, a display name and
 * an enabled flag. Every constructor funnels into the four-argument one, which drops null and
 * duplicate members and rejects a group left with fewer than two. The older source/targets form
 * and the two-parameter form are converted into a member list. A compatibility view exposes the
 * first member as source and the rest as targets. The with* methods build new instances through
 * the same validation.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class SyncRule {

    private final String id;
    private final String name;
    /**
     * Unmodifiable, in the given order, keeping the first occurrence of each parameter ID.
     */
    private final List<SyncGroupMember> members;
    private final boolean enabled;

    public SyncRule(String id,
                     String name,
                     List<SyncGroupMember> members,
                     boolean enabled) {
        // Each call with a null or blank id draws a new random UUID, so such rules never share an
        // ID.
        this.id = (id != null && !id.isBlank()) ? id : UUID.randomUUID().toString();

        List<SyncGroupMember> cleanMembers = new ArrayList<>();
        if (members != null) {
            for (SyncGroupMember m : members) {
                // Duplicates are detected by parameter ID alone, so a later member with the same
                // ID but a different mode is discarded.
                if (m != null && cleanMembers.stream().noneMatch(existing -> existing.parameterId().equals(m.parameterId()))) {
                    cleanMembers.add(m);
                }
            }
        }
        // For example, members [A, A, null] reduce to [A] and are rejected here.
        if (cleanMembers.size() < 2) {
            throw new IllegalArgumentException("A synchronization group must have at least 2 distinct parameters.");
        }
        this.members = Collections.unmodifiableList(cleanMembers);

        // The default name joins member IDs, e.g. members A and B give "A ↔ B".
        this.name = (name != null && !name.isBlank())
                ? name.strip()
                : defaultGroupName(this.members);

        this.enabled = enabled;
    }

    public SyncRule(String id, List<SyncGroupMember> members, boolean enabled) {
        this(id, null, members, enabled);
    }

    // Legacy source/targets form; the bidirectional flag is ignored.
    public SyncRule(String id, String sourceId, List<SyncTarget> targets, boolean bidirectional, boolean enabled) {
        // A blank sourceId or null targets simply contribute nothing, so the main constructor may
        // then reject the group as too small.
        this(id, null, adaptLegacyTargets(sourceId, targets), enabled);
    }

    public SyncRule(String id, String paramA, String paramB, SyncMode mode, float ratio, float offset, boolean bidirectional, boolean enabled) {
        // paramA always gets NORMALIZED_RANGE with ratio 1 and offset 0; mode, ratio and offset
        // apply only to paramB, and bidirectional is not used.
        this(id, null, List.of(SyncGroupMember.of(paramA, SyncMode.NORMALIZED_RANGE), new SyncGroupMember(paramB, mode, ratio, offset)), enabled);
    }

    public static SyncRule createDefault(String paramA, String paramB) {
        return new SyncRule(
                UUID.randomUUID().toString(),
                null,
                List.of(SyncGroupMember.of(paramA), SyncGroupMember.of(paramB)),
                true
        );
    }

    /**
     * A null list throws NullPointerException, as does any null ID through SyncGroupMember;
     * duplicate IDs collapse, and fewer than two distinct IDs throw.
     */
    public static SyncRule of(List<String> parameterIds) {
        List<SyncGroupMember> list = parameterIds.stream().map(SyncGroupMember::of).toList();
        return new SyncRule(UUID.randomUUID().toString(), list, true);
    }

    private static String defaultGroupName(List<SyncGroupMember> members) {
        return members.stream().map(SyncGroupMember::parameterId).collect(Collectors.joining(" ↔ "));
    }

    /**
     * The source member takes default settings, while each target keeps its own mode, ratio and
     * offset.
     */
    private static List<SyncGroupMember> adaptLegacyTargets(String sourceId, List<SyncTarget> targets) {
        List<SyncGroupMember> list = new ArrayList<>();
        if (sourceId != null && !sourceId.isBlank()) {
            list.add(SyncGroupMember.of(sourceId));
        }
        if (targets != null) {
            for (SyncTarget t : targets) {
                list.add(new SyncGroupMember(t.targetId(), t.mode(), t.ratio(), t.offset()));
            }
        }
        return list;
    }

    public String id() { return id; }
    public String name() { return name; }
    public List<SyncGroupMember> members() { return members; }
    public boolean enabled() { return enabled; }

    public boolean contains(String parameterId) {
        if (parameterId == null) return false;
        return members.stream().anyMatch(m -> m.parameterId().equals(parameterId));
    }

    public Optional<SyncGroupMember> member(String parameterId) {
        if (parameterId == null) return Optional.empty();
        return members.stream().filter(m -> m.parameterId().equals(parameterId)).findFirst();
    }

    public List<String> memberIds() {
        return members.stream().map(SyncGroupMember::parameterId).toList();
    }

    /**
     * After construction members always holds at least two entries, so these fallbacks and those
     * below are not reached.
     */
    public String sourceId() { return members.isEmpty() ? "" : members.get(0).parameterId(); }
    public String targetId() { return members.size() > 1 ? members.get(1).parameterId() : ""; }

    /**
     * Rebuilds the compatibility view: every member after the first becomes a SyncTarget carrying
     * its own settings.
     */
    public List<SyncTarget> targets() {
        if (members.size() <= 1) return List.of();
        return members.subList(1, members.size()).stream()
                .map(m -> new SyncTarget(m.parameterId(), m.mode(), m.ratio(), m.offset()))
                .toList();
    }

    /**
     * These report the second member's settings only; members after it may differ.
     */
    public SyncMode mode() { return members.size() > 1 ? members.get(1).mode() : SyncMode.NORMALIZED_RANGE; }
    public float ratio() { return members.size() > 1 ? members.get(1).ratio() : 1f; }
    public float offset() { return members.size() > 1 ? members.get(1).offset() : 0f; }
    /**
     * Every group is treated as two-way.
     */
    public boolean bidirectional() { return true; }

    public boolean hasTarget(String parameterId) {
        return contains(parameterId);
    }

    public SyncRule withEnabled(boolean enabled) {
        return new SyncRule(id, name, members, enabled);
    }

    public SyncRule withName(String name) {
        return new SyncRule(id, name, members, enabled);
    }

    public SyncRule withMembers(List<SyncGroupMember> newMembers) {
        return new SyncRule(id, name, newMembers, enabled);
    }

    /**
     * Returns this same instance unchanged.
     */
    public SyncRule withBidirectional(boolean ignored) {
        return this;
    }

    public SyncRule withTargets(List<SyncTarget> newTargets) {
        // Goes through the source/targets constructor with no name, so the result gets a name
        // generated from its members, and the first member is rebuilt with default mode, ratio and
        // offset.
        return new SyncRule(id, sourceId(), newTargets, true, enabled);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncRule syncRule = (SyncRule) o;
        // Equality includes the ID, so two rules with the same members but separately generated
        // IDs are not equal.
        return enabled == syncRule.enabled
                && Objects.equals(id, syncRule.id)
                && Objects.equals(name, syncRule.name)
                && Objects.equals(members, syncRule.members);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, members, enabled);
    }

    @Override
    public String toString() {
        // The text calls the rule a group, matching the member-based model.
        return "SyncGroup{id='" + id + "', name='" + name + "', members=" + memberIds() + ", enabled=" + enabled + "}";
    }
}
