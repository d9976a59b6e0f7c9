/*
 * Fetches plugin data over HTTPS: the catalog and its signature, release-note README files from
 * GitHub, and plugin JARs, which are streamed to disk and checked against an expected size and
 * SHA-256 hash. Every request opens its connection through a ConnectionFactory, turns off
 * automatic redirects and caching, and asks for identity encoding. Connect and read timeouts come
 * from one absolute System.nanoTime deadline per operation. A catalog-described JAR is first tried
 * from a content-addressed mirror, which may redirect once to a matching CDN URL, and then from
 * its catalog URL, where timeouts are retried. DownloadControl lets another thread see the live
 * connection and cancel it, and DownloadFailure carries a code that the retry and fallback logic
 * reads.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.update.UpdateServerOverride;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class PluginCatalogClient {
    public static final URI CATALOG_URI = URI.create("https://plugin.examplevendor.example/api/v2/catalog.json");
    public static final URI SIGNATURE_URI = URI.create("https://plugin.examplevendor.example/api/v2/catalog.json.sig");
    /**
     * Accept header for the catalog request; the signature request uses its own type so each
     * endpoint can serve a different representation.
     */
    public static final String CATALOG_ACCEPT = "application/vnd.examplevendor.plugin-catalog+json;version=2";
    public static final String SIGNATURE_ACCEPT = "application/vnd.examplevendor.plugin-catalog-signature+json;version=2";
    /**
     * Hosts that a redirect from the initial artifact URL may reach. The initial URL itself must
     * be github.com, which validateInitialArtifactUri checks separately.
     */
    public static final Set<String> ALLOWED_ARTIFACT_HOSTS = Set.of(
        "github.com",
        "release-assets.githubusercontent.com",
        "objects.githubusercontent.com"
    );
    /**
     * Shared by the catalog and signature requests together, and by the README lookups in
     * fetchReleaseNotes.
     */
    public static final Duration DEFAULT_REQUEST_DEADLINE = Duration.ofSeconds(30);
    /**
     * Covers a whole artifact download: the mirror attempt, every retry and every redirect hop
     * draw from this one budget.
     */
    public static final Duration DEFAULT_ARTIFACT_DEADLINE = Duration.ofMinutes(5);
    /**
     * Longest gap allowed between reads during a download. It is shortened whenever less of the
     * overall deadline remains.
     */
    private static final Duration READ_IDLE_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Upper bound for the mirror attempt, which is also limited to a third of the remaining
     * artifact budget.
     */
    private static final Duration MIRROR_DEADLINE = Duration.ofSeconds(15);
    /**
     * With a mirror URL, these statuses and any 5xx are reported as PLUGIN_MIRROR_UNAVAILABLE so
     * the download falls back to the catalog URL.
     */
    private static final Set<Integer> MIRROR_UNAVAILABLE_STATUSES = Set.of(403, 404, 408, 410, 429);
    /**
     * Counts followed hops: five redirects are allowed, and a sixth redirect status fails the
     * attempt.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final Set<Integer> REDIRECT_STATUSES = Set.of(301, 302, 303, 307, 308);
    /**
     * Matches a GitHub release asset path of the form owner/repo/releases/download/tag/name.jar,
     * for example /owner/repo/releases/download/v1.2/plugin.jar. The file name must start with a
     * letter or digit.
     */
    private static final Pattern GITHUB_RELEASE_PATH = Pattern.compile(
        "/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/releases/download/[^/?#]+/[A-Za-z0-9][A-Za-z0-9._-]*\\.jar"
    );
    /**
     * Only lowercase hex is accepted, so an uppercase digest is rejected rather than normalised.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
    /**
     * Used for the catalog's fileName, which becomes a path segment of the mirror and CDN URLs.
     * The leading-character rule rules out names such as ".jar" or "-x.jar".
     */
    private static final Pattern ARTIFACT_FILE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*\\.jar");
    /**
     * Rejects any URI whose connection is not HTTP, since every request here relies on
     * HttpURLConnection behaviour. The request goes where {@link UpdateServerOverride} sends it.
     */
    private static final ConnectionFactory DEFAULT_CONNECTION_FACTORY = uri -> {
        URLConnection connection = UpdateServerOverride.route(uri).toURL().openConnection();
        if (connection instanceof HttpURLConnection httpConnection) {
            return httpConnection;
        }
        throw new IOException("URI did not open an HttpURLConnection: " + uri);
    };

    private final URI catalogUri;
    private final URI signatureUri;
    private final Duration requestDeadline;
    private final Duration artifactDeadline;
    /**
     * Number of tries allowed on the catalog URL. Only timeouts are retried.
     */
    private final int artifactAttempts;
    private final ConnectionFactory connectionFactory;

    /**
     * Production defaults: built-in endpoints, 30 s request and 5 min artifact budgets, and two
     * attempts at the catalog URL.
     */
    public PluginCatalogClient() {
        this(CATALOG_URI, SIGNATURE_URI, DEFAULT_REQUEST_DEADLINE, DEFAULT_ARTIFACT_DEADLINE, DEFAULT_CONNECTION_FACTORY, 2);
    }

    /**
     * Uses one deadline for both requests and downloads and allows a single attempt, so a
     * timed-out download is never retried.
     */
    public PluginCatalogClient(URI catalogUri, URI signatureUri, Duration requestDeadline, ConnectionFactory connectionFactory) {
        this(catalogUri, signatureUri, requestDeadline, requestDeadline, connectionFactory, 1);
    }

    /**
     * Same as the default constructor's attempt count of two, but with caller-supplied endpoints,
     * deadlines and factory.
     */
    public PluginCatalogClient(
        URI catalogUri,
        URI signatureUri,
        Duration requestDeadline,
        Duration artifactDeadline,
        ConnectionFactory connectionFactory
    ) {
        this(catalogUri, signatureUri, requestDeadline, artifactDeadline, connectionFactory, 2);
    }

    private PluginCatalogClient(
        URI catalogUri,
        URI signatureUri,
        Duration requestDeadline,
        Duration artifactDeadline,
        ConnectionFactory connectionFactory,
        int artifactAttempts
    ) {
        // Both URIs must pass requireStrictHttpsEndpoint, so a bad endpoint fails at construction
        // with IllegalArgumentException rather than on first use.
        this.catalogUri = requireStrictHttpsEndpoint(catalogUri, "catalogUri");
        this.signatureUri = requireStrictHttpsEndpoint(signatureUri, "signatureUri");
        this.requestDeadline = Objects.requireNonNull(requestDeadline, "requestDeadline");
        this.artifactDeadline = Objects.requireNonNull(artifactDeadline, "artifactDeadline");
        this.artifactAttempts = artifactAttempts;
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");
        // A null deadline has already thrown NullPointerException above; a zero or negative one
        // would leave no time for any request.
        if (requestDeadline.isZero() || requestDeadline.isNegative()) {
            throw new IllegalArgumentException("requestDeadline must be positive");
        }
        if (artifactDeadline.isZero() || artifactDeadline.isNegative()) {
            throw new IllegalArgumentException("artifactDeadline must be positive");
        }
    }

    public URI catalogUri() {
        return catalogUri;
    }

    public URI signatureUri() {
        return signatureUri;
    }

    /**
     * Returns the notes between the installed and target versions, or an empty string when the
     * plugin does not qualify, no README exists, or the extracted notes are blank. HTTP statuses
     * other than 200 and 404 throw IOException.
     */
    public String fetchReleaseNotes(PluginAutoUpdatePlanner.PlannedUpdate update, Locale locale) throws IOException {
        String revision = update.release().sourceRevision().orElse("");
        String slug = update.plugin().slug();
        // The slug and a full 40-character lowercase hex revision are spliced into request paths,
        // so anything that does not match these shapes, or any plugin that is not official or not
        // from the expected repository, yields no notes instead of a request.
        if (!update.plugin().isOfficial()
            || !"https://github.com/examplevendor/ExampleVendor".equalsIgnoreCase(update.plugin().repository())
            || !revision.matches("[0-9a-f]{40}")
            || !slug.matches("[a-z0-9][a-z0-9-]*")
        ) {
            return "";
        }
        String language = locale.getLanguage();
        // Only these three languages have localized README variants. For example, Locale.JAPAN
        // gives "_ja", so README_ja.md is tried before README.md, while Locale.ENGLISH tries
        // README.md only.
        String suffix = Set.of("zh", "ja", "ko").contains(language) ? "_" + language : "";
        long deadline = deadlineNanos(requestDeadline);
        // All variants share one deadline. A 404 or a README whose extracted notes are blank moves
        // on to the next variant.
        for (String variant : suffix.isEmpty() ? List.of("") : List.of(suffix, "")) {
            String path = "plugins/" + slug + "/README" + variant + ".md";
            RawResponse response = fetchReadme(revision, path, deadline);
            if (response.statusCode() == 404) {
                continue;
            }
            if (response.statusCode() != 200) {
                throw new IOException("Plugin release notes request failed: HTTP " + response.statusCode());
            }
            String notes = PluginReleaseNotes.extract(
                new String(response.body(), StandardCharsets.UTF_8),
                update.installedVersion(),
                update.targetVersion()
            );
            if (!notes.isBlank()) {
                return notes;
            }
        }
        return "";
    }

    /**
     * Tries the raw-content host first with at most 6 s of the budget, then falls back to the
     * GitHub contents API. A 200 or 404 from the first host is final; any other status or an
     * IOException leads to the fallback.
     */
    private RawResponse fetchReadme(String revision, String path, long deadline) throws IOException {
        try {
            RawResponse raw = fetchBytes(
                URI.create("https://raw.githubusercontent.com/examplevendor/ExampleVendor/" + revision + "/" + path),
                "text/plain",
                Optional.empty(),
                262_144,
                Math.min(deadline, deadlineNanos(Duration.ofSeconds(6)))
            );
            if (raw.statusCode() == 200 || raw.statusCode() == 404) {
                return raw;
            }
        } catch (IOException ignored) {
            // The first host's failure is dropped. The fallback still runs unless the overall
            // deadline has passed or the thread was interrupted, in which case this throws.
            checkDeadline(deadline);
        }
        // Runs with the full remaining deadline. Its response is returned whatever its status, and
        // fetchReleaseNotes interprets it.
        return fetchBytes(
            URI.create("https://api.github.com/repos/examplevendor/ExampleVendor/contents/" + path + "?ref=" + revision),
            "application/vnd.github.raw+json",
            Optional.empty(),
            262_144,
            deadline
        );
    }

    /**
     * Sends If-None-Match when a non-blank ETag is given. A 304 yields NotModified; a 200 leads to
     * a second request for the signature, which shares the same deadline, so a slow catalog leaves
     * less time for the signature.
     */
    public CatalogFetchResult fetchCatalog(Optional<String> etag) throws IOException {
        Objects.requireNonNull(etag, "etag");
        long deadlineNanos = deadlineNanos(requestDeadline);
        RawResponse catalogResponse = fetchBytes(
            catalogUri,
            CATALOG_ACCEPT,
            etag,
            5_242_880,
            deadlineNanos
        );
        // A 304 is read with a zero-byte cap inside fetchBytes, so a body would already have
        // failed there. This check rejects the same case explicitly.
        if (catalogResponse.statusCode() == 304) {
            if (catalogResponse.body().length != 0) {
                throw new IOException("HTTP 304 response must not carry a body");
            }
            // Keeps the server's new ETag if it sent one, otherwise the caller's ETag, so the
            // caller can reuse it next time.
            return new CatalogFetchResult.NotModified(catalogResponse.etag().isPresent() ? catalogResponse.etag() : etag);
        }
        // fetchBytes does not follow redirects, so a 3xx response also ends up here as a failure.
        if (catalogResponse.statusCode() != 200) {
            throw new IOException("catalog request failed with HTTP " + catalogResponse.statusCode());
        }
        if (catalogResponse.body().length == 0) {
            throw new IOException("catalog response body is empty");
        }

        // The signature is capped at 16 KiB, while the catalog gets 5 MiB.
        RawResponse signatureResponse = fetchBytes(
            signatureUri,
            SIGNATURE_ACCEPT,
            Optional.empty(),
            16_384,
            deadlineNanos
        );
        if (signatureResponse.statusCode() != 200) {
            throw new IOException("signature request failed with HTTP " + signatureResponse.statusCode());
        }
        if (signatureResponse.body().length == 0) {
            throw new IOException("signature response body is empty");
        }

        // Fetched copies both arrays. The catalog's ETag is returned because the signature
        // response carries none that matters.
        return new CatalogFetchResult.Fetched(
            catalogResponse.body(),
            signatureResponse.body(),
            catalogResponse.etag()
        );
    }

    /**
     * No catalog fileName is passed, so this path skips the mirror and goes straight to the given
     * URL with a no-op progress listener.
     */
    public void downloadArtifact(URI artifactUrl, long expectedSize, String expectedSha256, Path destination) throws IOException {
        downloadArtifact(artifactUrl, expectedSize, expectedSha256, destination, new DownloadControl(), progress -> {});
    }

    public void downloadArtifact(
        URI artifactUrl,
        long expectedSize,
        String expectedSha256,
        Path destination,
        DownloadControl control,
        Consumer<DownloadProgress> progress
    ) throws IOException {
        downloadArtifact(artifactUrl, expectedSize, expectedSha256, destination, control, progress, null);
    }

    /**
     * Catalog variant: the signed fileName lets the mirror be tried first.
     */
    public void downloadArtifact(PluginCatalog.CatalogArtifact artifact, Path destination) throws IOException {
        downloadArtifact(artifact, destination, new DownloadControl(), progress -> {});
    }

    public void downloadArtifact(
        PluginCatalog.CatalogArtifact artifact,
        Path destination,
        DownloadControl control,
        Consumer<DownloadProgress> progress
    ) throws IOException {
        Objects.requireNonNull(artifact, "artifact");
        String fileName = artifact.fileName();
        // A name over 255 characters or one that fails the pattern is rejected before any URL is
        // built from it.
        if (fileName.length() > 255 || !ARTIFACT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
            throw new IOException("invalid catalog artifact fileName: " + fileName);
        }
        downloadArtifact(
            URI.create(artifact.url()),
            artifact.size(),
            artifact.sha256(),
            destination,
            control,
            progress,
            fileName
        );
    }

    /**
     * Validates the inputs and the initial URL, tries the mirror when a signed file name is
     * present, and then tries the catalog URL up to artifactAttempts times. Every attempt writes
     * to the same destination and shares one deadline.
     */
    private void downloadArtifact(
        URI artifactUrl,
        long expectedSize,
        String expectedSha256,
        Path destination,
        DownloadControl control,
        Consumer<DownloadProgress> progress,
        String signedFileName
    ) throws IOException {
        Objects.requireNonNull(artifactUrl, "artifactUrl");
        Objects.requireNonNull(expectedSha256, "expectedSha256");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(control, "control");
        Objects.requireNonNull(progress, "progress");
        // For example, a size of 0 or 16_777_217 is rejected, while 16_777_216 (16 MiB) is
        // allowed.
        if (expectedSize <= 0 || expectedSize > 16_777_216L) {
            throw new IOException("expected artifact size is outside the 1..16 MiB bound: " + expectedSize);
        }
        if (!SHA256_PATTERN.matcher(expectedSha256).matches()) {
            throw new IOException("expectedSha256 must be lowercase 64-hex");
        }
        // The initial URL is checked even when the mirror succeeds, so a catalog entry with a
        // non-GitHub URL fails before any request.
        validateInitialArtifactUri(artifactUrl);
        long deadlineNanos = deadlineNanos(artifactDeadline);
        if (signedFileName != null) {
            // Try the content-addressed mirror first; fall back to the catalog URL when it is unavailable.
            URI mirror = URI.create("https://api.examplevendor.example/v1/plugins/artifacts/" + expectedSha256 + "/" + signedFileName);
            URI cdn = URI.create("https://dl.examplevendor.example/plugins/" + expectedSha256 + "/" + signedFileName);
            // The mirror gets a third of the remaining budget, capped at 15 s and at least 1 ns.
            // With the 5 min default, 300 s / 3 = 100 s is capped to 15 s; with a 30 s budget it
            // gets 10 s.
            long mirrorNanos = Math.min(MIRROR_DEADLINE.toNanos(), Math.max(1L, remainingNanos(deadlineNanos) / 3L));
            try {
                // The mirror's only allowed redirect target is the matching CDN URL, so no other
                // host can be reached from the mirror.
                downloadAttempt(mirror, expectedSize, expectedSha256, destination, control, progress, System.nanoTime() + mirrorNanos, cdn);
                return;
            } catch (DownloadFailure failure) {
                // Failures such as cancellation, a non-listed HTTP status, or a plain IOException
                // from a redirect rule are not fallback cases and reach the caller directly.
                if (!mirrorUnavailable(failure)) {
                    throw failure;
                }
                // The mirror ran on its own shorter deadline, so the overall deadline and
                // cancellation are checked again before falling back.
                checkDownload(deadlineNanos, control);
                // Resets the listener to zero, because the failed mirror attempt may have reported
                // partial bytes and its file has been deleted.
                notifyProgress(progress, 0L, expectedSize);
            }
        }

        // With two attempts, a response or read timeout on the first try leads to one more try.
        // Connection failures, HTTP errors, size or hash mismatches and cancellation are thrown at
        // once.
        for (int attempt = 1; ; attempt++) {
            try {
                downloadAttempt(artifactUrl, expectedSize, expectedSha256, destination, control, progress, deadlineNanos, null);
                return;
            } catch (DownloadFailure failure) {
                boolean retryable = failure.code().equals("PLUGIN_DOWNLOAD_RESPONSE_TIMEOUT")
                    || failure.code().equals("PLUGIN_DOWNLOAD_READ_TIMEOUT");
                if (attempt >= artifactAttempts || control.isCancelled() || !retryable) {
                    throw failure;
                }
                // Converts an expired budget or a cancel that happened during the failed attempt
                // into its own code instead of starting another attempt.
                checkDownload(deadlineNanos, control);
            }
        }
    }

    /**
     * Codes that mean the mirror could not supply a good file. A size or hash mismatch from the
     * mirror also counts, so the catalog URL still gets a chance.
     */
    private static boolean mirrorUnavailable(DownloadFailure failure) {
        return switch (failure.code()) {
            case "PLUGIN_MIRROR_UNAVAILABLE",
                 "PLUGIN_DOWNLOAD_RESPONSE_TIMEOUT",
                 "PLUGIN_DOWNLOAD_READ_TIMEOUT",
                 "PLUGIN_DOWNLOAD_CONNECTION_FAILED",
                 "PLUGIN_DOWNLOAD_READ_FAILED",
                 "PLUGIN_ARTIFACT_SIZE_MISMATCH",
                 "PLUGIN_ARTIFACT_HASH_MISMATCH",
                 "PLUGIN_DOWNLOAD_DEADLINE_EXCEEDED" -> true;
            default -> false;
        };
    }

    /**
     * Performs one GET chain, following redirects manually; each hop opens a fresh connection. On
     * a 200 it streams the body into destination and verifies it. approvedCdn is non-null only for
     * mirror attempts, and it switches both the redirect rule and how HTTP errors are classified.
     */
    private void downloadAttempt(
        URI artifactUrl,
        long expectedSize,
        String expectedSha256,
        Path destination,
        DownloadControl control,
        Consumer<DownloadProgress> progress,
        long deadlineNanos,
        URI approvedCdn
    ) throws IOException {
        URI currentUri = artifactUrl;
        int redirects = 0;
        while (true) {
            // Runs before each hop, so cancellation or an expired deadline stops the chain between
            // redirects.
            checkDownload(deadlineNanos, control);
            HttpURLConnection connection;
            try {
                connection = connectionFactory.open(currentUri);
            } catch (IOException failure) {
                // Checked first so that a failure caused by cancel() or an expired deadline is
                // reported under that code rather than as a connection failure.
                checkDownload(deadlineNanos, control);
                throw new DownloadFailure(
                    "PLUGIN_DOWNLOAD_CONNECTION_FAILED",
                    "Cannot connect to " + currentUri.getHost() + ": " + failure.getMessage(),
                    failure
                );
            }
            // Publishes the connection so DownloadControl.cancel() on another thread can
            // disconnect it and unblock a read.
            control.connection.set(connection);
            try {
                checkDownload(deadlineNanos, control);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                long remaining = remainingNanos(deadlineNanos);
                // Connect time is at most 10 s and never longer than the remaining budget.
                // timeoutMillis keeps the value at least 1 ms, because 0 would mean no timeout.
                connection.setConnectTimeout(timeoutMillis(Math.min(CONNECT_TIMEOUT.toNanos(), remaining)));
                setDownloadReadTimeout(connection, deadlineNanos);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/java-archive");
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status;
                // getResponseCode sends the request and waits for headers, so a
                // SocketTimeoutException here covers both the connect and the response wait.
                try {
                    status = connection.getResponseCode();
                } catch (SocketTimeoutException failure) {
                    checkDownload(deadlineNanos, control);
                    throw new DownloadFailure(
                        "PLUGIN_DOWNLOAD_RESPONSE_TIMEOUT",
                        "Timed out connecting or waiting for HTTPS response from " + currentUri.getHost(),
                        failure
                    );
                } catch (IOException failure) {
                    checkDownload(deadlineNanos, control);
                    throw new DownloadFailure(
                        "PLUGIN_DOWNLOAD_CONNECTION_FAILED",
                        "Cannot connect to " + currentUri.getHost() + ": " + failure.getMessage(),
                        failure
                    );
                }
                checkDownload(deadlineNanos, control);

                // A redirect status ends this connection. The finally block still runs on
                // continue, so the old connection is cleared and disconnected before the next hop.
                if (REDIRECT_STATUSES.contains(status)) {
                    if (redirects >= MAX_REDIRECTS) {
                        throw new IOException("artifact download exceeded max redirects (" + MAX_REDIRECTS + ")");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new IOException("redirect response missing Location header");
                    }
                    final URI nextUri;
                    try {
                        // A relative Location is resolved against the current URI, for example
                        // "/x.jar" from a github.com URL gives a github.com URI.
                        nextUri = currentUri.resolve(location.trim());
                    } catch (IllegalArgumentException failure) {
                        throw new IOException("invalid redirect Location URI", failure);
                    }
                    if (approvedCdn != null) {
                        // From the mirror, only a single 302 whose resolved target equals the
                        // expected CDN URI is followed. A second redirect, a 301, or any other
                        // target fails with a plain IOException, which is not treated as a
                        // fallback case.
                        if (redirects != 0 || status != 302 || !approvedCdn.equals(nextUri)) {
                            throw new IOException("unapproved plugin CDN redirect: " + nextUri);
                        }
                    } else {
                        validateRedirectArtifactUri(nextUri);
                    }
                    currentUri = nextUri;
                    redirects += 1;
                    continue;
                }

                if (status != 200) {
                    throw new DownloadFailure(
                        approvedCdn != null && (MIRROR_UNAVAILABLE_STATUSES.contains(status) || status >= 500 && status <= 599)
                            ? "PLUGIN_MIRROR_UNAVAILABLE"
                            : "PLUGIN_DOWNLOAD_HTTP_FAILED",
                        "Artifact download failed with HTTP " + status,
                        null
                    );
                }

                rejectCompressedContentEncoding(connection);
                long contentLength = connection.getContentLengthLong();
                // A Content-Length of -1 means unknown and is not checked here; the streaming loop
                // then enforces the size.
                if (contentLength >= 0 && contentLength != expectedSize) {
                    throw new DownloadFailure(
                        "PLUGIN_ARTIFACT_SIZE_MISMATCH",
                        "PLUGIN_ARTIFACT_SIZE_MISMATCH: Content-Length " + contentLength + " != " + expectedSize,
                        null
                    );
                }

                final InputStream input;
                try {
                    input = connection.getInputStream();
                } catch (IOException failure) {
                    checkDownload(deadlineNanos, control);
                    throw new DownloadFailure(
                        "PLUGIN_DOWNLOAD_READ_FAILED",
                        "Cannot read plugin download from " + currentUri.getHost(),
                        failure
                    );
                }
                // Closes the stream even when verification throws, before the finally disconnects.
                try (input) {
                    streamAndVerifyArtifact(
                        input,
                        expectedSize,
                        expectedSha256,
                        destination,
                        deadlineNanos,
                        connection,
                        control,
                        progress
                    );
                }
                return;
            } finally {
                // Clears the shared slot only if it still holds this connection, so a later hop's
                // connection is never cleared by mistake.
                control.connection.compareAndSet(connection, null);
                disconnectQuietly(connection);
            }
        }
    }

    /**
     * Recomputed before every read. For example, with 12 s of budget left the idle timeout becomes
     * 12 s instead of 30 s, so a stalled read cannot outlast the deadline by much.
     */
    private static void setDownloadReadTimeout(HttpURLConnection connection, long deadlineNanos) {
        connection.setReadTimeout(
            timeoutMillis(Math.min(READ_IDLE_TIMEOUT.toNanos(), remainingNanos(deadlineNanos)))
        );
    }

    /**
     * Cancellation is checked before the deadline, so a cancelled download reports
     * PLUGIN_DOWNLOAD_CANCELLED even when its time has also run out. An interrupted thread counts
     * as cancelled.
     */
    private static void checkDownload(long deadlineNanos, DownloadControl control) throws DownloadFailure {
        if (control.isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new DownloadFailure("PLUGIN_DOWNLOAD_CANCELLED", "Plugin download cancelled", null);
        }
        if (remainingNanos(deadlineNanos) <= 0) {
            throw new DownloadFailure(
                "PLUGIN_DOWNLOAD_DEADLINE_EXCEEDED",
                "Plugin download exceeded its total time budget",
                null
            );
        }
    }

    /**
     * Performs one GET without following redirects and returns the status, the body and the
     * trimmed ETag. A 3xx status is returned to the caller as it is. The connection is
     * disconnected on every path.
     */
    private RawResponse fetchBytes(
        URI uri,
        String accept,
        Optional<String> etag,
        int maxBytes,
        long deadlineNanos
    ) throws IOException {
        checkDeadline(deadlineNanos);
        HttpURLConnection connection = connectionFactory.open(uri);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            long remaining = remainingNanos(deadlineNanos);
            connection.setConnectTimeout(timeoutMillis(Math.min(CONNECT_TIMEOUT.toNanos(), remaining)));
            // The read timeout is the whole remaining budget, not an idle limit. readBounded also
            // checks the deadline between reads.
            connection.setReadTimeout(timeoutMillis(remaining));
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Accept-Encoding", "identity");
            etag.filter(value -> !value.isBlank()).ifPresent(value -> connection.setRequestProperty("If-None-Match", value));

            int status = connection.getResponseCode();
            checkDeadline(deadlineNanos);
            rejectCompressedContentEncoding(connection);
            long contentLength = connection.getContentLengthLong();
            // Rejects a declared length over the cap before reading. An unknown length (-1)
            // passes, and readBounded enforces the cap while reading.
            if (contentLength > maxBytes) {
                throw new IOException("response Content-Length " + contentLength + " exceeds cap " + maxBytes);
            }

            byte[] body;
            if (status == 304) {
                try (var stream = connection.getInputStream()) {
                    body = readBounded(stream, 0, deadlineNanos);
                }
            } else {
                // For 4xx and 5xx statuses the body comes from getErrorStream, which can return
                // null; readBounded then returns an empty body.
                try (var stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    body = readBounded(stream, maxBytes, deadlineNanos);
                }
            }
            Optional<String> responseEtag = Optional.ofNullable(connection.getHeaderField("ETag"))
                .map(String::trim)
                .filter(value -> !value.isEmpty());
            return new RawResponse(status, body, responseEtag);
        } finally {
            disconnectQuietly(connection);
        }
    }

    /**
     * Reads until end of stream, failing once more than maxBytes would be stored. With maxBytes 0
     * any byte at all fails, which is how a 304 body is rejected.
     */
    private static byte[] readBounded(InputStream stream, int maxBytes, long deadlineNanos) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        while (true) {
            checkDeadline(deadlineNanos);
            int read = stream.read(chunk);
            if (read < 0) {
                break;
            }
            if (read == 0) {
                continue;
            }
            // Written as a subtraction so the check cannot overflow: with cap 100 and 96 bytes
            // stored, a read of 8 fails because 8 > 4.
            if (read > maxBytes - total) {
                throw new IOException("response body exceeds cap of " + maxBytes + " bytes");
            }
            buffer.write(chunk, 0, read);
            total += read;
        }
        checkDeadline(deadlineNanos);
        return buffer.toByteArray();
    }

    /**
     * Writes the body to destination while hashing it. On any failure after the file was opened,
     * including a cancel after the last byte, the file is deleted, so a rejected download leaves
     * nothing behind.
     */
    private static void streamAndVerifyArtifact(
        InputStream input,
        long expectedSize,
        String expectedSha256,
        Path destination,
        long deadlineNanos,
        HttpURLConnection connection,
        DownloadControl control,
        Consumer<DownloadProgress> progress
    ) throws IOException {
        // A missing stream is treated as an empty body, which can never match a positive expected
        // size.
        if (input == null) {
            throw new DownloadFailure(
                "PLUGIN_ARTIFACT_SIZE_MISMATCH",
                "PLUGIN_ARTIFACT_SIZE_MISMATCH: empty artifact response stream",
                null
            );
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }

        long total = 0;
        byte[] buffer = new byte[16_384];
        boolean completed = false;
        // Set only once the output file exists, so a failure to create it does not lead to
        // deleting a file this call never wrote.
        boolean opened = false;
        try {
            // TRUNCATE_EXISTING clears leftovers from an earlier attempt at the same path before
            // any bytes are written.
            try (OutputStream output = new BufferedOutputStream(
                Files.newOutputStream(
                    destination,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
                ),
                65_536
            )) {
                opened = true;
                notifyProgress(progress, 0L, expectedSize);
                while (true) {
                    checkDownload(deadlineNanos, control);
                    setDownloadReadTimeout(connection, deadlineNanos);
                    final int read;
                    try {
                        read = input.read(buffer);
                    } catch (SocketTimeoutException failure) {
                        checkDownload(deadlineNanos, control);
                        throw new DownloadFailure(
                            "PLUGIN_DOWNLOAD_READ_TIMEOUT",
                            "Plugin download stopped receiving data",
                            failure
                        );
                    } catch (IOException failure) {
                        checkDownload(deadlineNanos, control);
                        throw new DownloadFailure(
                            "PLUGIN_DOWNLOAD_READ_FAILED",
                            "Plugin download interrupted: " + failure.getMessage(),
                            failure
                        );
                    }
                    // Checked after each read as well, so a cancel that arrives while a read is
                    // blocked is reported as cancellation.
                    checkDownload(deadlineNanos, control);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    // Rejects the chunk before writing it, so the file never grows past
                    // expectedSize. For example, with an expected size of 100, 90 bytes written
                    // and a 16-byte read, 16 > 10 fails.
                    if (read > expectedSize - total) {
                        throw new DownloadFailure(
                            "PLUGIN_ARTIFACT_SIZE_MISMATCH",
                            "PLUGIN_ARTIFACT_SIZE_MISMATCH: stream exceeded expected size " + expectedSize,
                            null
                        );
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    total += read;
                    notifyProgress(progress, total, expectedSize);
                }
                // A stream that ends early is rejected here, for example 90 bytes read when 100
                // were expected.
                if (total != expectedSize) {
                    throw new DownloadFailure(
                        "PLUGIN_ARTIFACT_SIZE_MISMATCH",
                        "PLUGIN_ARTIFACT_SIZE_MISMATCH: read " + total + " bytes, expected " + expectedSize,
                        null
                    );
                }

                byte[] actualHash = digest.digest();
                byte[] expectedHash = HexFormat.of().parseHex(expectedSha256);
                // MessageDigest.isEqual compares every byte regardless of where the first
                // difference is.
                if (!MessageDigest.isEqual(expectedHash, actualHash)) {
                    throw new DownloadFailure(
                        "PLUGIN_ARTIFACT_HASH_MISMATCH",
                        "PLUGIN_ARTIFACT_HASH_MISMATCH: downloaded JAR SHA-256 mismatch",
                        null
                    );
                }
            }
            // Runs after the output stream is closed and flushed. A cancel that arrives here still
            // discards the verified file.
            checkDownload(deadlineNanos, control);
            completed = true;
        } catch (DownloadFailure failure) {
            throw failure;
        } catch (IOException failure) {
            throw new DownloadFailure(
                "PLUGIN_DOWNLOAD_WRITE_FAILED",
                "Cannot write plugin download: " + failure.getMessage(),
                failure
            );
        } finally {
            if (!completed && opened) {
                try {
                    Files.deleteIfExists(destination);
                } catch (IOException deleteFailure) {
                    // A delete failure replaces the original exception, so the caller sees
                    // PLUGIN_DOWNLOAD_WRITE_FAILED instead of the first cause.
                    throw new DownloadFailure(
                        "PLUGIN_DOWNLOAD_WRITE_FAILED",
                        "Cannot discard rejected plugin download",
                        deleteFailure
                    );
                }
            }
        }
    }

    /**
     * Exceptions thrown by the listener are swallowed so that a faulty progress callback cannot
     * abort or corrupt a download.
     */
    private static void notifyProgress(
        Consumer<DownloadProgress> progress,
        long received,
        long total
    ) {
        try {
            progress.accept(new DownloadProgress(received, total));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sizes and hashes are checked on the bytes as received, so any encoding other than identity
     * is refused. For example, "gzip" fails, while " IDENTITY " passes after trimming.
     */
    private static void rejectCompressedContentEncoding(HttpURLConnection connection) throws IOException {
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding != null && !encoding.isBlank() && !"identity".equalsIgnoreCase(encoding.trim())) {
            throw new IOException("unexpected Content-Encoding header: " + encoding);
        }
    }

    /**
     * Checks scheme, host, user info, query and fragment but not the port. For example, a URI with
     * "?x=1" is rejected, while one with an explicit port is accepted.
     */
    public static URI requireStrictHttpsEndpoint(URI uri, String name) {
        Objects.requireNonNull(uri, name);
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || uri.getHost() == null
            || uri.getHost().isBlank()
            || uri.getUserInfo() != null
            || uri.getRawQuery() != null
            || uri.getRawFragment() != null) {
            throw new IllegalArgumentException(name + " must be an https URI without credentials, query, or fragment: " + uri);
        }
        return uri;
    }

    /**
     * Accepts only github.com release-asset JAR URLs on the default or 443 port, with no user
     * info, query or fragment. Any other URL fails before a connection is opened.
     */
    public static void validateInitialArtifactUri(URI uri) throws IOException {
        Objects.requireNonNull(uri, "uri");
        if ("https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null
            && "github.com".equalsIgnoreCase(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null
            && uri.getRawQuery() == null
            && uri.getRawFragment() == null
            && uri.getRawPath() != null
            && GITHUB_RELEASE_PATH.matcher(uri.getRawPath()).matches()) {
            return;
        }
        throw new IOException("unapproved artifact download URL: " + uri);
    }

    /**
     * Looser than the initial check: a query string is allowed, which release-asset hosts may use,
     * but the host must be in ALLOWED_ARTIFACT_HOSTS, compared in lowercase.
     */
    private static void validateRedirectArtifactUri(URI uri) throws IOException {
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || uri.getHost() == null
            || (uri.getPort() != -1 && uri.getPort() != 443)
            || uri.getUserInfo() != null
            || uri.getRawFragment() != null) {
            throw new IOException("unapproved redirect URI: " + uri);
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (!ALLOWED_ARTIFACT_HOSTS.contains(host)) {
            throw new IOException("unapproved redirect host: " + host);
        }
    }

    /**
     * Plain-IOException version of checkDownload, used by the catalog and README requests. It has
     * no cancel state; only thread interruption and the deadline are checked.
     */
    private static void checkDeadline(long deadlineNanos) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("catalog request was interrupted");
        }
        if (remainingNanos(deadlineNanos) <= 0) {
            throw new IOException("catalog request exceeded deadline");
        }
    }

    private static long remainingNanos(long deadlineNanos) {
        return deadlineNanos - System.nanoTime();
    }

    /**
     * Clamps to Long.MAX_VALUE instead of overflowing when now plus the duration would exceed it,
     * so a very long Duration means no practical limit.
     */
    private static long deadlineNanos(Duration duration) {
        long nanos = duration.toNanos();
        long now = System.nanoTime();
        return now > Long.MAX_VALUE - nanos ? Long.MAX_VALUE : now + nanos;
    }

    /**
     * Converts a remaining time to a socket timeout of at least 1 ms. A negative or
     * sub-millisecond remainder becomes 1 ms, because 0 would disable the timeout, and huge values
     * are capped at Integer.MAX_VALUE.
     */
    private static int timeoutMillis(long nanos) {
        long millis = TimeUnit.NANOSECONDS.toMillis(Math.max(1L, nanos));
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, millis));
    }

    private static void disconnectQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    @FunctionalInterface
    public interface ConnectionFactory {
        HttpURLConnection open(URI uri) throws IOException;
    }

    /**
     * Result of fetchCatalog: Fetched when new catalog and signature bytes arrived, NotModified
     * when the server answered 304.
     */
    public sealed interface CatalogFetchResult
        permits CatalogFetchResult.Fetched, CatalogFetchResult.NotModified {
        record Fetched(byte[] catalogBytes, byte[] signatureBytes, Optional<String> etag)
            implements CatalogFetchResult {
            public Fetched {
                // The constructor copies both arrays, so later changes to the caller's arrays do
                // not change the result.
                catalogBytes = Objects.requireNonNull(catalogBytes, "catalogBytes").clone();
                signatureBytes = Objects.requireNonNull(signatureBytes, "signatureBytes").clone();
                etag = Objects.requireNonNull(etag, "etag");
            }
        }

        record NotModified(Optional<String> etag) implements CatalogFetchResult {
            public NotModified {
                etag = Objects.requireNonNull(etag, "etag");
            }
        }
    }

    /**
     * Status, body bytes and trimmed non-empty ETag of one response from fetchBytes.
     */
    private record RawResponse(int statusCode, byte[] body, Optional<String> etag) {
    }

    /**
     * Reported first with 0 received bytes when the file opens, then after each written chunk. A
     * mirror fallback reports 0 again.
     */
    public record DownloadProgress(long receivedBytes, long totalBytes) {
    }

    /**
     * Shared between the downloading thread and a controller. The state moves only once, from
     * ACTIVE to either CANCELLED or COMMITTED, so a download that has begun committing can no
     * longer be cancelled.
     */
    public static final class DownloadControl {
        private enum State {ACTIVE, CANCELLED, COMMITTED}

        private final AtomicReference<State> state = new AtomicReference<>(State.ACTIVE);
        private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();

        /**
         * Returns false if the download was already cancelled or committed. Otherwise it
         * disconnects the current connection on the common ForkJoin pool, so the caller is not
         * blocked while a blocked read is being unblocked.
         */
        public boolean cancel() {
            if (!state.compareAndSet(State.ACTIVE, State.CANCELLED)) {
                return false;
            }
            HttpURLConnection active = connection.get();
            if (active != null) {
                CompletableFuture.runAsync(() -> disconnectQuietly(active));
            }
            return true;
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        /**
         * Succeeds only from ACTIVE. Afterwards cancel() returns false and isCancelled() stays
         * false, so the download is not stopped by later cancel calls.
         */
        public boolean beginCommit() {
            return state.compareAndSet(State.ACTIVE, State.COMMITTED);
        }

        public boolean canCancel() {
            return state.get() == State.ACTIVE;
        }
    }

    /**
     * An IOException carrying a machine-readable code. The private constructor means only this
     * class creates them, and the retry and mirror fallback logic decide by comparing these codes.
     */
    public static final class DownloadFailure extends IOException {
        private final String code;

        private DownloadFailure(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
