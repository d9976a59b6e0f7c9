/*
 * Stores each model's parameter sync data as a JSON file under parameter-sync/ in the state
 * storage root, with the file named after the SHA-256 hex of the model GUID. Loading reads at most
 * 256 KiB, then parses and validates on the executor, and returns empty data for a missing,
 * unreadable, malformed, wrong-version or wrong-GUID file. Saves are chained per GUID: each one
 * waits for the previous save of that GUID to finish, whether it succeeded or failed, before it
 * writes atomically, so writes for one model land in call order.
 */
package dev.calnolix.plugin.parametersync.service;

import dev.calnolix.plugin.parametersync.domain.ParameterSyncData;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.storage.PluginStorage;
import dev.calnolix.sdk.storage.StoragePath;
import dev.calnolix.sdk.storage.StorageRoot;
import dev.calnolix.sdk.storage.StorageWriteResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Plugin-scoped storage service for parameter syncing configurations.
 * Persists synchronized parameters under parameter-sync/ in the state storage root, handled asynchronously on the given executor.
 */
public final class ParameterSyncStorage {
    /**
     * Read limit passed to readUtf8: 256 * 1024 = 262144 bytes.
     */
    private static final int MAX_FILE_BYTES = 256 * 1024;

    private final PluginStorage storage;
    private final PluginLogger logger;
    private final Executor executor;
    /**
     * Holds the tail of the save chain for each model GUID. Each save composes onto the stored
     * future and replaces it, so saves for one GUID run one after another while different GUIDs
     * proceed independently.
     */
    private final Map<String, CompletableFuture<Void>> saveChains = new ConcurrentHashMap<>();

    public ParameterSyncStorage(PluginStorage storage, PluginLogger logger, Executor executor) {
        this.storage = Objects.requireNonNull(storage, "storage");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Loads the synchronization configuration asynchronously for the specified model GUID.
     *
     * @param modelGuid The model GUID.
     * @return A future completing with the loaded [ParameterSyncData], or an empty, default data instance if missing or corrupt;
     *         completes with null for a null or blank GUID.
     */
    public CompletionStage<ParameterSyncData> load(String modelGuid) {
        // A null or blank GUID completes with null rather than empty data, so callers must handle
        // a null result.
        if (modelGuid == null || modelGuid.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        // Stripping makes " abc " and "abc" resolve to the same file, and the stripped value is
        // what the stored GUID is compared against.
        String guid = modelGuid.strip();
        StoragePath path = storagePathFor(guid);
        return storage.readUtf8(path, MAX_FILE_BYTES)
                .thenApplyAsync(result -> {
                    // An absent value yields empty defaults without any parsing.
                    if (result.value().isEmpty()) {
                        return ParameterSyncData.empty(guid);
                    }
                    try {
                        // orElseThrow cannot throw here because emptiness was checked just above.
                        Map<String, ?> map = Json.parseObject(result.value().orElseThrow());
                        ParameterSyncData data = ParameterSyncData.fromMap(map);
                        if (data == null) {
                            logger.warn("Null parameter sync data loaded for model: " + guid);
                            return ParameterSyncData.empty(guid);
                        }
                        // Schema compatibility check
                        if (data.version() < 1 || data.version() > 4) {
                            // Versions 1 through 4 are accepted; anything else, such as 0 or 5, is
                            // logged and replaced by empty data.
                            logger.warn("Unsupported parameter sync schema version " + data.version() + " for model: " + guid);
                            return ParameterSyncData.empty(guid);
                        }
                        // Model GUID check
                        if (!guid.equals(data.modelGuid())) {
                            // A file whose stored GUID differs from the requested one is discarded
                            // rather than applied to the wrong model.
                            logger.warn("Model GUID mismatch in sync file: expected " + guid + ", found " + data.modelGuid());
                            return ParameterSyncData.empty(guid);
                        }
                        return data;
                    } catch (RuntimeException parseError) {
                        // Parse or conversion errors are caught on the executor, so a corrupt file
                        // becomes empty data instead of failing the future.
                        logger.warn("Malformed parameter sync file for model " + guid + ": " + parseError.getMessage());
                        return ParameterSyncData.empty(guid);
                    }
                }, executor)
                .exceptionally(failure -> {
                    // Covers failures of readUtf8 itself and of the parsing stage, so for a
                    // non-blank GUID the returned future completes with empty data instead of
                    // completing exceptionally.
                    logger.warn("Failed reading parameter sync file for model " + guid + ": " + failure.getMessage());
                    return ParameterSyncData.empty(guid);
                });
    }

    /**
     * Saves the synchronization configuration asynchronously, chained per model to ensure serial atomic consistency.
     *
     * @param data The parameter sync data to save.
     * @return A future completing with true if written successfully.
     */
    public CompletionStage<Boolean> save(ParameterSyncData data) {
        // Null data is reported as a failed save without touching any chain.
        if (data == null) {
            return CompletableFuture.completedFuture(false);
        }
        String guid = data.modelGuid();
        // The caller's future is completed from inside the chain, so it carries this save's own
        // boolean while the stored chain carries only Void.
        CompletableFuture<Boolean> writeOutcome = new CompletableFuture<>();

        // ConcurrentHashMap.compute runs atomically per key, so two concurrent saves for one GUID
        // cannot both chain onto the same previous future.
        saveChains.compute(guid, (k, previousChain) -> {
            CompletableFuture<?> prerequisite = previousChain != null ? previousChain : CompletableFuture.completedFuture(null);
            // handle turns a failed previous save into null so one failed write never blocks later
            // ones; thenComposeAsync then starts doSave on the executor only after that.
            return prerequisite
                    .handle((ignored, error) -> null)
                    .thenComposeAsync(ignored -> doSave(data), executor)
                    .whenComplete((written, error) -> {
                        // Reached if doSave throws or its stage fails; the caller sees false
                        // instead of an exception.
                        if (error != null) {
                            writeOutcome.complete(false);
                        } else {
                            writeOutcome.complete(written);
                        }
                    })
                    .thenApply(written -> null);
        });
        return writeOutcome;
    }

    /**
     * Runs on the executor via thenComposeAsync. A serialization failure returns false without
     * writing anything.
     */
    private CompletionStage<Boolean> doSave(ParameterSyncData data) {
        StoragePath path = storagePathFor(data.modelGuid());
        String json;
        try {
            json = Json.stringify(data.toMap());
        } catch (RuntimeException stringifyError) {
            logger.warn("Failed serializing parameter sync data for model " + data.modelGuid() + ": " + stringifyError.getMessage());
            return CompletableFuture.completedFuture(false);
        }
        // The write result becomes its written flag, and storage exceptions become false, so this
        // future completes normally in those cases.
        return storage.writeUtf8Atomic(path, json)
                .thenApplyAsync(StorageWriteResult::written, executor)
                .exceptionally(failure -> {
                    logger.warn("Storage write exception for parameter sync model " + data.modelGuid() + ": " + failure.getMessage());
                    return false;
                });
    }

    /**
     * Hashing keeps GUID characters out of the file name. SHA-256 gives 32 bytes, so the path is
     * "parameter-sync/" followed by 64 lowercase hex characters and ".json".
     */
    static StoragePath storagePathFor(String modelGuid) {
        String hashed = sha256Hex(modelGuid);
        return new StoragePath(StorageRoot.STATE, "parameter-sync/" + hashed + ".json");
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
