package dev.calnolix.adapter.cubism.optimization.paramrow;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Owns the deterministic hashing of parameter sources and of the keyform data
 * attached to controllable sources.
 *
 * <p>Two kinds of signature are produced:
 * <ul>
 *   <li><b>Source signature</b> — accumulated per {@code ParamSource} from the
 *       source's GUID and its metadata.
 *   <li><b>Keyform signature</b> — one 64-bit value per GUID, derived from the
 *       keyform grid bindings (primary and extended) and the morph targets
 *       (primary and extended) of every controllable object in the model.
 * </ul>
 *
 * <p>The primary and extended data are hashed under distinct salts.
 *
 * <p>All accessor logic that examines hidden keyform types lives in
 * {@link ParameterRowHostAccess}; this class only orchestrates hashing and the
 * per-GUID bookkeeping. Instances hold no state beyond the host reference.
 */
final class ParameterRowKeyformHasher {

    /**
     * Standard SplitMix64 constants. Changing any of them, or the shifts below, changes every
     * signature and cache key.
     */
    private static final long SPLITMIX_GAMMA = 0x9E3779B97F4A7C15L;

    private static final long SPLITMIX_MUL_1 = 0xBF58476D1CE4E5B9L;

    private static final long SPLITMIX_MUL_2 = 0x94D049BB133111EBL;

    private static final int SPLITMIX_SHIFT_1 = 30;

    private static final int SPLITMIX_SHIFT_2 = 27;

    private static final int SPLITMIX_SHIFT_3 = 31;

    /**
     * Salt that seeds the hash of each binding from the primary keyform grid.
     */
    private static final long KEYFORM_PRIMARY_SALT = 0x243F6A8885A308D3L;

    /**
     * Salt that seeds the hash of each binding from the extended keyform grid
     * and of each target from the extended morph-target set.
     */
    private static final long KEYFORM_EXTENDED_SALT = 0x13198A2E03707344L;

    /**
     * Salt that seeds the hash of each target from the primary morph-target
     * set.
     */
    private static final long KEYFORM_MORPH_SALT = 0xA4093822299F31D0L;

    /**
     * The tags differ so that keys for different row kinds start from different seeds.
     */
    private static final long SINGLE_ROW_KIND_TAG = 1L;

    private static final long DOUBLE_ROW_KIND_TAG = 2L;

    private static final long GROUP_ROW_KIND_TAG = 3L;

    private static final long GENERIC_ROW_KIND_TAG = 4L;

    /**
     * Java's {@link Boolean#hashCode()} values, mixed in for boolean flags.
     */
    private static final int FLAG_TRUE_HASH = 1231;

    private static final int FLAG_FALSE_HASH = 1237;

    private static final long ABSENT_KEY_BITS = 0L;

    /**
     * The signature value reserved for "this GUID has no keyform signature",
     * i.e. an absent GUID or an absent bucket.
     */
    private static final long NO_KEYFORM_SIGNATURE = 0L;

    private final ParameterRowHostAccess host;

    ParameterRowKeyformHasher(ParameterRowHostAccess host) {
        // A null host fails here rather than on the first hash.
        this.host = Objects.requireNonNull(host, "host");
    }

    /** Seed for the single-output-row cache key. */
    static long singleRowSeed() {
        return SINGLE_ROW_KIND_TAG;
    }

    /** Seed for the two-row cache key. */
    static long doubleRowSeed() {
        return DOUBLE_ROW_KIND_TAG;
    }

    /** Seed for the multi-source-row cache key. */
    static long groupRowSeed() {
        return GROUP_ROW_KIND_TAG;
    }

    /** Seed for the general multi-row cache key. */
    static long genericRowSeed() {
        return GENERIC_ROW_KIND_TAG;
    }

    /**
     * Deterministic avalanche mix used by parameter-row cache keys: a
     * SplitMix64-style finalizer applied to {@code seed + value}.
     */
    static long mix(long seed, long value) {
        // seed and value are added before mixing, so mix(a, b) equals mix(b, a), and any pair with
        // the same sum collides.
        long z = seed + value + SPLITMIX_GAMMA;
        z = (z ^ (z >>> SPLITMIX_SHIFT_1)) * SPLITMIX_MUL_1;
        z = (z ^ (z >>> SPLITMIX_SHIFT_2)) * SPLITMIX_MUL_2;
        return z ^ (z >>> SPLITMIX_SHIFT_3);
    }

