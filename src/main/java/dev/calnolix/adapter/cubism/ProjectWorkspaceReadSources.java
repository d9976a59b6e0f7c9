/*
 * Adapts a ProjectWorkspaceAdapter to the host-read source interface. Each adapter result becomes
 * an available or a failed host-read result, and failures carry the diagnostic's code translated
 * by map. The returned lambda asks the adapter again on every read.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.adapter.ui.SafeModeDiagnostic;
import dev.calnolix.hostread.ProjectWorkspaceHostReadResult;
import dev.calnolix.hostread.ProjectWorkspaceHostReadSource;
import dev.calnolix.sdk.hostread.AsyncHostReadErrorCode;
import dev.calnolix.sdk.hostread.ProjectWorkspaceSnapshot;

import java.util.Objects;

public final class ProjectWorkspaceReadSources {
    private ProjectWorkspaceReadSources() {
    }

    public static ProjectWorkspaceHostReadSource from(ProjectWorkspaceAdapter adapter) {
        // The adapter is null-checked when the source is built, so a missing adapter fails here
        // instead of at the first read.
        var source = Objects.requireNonNull(adapter, "adapter");
        return () -> {
            ProjectWorkspaceAdapter.AdapterResult<ProjectWorkspaceSnapshot> result = source.projectWorkspaceSnapshot();
            if (!result.isAvailable()) {
                // An unavailable result is expected to carry a diagnostic; orElseThrow throws
                // NoSuchElementException if it does not.
                return ProjectWorkspaceHostReadResult.failed(map(result.diagnostic().orElseThrow().code()));
            }
            return ProjectWorkspaceHostReadResult.available(result.value().orElseThrow());
        };
    }

    private static AsyncHostReadErrorCode map(SafeModeDiagnostic.Code code) {
        // The switch expression has no default case, so adding a constant to
        // SafeModeDiagnostic.Code stops compilation until the new constant is mapped.
        return switch (code) {
            case ADAPTER_UNAVAILABLE, CAPABILITY_UNAVAILABLE -> AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE;
            case HOST_VERSION_UNSUPPORTED -> AsyncHostReadErrorCode.HOST_VERSION_UNSUPPORTED;
            case MAPPING_NOT_VERIFIED -> AsyncHostReadErrorCode.MAPPING_NOT_VERIFIED;
            case PERMISSION_DENIED -> AsyncHostReadErrorCode.PERMISSION_DENIED;
            case TIMEOUT -> AsyncHostReadErrorCode.TIMEOUT;
            case VALIDATION_FAILURE -> AsyncHostReadErrorCode.VALIDATION_FAILURE;
            // Like the two adapter and capability codes, an unverified hook is reported as
            // CAPABILITY_UNAVAILABLE.
            case HOOK_NOT_VERIFIED -> AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE;
        };
    }
}
