package dev.calnolix.bootstrap;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.jar.JarFile;

// The host under a weave: the registered archive and the host class loader. Target classes are
// loaded and attested through here.
final class WeaveSource {
    private final String feature;
    private final InstallContext context;
    /**
     * This class never closes the jar; it stays with whoever created it.
     */
    private final JarFile jar;

    WeaveSource(String feature, InstallContext context, JarFile jar) {
        this.feature = feature;
        this.context = context;
        this.jar = jar;
    }

    Path artifact() {
        return context.artifact();
    }

    ClassLoader loader() {
        return context.hostLoader();
    }

    Instrumentation instrumentation() {
        return context.instrumentation();
    }

    // Loads by internal name into the host loader and attests it came from the registered
    // artifact.
    Class<?> load(String internalName) throws Exception {
        // Initialization is off, so loading a target runs no static initializer before it is
        // transformed. "com/a/B" becomes "com.a.B".
        Class<?> type = Class.forName(internalName.replace('/', '.'), false, context.hostLoader());
        // Throws if the class came from another loader or archive, naming the feature in the
        // message.
        VerifiedHookInstallerSupport.attestClassSource(
                type, context.hostLoader(), context.artifact(), feature + " host loader or artifact mismatch");
        return type;
    }

    // Reads the bytes of a target class from the host archive.
    byte[] referenceBytes(Class<?> type) throws Exception {
        // Read from the archive rather than the loader, so the reference matches the registered
        // artifact.
        return VerifiedHookInstallerSupport.readReferenceBytes(jar, type);
    }
}