    static long mixFlag(long seed, boolean value) {
        // The flag values are ints widened to long before mixing.
        return mix(seed, value ? FLAG_TRUE_HASH : FLAG_FALSE_HASH);
    }

    static long mixHashCode(long seed, Object value) {
        return mix(seed, Objects.hashCode(value));
    }

    /**
     * Absorbs one {@code paramSource} descriptor into {@code signature[0]} and
     * returns its identity GUID (used to look up the source's keyform bindings).
     *
     * @param signature single-element accumulator
     * @param paramSource candidate source; may be {@code null}
     * @return the source's GUID, or {@code null} when the source is absent
     */
    Object accumulateSource(long[] signature, Object paramSource) throws Throwable {
        if (paramSource == null) {
            // A missing source still advances the signature, so its position in the row keeps
            // affecting the key.
            signature[0] = mix(signature[0], NO_KEYFORM_SIGNATURE);
            return null;
        }
        ParameterRowHostAccess.ParameterSourceFacts facts = host.readParameterSource(paramSource);
        // The order of these fields is part of the key format. Reordering or inserting one changes
        // every cache key. A null GUID contributes 0.
        long hash = mix(signature[0], Objects.hashCode(facts.guid()));
        hash = mixHashCode(hash, facts.id());
        hash = mixHashCode(hash, facts.name());
        hash = mix(hash, facts.minBits());
        hash = mix(hash, facts.maxBits());
        hash = mix(hash, facts.defaultBits());
        hash = mixFlag(hash, facts.repeat());
        hash = mixFlag(hash, facts.combined());
        hash = mixFlag(hash, facts.morphTarget());
        hash = mixHashCode(hash, facts.paramType());
        hash = mix(hash, facts.visibilityColorArgb());
        signature[0] = hash;
        return facts.guid();
    }

    /**
     * Fills the per-GUID keyform signature map for a model from the keyform
     * grid bindings and morph-target sets of its controllable objects.
     */
    void hashKeyforms(Object model, HashMap<Object, long[]> signatures) throws Throwable {
        // Existing buckets are folded into, not replaced. Callers reset them with clearSignatures
        // before re-hashing a model.
        List<?> objects = host.modelObjects(model);
        if (objects == null) {
            return;
        }
        int count = objects.size();
        // index counts every model object, including non-controllable ones, so adding or removing
        // any earlier object changes the signatures of all later ones.
        for (int index = 0; index < count; index++) {
            Object candidate = objects.get(index);
            if (!host.isControllable(candidate)) {
                continue;
            }
            Object source = host.controllableSource(candidate);
            if (source == null) {
                continue;
            }
            // Grid bindings also mix in the key count and morph targets do not. That keeps
            // extended grid and extended morph hashes apart even though they share a salt.
            accumulateGrid(signatures, host.keyformGrid(source), index, KEYFORM_PRIMARY_SALT);
            accumulateGrid(signatures, host.extendedKeyformGrid(source), index, KEYFORM_EXTENDED_SALT);
            accumulateMorphs(signatures, host.morphTargetSet(source), index, KEYFORM_MORPH_SALT);
            accumulateMorphs(signatures, host.extendedMorphTargetSet(source), index, KEYFORM_EXTENDED_SALT);
        }
    }

    /**
     * Returns the accumulated keyform signature for {@code guid} from
     * {@code signatures}, or {@link #NO_KEYFORM_SIGNATURE} when the GUID is
     * {@code null} or has no bucket.
     */
    static long keyformSignature(HashMap<Object, long[]> signatures, Object guid) {
        if (guid == null) {
            return NO_KEYFORM_SIGNATURE;
        }
        long[] bucket = signatures.get(guid);
        // A bucket reset by clearSignatures reads as 0, the same as an absent GUID.
        return bucket == null ? NO_KEYFORM_SIGNATURE : bucket[0];
    }

