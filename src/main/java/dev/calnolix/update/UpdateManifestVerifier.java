/*
 * Checks a signed update manifest in two stages. authenticate validates a JSON signature envelope
 * against the raw manifest bytes: size bounds, envelope shape, algorithm, revoked and trusted key
 * lookup, SHA-256 digest and Ed25519 signature. Only after those pass does it parse the manifest.
 * verify then applies the caller's context policy and wraps the result in a TrustedUpdateManifest.
 * Key maps are copied at construction and never changed afterwards, and every rejection is an
 * UpdateManifestVerificationException whose message starts with a fixed error code.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable after construction; the only instance state is the copied trusted-key map and
 * revoked-key set.
 */
public final class UpdateManifestVerifier {
    public static final String SIGNATURE_FORMAT = "calnolix-update-manifest-sig-v1";
    public static final int SIGNATURE_SCHEMA_VERSION = 1;
    /**
     * 16 * 1024 = 16384 bytes; parseEnvelope checks this bound before handing the bytes to the
     * JSON parser.
     */
    public static final int MAX_ENVELOPE_BYTES = 16 * 1024;
    /**
     * Ed25519 signatures have a fixed 64-byte length, so a decoded signature of any other length
     * is rejected before any verifier is created.
     */
    public static final int ED25519_SIGNATURE_BYTES = 64;

    /**
     * Lowercase alphanumeric runs joined by single hyphens: "release-2" matches, while "-a",
     * "a--b" and "A" do not; the 64-character cap is enforced separately.
     */
    private static final Pattern KEY_ID_PATTERN = Pattern.compile("[a-z0-9]+(?:-[a-z0-9]+)*");
    /**
     * Exactly 64 lowercase hex digits, which is the 32-byte SHA-256 digest; it is matched against
     * the lowercased input.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
    /**
     * Exact envelope key set: parseEnvelope requires every key and, by comparing counts
     * afterwards, rejects any extra one.
     */
    private static final Set<String> REQUIRED_ENVELOPE_KEYS = Set.of(
            "format",
            "schemaVersion",
            "algorithm",
            "keyId",
            "manifestSha256",
            "signature"
    );
    /**
     * A single mapper shared by all instances, used only to read signature envelopes.
     */
    private static final ObjectMapper STRICT_MAPPER = RuntimeJson.strict();

    /**
     * Looked up by the envelope's keyId; copied with Map.copyOf, which also rejects null keys or
     * values.
     */
    private final Map<String, PublicKey> trustedKeys;
    /**
     * Consulted before trustedKeys, so an id listed here is rejected even when it also has a
     * trusted key.
     */
    private final Set<String> revokedKeys;

    /**
     * Same as the two-argument form with no revoked keys.
     */
    public UpdateManifestVerifier(Map<String, PublicKey> trustedKeys) {
        this(trustedKeys, Set.of());
    }

    /**
     * Set.copyOf throws on a null set or null element; an empty trusted map is refused because no
     * envelope could ever verify against it.
     */
    public UpdateManifestVerifier(Map<String, PublicKey> trustedKeys, Set<String> revokedKeys) {
        this.revokedKeys = Set.copyOf(revokedKeys);
        this.trustedKeys = Map.copyOf(Objects.requireNonNull(trustedKeys, "trustedKeys"));
        if (this.trustedKeys.isEmpty()) {
            throw new IllegalArgumentException("trustedKeys must not be empty");
        }
    }

    /**
     * Runs authenticate and then the context policy; keyId comes from the manifest, which
     * authenticate has already matched to the envelope, and now is recorded as given.
     */
    public TrustedUpdateManifest verify(
            byte[] manifestBytes,
            byte[] signatureEnvelopeBytes,
            UpdateVerificationContext context,
            Instant now
    ) throws UpdateManifestVerificationException {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(now, "now");

        // Order matters: the policy reads parsed manifest fields, which only exist once the bytes
        // have been authenticated.
        UpdateManifest manifest = authenticate(manifestBytes, signatureEnvelopeBytes);
        validateContextPolicy(manifest, context);

        return new TrustedUpdateManifest(
                manifest,
                manifest.keyId(),
                now,
                context.installedFrameworkHashes()
        );
    }

