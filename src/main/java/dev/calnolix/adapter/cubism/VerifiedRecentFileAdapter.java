/*
 * Follows the same verified chain as the project-workspace adapter, from app controller to front
 * document, file content and file, using its static read and path helpers, and turns that file
 * into a recent-file id.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.mapping.verification.ProjectWorkspaceAliases;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;

import java.util.Objects;
import java.util.Optional;

/**
 * The recent-file id of the document in front: the absolute, normalized path of its saved file, the
 * same identity the editor lists the file under among its recent files.
 */
public final class VerifiedRecentFileAdapter implements RecentFileAdapter {
    private final VerifiedMemberResolver resolver;

    public VerifiedRecentFileAdapter(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public boolean available() {
        // Always reports available; an unreadable host shows up as an empty current() instead.
        return true;
    }

    /** Empty when nothing is open, the document was never saved, or the host cannot be read. */
    @Override
    public Optional<RecentFileId> current() {
        try {
            Object app = read(ProjectWorkspaceAliases.APP_CONTROLLER_INSTANCE, null);
            // Each step runs only when the previous one found an object, so a null anywhere along
            // the chain ends in empty.
            Object document = app == null ? null : read(ProjectWorkspaceAliases.APP_CONTROLLER_CURRENT_DOCUMENT, app);
            Object content = document == null ? null : read(ProjectWorkspaceAliases.DOCUMENT_FILE_CONTENT, document);
            Object file = content == null ? null : read(ProjectWorkspaceAliases.FILE_CONTENT_FILE, content);
            // A relative path is resolved against the process working directory and its dot
            // segments are removed, so a/../Face.cmo3 becomes Face.cmo3 directly under the working
            // directory.
            return VerifiedProjectWorkspaceAdapter.path(file)
                    .map(path -> new RecentFileId(path.toAbsolutePath().normalize().toString()));
        } catch (RuntimeException unreadable) {
            // Only runtime failures are caught; errors still propagate to the caller.
            return Optional.empty();
        }
    }

    private Object read(String alias, Object target) {
        return VerifiedProjectWorkspaceAdapter.read(resolver, alias, target);
    }
}