    /**
     * Resets every accumulated keyform signature to the "no keyform" sentinel
     * while keeping the bucket arrays allocated.
     */
    static void clearSignatures(HashMap<Object, long[]> signatures) {
        // Keys are kept, so GUIDs no longer in the model stay mapped to the zero sentinel.
        for (long[] bucket : signatures.values()) {
            bucket[0] = NO_KEYFORM_SIGNATURE;
        }
    }

    /**
     * Absorbs one keyform grid's bindings into the per-GUID keyform
     * signatures: each binding contributes the owning object's index, its key
     * count and all of its key values to the bucket of its GUID.
     */
    private void accumulateGrid(HashMap<Object, long[]> signatures, Object grid, int objectIndex, long salt) throws Throwable {
        if (grid == null) {
            return;
        }
        List<?> bindings = host.keyformBindings(grid);
        if (bindings == null) {
            return;
        }
        int size = bindings.size();
        for (int index = 0; index < size; index++) {
            Object binding = bindings.get(index);
            if (binding == null) {
                continue;
            }
            Object guid = host.bindingGuid(binding);
            List<?> keys = host.bindingKeys(binding);
            if (guid == null || keys == null) {
                continue;
            }
            int keyCount = keys.size();
            // The object index keeps bindings with the same GUID on different objects from folding
            // in the same value.
            long hash = mix(salt, objectIndex);
            hash = mix(hash, keyCount);
            for (int key = 0; key < keyCount; key++) {
                hash = mix(hash, keyBits(keys.get(key)));
            }
            recordSignature(signatures, guid, hash);
        }
    }

    /**
     * Absorbs one morph set's targets into the per-GUID keyform signatures:
     * each target contributes the owning object's index and its key value to
     * the bucket of its GUID.
     */
    private void accumulateMorphs(HashMap<Object, long[]> signatures, Object morphSet, int objectIndex, long salt) throws Throwable {
        if (morphSet == null) {
            return;
        }
        List<?> targets = host.morphTargets(morphSet);
        if (targets == null) {
            return;
        }
        int size = targets.size();
        for (int index = 0; index < size; index++) {
            Object target = targets.get(index);
            if (target == null) {
                continue;
            }
            Object guid = host.morphTargetGuid(target);
            if (guid == null) {
                continue;
            }
            Float keyValue = host.morphTargetKeyValue(target);
            // A null key value hashes the same as a value whose raw bits are zero, +0.0f. The int
            // is sign-extended, so negative floats set the high 32 bits.
            long keyBits = keyValue == null ? ABSENT_KEY_BITS : Float.floatToRawIntBits(keyValue);
            long hash = mix(mix(salt, objectIndex), keyBits);
            recordSignature(signatures, guid, hash);
        }
    }

    /**
     * Folds a binding/target hash into the bucket for {@code guid}, lazily
     * creating the bucket on first encounter. A bucket still holding zero is
     * seeded with {@link #SPLITMIX_GAMMA} before mixing.
     */
    private static void recordSignature(HashMap<Object, long[]> signatures, Object guid, long hash) {
        long[] bucket = signatures.get(guid);
        if (bucket == null) {
            bucket = new long[1];
            signatures.put(guid, bucket);
        }
        long previous = bucket[0];
        // Zero marks an empty bucket, whether new or reset by clearSignatures, so both start from
        // the same gamma seed. Each fold depends on the previous value, so the result depends on
        // the order objects and bindings are visited.
        bucket[0] = mix(previous == 0L ? SPLITMIX_GAMMA : previous, hash);
    }

    /**
     * Returns the raw IEEE-754 bit pattern of a keyform key, or
     * {@link #ABSENT_KEY_BITS} when the entry is not a {@link Float}.
     */
    private static long keyBits(Object key) {
        // Raw bits keep NaN payloads and the sign of zero, so -0.0f and 0.0f hash differently. Any
        // non-Float entry and +0.0f both contribute zero.
        if (key instanceof Float value) {
            return Float.floatToRawIntBits(value);
        }
        return ABSENT_KEY_BITS;
    }
}
