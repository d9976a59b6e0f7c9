/*
 * Runs the save-as and open editor file commands as jobs keyed by session and operationId, and
 * serves their stored results. admit creates a job or replays an existing one under the jobs lock.
 * run moves a job from QUEUED through RUNNING to a final outcome, and output renders it. result
 * reads the same map without running anything. A job dispatches at most once, because run only
 * proceeds from QUEUED, so identical repeats get the retained outcome. Jobs leave the map only
 * through dropSession.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.command.EditorCommandResult;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.command.EditorFileCommand;
import dev.calnolix.sdk.cubism.command.EditorFileCommandRequest;
import dev.calnolix.sdk.cubism.command.EditorOverwritePolicy;
import dev.calnolix.sdk.ui.UserFileMode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

/** Grant-bound file dispatch (save-as, open) with operation-bounded jobs and distinct file outcomes. */
final class McpDocumentFileDomain {
    static final String SAVE_AS = "calnolix.documents.save_as";
    static final String OPEN = "calnolix.documents.open";
    static final String RESULT = "calnolix.documents.file_result";
    /**
     * Only dropSession removes jobs from the map. After 128 admissions in open sessions, every new
     * operationId gets RESULT_STORE_FULL.
     */
    static final int MAX_OPERATIONS = 128;

    private final EditorCommandService commands;
    private final McpFileGrantDomain grants;
    private final McpExecutionBridge execution;
    /**
     * Supplies the current stored-authoring state. Save compares it with expectedState twice
     * before dispatch, and both commands read it back after the native call.
     */
    private final Supplier<Map<String, Object>> state;
    /**
     * May be null when the four-argument constructor is used; open then finishes
     * NOT_APPLIED/UNAVAILABLE instead of failing.
     */
    private final McpDocumentLifecycleDomain documents;
    /**
     * Its own monitor also guards the mutable fields of every Job.
     */
    private final Map<Key, Job> jobs = new HashMap<>();

    McpDocumentFileDomain(EditorCommandService commands, McpFileGrantDomain grants,
                          McpExecutionBridge execution, Supplier<Map<String, Object>> state) {
        this(commands, grants, execution, state, null);
    }

    McpDocumentFileDomain(EditorCommandService commands, McpFileGrantDomain grants,
                          McpExecutionBridge execution, Supplier<Map<String, Object>> state,
                          McpDocumentLifecycleDomain documents) {
        this.commands = Objects.requireNonNull(commands);
        this.grants = Objects.requireNonNull(grants);
        this.execution = Objects.requireNonNull(execution);
        this.state = Objects.requireNonNull(state);
        this.documents = documents;
    }

    /**
     * Each command tool gets two handlers. The raw handler calls run in the calling thread. The
     * public handler claims the job and moves onto the UI thread through execution.ui. The result
     * tool is READ with DIRECT affinity.
     */
    McpToolCatalog tools() {
        McpRegisteredTool save = McpRegisteredTool.typed(McpDocumentFileSchemas.definition(SAVE_AS),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT, McpExecutionAffinity.UI_THREAD,
                false, execution, this::rawSave).withPublicHandler(this::save);
        McpRegisteredTool result = McpRegisteredTool.typed(McpDocumentFileSchemas.definition(RESULT),
                McpOperationEffect.READ, McpExecutionAffinity.DIRECT,
                false, execution, this::result);
        // Open's version support is pinned to an exact version list, and its public handler reuses
        // save with the OPEN command.
        McpRegisteredTool open = McpRegisteredTool.typed(McpDocumentFileSchemas.definition(OPEN),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT, McpExecutionAffinity.UI_THREAD, false,
                McpVersionSupport.exact("cubism.editor-ui.top-menu", List.of("5.3.03"),
                        List.of(McpVersionSupport.OperationSupport.available("authorized_cmo3_open",
                                McpOperationEffect.EXTERNAL_SIDE_EFFECT, false,
                                McpVersionSupport.UndoVerification.NOT_APPLICABLE, List.of("5.3.03"),
                                "Typed READ grant dispatch; no close/reopen, fresh document, or file-content identity proof."))),
                execution, args -> rawOpen(args)).withPublicHandler(args -> save(args, EditorFileCommand.OPEN));
        return McpToolCatalog.of(List.of(save, open, result));
    }

    /**
     * This path never sets claimed. A replayed raw call still returns the stored outcome without a
     * second dispatch, because run refuses any job that has left QUEUED.
     */
    private Map<String, Object> rawSave(Map<String, Object> args) {
        Job job = admit(args, EditorFileCommand.SAVE_AS);
        if (job == null) return conflictOrError(args);
        run(job);
        return output(job);
    }

    private Map<String, Object> save(Map<String, Object> args) { return save(args, EditorFileCommand.SAVE_AS); }
    private Map<String, Object> rawOpen(Map<String, Object> args) {
        Job job = admit(args, EditorFileCommand.OPEN);
        if (job == null) return conflictOrError(args);
        run(job);
        return output(job);
    }

