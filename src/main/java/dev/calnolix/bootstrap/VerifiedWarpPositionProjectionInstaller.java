/*
 * Declines the warp-position projection hook, supplying only its id and display name to the
 * always-refusing base class.
 */
package dev.calnolix.bootstrap;

/** The warp-position projection hook; see {@link UnreviewedRewriteInstaller}. */
final class VerifiedWarpPositionProjectionInstaller extends UnreviewedRewriteInstaller {
    static final String HOOK_ID = "cubism.warp-position-projection";

    VerifiedWarpPositionProjectionInstaller(InstallContext context) {
        super(HOOK_ID, "warp-position projection");
    }
}
