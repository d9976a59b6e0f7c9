/*
 * Immutable record of a tool's version claim and the JSON shape it publishes. McpRegisteredTool
 * keeps it and calls toJson() when building its listing entry. toJson() emits the tool-level
 * capability and versions, plus one row per OperationSupport through the nested toJson(). Lists
 * are copied on construction, so later changes to the caller's lists do not alter a published
 * claim.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What a tool claims about the editor versions it was reviewed against: one capability, the exact
 * versions, and per operation its effect, transaction participation and how Undo was checked. It is
 * published with the tool; the runtime's own host admission stays authoritative.
 *
 * @param capability   runtime capability the tool relies on, such as
 *                     {@code cubism.editor-model.objects.read}
 * @param hostVersions exact editor versions, in the order given
 * @param operations   the operations the tool performs on those versions
 */
record McpVersionSupport(String capability, List<String> hostVersions, List<OperationSupport> operations) {
    McpVersionSupport {
        Objects.requireNonNull(capability, "capability");
        // List.copyOf throws on a null list or a null element and yields an unmodifiable list.
        hostVersions = List.copyOf(hostVersions);
        operations = List.copyOf(operations);
    }

    /** Support on exactly the listed versions. */
    static McpVersionSupport exact(String capability, List<String> versions, List<OperationSupport> operations) {
        // Same as the canonical constructor; the EXACT value is written by toJson, not stored.
        return new McpVersionSupport(capability, versions, operations);
    }

    /** How an operation's Undo behaviour was established. */
    enum UndoVerification {
        /** The operation records no Undo unit. */
        NOT_APPLICABLE,
        /** The runtime checks the Undo unit when the operation runs. */
        RUNTIME_VERIFIED
    }

    /**
     * @param operation              operation name, unique within the tool
     * @param status                 {@code AVAILABLE} for a supported operation
     * @param effect                 what the operation changes
     * @param transactionParticipant whether it may run inside another tool's transaction
     * @param undo                   how its Undo behaviour is verified
     * @param hostVersions           versions the operation is supported on
     * @param limits                 what the claim does not cover
     */
    record OperationSupport(String operation, String status, McpOperationEffect effect,
                            boolean transactionParticipant, UndoVerification undo, List<String> hostVersions,
                            String limits) {
        OperationSupport {
            Objects.requireNonNull(operation, "operation");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(effect, "effect");
            Objects.requireNonNull(undo, "undo");
            // Each operation's versions are copied independently and are not checked against the
            // tool-level list.
            hostVersions = List.copyOf(hostVersions);
            Objects.requireNonNull(limits, "limits");
        }

        static OperationSupport available(String operation, McpOperationEffect effect, boolean transactionParticipant,
                                          UndoVerification undo, List<String> versions, String limits) {
            // The only factory, and it always sets status to AVAILABLE; any other status needs the
            // canonical constructor.
            return new OperationSupport(operation, "AVAILABLE", effect, transactionParticipant, undo, versions, limits);
        }

        /**
         * A new map per call. Enums are emitted by name, and hostVersions is the record's
         * unmodifiable list itself, not a new copy.
         */
        Map<String, Object> toJson() {
            var out = new LinkedHashMap<String, Object>();
            out.put("operation", operation);
            out.put("status", status);
            out.put("effect", effect.name());
            out.put("transactionParticipant", transactionParticipant);
            out.put("undoVerification", undo.name());
            out.put("hostVersions", hostVersions);
            out.put("limits", limits);
            return out;
        }
    }

    /**
     * Rows keep the order of operations, and support is always the constant EXACT.
     */
    Map<String, Object> toJson() {
        var rows = new ArrayList<Map<String, Object>>();
        for (var operation : operations) {
            rows.add(operation.toJson());
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("capability", capability);
        out.put("support", "EXACT");
        out.put("hostVersions", hostVersions);
        out.put("operations", rows);
        return out;
    }
}
