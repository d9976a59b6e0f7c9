/*
 * Offers MOC3 inspection from the editor's Live2D Core through verified static members.
 * isAvailable() gates everything: the resolver's Cubism version must be a supported profile, and
 * the core slice must authorize the owned-MOC read feature over the inspection aliases.
 * mocInspector() returns a method reference to inspect(), which checks the gate again. inspect()
 * then converts the bytes to the parameter type each member's descriptor names and calls the
 * version and consistency members in turn.
 */
package dev.calnolix.adapter.cubism.core;

import dev.calnolix.agent.shaded.asm.Type;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.CorePublicApiSelectorContract;
import dev.calnolix.sdk.cubism.core.CoreCapabilities;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.core.MocConsistency;
import dev.calnolix.sdk.cubism.core.MocData;
import dev.calnolix.sdk.cubism.core.MocInfo;
import dev.calnolix.sdk.cubism.core.MocInspector;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;

/**
 * The editor's Live2D Core library, reached through the core slice's verified resolver: MOC3 data
 * is inspected with the library's MOC version and consistency checks. A core profile the contract
 * does not support, or a slice whose inspection members did not verify, offers no inspection.
 */
public final class VerifiedCoreRuntime implements CubismCoreRuntime {
    /**
     * Feature name passed to authorizesFeature together with the inspection alias set.
     */
    private static final String OWNED_MOC_READ = "cubism.core.owned-moc.read";
    /** The Core library reads MOC3 data from memory aligned to this many bytes. */
    private static final int MOC_ALIGNMENT = 64;
    /**
     * The aliases the authorization check must cover: the Core class and the two inspection
     * members.
     */
    private static final Set<String> INSPECTION_ALIASES = Set.of(CorePublicApiSelectorContract.LIVE2D_CORE_CLASS,
            CorePublicApiSelectorContract.GET_MOC_VERSION, CorePublicApiSelectorContract.HAS_MOC_CONSISTENCY);

    private final VerifiedMemberResolver resolver;

    public VerifiedCoreRuntime(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public CoreCapabilities capabilities() {
        return new CoreCapabilities(isAvailable());
    }

    /**
     * @throws UnsupportedOperationException when the Core library may not inspect MOC3 data here
     */
    @Override
    public MocInspector mocInspector() {
        if (!isAvailable()) {
            throw new UnsupportedOperationException("The Core library's MOC3 inspection did not verify here.");
        }
        return this::inspect;
    }

    @Override
    public boolean isAvailable() {
        return CorePublicApiSelectorContract.SUPPORTED_ARTIFACT_PROFILES.contains(resolver.cubismVersion())
                && resolver.authorizesFeature(CorePublicApiSelectorContract.ADAPTER_SLICE_ID, OWNED_MOC_READ,
                        INSPECTION_ALIASES);
    }

    private MocInfo inspect(MocData moc) {
        // Checks availability again on every inspection, so an inspector obtained earlier throws
        // the same UnsupportedOperationException once the gate no longer holds.
        mocInspector();
        byte[] bytes = moc.bytes();
        Object version = resolver.invokeStatic(CorePublicApiSelectorContract.GET_MOC_VERSION,
                argument(CorePublicApiSelectorContract.GET_MOC_VERSION, bytes));
        // A result that is not an Integer, including null, is refused before any normalization.
        if (!(version instanceof Integer number)) {
            throw new IllegalStateException("The Core library's MOC version is not an int.");
        }
        Object consistent = resolver.invokeStatic(CorePublicApiSelectorContract.HAS_MOC_CONSISTENCY,
                argument(CorePublicApiSelectorContract.HAS_MOC_CONSISTENCY, bytes));
        // A Boolean maps directly. An Integer counts as consistent when it is nonzero, so 1 is
        // CONSISTENT and 0 is INCONSISTENT. Any other result is UNKNOWN.
        MocConsistency consistency = consistent instanceof Boolean flag
                ? (flag ? MocConsistency.CONSISTENT : MocConsistency.INCONSISTENT)
                : consistent instanceof Integer code
                        ? (code != 0 ? MocConsistency.CONSISTENT : MocConsistency.INCONSISTENT)
                        : MocConsistency.UNKNOWN;
        return new MocInfo(MocVersions.normalize(number), consistency);
    }

    /** The MOC3 bytes in the form the verified member takes: an array, or aligned native memory. */
    private Object argument(String alias, byte[] bytes) {
        // The member's JVM descriptor decides the form; a single byte[] parameter gets the array
        // itself.
        Type[] parameters = Type.getArgumentTypes(resolver.verifiedSelector(alias).descriptor());
        if (parameters.length == 1 && parameters[0].getDescriptor().equals("[B")) {
            return bytes;
        }
        if (parameters.length == 1 && parameters[0].getInternalName().equals("java/nio/ByteBuffer")) {
            // Rounds the length up to a multiple of 64 and allocates one extra unit, so
            // alignedSlice can skip up to 63 leading bytes. For example, 100 bytes give size 128
            // and a 192-byte direct buffer, whose aligned slice holds at least 128 bytes.
            int size = (bytes.length + MOC_ALIGNMENT - 1) / MOC_ALIGNMENT * MOC_ALIGNMENT;
            ByteBuffer aligned = ByteBuffer.allocateDirect(size + MOC_ALIGNMENT).alignedSlice(MOC_ALIGNMENT);
            // flip sets the limit to the data length and the position to zero, so the member sees
            // exactly the MOC bytes.
            return aligned.put(bytes).flip();
        }
        // Any other signature, including one with more than one parameter, is refused.
        throw new UnsupportedOperationException("The Core library's " + alias + " takes no MOC3 data.");
    }
}
