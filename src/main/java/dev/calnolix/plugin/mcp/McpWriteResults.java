/*
 * Shapes tool results. out builds a write-outcome map, and receipt and history turn a transaction
 * receipt into plain maps. envelope and toolResult wrap a payload as both a text copy and
 * structured content, digest hashes a value with its map keys sorted, and schema describes the map
 * that out returns. out derives its ok flag from the outcome rather than taking it as an argument.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionReceipt;
import dev.calnolix.sdk.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class McpWriteResults {
    static Map<String, Object> out(
            String id,
            String outcome,
            String code,
            Map<String, Object> receipt,
            String diagnostic,
            String before,
            String after,
            boolean verified) {
        var map = new LinkedHashMap<String, Object>();
        // Only APPLIED, NO_CHANGE and APPLIED_WITH_READBACK_WARNING count as success, e.g.
        // ROLLED_BACK yields ok=false.
        map.put("ok", Set.of("APPLIED","NO_CHANGE","APPLIED_WITH_READBACK_WARNING").contains(outcome));
        map.put("operationId", id); map.put("outcome", outcome); map.put("code", code); map.put("receipt", receipt);
        map.put("diagnosticId", diagnostic); map.put("beforeHash", before); map.put("expectedAfterHash", after);
        map.put("readbackVerified", verified);
        return Collections.unmodifiableMap(map);
    }

    static Map<String, Object> receipt(AuthoringTransactionReceipt r) {
        var m = new LinkedHashMap<String, Object>();
        // A missing history entry id is stored as null, which the schema's string-or-null type for
        // historyEntryId permits.
        m.put("transactionId", r.transactionId()); m.put("historyEntryId", r.historyEntryId().orElse(null));
        m.put("label", r.label()); m.put("historyBefore", history(r.historyBefore())); m.put("historyAfter", history(r.historyAfter()));
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Object> history(HistorySnapshot h) {
        // Map.of rejects null values, so all four history values must be present.
        return Map.of("generation",h.generation(),"revision",h.revision(),"documentBindingId",h.documentBindingId(),"managerBindingId",h.managerBindingId());
    }

    /**
     * isError is the negation of value's ok, so any map without ok=true is flagged as an error.
     * The text copy and the structured copy both come from the same encodable value.
     */
    static Map<String, Object> envelope(Map<String, Object> value) {
        var safe = McpJsonSupport.encodable(value);
        return Map.of("content", List.of(Map.of("type","text","text",Json.stringify(safe))),
                "structuredContent", safe, "isError", !Boolean.TRUE.equals(value.get("ok")));
    }

    /**
     * Like envelope, except that the caller sets isError and the result keeps key order.
     */
    static Map<String, Object> toolResult(Map<String, Object> output, boolean error) {
        var safe = McpJsonSupport.encodable(output);
        return McpSchemas.linked(
                McpSchemas.entry("content", List.of(McpSchemas.linked(
                        McpSchemas.entry("type", "text"),
                        McpSchemas.entry("text", Json.stringify(safe))))),
                McpSchemas.entry("structuredContent", safe),
                McpSchemas.entry("isError", error));
    }

    /**
     * Recursively replaces maps with TreeMaps so keys sort. A non-String key fails the cast, and a
     * null key fails in the TreeMap.
     */
    private static Object canonical(Object v) {
        if (v instanceof Map<?, ?> m) { var sorted = new TreeMap<String, Object>(); m.forEach((k, x) -> sorted.put((String)k, canonical(x))); return sorted; }
        if (v instanceof List<?> l) return l.stream().map(McpWriteResults::canonical).toList();
        return v;
    }

    /**
     * Hex SHA-256 of the JSON for {value: canonical(value)}. Equal content hashes equally whatever
     * the map insertion order, while list order still changes the hash.
     */
    static String digest(Object value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Json.stringify(Map.of("value", canonical(value))).getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * receipt may be the receipt object or null; diagnosticId and both hashes are string-or-null,
     * matching out's nullable arguments.
     */
    static Map<String, Object> schema() {
        var history = McpSchemas.object(Map.of("generation",Map.of("type","integer"),"revision",Map.of("type","integer"),
                "documentBindingId",Map.of("type","string"),"managerBindingId",Map.of("type","string")));
        var receipt = McpSchemas.object(Map.of("transactionId",id(),"historyEntryId",nullable(),"label",id(),
                "historyBefore",history,"historyAfter",history));
        var fields = new LinkedHashMap<String, Object>();
        fields.put("ok", Map.of("type", "boolean")); fields.put("operationId", Map.of("type","string","maxLength",128));
        fields.put("outcome", Map.of("enum",List.of("RUNNING","APPLIED","NO_CHANGE","NOT_APPLIED","ROLLED_BACK","OUTCOME_UNKNOWN","APPLIED_WITH_READBACK_WARNING")));
        fields.put("code", id()); fields.put("receipt", Map.of("oneOf",List.of(receipt,Map.of("type","null"))));
        fields.put("diagnosticId",nullable()); fields.put("beforeHash",nullable()); fields.put("expectedAfterHash",nullable()); fields.put("readbackVerified",Map.of("type","boolean"));
        return McpSchemas.object(fields);
    }
    /**
     * id requires 1 to 4096 characters; nullable accepts any string or null.
     */
    private static Map<String,Object>id(){return Map.of("type","string","minLength",1,"maxLength",4096);} private static Map<String,Object>nullable(){return Map.of("type",List.of("string","null"));}
}
