/*
 * Serves three MCP tools that read and change the visible and locked flags, plus culling for
 * ArtMeshes, of one ArtMesh, warp deformer or rotation deformer. read checks a stored snapshot
 * against the native object before and after reading the flags, then stores a new
 * "<kind>_properties" snapshot holding the parent_space row and a source_properties row; write
 * accepts only those, so read comes first. write checks up to 8 distinct targets against live
 * state, reserves its operationId in the operations map, applies every patch in one SDK
 * transaction that re-verifies before and after, then stores the output for retries and result.
 * Each check re-fetches the context.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class McpSourcePropertiesDomain {
    /**
     * Tool names; each is passed to the schema builder and registered in tools.
     */
    static final String READ="calnolix.authoring.properties.read",WRITE="calnolix.authoring.properties.write",RESULT="calnolix.authoring.properties.result";
    /**
     * context is a supplier rather than a value, so each verification step fetches the current
     * binding and model and can detect a change made between steps.
     */
    private final CubismFacade cubism;private final McpExecutionBridge execution;private final McpAuthoringSnapshotStore snapshots;private final Supplier<McpStoredAuthoringDomain.Context> context;
    /**
     * Holds write outcomes keyed by session and operationId, and every access holds this map's
     * lock. write refuses new keys once 256 are stored; dropSession removes an ended session's.
     */
    private final Map<Key,Operation> operations=new HashMap<>();

    /**
     * Every dependency is required; a null argument fails construction with NullPointerException.
     */
    McpSourcePropertiesDomain(CubismFacade cubism,McpExecutionBridge execution,McpAuthoringSnapshotStore snapshots,Supplier<McpStoredAuthoringDomain.Context> context){this.cubism=Objects.requireNonNull(cubism);this.execution=Objects.requireNonNull(execution);this.snapshots=Objects.requireNonNull(snapshots);this.context=Objects.requireNonNull(context);}

    /**
     * read and write run with UI_THREAD affinity, as both touch the model, while result runs
     * DIRECT because it only consults the operations map under its lock. Only write carries
     * version support, listing the reviewed versions from 5.0.00 onward in sorted order for its
     * single source_properties_batch operation.
     */
    McpToolCatalog tools(){var versions=ReviewedVersions.since("5.0.00").stream().sorted().toList();return McpToolCatalog.of(List.of(
        McpRegisteredTool.typed(McpSourcePropertiesSchemas.definition(READ),McpOperationEffect.READ,McpExecutionAffinity.UI_THREAD,false,execution,this::read),
        McpRegisteredTool.typed(McpSourcePropertiesSchemas.definition(WRITE),McpOperationEffect.TRANSACTION_CONTROL,McpExecutionAffinity.UI_THREAD,false,McpVersionSupport.exact("cubism.editor-model.objects.write",versions,List.of(McpVersionSupport.OperationSupport.available("source_properties_batch",McpOperationEffect.TRANSACTION_CONTROL,false,McpVersionSupport.UndoVerification.RUNTIME_VERIFIED,versions,"Source visibility/lock for ArtMesh/Warp/Rotation and ArtMesh culling only. Full stored-state CAS, explicit properties and own SDK transaction; exact native authoring/Undo admission remains authoritative."))),execution,this::write),
        McpRegisteredTool.typed(McpSourcePropertiesSchemas.definition(RESULT),McpOperationEffect.READ,McpExecutionAffinity.DIRECT,false,execution,this::result)));}

    // Re-issues a stored snapshot with the object's current source properties appended as a row.
    private Map<String,Object> read(Map<String,Object> a){try{fields(a,"documentId","modelId","kind","objectId","authoringSnapshotId");var b=context.get();scope(a,b);var kind=kind(a.get("kind"));var id=McpDomainSupport.text(a.get("objectId"),4096);var e=snapshots.get(McpDomainSupport.text(a.get("authoringSnapshotId"),128),McpRequestRegistry.currentSessionId());if(!e.kind().equals(kind)||!e.objectId().equals(id)||!e.binding().equals(b.binding()))throw new Stale();verifyNative(b,e);var state=properties(b.model(),kind,id);verifyNative(b,e);if(!state.equals(properties(b.model(),kind,id))||!b.binding().equals(context.get().binding()))throw new Stale();var row=new LinkedHashMap<String,Object>(state);row.put("kind","source_properties");var rows=new ArrayList<Map<String,Object>>();rows.add(e.rows().stream().filter(r->"parent_space".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new));rows.add(row);int bytes=e.encodedBytes()+Json.stringify(row).getBytes(StandardCharsets.UTF_8).length;if(bytes>4194304)throw new Budget();var snapshot=snapshots.put(McpRequestRegistry.currentSessionId(),b.binding(),kind+"_properties",id,e.sourceGuid(),e.nativeSnapshot(),rows,bytes,e.snapshotId());return McpWriteResults.envelope(Map.of("ok",true,"kind",kind,"objectId",id,"sourceGuid",snapshot.sourceGuid(),"snapshotId",snapshot.snapshotId(),"state",snapshot.binding(),"scope","source_object","properties",state));}catch(RuntimeException e){return McpWriteResults.envelope(Map.of("ok",false,"error",code(e)));}}

    // Applies all property patches in one transaction; outcomes are kept per session and operationId so retries are idempotent.
    private Map<String,Object> write(Map<String,Object> a){String id="";Key key=null;boolean reserved=false;try{fields(a,"documentId","modelId","operationId","targets");id=McpDomainSupport.text(a.get("operationId"),128);key=new Key(McpRequestRegistry.currentSessionId(),id);var hash=McpWriteResults.digest(a);synchronized(operations){var old=operations.get(key);if(old!=null)return McpWriteResults.envelope(old.fingerprint.equals(hash)?old.output:McpWriteResults.out(id,"NOT_APPLIED","OPERATION_ID_CONFLICT",null,null,null,null,false));}var b=context.get();scope(a,b);if(McpDomainSupport.bytes(a)>131072)throw new Budget();var plans=new ArrayList<Plan>();var seen=new HashSet<String>();for(var item:list(a.get("targets"),8)){var t=fields(item,"kind","objectId","snapshotId","properties");var kind=kind(t.get("kind"));var object=McpDomainSupport.text(t.get("objectId"),4096);if(!seen.add((kind.equals("art_mesh")?"mesh:":"deformer:")+object))throw new IllegalArgumentException();var e=snapshots.get(McpDomainSupport.text(t.get("snapshotId"),128),key.session);if(!e.kind().equals(kind+"_properties")||!e.objectId().equals(object)||!e.binding().equals(b.binding()))throw new Stale();var before=new LinkedHashMap<String,Object>(e.rows().stream().filter(r->"source_properties".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new));before.remove("kind");var patch=patch(t.get("properties"),kind);var after=new LinkedHashMap<String,Object>(before);after.putAll(patch);plans.add(new Plan(kind,e,Map.copyOf(before),Map.copyOf(after)));}verify(b,plans,false,true);var service=cubism.authoringTransactions();synchronized(operations){if(operations.size()>=256)return McpWriteResults.envelope(McpWriteResults.out(id,"NOT_APPLIED","RESULT_STORE_FULL",null,null,null,null,false));operations.put(key,new Operation(hash,McpWriteResults.out(id,"RUNNING","RUNNING",null,null,null,null,false)));reserved=true;}var beforeHash=McpWriteResults.digest(summary(plans,false));var afterHash=McpWriteResults.digest(summary(plans,true));AuthoringTransactionResult<Boolean> result=service.execute(AuthoringTransactionOptions.of("MCP source properties"),()->{verify(b,plans,false,true);for(var p:plans)apply(b.model(),p);verify(b,plans,true,false);return true;});String outcome=switch(result.outcome()){case COMMITTED->"APPLIED";case NO_CHANGE->"NO_CHANGE";case ROLLED_BACK->"ROLLED_BACK";case RECOVERY_FAILED->"OUTCOME_UNKNOWN";default->"NOT_APPLIED";};boolean verified=false;if(result.successful())try{verify(b,plans,true,false);verified=true;}catch(RuntimeException e){outcome="APPLIED_WITH_READBACK_WARNING";}Map<String,Object> output=McpWriteResults.out(id,outcome,result.outcome().name(),result.receipt().map(McpWriteResults::receipt).orElse(null),result.diagnosticId().orElse(null),beforeHash,afterHash,verified);finish(key,output);return McpWriteResults.envelope(output);}catch(RuntimeException e){var output=McpWriteResults.out(id,reserved?"OUTCOME_UNKNOWN":"NOT_APPLIED",reserved?"HOST_OUTCOME_UNKNOWN":code(e),null,null,null,null,false);if(reserved)finish(key,output);return McpWriteResults.envelope(output);}}

    /**
     * Looks up only the current session's key, so an operationId used in another session reports
     * NOT_FOUND. Between reservation and finish the stored RUNNING placeholder is returned; an id
     * write never reserved, such as one rejected in preflight or with RESULT_STORE_FULL, yields
     * OUTCOME_UNKNOWN with NOT_FOUND.
     */
    private Map<String,Object> result(Map<String,Object> a){fields(a,"operationId");var id=McpDomainSupport.text(a.get("operationId"),128);synchronized(operations){var op=operations.get(new Key(McpRequestRegistry.currentSessionId(),id));return McpWriteResults.envelope(op==null?McpWriteResults.out(id,"OUTCOME_UNKNOWN","NOT_FOUND",null,null,null,null,false):op.output);}}
    /**
     * Keeps the original fingerprint so a retry with identical arguments receives this final
     * output. Callers only finish keys they reserved; a key dropSession removed meanwhile stays gone.
     */
    private void finish(Key k,Map<String,Object> o){synchronized(operations){operations.computeIfPresent(k,(x,old)->new Operation(old.fingerprint,o));}}
    /**
     * The 256-entry limit is shared by all sessions, so removing an ended session's outcomes frees
     * capacity for the others.
     */
    void dropSession(String session){synchronized(operations){operations.keySet().removeIf(k->k.session.equals(session));}}
    /**
     * historical=true demands the exact binding captured at the start of write and is used in
     * preflight and as the first step inside the transaction; historical=false only requires
     * sameScope and is used for the readbacks after applying. after selects which map each target
     * must equal: before for preflight, after for readback. The closing binding check catches a
     * context change made while the targets were being compared.
     */
    private void verify(McpStoredAuthoringDomain.Context initial,List<Plan> plans,boolean after,boolean historical){var c=context.get();if(historical?!initial.binding().equals(c.binding()):!McpDomainSupport.sameScope(initial.binding(),c.binding()))throw new Stale();for(var p:plans){verifyNative(c,p.snapshot);if(!(after?p.after:p.before).equals(properties(c.model(),p.kind,p.snapshot.objectId())))throw new Stale();}if(!c.binding().equals(context.get().binding()))throw new Stale();}
    /**
     * Stripping the _properties suffix lets the same check serve the plain entries passed to read
     * and the _properties entries read stores. The native authoring snapshot must equal the stored
     * one, and the parent part and deformer ids must equal the parent_space row; an absent parent
     * is null, so Objects.equals also matches a row that lacks the key. A deformer whose class
     * does not fit the kind, or an entry without a parent_space row, raises Stale.
     */
    private void verifyNative(McpStoredAuthoringDomain.Context c,McpAuthoringSnapshotStore.Entry e){var kind=e.kind().replace("_properties","");var id=e.objectId();Object actual;String part;String deformer;if(kind.equals("art_mesh")){var handle=c.model().drawables().find(new ArtMeshId(id));actual=handle.authoringSnapshot();part=handle.parentPartId().map(PartId::value).orElse(null);deformer=handle.parentDeformerId().map(DeformerId::value).orElse(null);}else{Deformer handle=c.model().deformers().find(new DeformerId(id));if(kind.equals("warp_deformer")&&handle instanceof WarpDeformer warp)actual=warp.authoringSnapshot();else if(kind.equals("rotation_deformer")&&handle instanceof RotationDeformer rotation)actual=rotation.authoringSnapshot();else throw new Stale();part=handle.parentPartId().map(PartId::value).orElse(null);deformer=handle.parentDeformerId().map(DeformerId::value).orElse(null);}if(!e.nativeSnapshot().equals(actual))throw new Stale();var parent=e.rows().stream().filter(r->"parent_space".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new);if(!Objects.equals(part,parent.get("parentPartId"))||!Objects.equals(deformer,parent.get("parentDeformerId")))throw new Stale();if(!c.binding().equals(context.get().binding()))throw new Stale();}
    /**
     * Returns three flags for an ArtMesh and two for a deformer. It is compared with
     * LinkedHashMaps built from stored rows; Map equality ignores order, so only keys and values
     * matter.
     */
    private static Map<String,Object> properties(CubismModel model,String kind,String id){if(kind.equals("art_mesh")){var d=model.drawables().find(new ArtMeshId(id));return Map.of("visible",d.visible(),"locked",d.locked(),"culling",d.culling());}var deformer=model.deformers().find(new DeformerId(id));if(kind.equals("warp_deformer")?!(deformer instanceof WarpDeformer):!(deformer instanceof RotationDeformer))throw new Stale();return Map.of("visible",deformer.visible(),"locked",deformer.locked());}
    /**
     * Calls a setter only for flags whose value differs between before and after, so a patch that
     * repeats the current value leaves that flag untouched. Every changed key comes from patch,
     * which admits only Boolean values, so the casts hold.
     */
    private static void apply(CubismModel model,Plan p){if(p.kind.equals("art_mesh")){var d=model.drawables().find(new ArtMeshId(p.snapshot.objectId()));if(changed(p,"visible"))d.setVisible((Boolean)p.after.get("visible"));if(changed(p,"culling"))d.setCulling((Boolean)p.after.get("culling"));if(changed(p,"locked"))d.setLocked((Boolean)p.after.get("locked"));}else{var d=model.deformers().find(new DeformerId(p.snapshot.objectId()));if(changed(p,"visible"))d.setVisible((Boolean)p.after.get("visible"));if(changed(p,"locked"))d.setLocked((Boolean)p.after.get("locked"));}}
    /**
     * Example: before visible=true, locked=false, patch locked=true; only locked differs, so only
     * setLocked runs.
     */
    private static boolean changed(Plan p,String k){return !Objects.equals(p.before.get(k),p.after.get(k));}
    /**
     * Per-target records of kind, object id, source GUID and either the before or after flags;
     * write digests each list into the beforeHash and afterHash of its output.
     */
    private static List<Map<String,Object>> summary(List<Plan> plans,boolean after){return plans.stream().map(p->Map.of("kind",p.kind,"objectId",p.snapshot.objectId(),"sourceGuid",p.snapshot.sourceGuid(),"properties",after?p.after:p.before)).toList();}
    /**
     * Accepts a non-empty map in which every key is allowed for the kind and every value is a
     * Boolean. Culling is allowed only for art_mesh, so {culling:true} on a warp_deformer is
     * rejected as INVALID_ARGUMENT. Keys the patch omits keep their stored values in write's after
     * map.
     */
    private static Map<String,Object> patch(Object raw,String kind){if(!(raw instanceof Map<?,?> m)||m.isEmpty())throw new IllegalArgumentException();var out=new LinkedHashMap<String,Object>();for(var e:m.entrySet()){var k=(String)e.getKey();if((kind.equals("art_mesh")?Set.of("visible","locked","culling"):Set.of("visible","locked")).contains(k)&&e.getValue() instanceof Boolean)out.put(k,e.getValue());else throw new IllegalArgumentException();}return out;}
    /**
     * A documentId or modelId that differs from the live binding reports STALE_STATE rather than
     * invalid input.
     */
    private static void scope(Map<String,Object> a,McpStoredAuthoringDomain.Context b){if(!McpDomainSupport.text(a.get("documentId"),4096).equals(b.binding().get("documentId"))||!McpDomainSupport.text(a.get("modelId"),4096).equals(b.binding().get("modelId"))){throw new Stale();}}
    /**
     * fields requires the exact key set, so a missing or extra key is INVALID_ARGUMENT; list
     * accepts 1 to max entries, 8 for write targets. code tests subclasses before their parents:
     * Budget extends IllegalArgumentException, so it is checked first to yield BUDGET_EXCEEDED
     * instead of INVALID_ARGUMENT. Exceptions matching no branch become READ_OR_PREFLIGHT_FAILED.
     */
    private static String kind(Object raw){var kind=McpDomainSupport.text(raw,32);if(!Set.of("art_mesh","warp_deformer","rotation_deformer").contains(kind))throw new IllegalArgumentException();return kind;}private static List<?> list(Object raw,int max){if(!(raw instanceof List<?> l)||l.isEmpty()||l.size()>max)throw new IllegalArgumentException();return l;}private static Map<String,Object> fields(Object raw,String... keys){if(!(raw instanceof Map<?,?> m)||!m.keySet().equals(Set.of(keys)))throw new IllegalArgumentException();var out=new LinkedHashMap<String,Object>();m.forEach((k,v)->out.put((String)k,v));return out;}private static String code(RuntimeException e){if(e instanceof Stale||e instanceof McpStoredAuthoringDomain.Stale)return"STALE_STATE";if(e instanceof McpStoredAuthoringDomain.NoModel)return"NO_ACTIVE_MODEL";if(e instanceof NoSuchElementException)return"NOT_FOUND";if(e instanceof Budget)return"BUDGET_EXCEEDED";if(e instanceof SecurityException||e instanceof CubismPermissionException)return"PERMISSION_DENIED";if(e instanceof UnsupportedOperationException)return"UNAVAILABLE";if(e instanceof IllegalArgumentException)return"INVALID_ARGUMENT";return"READ_OR_PREFLIGHT_FAILED";}
    /**
     * Stale and Budget carry no message and exist only so code can tell them apart. Key scopes an
     * operationId to one session, and Operation pairs the argument digest with the stored output
     * so a retry can be matched against it.
     */
    private static final class Stale extends IllegalStateException{}private static final class Budget extends IllegalArgumentException{}private record Plan(String kind,McpAuthoringSnapshotStore.Entry snapshot,Map<String,Object> before,Map<String,Object> after){}private record Key(String session,String id){}private record Operation(String fingerprint,Map<String,Object> output){}
}
