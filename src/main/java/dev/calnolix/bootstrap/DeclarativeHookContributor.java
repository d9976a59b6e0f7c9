package dev.calnolix.bootstrap;

/**
 * The generic hook contributor a {@link DeclarativeHooks} entry maps to. It tracks the entry only as
 * data — install/close report identity plus the preference-admission gate and the installer's own
 * host-admission result — and carries NO per-feature branch: whatever optimization the entry names is
 * decided entirely by the entry's installer closure.
 */
final class DeclarativeHookContributor extends NativeOptimizationHookContributor {

    private final DeclarativeHooks.DeclarativeHook entry;

    private DeclarativeHookContributor(DeclarativeHooks.DeclarativeHook entry) {
        super(entry.reportId(), entry.hookId());
        this.entry = entry;
    }

    static DeclarativeHookContributor of(DeclarativeHooks.DeclarativeHook entry) {
        return new DeclarativeHookContributor(entry);
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        // The preference is tested before the installer closure runs, so a disabled entry never
        // builds an installer.
        if (!entry.preference().test(environment)) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        InstallContext context = InstallContext.of(environment);
        VerifiedHookInstaller installer = entry.installer().apply(context);
        // Install runs only after the installer admits the same context it was built from. A
        // refusal returns the refusal handle, not the installer.
        if (!installer.admits(context)) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("host-not-supported-or-hook-disabled");
        }
        installer.install();
        return installer;
    }
}
