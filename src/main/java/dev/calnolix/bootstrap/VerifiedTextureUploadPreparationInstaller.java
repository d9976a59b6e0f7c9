/*
 * Declines the texture-upload preparation hook, supplying only its id and display name to the
 * always-refusing base class.
 */
package dev.calnolix.bootstrap;

/** The texture-upload preparation hook; see {@link UnreviewedRewriteInstaller}. */
final class VerifiedTextureUploadPreparationInstaller extends UnreviewedRewriteInstaller {
    static final String HOOK_ID = "cubism.texture-upload-preparation";

    VerifiedTextureUploadPreparationInstaller(InstallContext context) {
        super(HOOK_ID, "texture-upload preparation");
    }
}