    /**
     * Usable on its own to authenticate without the context policy. The manifest is parsed only
     * after both the digest and the signature match, and the returned manifest's keyId equals the
     * envelope's.
     */
    public UpdateManifest authenticate(byte[] manifestBytes, byte[] signatureEnvelopeBytes)
            throws UpdateManifestVerificationException {
        Objects.requireNonNull(manifestBytes, "manifestBytes");
        Objects.requireNonNull(signatureEnvelopeBytes, "signatureEnvelopeBytes");

        // Accepts 1 to 1048576 bytes (1 MiB); an empty array is rejected here rather than reaching
        // the hash or signature step.
        if (manifestBytes.length == 0 || manifestBytes.length > 1048576) {
            throw new UpdateManifestVerificationException(
                    "MANIFEST_SIZE_INVALID",
                    "Manifest bytes size outside bounds: " + manifestBytes.length
            );
        }

        // The envelope is fully shape-checked before any of its values are used.
        SignatureEnvelope envelope = parseEnvelope(signatureEnvelopeBytes);

        // 1. ALGORITHM & KEY CHECKS
        if (!"Ed25519".equals(envelope.algorithm())) {
            throw new UpdateManifestVerificationException(
                    "UNSUPPORTED_ALGORITHM",
                    "Unsupported signature algorithm: " + envelope.algorithm()
            );
        }

        // Because revocation is checked before the trust lookup, a revoked id reports REVOKED_KEY
        // rather than UNKNOWN_KEY.
        if (revokedKeys.contains(envelope.keyId())) {
            throw new UpdateManifestVerificationException(
                    "REVOKED_KEY",
                    "Signing key is revoked"
            );
        }

        PublicKey publicKey = trustedKeys.get(envelope.keyId());
        if (publicKey == null) {
            throw new UpdateManifestVerificationException(
                    "UNKNOWN_KEY",
                    "Signing keyId is not recognized or trusted: " + envelope.keyId()
            );
        }

        // 2. SHA-256 & SIGNATURE VERIFICATION
        byte[] computedHash = sha256Bytes(manifestBytes);
        // Cannot fail to parse: parseEnvelope already forced 64 lowercase hex digits, giving
        // exactly 32 bytes to compare.
        byte[] expectedHash = HexFormat.of().parseHex(envelope.manifestSha256());
        // The digest comparison is a cheap consistency check. The signature below is verified over
        // the raw manifest bytes, not over this hash.
        if (!MessageDigest.isEqual(computedHash, expectedHash)) {
            throw new UpdateManifestVerificationException(
                    "MANIFEST_HASH_MISMATCH",
                    "Manifest SHA-256 digest does not match signature envelope"
            );
        }

        // verifyEd25519 turns provider errors into false, so a key that is not an Ed25519 key is
        // reported as SIGNATURE_INVALID.
        if (!verifyEd25519(manifestBytes, envelope.signatureBytes(), publicKey)) {
            throw new UpdateManifestVerificationException(
                    "SIGNATURE_INVALID",
                    "Ed25519 signature verification failed over manifest bytes"
            );
        }

        // 3. STRICT MANIFEST PARSING
        UpdateManifest manifest;
        try {
            // Parse failures of either kind are reported as MALFORMED_MANIFEST with the original
            // error kept as the cause.
            manifest = UpdateManifest.parse(manifestBytes);
        } catch (IOException | IllegalArgumentException parseError) {
            throw new UpdateManifestVerificationException(
                    "MALFORMED_MANIFEST",
                    "Failed to strictly parse manifest: " + parseError.getMessage(),
                    parseError
            );
        }

        // The manifest names its own signing key. Requiring it to equal the envelope's id stops a
        // manifest signed by one trusted key from claiming another.
        if (!manifest.keyId().equals(envelope.keyId())) {
            throw new UpdateManifestVerificationException(
                    "KEY_ID_MISMATCH",
                    "Key ID in manifest (" + manifest.keyId() + ") does not match envelope (" + envelope.keyId() + ")"
            );
        }

        return manifest;
    }

