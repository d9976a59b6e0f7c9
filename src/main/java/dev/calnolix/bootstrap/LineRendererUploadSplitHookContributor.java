/*
 * Installs the line-renderer upload split only when it is enabled and the host artifact is
 * admitted, and returns the installer as the handle that undoes it.
 */
package dev.calnolix.bootstrap;

final class LineRendererUploadSplitHookContributor extends NativeOptimizationHookContributor {
    static final String ENABLE_PROPERTY = "calnolix.validation.lineRendererUploadSplit";

    LineRendererUploadSplitHookContributor() {
        super("CALNOLIX_LINE_RENDERER_UPLOAD_SPLIT", "cubism.render.line-renderer-upload-split");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        boolean production = NativeOptimizationPolicy.uploadElisionEnabled(environment);
        String override = System.getProperty(ENABLE_PROPERTY);
        // A set property overrides the production preference either way; parseBoolean treats
        // anything but "true" (any case) as false, so a value of "yes" disables the split.
        boolean enabled = override == null ? production : Boolean.parseBoolean(override);
        if (!enabled) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        var host = environment.host().orElseThrow();
        // Admission is checked before an installer is built, so unsupported hosts never reach
        // install().
        if (!VerifiedLineRendererUploadSplitInstaller.admitted(host.artifact(), environment.plan().policy(), true)) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("host-not-supported-or-hook-disabled");
        }
        VerifiedLineRendererUploadSplitInstaller installer =
                new VerifiedLineRendererUploadSplitInstaller(InstallContext.of(environment));
        installer.install();
        log(environment, id() + " uploadSplit=ACTIVE");
        return installer;
    }
}
