// Stand-in for the plugin catalog and framework update servers Calnolix talks to: a loopback
// HTTP server the clients are pointed at with -Dcalnolix.updateServer.
package dev.calnolix.stubs.market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the servers Calnolix talks to, which this project can't reach: the plugin catalog
 * and its signature, the artifact mirror, CDN and release downloads, the release-notes host, and
 * framework update discovery with its documents and objects. It listens on the loopback address
 * only. The clients reach it when started with {@code -Dcalnolix.updateServer=http://localhost:<port>/},
 * which sends a request for {@code https://host/path} to {@code /host/path} here; framework
 * documents and objects are also served at the root, the layout of the client's loopback source.
 *
 * <p>Everything is signed with the server's own key ({@link StubSigningKey}), which Calnolix does
 * not trust: the running program refuses the catalog and framework manifests as unsigned, and
 * only a verifier handed the printed public key accepts them.
 *
 * <pre>
 * java -cp market-server.jar:calnolix-agent.jar dev.calnolix.stubs.market.MarketServer
 *     [--port 8787] [--plugins DIR] [--key FILE] [--catalog-version N (default: now, in epoch seconds)]
 *     [--framework-payload DIR --framework-version 0.2.0 --framework-build 2 --channel stable]
 * </pre>
 */
public final class MarketServer {
    private static final Pattern ARTIFACT = Pattern.compile(
            "/(?:api\\.examplevendor\\.example/v1/plugins/artifacts|dl\\.examplevendor\\.example/plugins)"
                    + "/([0-9a-f]{64})/[A-Za-z0-9._-]+\\.jar");
    private static final Pattern RELEASE = Pattern.compile(
            "/github\\.com/examplevendor/ExampleVendor/releases/download/[^/]+/([A-Za-z0-9._-]+\\.jar)");
    private static final Pattern README = Pattern.compile(
            "/(?:raw\\.githubusercontent\\.com/examplevendor/ExampleVendor/[0-9a-f]{40}"
                    + "|api\\.github\\.com/repos/examplevendor/ExampleVendor/contents)/plugins/([a-z0-9-]+)/README\\.md");
    private static final Pattern DISCOVERY = Pattern.compile("/api\\.calnolix\\.dev/v1/channels/([a-z]+)/latest\\.json");
    private static final Pattern DOCUMENT = Pattern.compile("(?:/api\\.updates\\.example/[a-z0-9/-]*?)?/documents/([0-9a-f]{64})");
    private static final Pattern OBJECT = Pattern.compile("(?:/api\\.updates\\.example/[a-z0-9/-]*?)?/objects/([0-9a-f]{64})/payload");

    private final PluginCatalogDocuments market;
    private final FrameworkReleaseDocuments framework;

    MarketServer(PluginCatalogDocuments market, FrameworkReleaseDocuments framework) {
        this.market = market;
        this.framework = framework;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new java.util.HashMap<>();
        for (int index = 0; index + 1 < args.length; index += 2) {
            if (!args[index].startsWith("--")) {
                throw new IllegalArgumentException("unexpected argument " + args[index]);
            }
            options.put(args[index].substring(2), args[index + 1]);
        }
        StubSigningKey key = StubSigningKey.loadOrCreate(Path.of(options.getOrDefault("key", "stub-signing-key.txt")));
        PluginCatalogDocuments market = new PluginCatalogDocuments(
                options.containsKey("plugins") ? Path.of(options.get("plugins")) : null,
                Long.parseLong(options.getOrDefault("catalog-version",
                        Long.toString(java.time.Instant.now().getEpochSecond()))), key);
        FrameworkReleaseDocuments framework = new FrameworkReleaseDocuments(
                options.containsKey("framework-payload") ? Path.of(options.get("framework-payload")) : null,
                options.getOrDefault("framework-version", "0.2.0"), options.getOrDefault("channel", "stable"),
                Long.parseLong(options.getOrDefault("framework-build", "2")),
                options.getOrDefault("notes", "Framework release served by the stand-in update server."), key);
        int port = Integer.parseInt(options.getOrDefault("port", "8787"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new MarketServer(market, framework)::handle);
        server.start();
        System.out.println("Stand-in market and update server on http://localhost:" + port + "/");
        System.out.println("Point Calnolix at it with -D" + "calnolix.updateServer=http://localhost:" + port + "/");
        System.out.println("Signing key " + StubSigningKey.KEY_ID + " (trusted by nothing unless handed over): "
                + key.publicKeyBase64());
        System.out.println("Catalog: " + market.artifacts.size() + " plugin jars");
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            Matcher match;
            if (path.equals("/plugin.examplevendor.example/api/v2/catalog.json")) {
                send(exchange, 200, "application/json", market.catalog);
            } else if (path.equals("/plugin.examplevendor.example/api/v2/catalog.json.sig")) {
                send(exchange, 200, "application/json", market.signature);
            } else if ((match = ARTIFACT.matcher(path)).matches() && market.artifacts.containsKey(match.group(1))) {
                if (path.startsWith("/api.")) {
                    // The mirror answers with the one redirect the client accepts: to the CDN.
                    exchange.getResponseHeaders().set("Location",
                            "https://dl.examplevendor.example/plugins/" + path.substring(path.indexOf(match.group(1))));
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    send(exchange, 200, "application/java-archive", market.artifacts.get(match.group(1)));
                }
            } else if ((match = RELEASE.matcher(path)).matches()) {
                // The release jar is sent here as the response body itself, while GitHub answers a
                // release download with a redirect to its storage host.
                byte[] jar = market.byFileName.get(match.group(1));
                send(exchange, jar == null ? 404 : 200, "application/java-archive", jar == null ? new byte[0] : jar);
            } else if ((match = README.matcher(path)).matches() && market.readmes.containsKey(match.group(1))) {
                // Both README paths get the raw text, whatever the request's Accept header says.
                // GitHub's contents API instead answers with a JSON document that holds the file
                // base64-encoded, unless the raw media type is asked for.
                send(exchange, 200, "text/plain; charset=utf-8",
                        market.readmes.get(match.group(1)).getBytes(StandardCharsets.UTF_8));
            } else if ((match = DISCOVERY.matcher(path)).matches()) {
                send(exchange, 200, "application/json", framework.discovery(match.group(1)));
            } else if ((match = DOCUMENT.matcher(path)).matches() && framework.documents.containsKey(match.group(1))) {
                sendRange(exchange, framework.documents.get(match.group(1)), match.group(1));
            } else if ((match = OBJECT.matcher(path)).matches() && framework.objects.containsKey(match.group(1))) {
                sendRange(exchange, framework.objects.get(match.group(1)), match.group(1));
            } else {
                send(exchange, 404, "text/plain", ("not served here: " + path).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + exchange.getResponseCode());
        }
    }

    /** Whole body, or the rest from a resumed offset when the validator still matches. */
    private static void sendRange(HttpExchange exchange, byte[] body, String sha) throws IOException {
        String etag = "\"" + sha + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")
                && etag.equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
            int offset = Integer.parseInt(range.substring(6, range.length() - 1));
            if (offset < body.length) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + offset + "-" + (body.length - 1) + "/" + body.length);
                send(exchange, 206, "application/octet-stream", java.util.Arrays.copyOfRange(body, offset, body.length));
                return;
            }
        }
        send(exchange, 200, "application/octet-stream", body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
