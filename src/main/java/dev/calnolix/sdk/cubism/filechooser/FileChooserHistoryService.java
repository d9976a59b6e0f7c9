/*
 * Stores the directories the editor's file choosers last used, one for projects and one for
 * exports. A registered Provider supplies directories the store has not recorded itself. Reads
 * return an Optional, which is empty when nothing is known. exportSeparationEnabled tells whether
 * the export directory is kept apart from the project one.
 */
package dev.calnolix.sdk.cubism.filechooser;

import dev.calnolix.sdk.CubismEditor;

import java.nio.file.Path;
import java.util.Optional;

/** The directories the editor's file choosers last used, kept apart for projects and exports. */
@CubismEditor
public interface FileChooserHistoryService {

    /** Returns the directory last used to open or save a project. */
    Optional<Path> projectRecentDirectory();

    /** Returns the directory last used for an export. */
    Optional<Path> exportRecentDirectory();

    /**
     * Records the project directory that projectRecentDirectory will report.
     */
    void setProjectRecentDirectory(Path dir);

    void setExportRecentDirectory(Path dir);

    /** Returns whether exports remember their own directory instead of sharing the project one. */
    boolean exportSeparationEnabled();

    /** Registers the source that supplies directories the store has not recorded itself. */
    Registration registerProvider(Provider provider);

    /**
     * Defaults to true, so only an implementation that overrides it reports the service as absent.
     */
    default boolean isAvailable() {
        return true;
    }

    /** Supplies recent directories, for example from the editor's own settings. */
    interface Provider {
        /**
         * A provider answers with an empty Optional when it has no directory to offer.
         */
        Optional<Path> projectRecentDirectory();

        Optional<Path> exportRecentDirectory();
    }

    /** Ends a provider registration. */
    interface Registration extends dev.calnolix.sdk.plugin.Registration {
    }
}
