/*
 * Verifies a standard ZIP framework installation against a signed receipt and returns Evidence
 * that ties the result to the exact documents read. The public load() first checks that the
 * running jar sits at the configured root and that the build metadata describes a clean, numbered
 * CI build. It then opens the installation through the factory and runs the shared private load.
 * loadForHelper skips those checks and takes the identity from the authenticated manifest instead.
 * The private load reads a small index, picks a receipt directory, authenticates the manifest,
 * checks identity, layout and every listed file, and re-reads all documents before computing a
 * binding hash.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.FrameworkBuildInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

/** Loader for the standard ZIP framework installation. It authenticates every installed framework
file against a signed receipt. */
public final class FrameworkInstallationReceiptLoader {
  /**
   * The index's "format" and "layout" values must equal these strings exactly, including case.
   */
  static final String FORMAT = "calnolix-installed-receipt-v1";
  static final String LAYOUT = "windows-standard-zip";
  static final Path STATE = Path.of("state/runtime/update");
  /**
   * Only the file name "current" is used, as the receipt directory name for current-format indexes
   * that carry no manifest digest.
   */
  static final Path CURRENT_RECEIPT = Path.of("receipts/current");
  /**
   * indexDigest compares each set for exact equality, so an index with any extra or missing field
   * is rejected.
   */
  private static final Set<String> CURRENT_INDEX_FIELDS =
      Set.of("format", "schemaVersion", "layout", "rootIdentity");
  private static final Set<String> LEGACY_INDEX_FIELDS =
      Set.of(
          "format", "schemaVersion", "layout", "manifestSha256", "rootIdentity");

  private final FrameworkInstallationFiles.Factory fileFactory;
  private final Path root;
  private final UpdateManifestVerifier verifier;
  /**
   * Both suppliers are queried again after file verification, so a change in the running build
   * during the check is caught.
   */
  private final Supplier<FrameworkBuildInfo> loaded;
  private final Supplier<Path> loadedArtifact;

  /**
   * The disabled instance leaves root and verifier null, and load() rejects it through the root
   * check before anything else runs.
   */
  private FrameworkInstallationReceiptLoader() {
    this.fileFactory = FrameworkInstallationFiles::system;
    this.root = null;
    this.verifier = null;
    this.loaded = FrameworkBuildInfo::current;
    this.loadedArtifact = () -> null;
  }

  public static FrameworkInstallationReceiptLoader disabled() {
    return new FrameworkInstallationReceiptLoader();
  }

  FrameworkInstallationReceiptLoader(Path root, UpdateManifestVerifier verifier) {
    this(
        root,
        verifier,
        FrameworkBuildInfo::current,
        FrameworkInstallationReceiptLoader::runtimeArtifact);
  }

  FrameworkInstallationReceiptLoader(
      Path root, UpdateManifestVerifier verifier, Supplier<FrameworkBuildInfo> loaded) {
    // The loaded artifact is set to the expected jar under root, so the artifact check in load()
    // always matches and only build identity is tested.
    this(root, verifier, loaded, () -> root.toAbsolutePath().normalize().resolve("calnolix-agent.jar"));
  }

  FrameworkInstallationReceiptLoader(
      Path root,
      UpdateManifestVerifier verifier,
      Supplier<FrameworkBuildInfo> loaded,
      Supplier<Path> loadedArtifact) {
    this(root, verifier, loaded, loadedArtifact, FrameworkInstallationFiles::system);
  }

  FrameworkInstallationReceiptLoader(
      Path root,
      UpdateManifestVerifier verifier,
      Supplier<FrameworkBuildInfo> loaded,
      Supplier<Path> loadedArtifact,
      FrameworkInstallationFiles.Factory fileFactory) {
    this.fileFactory = Objects.requireNonNull(fileFactory, "fileFactory");
    this.loadedArtifact = Objects.requireNonNull(loadedArtifact, "loadedArtifact");
    // root is normalized so that the artifact comparison and every resolved path use one absolute
    // form; a null root fails here with NullPointerException.
    this.root = root.toAbsolutePath().normalize();
    this.verifier = Objects.requireNonNull(verifier, "verifier");
    this.loaded = Objects.requireNonNull(loaded, "loaded");
  }

