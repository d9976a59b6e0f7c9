package dev.calnolix.bootstrap;

/**
 * One hook installer owned by the bootstrap.
 */
interface VerifiedHookInstaller extends AutoCloseable {

    /**
     * Whether this installer may install in the given context.
     */
    boolean admits(InstallContext context);

    /** Installs the hook. */
    void install() throws Exception;
}
