/*
 * Holds the update target a candidate must match, together with facts about the installed build,
 * and checks field bounds and receipt entries when it is built. fromReceipt fills it from a
 * discovery candidate and loaded installation-receipt evidence. It also wires a Validation that
 * re-checks discovery, reloads the receipt and compares it with the captured evidence. revalidate
 * and claimCommit delegate to that Validation, so a commit claim runs only after those checks
 * pass.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

record UpdateVerificationContext(String expectedVersion, String expectedChannel, long expectedBuildNumber, String expectedSourceRevision,
    String currentUpdaterVersion, String supportedPlatform, InstalledBuild installedBuild,
    Map<String, String> installedFrameworkHashes, String receiptBinding, Validation validation,
    boolean allowChannelSwitch) {
  /**
   * Shorter form for callers without receipt evidence: it uses an empty receipt binding and a
   * validation that does nothing, and it disallows channel switching.
   */
  UpdateVerificationContext(
      String expectedVersion,
      String expectedChannel,
      long expectedBuildNumber,
      String expectedSourceRevision,
      String currentUpdaterVersion,
      String supportedPlatform,
      InstalledBuild installedBuild,
      Map<String, String> installedFrameworkHashes) {
    this(
        expectedVersion,
        expectedChannel,
        expectedBuildNumber,
        expectedSourceRevision,
        currentUpdaterVersion,
        supportedPlatform,
        installedBuild,
        installedFrameworkHashes,
        "",
        () -> {
        },
        false);
  }

  /**
   * Same as the full constructor, but channel switching is always disabled.
   */
  UpdateVerificationContext(
      String expectedVersion,
      String expectedChannel,
      long expectedBuildNumber,
      String expectedSourceRevision,
      String currentUpdaterVersion,
      String supportedPlatform,
      InstalledBuild installedBuild,
      Map<String, String> installedFrameworkHashes,
      String receiptBinding,
      Validation validation) {
    this(
        expectedVersion,
        expectedChannel,
        expectedBuildNumber,
        expectedSourceRevision,
        currentUpdaterVersion,
        supportedPlatform,
        installedBuild,
        installedFrameworkHashes,
        receiptBinding,
        validation,
        false);
  }

  UpdateVerificationContext {
    Objects.requireNonNull(receiptBinding, "receiptBinding");
    Objects.requireNonNull(validation, "validation");
    Objects.requireNonNull(expectedVersion, "expectedVersion");
    Objects.requireNonNull(expectedChannel, "expectedChannel");
    Objects.requireNonNull(expectedSourceRevision, "expectedSourceRevision");
    Objects.requireNonNull(currentUpdaterVersion, "currentUpdaterVersion");
    Objects.requireNonNull(supportedPlatform, "supportedPlatform");
    Objects.requireNonNull(installedBuild, "installedBuild");
    // The copy is immutable and is what the record stores, so later changes to the caller's map
    // cannot alter it; Map.copyOf throws NullPointerException for a null map, key or value.
    installedFrameworkHashes = Map.copyOf(installedFrameworkHashes);
    // Checked on the copy, so up to 512 receipts pass and 513 are rejected.
    if (installedFrameworkHashes.size() > 512) {
      throw new IllegalArgumentException("too many installation receipts");
    }
    // Constructing an entry validates each receipt's path and hash.
    for (Map.Entry<String, String> receipt : installedFrameworkHashes.entrySet()) {
      new UpdateManifestEntry(receipt.getKey(), 0L, receipt.getValue());
    }
    // For example, a 41-character source revision is rejected, while one of exactly 40 characters
    // passes.
    if (expectedVersion.length() > 128
        || expectedSourceRevision.length() > 40
        || currentUpdaterVersion.length() > 128
        || supportedPlatform.length() > 32) {
      throw new IllegalArgumentException("context field too long");
    }
    // Upper bound is the largest integer a double represents exactly.
    if (expectedBuildNumber <= 0L || expectedBuildNumber > 9007199254740991L) {
      throw new IllegalArgumentException("expectedBuildNumber must be positive");
    }
  }

  static UpdateVerificationContext fromReceipt(
      UpdateDiscovery.Candidate candidate,
      FrameworkInstallationReceiptLoader loader,
      FrameworkInstallationReceiptLoader.Evidence evidence,
      Validation freshDiscovery) {
    return fromReceipt(candidate, loader, evidence, freshDiscovery, false);
  }

  static UpdateVerificationContext fromReceipt(
      UpdateDiscovery.Candidate candidate,
      FrameworkInstallationReceiptLoader loader,
      FrameworkInstallationReceiptLoader.Evidence evidence,
      Validation freshDiscovery,
      boolean allowChannelSwitch) {
    // Throws NoSuchElementException when the candidate has no incremental target.
    UpdateIncrementalDiscovery target = candidate.incremental().orElseThrow();
    return new UpdateVerificationContext(
        target.version(),
        target.channel(),
        target.buildNumber(),
        target.sourceRevision(),
        evidence.loaded().version(),
        "windows-x64",
        InstalledBuild.from(evidence.loaded()),
        evidence.hashes(),
        evidence.binding(),
        new Validation() {
          @Override
          public void validate() throws IOException, InterruptedException {
            // Discovery is checked both before and after the receipt reload, so a discovery change
            // made during the reload is still caught.
            freshDiscovery.validate();
            FrameworkInstallationReceiptLoader.Evidence current;
            try {
              current = loader.load();
            } catch (UpdateManifestVerifier.UpdateManifestVerificationException failure) {
              throw new IOException("Installation receipt no longer authenticates", failure);
            }
            // Binding, loaded build, root and hashes must all equal the evidence captured when the
            // context was built; any single difference aborts.
            if (!evidence.binding().equals(current.binding())
                || !evidence.loaded().equals(current.loaded())
                || !evidence.root().equals(current.root())
                || !evidence.hashes().equals(current.hashes())) {
              throw new IOException("Installation receipt binding changed");
            }
            freshDiscovery.validate();
          }

          @Override
          public void claimCommit(Runnable claim) throws IOException, InterruptedException {
            // The receipt comparison is repeated here, then discovery's claim re-checks discovery
            // before running the claim.
            validate();
            freshDiscovery.claimCommit(claim);
          }
        },
        allowChannelSwitch);
  }

  /**
   * Throws whatever the wired Validation throws; with the short constructor it never throws.
   */
  void revalidate() throws IOException, InterruptedException {
    validation.validate();
  }

  /**
   * The claim runs only if validation completes without throwing.
   */
  void claimCommit(Runnable claim) throws IOException, InterruptedException {
    validation.claimCommit(claim);
  }

  @FunctionalInterface
  interface Validation {
    void validate() throws IOException, InterruptedException;

    /**
     * Default order is to validate first and then run the claim, so a failed check leaves the
     * claim unrun.
     */
    default void claimCommit(Runnable claim) throws IOException, InterruptedException {
      validate();
      claim.run();
    }
  }

}
