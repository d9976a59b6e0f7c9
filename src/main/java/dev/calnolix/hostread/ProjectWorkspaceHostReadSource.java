/*
 * Supplies one project-workspace read result on each call to read.
 */
package dev.calnolix.hostread;

public interface ProjectWorkspaceHostReadSource {
    ProjectWorkspaceHostReadResult read();
}
