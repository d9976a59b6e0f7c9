package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.hittest.MeshHitTestTarget;
import dev.calnolix.adapter.cubism.optimization.hittest.MeshHitTestTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Mesh hit-test hook: the artifact's {@link MeshHitTestTarget} is resolved from
 * its cached digest, then the hook weaves through the shared
 * {@link VerifiedInstall} substrate. The resolved target is handed to
 * {@link MeshHitTestTransformer}'s constructor while the weave plan is built.
 * The single weave target must report exactly one rewrite site.
 */
final class VerifiedMeshHitTestInstaller implements VerifiedHookInstaller {
  static final String HOOK_ID = "cubism.mesh.hit-test";
  static final Admission ADMISSION =
      new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
  static final int EXPECTED_MATCHES = 1;
  static final int EXPECTED_OWNERS = 1;

  private static final String FEATURE_NAME = "mesh hit test";
  private static final String SITES_PREFIX = "sites=";
  private static final String REFUSED_MESSAGE =
      "mesh hit test refused: host-not-supported-or-hook-disabled";
  private static final String SUBCLASS_ERROR_PREFIX = "unexpected mesh subclass contract: ";

  /** The declarative weave spec for this hook. */
  static final WeaveSpec<MeshHitTestTarget> SPEC = new WeaveSpec<>(
      ADMISSION,
      FEATURE_NAME,
      VerifiedMeshHitTestInstaller::resolve,
      new WeavePlan<>(VerifiedMeshHitTestInstaller::targets, VerifiedMeshHitTestInstaller::sitesProven),
      BridgeFactory.none(),
      WeaveEffects.none());

  private final InstallContext context;

  private VerifiedInstall<MeshHitTestTarget> hook;

  VerifiedMeshHitTestInstaller(InstallContext context) {
    this.context = context;
  }

  /**
   * Static admission: the hit-test hook is admitted only when the policy admits it
   * AND the artifact's mesh hit-test target resolves.
   */
  static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested) throws IOException {
    // The && short-circuits, so the artifact digest is read only when the policy admits the hook.
    return VerifiedInstall.admits(ADMISSION, config, requested, Runtime.version().feature())
        && MeshHitTestTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
  }

  /** Spec resolver: re-resolve the target by the artifact's cached digest. */
  private static Optional<MeshHitTestTarget> resolve(Path artifact) throws Exception {
    return MeshHitTestTarget.of(HostArtifactDigest.cached(artifact));
  }

  /** Spec plan calculator: load the mesh, bounds and helper classes and assemble the rewrite. */
  private static List<WeaveTarget> targets(MeshHitTestTarget target, WeaveSource source)
      throws Exception {
    Class<?> owner = source.load("com/live2d/graphics3d/mesh/a");
    Class<?> gmesh2 = source.load("com/live2d/graphics3d/mesh/GMesh2");
    Class<?> gmesh3 = source.load("com/live2d/graphics3d/mesh/GMesh3");
    Class<?> bounds = source.load("com/live2d/graphics3d/type/GBounds");
    // Both subclass checks run before any reference bytes are read or the transformer is built; a
    // mismatch throws naming the subclass.
    verifyFinalSubclass(gmesh2, owner);
    verifyFinalSubclass(gmesh3, owner);

    // Every resolved method dependency must exist on the loaded host class
    // with its exact descriptor.
    for (MeshHitTestTarget.MethodDep dep : target.methodDependencies()) {
      HostMemberVerifier.requireMethod(
          source.load(dep.owner()), dep.name(), dep.descriptor());
    }

    byte[] ownerBytes = source.referenceBytes(owner);
    byte[] gmesh2Bytes = source.referenceBytes(gmesh2);
    byte[] gmesh3Bytes = source.referenceBytes(gmesh3);
    byte[] boundsBytes = source.referenceBytes(bounds);
    // Resolve the collision helper the host actually owns and read its
    // reference bytes too.
    String helperOwner = MeshHitTestTransformer.resolveBoundsHelperOwner(boundsBytes);
    Class<?> helper = source.load(helperOwner);
    byte[] helperBytes = source.referenceBytes(helper);
    MeshHitTestTransformer transformer = new MeshHitTestTransformer(
        source.loader(), source.artifact(), ownerBytes, gmesh2Bytes, gmesh3Bytes,
        boundsBytes, helperBytes, target);
    return List.of(WeaveTarget.single(
        owner, transformer, EXPECTED_MATCHES, transformer::matches, transformer::failure));
  }

  /** GMesh2/GMesh3 must be exactly {@code final} subclasses of the planned owner ({@code a}). */
  private static void verifyFinalSubclass(Class<?> subclass, Class<?> expectedSuper) {
    // Superclass is compared by identity, so a same-named class from another loader fails; a
    // non-final subclass fails too.
    if (subclass.getSuperclass() != expectedSuper
        || !Modifier.isFinal(subclass.getModifiers())) {
      throw new IllegalStateException(SUBCLASS_ERROR_PREFIX + subclass.getName());
    }
  }

  private static String sitesProven(List<WeaveTarget> targets) {
    // targets() always returns a one-element list, so index 0 is the only weave target.
    int sites = targets.get(0).transformer(MeshHitTestTransformer.class).sites();
    // A null result means the plan is proven; any other site count, including zero, yields a
    // message such as "sites=2" and the plan is not proven.
    return sites == EXPECTED_MATCHES ? null : SITES_PREFIX + sites;
  }

  @Override
  public boolean admits(InstallContext context) {
    try {
      return admitted(context.artifact(), context.policy(), true);
    } catch (IOException unreadable) {
      return false;
    }
  }

  @Override
  public synchronized void install() throws Exception {
    // Repeat calls keep the first installed hook and do not weave again.
    if (hook != null) {
      return;
    }
    if (VerifiedInstall.install(SPEC, context)
        instanceof VerifiedInstall.Attempt.Installed<MeshHitTestTarget> installed) {
      hook = installed.hook();
      return;
    }
    // Any attempt other than Installed is reported as this single refusal.
    throw new IllegalStateException(REFUSED_MESSAGE);
  }

  @Override
  public synchronized void close() {
    // The hook field is not cleared, so restored() still reflects the closed hook and a later
    // install() returns early.
    if (hook != null) {
      hook.close();
    }
  }

  /** True when an installed hook reports itself restored. */
  boolean restored() {
    return hook != null && hook.restored();
  }
}
