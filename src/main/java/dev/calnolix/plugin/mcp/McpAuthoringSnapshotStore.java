/*
 * Keeps recent authoring snapshots in memory under random UUID ids, each with its projected rows
 * and scoped to the session that stored it. Entries expire five minutes after creation, and the
 * store holds at most 16 entries and 16 MiB of caller-reported encoded size, evicting the oldest
 * insertion first. put and get prune expired entries before doing anything else, and every
 * non-private method is synchronized, so the map and byte counter change under one lock.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshEvaluationSnapshot;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

final class McpAuthoringSnapshotStore {
    static final long TTL_NANOS=Duration.ofMinutes(5).toNanos(); static final int MAX_ENTRIES=16;
    static final int MAX_ENTRY_BYTES=4*1024*1024; static final int MAX_TOTAL_BYTES=16*1024*1024;
    /**
     * Insertion order of entries doubles as eviction order; bytes is the running sum of
     * encodedBytes and must drop on every removal.
     */
    private final LongSupplier clock; private final LinkedHashMap<String,Entry>entries=new LinkedHashMap<>(); private int bytes;
    McpAuthoringSnapshotStore(){this(System::nanoTime);} McpAuthoringSnapshotStore(LongSupplier clock){this.clock=Objects.requireNonNull(clock);}
    synchronized Entry put(String session,Map<String,Object>binding,String kind,String id,String sourceGuid,Object native_,List<Map<String,Object>>rows,int encodedBytes){return put(session,binding,kind,id,sourceGuid,native_,rows,encodedBytes,null);}
    /**
     * Type and size checks run before any state changes. Touching moves an existing snapshot to
     * the newest end so the eviction loop spares it; its creation time is unchanged, so it still
     * expires on schedule, and get throws if it is unknown or another session's. The loop always
     * stops: with each entry at most 4 MiB, a lone survivor plus the new one total at most 8 MiB.
     * Rows are copied recursively before storing.
     */
    synchronized Entry put(String session,Map<String,Object>binding,String kind,String id,String sourceGuid,Object native_,List<Map<String,Object>>rows,int encodedBytes,String touchSnapshotId){if(!(native_ instanceof ArtMeshAuthoringSnapshot||native_ instanceof WarpAuthoringSnapshot||native_ instanceof RotationAuthoringSnapshot||native_ instanceof ArtMeshEvaluationSnapshot))throw new IllegalArgumentException("Unsupported native authoring snapshot type");if(encodedBytes<0||encodedBytes>MAX_ENTRY_BYTES)throw new IllegalArgumentException("Snapshot byte budget exceeded");prune();if(touchSnapshotId!=null){var prior=get(touchSnapshotId,session);entries.remove(touchSnapshotId);entries.put(touchSnapshotId,prior);}while(entries.size()>=MAX_ENTRIES||bytes+encodedBytes>MAX_TOTAL_BYTES)removeOldest();Entry e=new Entry(UUID.randomUUID().toString(),session,Map.copyOf(binding),kind,id,sourceGuid,native_,rows.stream().map(McpAuthoringSnapshotStore::immutableRow).toList(),encodedBytes,clock.getAsLong());entries.put(e.snapshotId(),e);bytes+=encodedBytes;return e;}
    /**
     * Unknown, expired and other-session ids raise the same exception, so callers cannot tell them
     * apart.
     */
    synchronized Entry get(String id,String session){prune();var e=entries.get(id);if(e==null||!e.session().equals(session))throw new NoSuchElementException("Unknown or expired snapshot");return e;}
    /**
     * Removes by id alone, with no session check, and ignores unknown ids.
     */
    synchronized void invalidate(String id){var e=entries.remove(id);if(e!=null)bytes-=e.encodedBytes();}
    /**
     * Subtracting before comparing stays correct if nanoTime wraps; an entry exactly TTL_NANOS old
     * counts as expired.
     */
    private void prune(){long now=clock.getAsLong();for(Iterator<Entry> it=entries.values().iterator();it.hasNext();){var e=it.next();if(now-e.createdNanos()>=TTL_NANOS){it.remove();bytes-=e.encodedBytes();}}}
    /**
     * Requires a non-empty map; put's loop guarantees this because an empty store meets neither
     * loop condition.
     */
    private void removeOldest(){var it=entries.values().iterator();var e=it.next();it.remove();bytes-=e.encodedBytes();}
    /**
     * Accepts only String keys and values that are maps, lists, strings, numbers, booleans or
     * null; nested maps and lists are rebuilt recursively as unmodifiable copies.
     */
    private static Map<String,Object>immutableRow(Map<?,?>row){var out=new java.util.LinkedHashMap<String,Object>();for(var e:row.entrySet()){if(!(e.getKey()instanceof String k))throw new IllegalArgumentException("Non-string snapshot field");out.put(k,immutableValue(e.getValue()));}return Collections.unmodifiableMap(out);}private static Object immutableValue(Object v){if(v instanceof Map<?,?>m)return immutableRow(m);if(v instanceof List<?>i)return i.stream().map(McpAuthoringSnapshotStore::immutableValue).toList();if(v!=null&&!(v instanceof String)&&!(v instanceof Number)&&!(v instanceof Boolean))throw new IllegalArgumentException("Unsupported snapshot field type");return v;}
    /**
     * The compact constructor rejects a null session or native snapshot; other components are not
     * checked here.
     */
    record Entry(String snapshotId,String session,Map<String,Object>binding,String kind,String objectId,String sourceGuid,Object nativeSnapshot,List<Map<String,Object>>rows,int encodedBytes,long createdNanos){Entry{Objects.requireNonNull(session);Objects.requireNonNull(nativeSnapshot);}}
}