    /**
     * Validates the envelope from the outside in: size, JSON, object shape, exact key set, then
     * each field's type and format. The result holds the lowercase hash and the decoded signature
     * bytes.
     */
    private static SignatureEnvelope parseEnvelope(byte[] envelopeBytes) throws UpdateManifestVerificationException {
        if (envelopeBytes.length == 0 || envelopeBytes.length > MAX_ENVELOPE_BYTES) {
            throw new UpdateManifestVerificationException(
                    "ENVELOPE_SIZE_INVALID",
                    "Signature envelope size outside bounds: " + envelopeBytes.length
            );
        }

        JsonNode tree;
        try {
            // The bytes are turned into text by UpdateManifest.strictUtf8 before the strict mapper
            // reads them.
            tree = STRICT_MAPPER.readTree(UpdateManifest.strictUtf8(envelopeBytes));
        } catch (IOException parseError) {
            throw new UpdateManifestVerificationException(
                    "MALFORMED_ENVELOPE",
                    "Signature envelope is not valid JSON: " + parseError.getMessage(),
                    parseError
            );
        }

        // Arrays, strings and other non-object JSON values are rejected; the pattern also binds
        // root for the checks below.
        if (!(tree instanceof ObjectNode root)) {
            throw new UpdateManifestVerificationException(
                    "MALFORMED_ENVELOPE",
                    "Signature envelope must be a JSON object"
            );
        }

        // Set.of has no fixed iteration order, so when several fields are missing, which one is
        // named is not fixed.
        for (String requiredKey : REQUIRED_ENVELOPE_KEYS) {
            if (!root.has(requiredKey)) {
                throw new UpdateManifestVerificationException(
                        "MISSING_ENVELOPE_FIELD",
                        "Missing required field: " + requiredKey
                );
            }
        }

        // With all six required keys present, any larger size means extra keys: seven keys gives 7
        // != 6 and is rejected.
        if (root.size() != REQUIRED_ENVELOPE_KEYS.size()) {
            throw new UpdateManifestVerificationException(
                    "MALFORMED_ENVELOPE",
                    "Unknown envelope field"
            );
        }

        JsonNode formatNode = root.get("format");
        if (formatNode == null || !formatNode.isTextual() || !SIGNATURE_FORMAT.equals(formatNode.textValue())) {
            throw new UpdateManifestVerificationException(
                    "UNSUPPORTED_FORMAT",
                    "Unsupported signature format: " + formatNode
            );
        }

        JsonNode schemaNode = root.get("schemaVersion");
        // Must be an integer that fits in an int and equals 1. The string "1" and 1.0 fail the
        // integer check, and 4294967297 fails canConvertToInt even though its truncated int value
        // would be 1.
        if (schemaNode == null || !schemaNode.isIntegralNumber()
                || !schemaNode.canConvertToInt() || schemaNode.intValue() != SIGNATURE_SCHEMA_VERSION) {
            throw new UpdateManifestVerificationException(
                    "UNSUPPORTED_SCHEMA_VERSION",
                    "Unsupported schema version: " + schemaNode
            );
        }

        JsonNode algoNode = root.get("algorithm");
        // Only the type is checked here; authenticate compares the value, case-sensitively, to
        // "Ed25519".
        if (algoNode == null || !algoNode.isTextual()) {
            throw new UpdateManifestVerificationException(
                    "MALFORMED_ENVELOPE",
                    "algorithm must be string"
            );
        }
        String algorithm = algoNode.textValue();

        JsonNode keyIdNode = root.get("keyId");
        // The length cap is tested before the regex, so an overlong id never reaches the matcher.
        if (keyIdNode == null || !keyIdNode.isTextual()
                || keyIdNode.textValue().length() > 64
                || !KEY_ID_PATTERN.matcher(keyIdNode.textValue()).matches()) {
            throw new UpdateManifestVerificationException(
                    "INVALID_KEY_ID",
                    "Invalid keyId format: " + keyIdNode
            );
        }
        String keyId = keyIdNode.textValue();

        JsonNode hashNode = root.get("manifestSha256");
        if (hashNode == null || !hashNode.isTextual()) {
            throw new UpdateManifestVerificationException(
                    "INVALID_HASH",
                    "manifestSha256 must be string"
            );
        }
        String hash = hashNode.textValue();
        // Validation runs on the lowercased text, so mixed-case hex passes.
        if (!SHA256_PATTERN.matcher(hash.toLowerCase(Locale.ROOT)).matches()) {
            throw new UpdateManifestVerificationException(
                    "INVALID_HASH",
                    "Invalid manifestSha256 hex string"
            );
        }
        // Either case is accepted; the envelope keeps the lowercase form
        String canonicalHash = hash.toLowerCase(Locale.ROOT);

        JsonNode sigNode = root.get("signature");
        if (sigNode == null || !sigNode.isTextual()) {
            throw new UpdateManifestVerificationException(
                    "INVALID_SIGNATURE",
                    "signature must be string"
            );
        }
        byte[] signatureBytes;
        try {
            // Uses the basic Base64 alphabet; URL-safe characters or embedded line breaks make
            // decode throw and are reported as INVALID_SIGNATURE_BASE64.
            signatureBytes = Base64.getDecoder().decode(sigNode.textValue());
        } catch (IllegalArgumentException decodeError) {
            throw new UpdateManifestVerificationException(
                    "INVALID_SIGNATURE_BASE64",
                    "Signature is not valid Base64",
                    decodeError
            );
        }

        // A 64-byte signature encodes to 88 Base64 characters; any other decoded length fails
        // here.
        if (signatureBytes.length != ED25519_SIGNATURE_BYTES) {
            throw new UpdateManifestVerificationException(
                    "INVALID_SIGNATURE_LENGTH",
                    "Ed25519 signature must be exactly " + ED25519_SIGNATURE_BYTES + " bytes, got: " + signatureBytes.length
            );
        }

        // Format and schema are stored as read, but both were already forced to equal the class
        // constants.
        return new SignatureEnvelope(
                formatNode.textValue(),
                schemaNode.intValue(),
                algorithm,
                keyId,
                canonicalHash,
                signatureBytes
        );
    }