  /**
   * Loads and verifies the installation receipt for the loaded framework. Any failed check throws.
   */
  public Evidence load()
      throws IOException,
          InterruptedException,
          UpdateManifestVerifier.UpdateManifestVerificationException {
    if (root == null) {
      // Created through disabled(): no installation to verify.
      throw new IOException(
          "Trusted installation receipt configuration is unavailable; use full install");
    }
    // Receipt reads and per-file verification block, so the Swing event thread is refused.
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IOException("Receipt IO cannot run on EDT");
    }
    // Paths are compared as normalized paths, and a null artifact from an unresolvable code source
    // also fails.
    if (!root.resolve("calnolix-agent.jar").equals(loadedArtifact.get())) {
      throw new IOException(
          "Loaded runtime artifact is outside the configured standard ZIP installation");
    }
    FrameworkBuildInfo info = loaded.get();
    // Example: kind "ci", not dirty, build number present, a known channel and a 40-character
    // lowercase hex revision pass; an uppercase revision is rejected.
    if (!info.buildKind().equals("ci")
        || info.dirty()
        || info.buildNumber().isEmpty()
        || info.channel() == FrameworkBuildInfo.Channel.UNKNOWN
        || !info.sourceRevision().matches("[a-f0-9]{40}")) {
      throw new IOException("Loaded framework has no clean numbered source identity");
    }
    // try-with-resources closes the file handle even when verification throws.
    try (FrameworkInstallationFiles files = fileFactory.open(root)) {
      return load(files, info);
    }
  }

  /** Helper use: takes the framework identity from the signed manifest, not from live build metadata. */
  static Evidence loadForHelper(Path root, UpdateManifestVerifier verifier)
      throws IOException,
          InterruptedException,
          UpdateManifestVerifier.UpdateManifestVerificationException {
    FrameworkInstallationReceiptLoader loader =
        new FrameworkInstallationReceiptLoader(root, verifier);
    try (FrameworkInstallationFiles files = FrameworkInstallationFiles.system(loader.root)) {
      // A null info makes the private load build the identity from the manifest and skip the
      // live-build re-check.
      return loader.load(files, null);
    }
  }

  private Evidence load(FrameworkInstallationFiles files, FrameworkBuildInfo info)
      throws IOException,
          InterruptedException,
          UpdateManifestVerifier.UpdateManifestVerificationException {
    // The root identity is read first and compared again at the end to detect the root changing
    // during verification.
    String rootIdentity = files.rootIdentity();
    Path indexPath = root.resolve(STATE).resolve("installed-receipt.json");
    byte[] indexBytes;
    try {
      indexBytes = files.document(indexPath, 4096);
    } catch (NoSuchFileException missing) {
      throw new IOException(
          "Installation receipt is missing (" + indexPath.getFileName()
              + "); install the full package to enable self-update",
          missing);
    }
    JsonNode parsed = UpdateFileSupport.JSON.readTree(UpdateManifest.strictUtf8(indexBytes));
    // schemaVersion must be an integral number that fits in an int and equals 1; a value such as
    // 1.0 is not integral and is rejected.
    if (!(parsed instanceof ObjectNode index)
        || !text(index, "format", FORMAT)
        || !text(index, "layout", LAYOUT)
        || !text(index, "rootIdentity", rootIdentity)
        || !index.path("schemaVersion").isIntegralNumber()
        || !index.path("schemaVersion").canConvertToInt()
        || index.path("schemaVersion").intValue() != 1) {
      throw new IOException("Invalid installation receipt index/root binding");
    }
    // Yields "current" for a current-format index or the legacy manifestSha256 value, which names
    // the receipt subdirectory.
    String digest = indexDigest(index);
    Path directory =
        root.resolve(STATE).resolve("receipts").resolve(digest);
    byte[] manifestBytes;
    byte[] envelopeBytes;
    try {
      manifestBytes = files.document(directory.resolve("manifest.json"), 1024 * 1024);
      envelopeBytes = files.document(directory.resolve("manifest.json.sig"), 16 * 1024);
    } catch (NoSuchFileException missing) {
      throw new IOException(
          "Signed installation receipt document is missing ("
              + missing.getFile()
              + "); install the full package to repair",
          missing);
    }
    // The "current" directory name carries no digest, so only legacy directories must equal the
    // hash of the manifest bytes.
    if (!digest.equals(CURRENT_RECEIPT.getFileName().toString())
        && !FrameworkUpdateTaskStore.hash(manifestBytes).equals(digest)) {
      throw new IOException("Receipt document digest mismatch");
    }
    // The signature is authenticated before any manifest field is relied on.
    UpdateManifest manifest = verifier.authenticate(manifestBytes, envelopeBytes);
    // On the helper path the channel string is upper-cased to an enum name, and an unknown value
    // makes valueOf throw IllegalArgumentException.
    FrameworkBuildInfo identity =
        info != null
            ? info
            : new FrameworkBuildInfo(
                manifest.version(),
                FrameworkBuildInfo.Channel.valueOf(
                    manifest.channel().toUpperCase(Locale.ROOT)),
                OptionalLong.of(manifest.buildNumber()),
                manifest.sourceRevision(),
                "ci",
                false);
    // The identity checks here compare against the manifest; the target platform must be
    // windows-x64 in both paths.
    if (!manifest.version().equals(identity.version())
        || !manifest.channel().equals(identity.channel().wireName())
        || manifest.buildNumber() != identity.buildNumber().orElseThrow()
        || !manifest.sourceRevision().equals(identity.sourceRevision())
        || !manifest.targetPlatform().equals("windows-x64")) {
      throw new IOException("Signed receipt differs from loaded framework identity");
    }
    validateLayout(manifest);
    Map<String, String> hashes = new TreeMap<>();
    // The running total is checked before each file is verified, so a manifest over 1073741824
    // bytes (1 GiB) stops before further hashing.
    long total = 0;
    for (UpdateManifestEntry entry : manifest.entries()) {
      total += entry.bytes();
      if (total > 1073741824L) {
        throw new IOException("Receipt expanded size exceeds budget");
      }
      try {
        files.verify(entry);
      } catch (NoSuchFileException missing) {
        throw new IOException(
            "Installed framework file is missing ("
                + entry.relativePath()
                + "); install the full package to repair",
            missing);
      }
      // The TreeMap keeps paths sorted, and a repeated relative path keeps the later hash.
      hashes.put(entry.relativePath(), entry.sha256());
    }
    // && binds tighter than ||, so the artifact and build-info re-check applies only when info is
    // present, while the root identity and all three document re-reads apply in both paths.
    if (info != null
        && (!root.resolve("calnolix-agent.jar").equals(loadedArtifact.get())
            || !info.equals(loaded.get()))
        || !rootIdentity.equals(files.rootIdentity())
        || !Arrays.equals(indexBytes, files.document(indexPath, 4096))
        || !Arrays.equals(
            manifestBytes, files.document(directory.resolve("manifest.json"), 1024 * 1024))
        || !Arrays.equals(
            envelopeBytes, files.document(directory.resolve("manifest.json.sig"), 16 * 1024))) {
      throw new IOException("Installation receipt changed during verification");
    }
    // Joins the root identity, index hash, receipt digest and signature hash with newlines and
    // hashes the result, so a change to any one of them gives a different binding.
    String binding =
        FrameworkUpdateTaskStore.hash(
            (rootIdentity
                    + "\n"
                    + FrameworkUpdateTaskStore.hash(indexBytes)
                    + "\n"
                    + digest
                    + "\n"
                    + FrameworkUpdateTaskStore.hash(envelopeBytes))
                .getBytes(StandardCharsets.UTF_8));
    return new Evidence(root, identity, hashes, binding, directory);
  }

  /** Resolves the concrete physical artifact that supplied {@link FrameworkBuildInfo}. */
  private static Path runtimeArtifact() {
    return FrameworkRuntimeArtifact.resolve();
  }

  /**
   * Example: the fields {format, schemaVersion, layout, rootIdentity} give "current"; those plus
   * manifestSha256 holding 64 lowercase hex characters give that value; any other set throws.
   */
  private static String indexDigest(ObjectNode index) throws IOException {
    Set<String> fields = new HashSet<>();
    index.fieldNames().forEachRemaining(fields::add);
    if (fields.equals(CURRENT_INDEX_FIELDS)) {
      return CURRENT_RECEIPT.getFileName().toString();
    }
    if (fields.equals(LEGACY_INDEX_FIELDS)
        && index.path("manifestSha256").isTextual()
        && index.path("manifestSha256").textValue().matches("[a-f0-9]{64}")) {
      return index.path("manifestSha256").textValue();
    }
    throw new IOException("Invalid installation receipt index/root binding");
  }

  private static boolean text(ObjectNode index, String field, String expected) {
    // A missing or non-text field yields false, and the match is exact and case-sensitive.
    return index.path(field).isTextual() && expected.equals(index.path(field).textValue());
  }

  /**
   * Example: version 1.2.3 needs graal/lib/sdk-1.2.3.jar and exactly one graal-host-1.2.3.jar or
   * graal-host-1.2.3-suffix.jar; two host jars fail. Pattern.quote keeps the dots in the version
   * literal.
   */
  static void validateLayout(UpdateManifest manifest) throws IOException {
    Set<String> paths =
        manifest.entries().stream()
            .map(UpdateManifestEntry::relativePath)
            .collect(Collectors.toSet());
    if (!paths.containsAll(UpdateManifestEntry.FRAMEWORK_ROOT_FILES)
        || !paths.contains("graal/lib/sdk-" + manifest.version() + ".jar")
        || paths.stream()
                .filter(
                    p ->
                        p.matches(
                            "graal/lib/graal-host-"
                                + Pattern.quote(manifest.version())
                                + "(?:-[A-Za-z0-9._-]+)?\\.jar"))
                .count()
            != 1) {
      throw new IOException("Receipt lacks complete standard ZIP framework layout");
    }
  }

  /**
   * The immutable result of a successful load, holding the normalized root, the identity checked,
   * sorted path-to-hash pairs, the binding string and the receipt directory.
   */
  public static final class Evidence {
    private final Path root;
    private final FrameworkBuildInfo loaded;
    private final Map<String, String> hashes;
    private final String binding;
    private final Path documents;

    private Evidence(
        Path root, FrameworkBuildInfo loaded, Map<String, String> hashes, String binding,
        Path documents) {
      this.root = root; this.loaded = loaded; this.hashes = Map.copyOf(hashes);
      this.binding = binding; this.documents = documents;
    }
    Path root() { return root; }
    Path documents() { return documents; }
    FrameworkBuildInfo loaded() { return loaded; }
    Map<String, String> hashes() { return hashes; }
    String binding() { return binding; }
  }
}