    /**
     * claimed is tested and set under the lock, so only the first caller schedules UI work. Later
     * identical calls get the current snapshot, which may still read QUEUED or RUNNING.
     */
    private Map<String, Object> save(Map<String, Object> args, EditorFileCommand command) {
        Job job = admit(args, command);
        if (job == null) return conflictOrError(args);
        synchronized (jobs) { if (job.claimed) return output(job); job.claimed = true; }
        try {
            return execution.ui(() -> { run(job); return output(job); });
        } catch (RuntimeException failure) {
            // When UI scheduling throws, the job's state sets the report. QUEUED means nothing
            // reached the host, while RUNNING means the native call may already have happened.
            synchronized (jobs) {
                if (job.outcome.equals("QUEUED"))
                    finish(job,"NOT_APPLIED","CANCELED_BEFORE_HOST",null,null);
                else if (job.outcome.equals("RUNNING"))
                    finish(job,"OUTCOME_UNKNOWN","EXECUTION_LOST",null,null);
                return output(job);
            }
        }
    }

    /**
     * Returns null in three cases that conflictOrError later tells apart: no session, a known
     * operationId with a different fingerprint, or a full store. For example, resending
     * operationId "a" with identical arguments yields the same digest and the existing job.
     * Changing grantId changes the digest and gives a conflict.
     */
    private Job admit(Map<String, Object> args, EditorFileCommand command) {
        String session = McpRequestRegistry.currentSessionId();
        if (session.isBlank()) return null;
        Key key = new Key(session, (String) args.get("operationId"));
        String fingerprint = McpWriteResults.digest(Map.of("command", command.id(), "arguments", args));
        synchronized (jobs) {
            Job old = jobs.get(key);
            if (old != null) return old.fingerprint.equals(fingerprint) ? old : null;
            // Checked only for new keys, so replays still work when the store is full.
            if (jobs.size() >= MAX_OPERATIONS) return null;
            LinkedHashMap<String, Object> snapshot = new LinkedHashMap<>(args);
            // Stores the normalized expectedState, so run's comparisons see Long history counters.
            if (command == EditorFileCommand.SAVE_AS) snapshot.put("expectedState",expected(args));
            Job job = new Job(key, fingerprint, Map.copyOf(snapshot), command);
            jobs.put(key, job);
            return job;
        }
    }

    private Map<String, Object> conflictOrError(Map<String, Object> args) {
        String session = McpRequestRegistry.currentSessionId();
        synchronized (jobs) {
            String code = session.isBlank() ? "SESSION_REQUIRED"
                    : jobs.containsKey(new Key(session,(String) args.get("operationId")))
                    ? "OPERATION_ID_CONFLICT" : "RESULT_STORE_FULL";
            return McpWriteResults.envelope(Map.of("ok", false, "error", code));
        }
    }

    private void run(Job job) {
        boolean nativeStarted = false;
        // The QUEUED-to-RUNNING step is atomic. Any other state means this job already ran or is
        // running, so run returns without dispatching.
        synchronized (jobs) { if (!job.outcome.equals("QUEUED")) return; job.outcome="RUNNING"; }
        try {
            boolean open=job.command==EditorFileCommand.OPEN;
            if(open&&documents==null){finish(job,"NOT_APPLIED","UNAVAILABLE",null,null);return;}
            // For open, the expectation comes from the stored documents snapshot; for save, it
            // comes from the normalized expectedState argument.
            Map<String,Object>expected=open?documents.expectedSnapshot((String)job.args.get("documentSnapshotId")):expected(job.args);
            Map<String,Object>before=open?documents.capture():state.get();
            // This check comes before grants.consume, so a stale call leaves the grant unconsumed.
            if(!before.equals(expected)){finish(job,"NOT_APPLIED","STALE_STATE",null,null);return;}
            if(open)McpDocumentLifecycleDomain.checkCapacity(before);
            if(!commands.isAvailable()){finish(job,"NOT_APPLIED","UNAVAILABLE",null,null);return;}
            // The lease closes after the result is recorded. Open needs a READ grant and save a
            // WRITE grant, both limited to cmo3.
            try(McpFileGrantDomain.Lease grant=grants.consume(job.key.session,(String)job.args.get("grantId"),
                    open?UserFileMode.READ:UserFileMode.WRITE,"cmo3")){
                EditorFileCommandRequest request=new EditorFileCommandRequest(job.command,grant.handle(),
                        open?EditorOverwritePolicy.REJECT_EXISTING:EditorOverwritePolicy.valueOf((String)job.args.get("overwritePolicy")));
                // If this call throws, nativeStarted is still false, so the job ends
                // NOT_APPLIED/ADMISSION_REJECTED.
                if(open)documents.expectedSnapshot((String)job.args.get("documentSnapshotId"));
                if(!(open?documents.capture():state.get()).equals(expected)){finish(job,"NOT_APPLIED","STALE_STATE",null,null);return;}
                // This is the last cancellation point. From here on, every failure is reported
                // OUTCOME_UNKNOWN rather than NOT_APPLIED.
                McpRequestRegistry.throwIfCancelled(); nativeStarted=true;
                EditorCommandResult result=commands.execute(request);
                // A broken SDK/symbol response is not proof about authoring state. Readback is best-effort
                // and never permission to retry/replay the file-governed native operation.
                if(result==null||!result.commandId().equals(job.command.id())){
                    finish(job,"OUTCOME_UNKNOWN","RESULT_COMMAND_MISMATCH",null,null); return;}
                Map<String,Object>after=null;
                // A readback failure must not change the outcome of a command that already ran, so
                // it only leaves afterState null.
                try{after=Map.copyOf(state.get());}catch(RuntimeException ignored){after=null;}
                // For save, readback splits EXECUTED: state equal to expectedState gives
                // NATIVE_SAVE_REPORTED, and a different or null state gives
                // STATE_READBACK_WARNING. Open always gets the rediscover code.
                if(result.executed())finish(job,"EXECUTED",open?"NATIVE_OPEN_DISPATCHED_REDISCOVER_DOCUMENTS"
                        :(after!=null&&after.equals(expected)?"NATIVE_SAVE_REPORTED":"STATE_READBACK_WARNING"),
                        result.status().name(),after);
                else if(result.status()==EditorCommandResult.Status.FAILED)
                    finish(job,"OUTCOME_UNKNOWN","NATIVE_FAILED",result.status().name(),after);
                else finish(job,"NOT_APPLIED",result.status().name(),result.status().name(),after);
            }
        } catch (CancellationException canceled) {
            // Cancelled before the native call means nothing was dispatched; cancelled after it
            // means the effect is unknown.
            finish(job,nativeStarted?"OUTCOME_UNKNOWN":"NOT_APPLIED","CANCELED",null,null);
        } catch (RuntimeException failure) {
            finish(job,nativeStarted?"OUTCOME_UNKNOWN":"NOT_APPLIED",
                    nativeStarted?"NATIVE_EXCEPTION":"ADMISSION_REJECTED",null,null);
        }
    }

