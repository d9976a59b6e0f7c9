/*
 * Normalizes the selected model bytes asynchronously and asks the user for each referenced
 * resource the normalizer reports missing. Each resolve pass hands the shared resources map to
 * ModelInputNormalizer.normalizeSelected. A MissingResource failure leads to a one-operation file
 * read, and the bytes are stored under the reported key before resolve runs again. The result
 * holds the normalized bytes, is empty on cancel or once the active check turns false, or fails
 * when a count, size or selection check fails.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileHandle;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileReadResult;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.sdk.ui.UserFileRequestStatus;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

final class ModelInputFiles {
  private final byte[] input;
  private final UserFileAccessService files;
  private final String requestId;
  private final BooleanSupplier active;
  private final PluginLocalization i18n;
  /**
   * Resources supplied so far, keyed by the normalizer's missing key and kept in insertion order;
   * every resolve pass hands the whole map to the normalizer.
   */
  private final Map<String, byte[]> resources = new LinkedHashMap<>();
  /**
   * Running byte count of the model plus every added resource, checked against the 16 MiB combined
   * limit.
   */
  private long total;

  private ModelInputFiles(byte[] input, UserFileAccessService files, String requestId,
      BooleanSupplier active, PluginLocalization i18n) {
    this.input = input;
    this.files = files;
    this.requestId = requestId;
    this.active = active;
    this.i18n = i18n;
    this.total = input.length;
  }

  /** i18n helper; falls back to the given text when i18n is null or key is missing. */
  private String text(String key, String fallback) {
    if (i18n == null) return fallback;
    try {
      String val = i18n.text(key);
      return key.equals(val) ? fallback : val;
    } catch (Exception ignored) {}
    return fallback;
  }

  /** i18n helper: format a message; falls back to MessageFormat with the fallback template. */
  private String format(String key, String fallback, Object... args) {
    if (i18n == null) return MessageFormat.format(fallback, args);
    try {
      String pattern = i18n.text(key);
      if (key.equals(pattern)) return MessageFormat.format(fallback, args);
      return i18n.format(key, args);
    } catch (Exception ignored) {}
    return MessageFormat.format(fallback, args);
  }

  static CompletionStage<Optional<byte[]>> normalize(
      byte[] input, UserFileAccessService files, String requestId, BooleanSupplier active) {
    return normalize(input, files, requestId, active, null);
  }

  static CompletionStage<Optional<byte[]>> normalize(
      byte[] input, UserFileAccessService files, String requestId, BooleanSupplier active,
      PluginLocalization i18n) {
    return new ModelInputFiles(input, files, requestId, active, i18n).resolve();
  }

  private CompletionStage<Optional<byte[]>> resolve() {
    return CompletableFuture.supplyAsync(
            () -> {
              // Each pass rechecks active so a cancelled import stops before normalizing again.
              if (!active.getAsBoolean()) return Optional.<byte[]>empty();
              try {
                return Optional.<byte[]>of(ModelInputNormalizer.normalizeSelected(input, resources));
              } catch (IOException exception) {
                throw new CompletionException(exception);
              }
            })
        .<CompletionStage<Optional<byte[]>>>handle(
            (normalized, failure) -> {
              if (failure == null) return CompletableFuture.completedFuture(normalized);
              // Failures can arrive wrapped several times by supplyAsync and thenCompose, so the
              // loop digs down to the underlying cause.
              while (failure instanceof CompletionException && failure.getCause() != null)
                failure = failure.getCause();
              if (failure instanceof ModelInputNormalizer.MissingResource missing) {
                // Input starting with the ZIP signature bytes 'P','K' fails with the missing
                // resource itself instead of prompting.
                if (input.length >= 4 && input[0] == 'P' && input[1] == 'K')
                  return CompletableFuture.<Optional<byte[]>>failedFuture(missing);
                if (!active.getAsBoolean()) return CompletableFuture.completedFuture(Optional.empty());
                // Caps prompts at 64. A key already supplied that is still reported missing means
                // the chosen file did not satisfy it, and asking again would loop forever.
                if (resources.size() >= 64
                    || resources.containsKey(missing.key))
                  return CompletableFuture.failedFuture(
                      new ModelImportPlugin.LocalizedIllegalArgumentException("error.resource-limit",
                      "模型资源数量超限或无法关联。"));
                String name = missing.reference;
                // Truncate extremely long titles to avoid unbounded UI text.
                String title = format("resource.chooser.title",
                    "选择模型引用的资源：{0}", name);
                if (title.length() > 256) title = title.substring(0, 253) + "…";
                // A name without a dot yields the whole lowercased name. For example 'Skin.JPG'
                // offers all three image types, 'body.mtl' offers only mtl, and a suffix failing
                // the pattern gives an empty extension list.
                String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                var extensions = Set.of("png", "jpg", "jpeg").contains(suffix)
                    ? List.of("png", "jpg", "jpeg")
                    : suffix.matches("[a-z0-9][a-z0-9+_-]{0,31}") ? List.of(suffix) : List.<String>of();
                return files.request(
                    new UserFileRequest(
                        requestId + "-resource-" + resources.size(),
                        title,
                        extensions,
                        UserFileMode.READ,
                        UserFileLifetime.ONE_OPERATION))
                    .thenCompose(selected -> {
                      if (selected.status() == UserFileRequestStatus.CANCELED)
                        return CompletableFuture.completedFuture(Optional.<byte[]>empty());
                      if (selected.status() != UserFileRequestStatus.GRANTED)
                        return CompletableFuture.<Optional<byte[]>>failedFuture(
                            new ModelImportPlugin.LocalizedIllegalStateException("error.resource-select",
                                "无法选择模型资源：{0}", selected.status()));
                      // A granted status is expected to carry a handle; from here the handle is
                      // closed on every path.
                      UserFileHandle handle = selected.handle().orElseThrow();
                      if (!active.getAsBoolean()) {
                        handle.close();
                        return CompletableFuture.completedFuture(Optional.<byte[]>empty());
                      }
                      CompletionStage<UserFileReadResult<byte[]>> read;
                      try {
                        // Reads at most 16 MiB; the catch closes the handle if the call throws
                        // before a stage exists.
                        read = files.readBytes(handle, 16777216);
                      } catch (RuntimeException failureRead) {
                        handle.close();
                        throw failureRead;
                      }
                      return read.whenComplete((value, error) -> handle.close())
                          .thenCompose(
                          value -> {
                            if (!active.getAsBoolean())
                              return CompletableFuture.completedFuture(Optional.<byte[]>empty());
                            // A truncated read means the file exceeded the 16 MiB read cap.
                            if (value.truncated())
                              throw new CompletionException(
                                  new ModelImportPlugin.LocalizedIllegalArgumentException("error.resource-too-large",
                                  "模型资源超过 16 MiB 限制。"));
                            var bytes = value.value().orElseThrow(
                                () -> new ModelImportPlugin.LocalizedIllegalStateException("error.resource-read",
                                    "无法读取模型资源。"));
                            // Example: a 10 MiB model plus a 7 MiB texture passes the per-file cap
                            // but totals 17 MiB and fails here.
                            total += bytes.length;
                            if (total > 16777216L)
                              throw new CompletionException(
                                  new ModelImportPlugin.LocalizedIllegalArgumentException("error.total-too-large",
                                  "模型及外部资源合计超过 16 MiB 限制。"));
                            resources.put(missing.key, bytes);
                            // Starts a fresh pass with the new entry; that pass either succeeds,
                            // ends empty, or reports the next missing resource.
                            return resolve();
                          });
                    });
              }
              // Any other unwrapped failure, such as the normalizer's IOException, fails the
              // result unchanged.
              return CompletableFuture.<Optional<byte[]>>failedFuture(failure);
            })
        .thenCompose(stage -> stage);
  }

}
