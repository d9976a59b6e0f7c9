// Stand-in for the publisher's signing key: the stand-in server's own Ed25519 key, which nothing
// in Calnolix trusts.
package dev.calnolix.stubs.market;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * Stands in for the publisher's signing key, which can't be had here: the stand-in server's own
 * Ed25519 signing key, kept in a two-line file (base64 PKCS#8 private
 * key, base64 X.509 public key) and made on first use. Nothing in Calnolix trusts it: a test or a
 * verifier that is handed {@link #publicKeyBase64()} explicitly is the only thing that will.
 */
final class StubSigningKey {
    static final String KEY_ID = "stub-key";

    private final PrivateKey privateKey;
    private final String publicKeyBase64;

    private StubSigningKey(PrivateKey privateKey, String publicKeyBase64) {
        this.privateKey = privateKey;
        this.publicKeyBase64 = publicKeyBase64;
    }

    static StubSigningKey loadOrCreate(Path file) throws IOException, GeneralSecurityException {
        if (Files.isRegularFile(file)) {
            List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
            PrivateKey key = KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(0).strip())));
            return new StubSigningKey(key, lines.get(1).strip());
        }
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String privateText = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        String publicText = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        if (file.toAbsolutePath().getParent() != null) {
            Files.createDirectories(file.toAbsolutePath().getParent());
        }
        Files.writeString(file, privateText + "\n" + publicText + "\n", StandardCharsets.US_ASCII);
        return new StubSigningKey(pair.getPrivate(), publicText);
    }

    String publicKeyBase64() {
        return publicKeyBase64;
    }

    /** The base64 Ed25519 signature over {@code bytes}. */
    String sign(byte[] bytes) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(bytes);
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