    /**
     * Converts both history counters to Long, so map equality with the state supplier is not
     * broken by boxed type. For example, an Integer 7 from the arguments becomes 7L. A missing
     * counter throws on the Number cast.
     */
    private static Map<String,Object>expected(Map<String,Object>args){
        Map<String,Object>value=(Map<String,Object>)args.get("expectedState"); LinkedHashMap<String,Object>map=new LinkedHashMap<>(value);
        for(String key:List.of("historyGeneration","historyRevision"))map.put(key,((Number)map.get(key)).longValue());
        return Map.copyOf(map);
    }

    /**
     * All four fields are set in one locked step, so output never mixes old and new values.
     */
    private void finish(Job job,String outcome,String code,String nativeStatus,Map<String,Object>after){
        synchronized(jobs){job.outcome=outcome;job.code=code;job.nativeStatus=nativeStatus;job.after=after;}
    }

    /**
     * The only place jobs are removed, and so the only way to free slots under MAX_OPERATIONS.
     */
    void dropSession(String session){synchronized(jobs){jobs.keySet().removeIf(key->key.session.equals(session));}}

    /**
     * Only reads the map and never runs a job, so it can answer while the UI thread is busy.
     */
    private Map<String, Object> result(Map<String, Object> args) {
        synchronized (jobs) {
            Job job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
            // An unknown operation is reported as OUTCOME_UNKNOWN, not as absence of effects.
            if (job == null) return McpWriteResults.envelope(Map.of("ok", false, "error", "OUTCOME_UNKNOWN"));
            return output(job);
        }
    }

    /**
     * Uses a LinkedHashMap because nativeStatus and afterState may be null. ok is true for QUEUED,
     * RUNNING and EXECUTED, and the three verification flags are always false.
     */
    private Map<String,Object>output(Job job){synchronized(jobs){
        LinkedHashMap<String,Object>data=new LinkedHashMap<>();data.put("ok",Set.of("QUEUED","RUNNING","EXECUTED").contains(job.outcome));
        data.put("operationId",job.key.operation);data.put("outcome",job.outcome);data.put("code",job.code);
        data.put("nativeStatus",job.nativeStatus);data.put("afterState",job.after);for(String name:List.of("persistenceVerified","reopenVerified","retrySafe"))data.put(name,false);
        return McpWriteResults.envelope(data);}}

    private record Key(String session, String operation) {}
    private static final class Job {
        /**
         * claimed marks the public path's single scheduling. outcome and code both start as
         * QUEUED.
         */
        final Key key; final String fingerprint; final Map<String, Object> args; final EditorFileCommand command; boolean claimed; String outcome="QUEUED"; String code="QUEUED"; String nativeStatus; Map<String,Object> after;
        Job(Key key, String fingerprint, Map<String, Object> args, EditorFileCommand command) {
            this.key=key; this.fingerprint=fingerprint; this.args=args; this.command=command;
        }
    }
}
