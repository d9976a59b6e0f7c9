/*
 * Pairs an UpdateManifest with the id of the key that verified it, the verification instant and a
 * map of installed framework hashes. Most accessors delegate to the manifest. The constructor is
 * package-private, so only this package can create instances.
 */
package dev.calnolix.update;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TrustedUpdateManifest {
    private final UpdateManifest manifest;
    private final String verifiedKeyId;
    private final Instant verifiedAt;
    private final Map<String, String> installedFrameworkHashes;

    TrustedUpdateManifest(
            UpdateManifest manifest,
            String verifiedKeyId,
            Instant verifiedAt,
            Map<String, String> installedFrameworkHashes) {
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        this.verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
        // Map.copyOf keeps an unmodifiable copy and throws NullPointerException on a null map, key
        // or value; that copy is made before verifiedAt is checked.
        this.installedFrameworkHashes = Map.copyOf(installedFrameworkHashes);
        this.verifiedAt = Objects.requireNonNull(verifiedAt, "verifiedAt");
    }

    Map<String, String> installedFrameworkHashes() { return installedFrameworkHashes; }
    public UpdateManifest manifest() { return manifest; }
    public String verifiedKeyId() { return verifiedKeyId; }
    public Instant verifiedAt() { return verifiedAt; }
    public String version() { return manifest.version(); }
    public String channel() { return manifest.channel(); }
    public long buildNumber() { return manifest.buildNumber(); }
    public String sourceRevision() { return manifest.sourceRevision(); }
    public String targetPlatform() { return manifest.targetPlatform(); }
    public List<UpdateManifestEntry> entries() { return manifest.entries(); }
}
