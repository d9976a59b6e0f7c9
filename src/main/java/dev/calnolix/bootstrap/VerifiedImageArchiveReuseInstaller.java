/*
 * Declines the image-archive reuse hook, supplying only its id and display name to the
 * always-refusing base class.
 */
package dev.calnolix.bootstrap;

/** The image-archive reuse hook; see {@link UnreviewedRewriteInstaller}. */
final class VerifiedImageArchiveReuseInstaller extends UnreviewedRewriteInstaller {
    static final String HOOK_ID = "cubism.image-archive-reuse";

    VerifiedImageArchiveReuseInstaller(InstallContext context) {
        super(HOOK_ID, "image-archive reuse");
    }
}