    /**
     * First requires the manifest's version, channel, build number and source revision to equal
     * the expected values exactly. It then checks the manifest against the installed build, the
     * updater version and the platform, throwing at the first failing check.
     */
    private static void validateContextPolicy(UpdateManifest manifest, UpdateVerificationContext context)
            throws UpdateManifestVerificationException {
        if (!manifest.version().equals(context.expectedVersion())) {
            throw new UpdateManifestVerificationException(
                    "VERSION_MISMATCH",
                    "Manifest version (" + manifest.version() + ") does not match expected (" + context.expectedVersion() + ")"
            );
        }

        if (!manifest.channel().equals(context.expectedChannel())) {
            throw new UpdateManifestVerificationException(
                    "CHANNEL_MISMATCH",
                    "Manifest channel (" + manifest.channel() + ") does not match expected (" + context.expectedChannel() + ")"
            );
        }

        if (manifest.buildNumber() != context.expectedBuildNumber()) {
            throw new UpdateManifestVerificationException(
                    "BUILD_NUMBER_MISMATCH",
                    "Manifest buildNumber (" + manifest.buildNumber() + ") does not match expected (" + context.expectedBuildNumber() + ")"
            );
        }

        if (!manifest.sourceRevision().equals(context.expectedSourceRevision())) {
            throw new UpdateManifestVerificationException(
                    "SOURCE_REVISION_MISMATCH",
                    "Manifest sourceRevision (" + manifest.sourceRevision() + ") does not match expected (" + context.expectedSourceRevision() + ")"
            );
        }

        // Without a known installed version, neither the same-channel version comparison below nor
        // the orElseThrow call could proceed.
        InstalledBuild installed = context.installedBuild();
        if (installed.version().isEmpty()) {
            throw new UpdateManifestVerificationException(
                    "INSTALLED_IDENTITY_UNKNOWN",
                    "Installed version is unknown"
            );
        }

        boolean channelMatches = installed.channel().equals(manifest.channel());
        // A channel change passes only if the context allows switching and CoreUpdateService
        // treats the target channel as selectable; otherwise it is rejected regardless of version.
        if (!channelMatches && (!context.allowChannelSwitch() || !CoreUpdateService.isSelectableChannel(manifest.channel()))) {
            throw new UpdateManifestVerificationException(
                    "INSTALLED_CHANNEL_MISMATCH",
                    "Cross-channel update not admitted"
            );
        }

        UpdateVersion targetVersion = UpdateVersion.parseInstalled(manifest.version());
        UpdateVersion installedVersion = installed.version().orElseThrow();
        // A positive result means the manifest version is numerically newer than the installed
        // one.
        int versionComparison = targetVersion.compareTo(installedVersion);

        // With a known installed build number, the target build must be strictly greater:
        // installed 120 rejects 120 and accepts 121. Without one, only a same-channel install is
        // allowed, and it needs a newer version. A cross-channel install without one is rejected.
        if (installed.buildNumber().isPresent()) {
            if (manifest.buildNumber() <= installed.buildNumber().getAsLong()) {
                throw new UpdateManifestVerificationException(
                        "BUILD_NOT_NEWER",
                        "Target build must be strictly newer"
                );
            }
        } else if (installed.channel().equals(manifest.channel())) {
            if (versionComparison <= 0) {
                throw new UpdateManifestVerificationException(
                        "VERSION_NOT_NEWER",
                        "Historical install requires newer numeric version"
                );
            }
        } else {
            throw new UpdateManifestVerificationException(
                    "INSTALLED_IDENTITY_UNKNOWN",
                    "Cross-channel update requires an installed build number"
            );
        }

        UpdateVersion minUpdaterVersion;
        UpdateVersion currentUpdaterVersion;
        // Parse errors in either updater version are wrapped as MALFORMED_VERSION rather than
        // escaping as IllegalArgumentException.
        try {
            minUpdaterVersion = UpdateVersion.parseInstalled(manifest.minimumUpdaterVersion());
            currentUpdaterVersion = UpdateVersion.parseInstalled(context.currentUpdaterVersion());
        } catch (IllegalArgumentException versionParseError) {
            throw new UpdateManifestVerificationException(
                    "MALFORMED_VERSION",
                    "Failed to semantically parse updater version: " + versionParseError.getMessage(),
                    versionParseError
            );
        }
        // An updater version equal to the minimum passes; only a strictly older one is rejected.
        if (currentUpdaterVersion.compareTo(minUpdaterVersion) < 0) {
            throw new UpdateManifestVerificationException(
                    "UPDATER_VERSION_TOO_OLD",
                    "Current updater version (" + context.currentUpdaterVersion() + ") is older than manifest requirement (" + manifest.minimumUpdaterVersion() + ")"
            );
        }

        // The manifest's platform must be the literal "windows-x64" and must also equal the
        // context's supported platform, so a context that supports anything else rejects every
        // manifest.
        if (!"windows-x64".equals(manifest.targetPlatform()) || !manifest.targetPlatform().equals(context.supportedPlatform())) {
            throw new UpdateManifestVerificationException(
                    "PLATFORM_UNSUPPORTED",
                    "Target and supported platform must be windows-x64"
            );
        }
    }

