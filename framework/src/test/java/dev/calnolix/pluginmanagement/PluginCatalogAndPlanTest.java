/*
 * Builds a plugin catalog JSON in memory, signs it with Ed25519 keys generated per test, and
 * checks that verification parses it and refuses every altered or wrongly signed variant by error
 * code. The catalog holds alpha (1.1.0 needs beta >=1.2.0, 1.3.0 needs beta >=2.0.0, 1.4.0 is
 * preview), beta (2.0.0 requires a Cubism host) and a reviewed third-party gamma. The signature
 * document carries the key id, the SHA-256 of the exact catalog bytes and a signature over them,
 * so any edit to the bytes must be signed again. Verified catalogs then feed the per-release
 * compatibility rules and the auto-update planner.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.pluginmanagement.PluginCatalogVerifier.PluginCatalogVerificationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginCatalogAndPlanTest {
    /**
     * Placeholders in order: version, channel, requiresCubism and dependencies inserted raw,
     * permission reason, then the artifact and descriptor digests; every release supports only
     * Cubism 5.2.03.
     */
    private static final String RELEASE = """
            {"version": "%s", "channel": "%s", "status": "active", "publishedAt": "2025-01-01T00:00:00Z",
             "category": "mesh-tools", "tags": [], "calnolixApi": ">=0.1.0 <1.0.0", "requiresCubism": %s,
             "cubismVersions": ["5.2.03"], "platforms": ["windows-x64"], "dependencies": [%s],
             "permissions": [{"id": "calnolix.cubism.model.read", "scope": "application", "reason": "%s"}],
             "releaseUrl": "https://github.com/o/r/releases/tag/v1",
             "artifact": {"mediaType": "application/java-archive", "fileName": "p.jar",
                          "url": "https://github.com/o/r/releases/download/v1/p.jar",
                          "sha256": "%s", "descriptorSha256": "%s", "size": 100}}
            """;

    /**
     * The digests are 64 characters, the length of a hex SHA-256.
     */
    private static String release(String version, String channel, boolean cubism, String dependency) {
        return RELEASE.formatted(version, channel, cubism, dependency, "reads the model", "a".repeat(64), "b".repeat(64));
    }

    /**
     * Builds one required dependency with no ordering constraint; range is copied verbatim, such
     * as >=1.2.0.
     */
    private static String dependsOn(String id, String range) {
        return "{\"id\": \"" + id + "\", \"version\": \"" + range + "\", \"type\": \"required\", \"ordering\": \"none\"}";
    }

    /**
     * The Japanese localization checks that non-ASCII text survives the UTF-8 round trip.
     */
    private static String plugin(String id, String trust, String... releases) {
        return """
                {"id": "%s", "slug": "s", "name": "N", "summary": "S", "trust": "%s", "author": "A",
                 "license": "MIT", "repository": "https://github.com/o/r", "support": "https://github.com/o/r/issues",
                 "localizations": {"ja": {"name": "名前", "summary": "概要"}}, "releases": [%s]}
                """.formatted(id, trust, String.join(",", releases));
    }

    /**
     * Plugins appear in document order, alpha first, which the index-based lookups below rely on.
     */
    private static byte[] catalog(long version) {
        String plugins = String.join(",",
                plugin("dev.calnolix.plugin.alpha", "official", release("1.0.0", "stable", false, ""),
                        release("1.1.0", "stable", false, dependsOn("dev.calnolix.plugin.beta", ">=1.2.0")),
                        release("1.3.0", "stable", false, dependsOn("dev.calnolix.plugin.beta", ">=2.0.0")),
                        release("1.4.0", "preview", false, "")),
                plugin("dev.calnolix.plugin.beta", "official", release("1.0.0", "stable", false, ""),
                        release("1.2.0", "stable", false, ""), release("2.0.0", "stable", true, "")),
                plugin("example.thirdparty.gamma", "reviewed-third-party", release("2.0.0", "stable", false, "")));
        // The catalog version is also the last digit of publishedAt's day, so only single-digit
        // versions such as 1, 4 and 5 keep that field well formed.
        return ("{\"format\": \"calnolix.plugin.catalog\", \"schemaVersion\": 2, \"catalogVersion\": " + version
                + ", \"publishedAt\": \"2025-01-0" + version + "T00:00:00Z\", \"keyId\": \"test-key\", \"plugins\": ["
                + plugins + "]}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hashes with the verifier's own sha256Bytes so the digest matches byte for byte; keyId is
     * free, so a signature can name a key the verifier does not hold.
     */
    private static byte[] sign(byte[] catalog, String keyId, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(catalog);
        return ("{\"format\": \"calnolix.plugin.catalog.signature\", \"schemaVersion\": 2, \"algorithm\": \"Ed25519\","
                + " \"keyId\": \"" + keyId + "\", \"catalogSha256\": \""
                + HexFormat.of().formatHex(PluginCatalogVerifier.sha256Bytes(catalog)) + "\", \"signature\": \""
                + Base64.getEncoder().encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Asserts that the call throws the verification exception and returns its code, so each
     * refusal is checked by code alone.
     */
    private static String code(ThrowingCall call) {
        return assertThrows(PluginCatalogVerificationException.class, call::run).code();
    }

    /**
     * Lets lambdas throw checked exceptions, which both sign and verify declare.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    void signedCatalogParsesAndEverythingElseIsRefused(@TempDir Path home) throws Exception {
        // Only the trusted public key is registered, under test-key; the other pair tests a wrong
        // signer and an unknown key id.
        KeyPair trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        PluginCatalogVerifier verifier = new PluginCatalogVerifier(Map.of("test-key", trusted.getPublic()));
        byte[] bytes = catalog(5);

        PluginCatalog parsed = verifier.verify(bytes, sign(bytes, "test-key", trusted.getPrivate()));
        assertEquals(3, parsed.plugins().size());
        // Index 1 is alpha 1.1.0; hotReload is absent from its JSON and reads as false.
        PluginCatalog.CatalogRelease gated = parsed.findPlugin("dev.calnolix.plugin.alpha").orElseThrow().releases().get(1);
        assertEquals(List.of("dev.calnolix.plugin.beta"), gated.dependencies().stream().map(PluginCatalog.CatalogDependency::id).toList());
        assertFalse(gated.hotReload());
        assertEquals("名前", parsed.plugins().get(0).localizations().get("ja").name());

        // The 600-character reason goes to the first release; replace changes every identical
        // copy, so alpha 1.0.0 and beta 1.0.0 both get it.
        String longReason = RELEASE.formatted("1.0.0", "stable", false, "", "x".repeat(600), "a".repeat(64), "b".repeat(64));
        // Both sides are stripped because each release text ends with a newline, and the new bytes
        // are signed again so only the reason length changes the outcome.
        byte[] truncated = new String(bytes, StandardCharsets.UTF_8)
                .replace(release("1.0.0", "stable", false, "").strip(), longReason.strip()).getBytes(StandardCharsets.UTF_8);
        assertTrue(verifier.verify(truncated, sign(truncated, "test-key", trusted.getPrivate()))
                .plugins().get(0).releases().get(0).hasTruncatedReasons());

        // The build trusts no catalog key, so a real catalog is refused as unsigned content.
        assertEquals("PLUGIN_CATALOG_NO_TRUSTED_KEYS",
                code(() -> new PluginCatalogVerifier().verify(bytes, sign(bytes, "test-key", trusted.getPrivate()))));
        // The signature below covers the original bytes, so the catalog digest no longer matches.
        byte[] tampered = new String(bytes, StandardCharsets.UTF_8).replace("1.3.0", "1.3.1").getBytes(StandardCharsets.UTF_8);
        assertEquals("PLUGIN_CATALOG_DIGEST_MISMATCH",
                code(() -> verifier.verify(tampered, sign(bytes, "test-key", trusted.getPrivate()))));
        // Same key id but signed by the other private key, so the digest matches and the signature
        // check fails.
        assertEquals("PLUGIN_CATALOG_SIGNATURE_INVALID",
                code(() -> verifier.verify(bytes, sign(bytes, "test-key", other.getPrivate()))));
        // other-key is not in the verifier's map, so it is refused before the signature is
        // checked.
        assertEquals("PLUGIN_CATALOG_UNTRUSTED_KEY",
                code(() -> verifier.verify(bytes, sign(bytes, "other-key", other.getPrivate()))));
        // An unknown plugin field fails parsing even though the bytes are correctly signed.
        byte[] unknownField = new String(bytes, StandardCharsets.UTF_8).replace("\"support\"", "\"extra\": 1, \"support\"")
                .getBytes(StandardCharsets.UTF_8);
        assertEquals("PLUGIN_CATALOG_MALFORMED",
                code(() -> verifier.verify(unknownField, sign(unknownField, "test-key", trusted.getPrivate()))));

        // An accepted catalog becomes the watermark: an older one is refused as a rollback.
        PluginCatalogStateStore store = new PluginCatalogStateStore(home);
        // The store keeps catalog version 5 together with the ETag passed in.
        verifier.verifyAndAdvance(bytes, sign(bytes, "test-key", trusted.getPrivate()), store, Optional.of("\"e5\""));
        assertEquals(Optional.of("\"e5\""), store.read().etag());
        byte[] older = catalog(4);
        // Version 4 is correctly signed, yet it is below the stored 5.
        assertEquals("PLUGIN_CATALOG_ROLLBACK", code(() -> verifier.verifyAndAdvance(
                older, sign(older, "test-key", trusted.getPrivate()), store, Optional.empty())));
    }

    @Test
    void compatibilityRulesAndTheAutoUpdatePlanStepDownToWhatResolves() throws Exception {
        KeyPair trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] bytes = catalog(1);
        PluginCatalog catalog = new PluginCatalogVerifier(Map.of("test-key", trusted.getPublic()))
                .verify(bytes, sign(bytes, "test-key", trusted.getPrivate()));
        // 0.1.0 lies inside every release's >=0.1.0 <1.0.0 range.
        PluginVersion api = PluginVersion.parse("0.1.0");
        List<PluginCatalog.CatalogRelease> alpha = catalog.findPlugin("dev.calnolix.plugin.alpha").orElseThrow().releases();
        // Index 2 is beta 2.0.0, the only release that requires a Cubism host.
        PluginCatalog.CatalogRelease cubismOnly = catalog.findPlugin("dev.calnolix.plugin.beta").orElseThrow().releases().get(2);

        // Preview 1.4.0 is refused on the stable channel and accepted on the beta channel.
        assertEquals(Optional.of(PluginReleaseCompatibility.Rejection.CHANNEL), PluginReleaseCompatibility
                .evaluate(alpha.get(3), api, FrameworkBuildInfo.Channel.STABLE, Optional.empty()).rejection());
        assertTrue(PluginReleaseCompatibility.evaluate(alpha.get(3), api, FrameworkBuildInfo.Channel.BETA, Optional.empty())
                .compatible());
        // With no Cubism version the host check fails; with 5.0.00, which is not in 5.2.03's list,
        // the version check fails.
        assertEquals(Optional.of(PluginReleaseCompatibility.Rejection.CUBISM_HOST), PluginReleaseCompatibility
                .evaluate(cubismOnly, api, FrameworkBuildInfo.Channel.STABLE, Optional.empty()).rejection());
        assertEquals(Optional.of(PluginReleaseCompatibility.Rejection.CUBISM_VERSION), PluginReleaseCompatibility
                .evaluate(cubismOnly, api, FrameworkBuildInfo.Channel.STABLE, Optional.of("5.0.00")).rejection());
        // API 1.0.0 falls outside <1.0.0, so the release is refused even with a matching Cubism
        // version.
        assertEquals(Optional.of(PluginReleaseCompatibility.Rejection.CALNOLIX_API), PluginReleaseCompatibility
                .evaluate(cubismOnly, PluginVersion.parse("1.0.0"), FrameworkBuildInfo.Channel.STABLE, Optional.of("5.2.03"))
                .rejection());
        // Alpha 1.3.0 needs beta >=2.0.0, and the installed 1.2.0 does not satisfy it.
        assertEquals(Optional.of(PluginReleaseCompatibility.Rejection.DEPENDENCY), PluginReleaseCompatibility
                .evaluateDependencies(alpha.get(2), Map.of("dev.calnolix.plugin.beta", PluginVersion.parse("1.2.0")))
                .rejection());

        // Everything starts at 1.0.0, including gamma, whose catalog 2.0.0 would otherwise look
        // like an update.
        Map<String, PluginVersion> installed = Map.of("dev.calnolix.plugin.alpha", PluginVersion.parse("1.0.0"),
                "dev.calnolix.plugin.beta", PluginVersion.parse("1.0.0"),
                "example.thirdparty.gamma", PluginVersion.parse("1.0.0"));
        // Without a Cubism host beta can only reach 1.2.0, so alpha steps down from 1.3.0 to 1.1.0;
        // the dependency is updated first and the third-party plugin is never planned.
        assertEquals(List.of("dev.calnolix.plugin.beta@1.2.0", "dev.calnolix.plugin.alpha@1.1.0"),
                new PluginAutoUpdatePlanner(FrameworkBuildInfo.Channel.STABLE, Optional.empty(), api)
                        .plan(catalog, installed).stream().map(PluginAutoUpdatePlanner.PlannedUpdate::releaseKey).toList());
        // With Cubism 5.2.03 beta can reach 2.0.0, so alpha climbs to 1.3.0; the preview 1.4.0
        // stays out on the stable channel.
        assertEquals(List.of("dev.calnolix.plugin.beta@2.0.0", "dev.calnolix.plugin.alpha@1.3.0"),
                new PluginAutoUpdatePlanner(FrameworkBuildInfo.Channel.STABLE, Optional.of("5.2.03"), api)
                        .plan(catalog, installed).stream().map(PluginAutoUpdatePlanner.PlannedUpdate::releaseKey).toList());
        // With alpha in the first set only beta's update is planned, still capped at 1.2.0 without
        // a host.
        assertEquals(List.of("dev.calnolix.plugin.beta@1.2.0"),
                new PluginAutoUpdatePlanner(FrameworkBuildInfo.Channel.STABLE, Optional.empty(), api)
                        .plan(catalog, installed, Set.of("dev.calnolix.plugin.alpha"), Set.of())
                        .stream().map(PluginAutoUpdatePlanner.PlannedUpdate::releaseKey).toList());
    }
}
