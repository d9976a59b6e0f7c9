/*
 * Callback interface through which an agent connection reports session updates, permission and
 * question requests, stderr lines and its own end to whoever owns it. The two request methods
 * return futures, so an owner can supply the answer later, for example after the user chooses,
 * rather than inside the callback itself.
 */
package dev.calnolix.plugin.acp;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * What an agent connection reports to its owner. Every method has a default, so a probe that only
 * needs {@code initialize} implements none; callbacks come on the connection's reader thread.
 */
interface AcpListener {
    /** A {@code session/update} notification's update object. */
    default void sessionUpdate(String sessionId, Map<String, Object> update) {
    }

    /**
     * Answers {@code session/request_permission}. The default declines by reporting the request as
     * cancelled.
     *
     * @return the result object, such as {@code {"outcome":{"outcome":"selected","optionId":"allow"}}}
     */
    default CompletableFuture<Map<String, Object>> requestPermission(String sessionId, Map<String, Object> params) {
        // The future is already completed, so a listener that overrides nothing answers every
        // permission request at once with the cancelled outcome instead of leaving it pending.
        return CompletableFuture.completedFuture(Map.of("outcome", Map.of("outcome", "cancelled")));
    }

    /** Answers {@code session/request_question}; the default dismisses the questions. */
    default CompletableFuture<AcpQuestion.Response> requestQuestion(String sessionId, AcpQuestion.Request request) {
        return CompletableFuture.completedFuture(AcpQuestion.Response.CANCELLED);
    }

    /** A line the agent wrote to stderr. */
    default void diagnostic(String line) {
    }

    /** The connection ended; failure is null after {@link AcpClient#close()}. */
    default void closed(Throwable failure) {
    }
}