    /**
     * Creates a fresh Signature per call; any provider or key error counts as a failed
     * verification instead of propagating.
     */
    private static boolean verifyEd25519(byte[] data, byte[] signature, PublicKey key) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            return false;
        }
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so a missing algorithm is reported
     * as an unchecked IllegalStateException.
     */
    private static byte[] sha256Bytes(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 algorithm missing from JVM", e);
        }
    }

    /**
     * Output of parseEnvelope: manifestSha256 is already lowercase, and signatureBytes is the
     * decoded 64-byte signature.
     */
    private record SignatureEnvelope(
            String format,
            int schemaVersion,
            String algorithm,
            String keyId,
            String manifestSha256,
            byte[] signatureBytes
    ) {
    }

    /**
     * Checked exception for every verification failure; errorCode() exposes the stable code that
     * also prefixes the message, so callers can branch without parsing text.
     */
    public static final class UpdateManifestVerificationException extends Exception {
        private final String errorCode;

        public UpdateManifestVerificationException(String errorCode, String message) {
            super(errorCode + ": " + message);
            this.errorCode = errorCode;
        }

        public UpdateManifestVerificationException(String errorCode, String message, Throwable cause) {
            super(errorCode + ": " + message, cause);
            this.errorCode = errorCode;
        }

        public String errorCode() {
            return errorCode;
        }
    }
}
