/*
 * Immutable description of one MCP tool, together with the dispatch of a tools/call to it. The
 * typed factories validate and build the tool. withPublicHandler derives a copy that routes calls
 * through a wrapper while keeping the raw handler. listing() renders the tools/list entry with the
 * tool's attributes under _meta. call() picks the handler and, for UI-bound tools without a
 * wrapper, hands the raw handler to the shared execution bridge.
 */
package dev.calnolix.plugin.mcp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One tool as the server offers it: its MCP definition, what it changes, the thread it must run
 * on, and its handlers. The raw handler expects to be called on the thread its affinity names; a
 * public handler, when set, is what tools/call runs instead and moves to that thread itself.
 */
final class McpRegisteredTool {
    /** Runs one call with the request's arguments and returns the complete tool result. */
    @FunctionalInterface
    interface Handler {
        /**
         * The returned map is the complete tool result; no wrapping is added on either call path.
         */
        Map<String, Object> call(Map<String, Object> arguments);
    }

    private final Map<String, Object> definition;
    private final String name;
    private final McpOperationEffect effect;
    private final McpExecutionAffinity affinity;
    /**
     * Published in the listing's _meta, and not consulted when dispatching a call.
     */
    private final boolean transactionParticipant;
    private final McpVersionSupport versionSupport;
    private final McpExecutionBridge execution;
    private final Handler raw;
    private final Handler publicHandler;

    private McpRegisteredTool(Map<String, Object> definition, McpOperationEffect effect,
                              McpExecutionAffinity affinity, boolean transactionParticipant,
                              McpVersionSupport versionSupport, McpExecutionBridge execution, Handler raw,
                              Handler publicHandler) {
        // This is a shallow copy that keeps the definition's key order. Later changes to the
        // caller's top-level map do not alter the tool, but nested schema maps are shared.
        this.definition = Collections.unmodifiableMap(new LinkedHashMap<>(definition));
        this.effect = Objects.requireNonNull(effect, "effect");
        this.affinity = Objects.requireNonNull(affinity, "affinity");
        this.transactionParticipant = transactionParticipant;
        // May be null. Only the second typed overload supplies one, and listing() and
        // versionSupport() treat null as absent.
        this.versionSupport = versionSupport;
        this.execution = Objects.requireNonNull(execution, "execution");
        this.raw = Objects.requireNonNull(raw, "handler");
        // Null unless the tool was built through withPublicHandler; call() checks it first.
        this.publicHandler = publicHandler;
        // A typed tool declares its name and both schemas; the output schema is what makes its
        // structuredContent typed.
        if (!(definition.get("name") instanceof String value) || !value.startsWith("calnolix.")) {
            // Reached when the name is missing, is not a String, or lacks the calnolix. prefix.
            throw new IllegalArgumentException("Tool name must start with calnolix.");
        }
        // Only the presence and map type of both schemas are checked here, not their content.
        if (!(definition.get("inputSchema") instanceof Map<?, ?>) || !(definition.get("outputSchema") instanceof Map<?, ?>)) {
            throw new IllegalArgumentException(value + " needs an input and an output schema");
        }
        // Assigned last, from the pattern variable bound by the name check, once both checks have
        // passed.
        this.name = value;
    }

    static McpRegisteredTool typed(Map<String, Object> definition, McpOperationEffect effect,
                                   McpExecutionAffinity affinity, boolean transactionParticipant,
                                   McpExecutionBridge execution, Handler handler) {
        // Overload for tools that publish no version claim.
        return new McpRegisteredTool(definition, effect, affinity, transactionParticipant, null, execution, handler,
                null);
    }

    static McpRegisteredTool typed(Map<String, Object> definition, McpOperationEffect effect,
                                   McpExecutionAffinity affinity, boolean transactionParticipant,
                                   McpVersionSupport versionSupport, McpExecutionBridge execution, Handler handler) {
        // A tool built through this overload must carry a claim; null is refused here rather than
        // silently omitted.
        return new McpRegisteredTool(definition, effect, affinity, transactionParticipant,
                Objects.requireNonNull(versionSupport, "versionSupport"), execution, handler, null);
    }

    /** The same tool, with tools/call going through the given handler. */
    McpRegisteredTool withPublicHandler(Handler handler) {
        // Returns a new instance rather than mutating this one. Every attribute and the raw
        // handler carry over, and the constructor's checks run again on the same definition.
        return new McpRegisteredTool(definition, effect, affinity, transactionParticipant, versionSupport, execution,
                raw, Objects.requireNonNull(handler, "handler"));
    }

    String name() {
        return name;
    }

    McpOperationEffect effect() {
        return effect;
    }

    McpExecutionAffinity affinity() {
        return affinity;
    }

    Optional<McpVersionSupport> versionSupport() {
        return Optional.ofNullable(versionSupport);
    }

    /**
     * The entry tools/list shows: the definition plus, under {@code _meta}, the effect, thread,
     * transaction participation and version support.
     */
    Map<String, Object> listing() {
        // Built fresh on every call, so callers may modify the result. Enums go out as their names
        // and the transaction flag as a JSON boolean.
        var meta = new LinkedHashMap<String, Object>();
        meta.put("calnolix/effect", effect.name());
        meta.put("calnolix/affinity", affinity.name());
        meta.put("calnolix/transactionParticipant", transactionParticipant);
        if (versionSupport != null) {
            meta.put("calnolix/versionSupport", versionSupport.toJson());
        }
        // A _meta key already present in the definition is replaced, not merged.
        var out = new LinkedHashMap<String, Object>(definition);
        out.put("_meta", meta);
        return out;
    }

    /**
     * The public path of tools/call: the public handler when there is one; otherwise the raw
     * handler, on the UI thread for {@link McpExecutionAffinity#UI_THREAD} and on the calling
     * thread for the other affinities.
     */
    Map<String, Object> call(Map<String, Object> arguments) {
        Objects.requireNonNull(arguments, "arguments");
        // A public handler takes over entirely, including any thread switching; affinity is not
        // consulted on this path.
        if (publicHandler != null) {
            return publicHandler.call(arguments);
        }
        if (affinity == McpExecutionAffinity.UI_THREAD) {
            // The raw handler is wrapped for the bridge, and its result is returned to this
            // caller.
            return execution.ui(() -> raw.call(arguments));
        }
        // Every affinity other than UI_THREAD runs the raw handler directly on the requesting
        // thread.
        return raw.call(arguments);
    }
}
