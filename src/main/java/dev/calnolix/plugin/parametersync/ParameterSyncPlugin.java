/*
 * Mirrors parameter changes in the active Cubism model onto linked parameters, following a rule
 * set kept per model guid and loaded lazily through ParameterSyncStorage. A change event first
 * passes the engine's suppression guard. It then resolves and caches the active model and looks up
 * its rule set. Target values planned by ParameterSyncEngine are merged into pendingTargetValues,
 * and one flush at a time is scheduled on the UI thread to write them back. init must run before
 * enable, because enable uses the localization and context that init stores. disable and shutdown
 * release registrations, the dialog and the worker thread.
 */
package dev.calnolix.plugin.parametersync;

import dev.calnolix.plugin.parametersync.domain.ParameterSyncData;
import dev.calnolix.plugin.parametersync.domain.SyncRuleSet;
import dev.calnolix.plugin.parametersync.service.ParameterSyncEngine;
import dev.calnolix.plugin.parametersync.service.ParameterSyncStorage;
import dev.calnolix.plugin.parametersync.ui.ParameterSyncDialog;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.CubismPlugin;
import dev.calnolix.sdk.cubism.ProjectContentSnapshot;
import dev.calnolix.sdk.cubism.SelectionSnapshot;
import dev.calnolix.sdk.cubism.event.ParameterValueEvent;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.event.SubscribeEvent;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.UiScheduler;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.context.ContextMenuSelection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * 参数联动同步插件。
 * <p>
 * 插件通过 {@link PluginContext} 访问 SDK 能力，
 * 参数变化通过 {@link dev.calnolix.sdk.event.SubscribeEvent} 事件订阅接收。
 */
public final class ParameterSyncPlugin implements CubismPlugin {
    /**
     * Action ids registered in enable; ACTION_OPEN_SYNC is also the action that the parameter
     * context menu entry triggers.
     */
    public static final String ACTION_OPEN_SYNC = "parameter-sync.open";
    public static final String ACTION_OPEN_MANAGER = "parameter-sync.open-manager";
    public static final String ACTION_QUICK_SYNC = "parameter-sync.quick-sync";
    public static final String ACTION_TOGGLE_GLOBAL = "parameter-sync.toggle-global";
    public static final String CONTEXT_MENU_SYNC_ID = "parameter-sync.menu.sync";
    public static final String CONTEXT_MENU_MANAGER_ID = "parameter-sync.menu.manager";
    public static final String CONTEXT_MENU_QUICK_SYNC_ID = "parameter-sync.menu.quick-sync";

    /**
     * Ordering priority handed to the context menu contribution for the parameter tab.
     */
    private static final int MENU_PRIORITY = 85;

    /**
     * Assigned in init; activeModel, dispatchToUi, registerAction and notifyStatus return early
     * while context is still null.
     */
    private PluginContext context;
    private PluginLogger logger;
    private PluginLocalization i18n;
    /**
     * Single daemon worker shared with ParameterSyncStorage for its asynchronous work; stopped in
     * shutdown.
     */
    private ScheduledExecutorService asyncExecutor;
    private ParameterSyncStorage storage;
    private ParameterSyncEngine engine;

    /**
     * getRuleSet creates entries on demand, so an entry here does not mean its stored rules have
     * been read; loadedGuids tracks that.
     */
    private final Map<String, SyncRuleSet> modelRuleSets = new ConcurrentHashMap<>();
    /**
     * Holds at most one in-flight load future per guid, so concurrent ensureLoaded calls share a
     * single storage read; entries are removed when the load completes.
     */
    private final Map<String, CompletableFuture<SyncRuleSet>> activeLoads = new ConcurrentHashMap<>();
    /**
     * Guids whose stored rules were merged or which were saved; they are only added to and never
     * removed in this class.
     */
    private final java.util.Set<String> loadedGuids = ConcurrentHashMap.newKeySet();
    /**
     * Touched only inside synchronized (registrations) blocks, both when adding in the register
     * helpers and when closing in disable.
     */
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * compareAndSet on this flag makes repeated enable or disable calls no-ops.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);

    /** 待写入的目标参数值批次 */
    private final ConcurrentHashMap<String, Float> pendingTargetValues = new ConcurrentHashMap<>();
    /** 最近观测到或写回的参数值 */
    private final ConcurrentHashMap<String, Float> lastAppliedValues = new ConcurrentHashMap<>();
    /** 批次调度占位 */
    private final AtomicBoolean syncScheduled = new AtomicBoolean(false);
    /** 参数查询缓存 */
    private final Map<String, Parameter> parameterCache = new ConcurrentHashMap<>();
    /** 当前活动模型缓存 */
    private volatile CubismModel cachedActiveModel;
    /**
     * Compared with the freshly read guid in getOrResolveActiveModel to detect a switch to another
     * model.
     */
    private volatile String cachedActiveModelGuid;

    /**
     * At most one dialog is tracked; opening a new one or disabling the plugin disposes the
     * previous one.
     */
    private volatile ParameterSyncDialog activeDialog;

    @Override
    public void init(PluginContext context) {
        this.context = Objects.requireNonNull(context, "context");
        this.logger = context.logger();
        this.i18n = context.localization();
        // Daemon thread, so pending storage work does not keep the JVM alive on exit.
        this.asyncExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "parameter-sync-worker");
            thread.setDaemon(true);
            return thread;
        });
        this.storage = new ParameterSyncStorage(context.storage(), logger, asyncExecutor);
        this.engine = new ParameterSyncEngine();
        logger.info("ParameterSyncPlugin initialized");
    }

    @Override
    public void enable() {
        if (!enabled.compareAndSet(false, true)) {
            return;
        }
        // Three action ids are wired to the same open handler and label; every registration is
        // kept so disable can close it.
        registerAction(ACTION_OPEN_SYNC, i18n.text("action.open.sync"), this::handleOpenSync);
        registerAction(ACTION_OPEN_MANAGER, i18n.text("action.open.sync"), this::handleOpenSync);
        registerAction(ACTION_QUICK_SYNC, i18n.text("action.open.sync"), this::handleOpenSync);
        registerAction(ACTION_TOGGLE_GLOBAL, i18n.text("action.toggle.global"), this::handleToggleGlobal);
        registerContextMenu(CONTEXT_MENU_SYNC_ID, ACTION_OPEN_SYNC, i18n.text("menu.parameter.sync"), MENU_PRIORITY);

        // Caches are reset so that state left from an earlier enabled period is not reused;
        // preloadActiveModel then starts loading rules for the current model in the background.
        cachedActiveModel = null;
        cachedActiveModelGuid = null;
        parameterCache.clear();
        pendingTargetValues.clear();
        lastAppliedValues.clear();
        syncScheduled.set(false);
        preloadActiveModel();
        logger.info("ParameterSyncPlugin enabled");
    }

    @Override
    public void disable() {
        if (!enabled.compareAndSet(true, false)) {
            return;
        }
        // Closes the dialog before the caches and registrations it may rely on are torn down.
        closeActiveDialog();
        cachedActiveModel = null;
        cachedActiveModelGuid = null;
        parameterCache.clear();
        pendingTargetValues.clear();
        lastAppliedValues.clear();
        syncScheduled.set(false);
        synchronized (registrations) {
            for (Registration registration : registrations) {
                // Each registration is closed on its own, so one failure still lets the remaining
                // ones close.
                try {
                    registration.close();
                } catch (RuntimeException ignored) {
                    // 单次注销失败不阻塞其余清理
                }
            }
            registrations.clear();
        }
        logger.info("ParameterSyncPlugin disabled");
    }

    @Override
    public void shutdown() {
        // disable is a no-op if already disabled; ExecutorService.shutdown lets queued tasks
        // finish but accepts no new ones.
        disable();
        if (asyncExecutor != null) {
            asyncExecutor.shutdown();
        }
        logger.info("ParameterSyncPlugin shutdown");
    }

    /**
     * 事件总线回调：接收参数变化事件并转交同步处理。
     *
     * @param event 参数变化事件对象
     */
    @dev.calnolix.sdk.event.SubscribeEvent
    public void onParameterChanged(dev.calnolix.sdk.cubism.event.ParameterValueEvent.On event) {
        // Both entry points check enabled and null input, then share handleParameterValueChanged.
        if (!enabled.get() || event == null) {
            return;
        }
        Parameter parameter = event.parameter();
        if (parameter == null) {
            return;
        }
        handleParameterValueChanged(parameter, event.newValue());
    }

    /**
     * 直接接收参数变化回调并转交同步处理。
     *
     * @param parameter 源参数句柄
     * @param oldValue  旧值
     * @param newValue  新值
     */
    public void onParameterValueChanged(Parameter parameter, float oldValue, float newValue) {
        if (!enabled.get() || parameter == null) {
            return;
        }
        handleParameterValueChanged(parameter, newValue);
    }

    private void handleParameterValueChanged(Parameter parameter, float newValue) {
        String paramId = parameter.id().value();
        // Checked first so that values this plugin wrote itself in flushPendingSync do not start
        // another sync round.
        if (engine.suppressionGuard().shouldSuppress(paramId, newValue)) {
            return;
        }
        // 记录源参数的最新值
        lastAppliedValues.put(paramId, newValue);
        
        CubismModel model = getOrResolveActiveModel();
        if (model == null) {
            return;
        }

        String modelGuid;
        try {
            // id() on a stale handle throws; the cache is dropped and the event ignored.
            modelGuid = model.id().value();
        } catch (RuntimeException stale) {
            invalidateModelCache();
            return;
        }

        // While the rules are not yet loaded the event is dropped after a load is started, so
        // changes made during the load are not mirrored.
        SyncRuleSet ruleSet = modelRuleSets.get(modelGuid);
        if (ruleSet == null) {
            if (!loadedGuids.contains(modelGuid)) {
                ensureLoaded(modelGuid);
            }
            return;
        }
        if (!ruleSet.isGlobalEnabled()) {
            return;
        }

        // Cheap check that skips planning for parameters with no active rule.
        if (ruleSet.findActiveRulesForParameter(paramId).isEmpty()) {
            return;
        }

        // 根据规则规划目标参数值
        ParameterSyncEngine.SyncPlan plan = engine.planSync(paramId, newValue, ruleSet,
                id -> lookupCachedParameter(model, id));
        if (plan.isEmpty()) {
            return;
        }

        // 合并到待写入批次，由 UI 线程统一写回
        pendingTargetValues.putAll(plan.plannedValues());

        // Only the caller that flips the flag from false to true schedules a flush; other callers
        // just add values to the map.
        if (syncScheduled.compareAndSet(false, true)) {
            dispatchToUi(this::flushPendingSync);
        }
    }

    /**
     * 写回累积的目标参数值：跳过已处于目标值的参数，并在写回前登记抑制以避免回环。
     */
    private void flushPendingSync() {
        // The finally block must reset syncScheduled, otherwise no later flush could ever be
        // scheduled.
        try {
            if (!enabled.get()) {
                pendingTargetValues.clear();
                return;
            }
            // Resolving can detect a model switch, which clears pendingTargetValues before the
            // loop reads it.
            CubismModel model = getOrResolveActiveModel();
            if (model == null) {
                pendingTargetValues.clear();
                return;
            }

            // Iterates over a copy of the keys because handlers may add values concurrently;
            // remove returning null means the entry is already gone.
            for (String targetId : new ArrayList<>(pendingTargetValues.keySet())) {
                Float targetVal = pendingTargetValues.remove(targetId);
                if (targetVal == null) {
                    continue;
                }

                Optional<Parameter> targetOpt = lookupCachedParameter(model, targetId);
                if (targetOpt.isPresent()) {
                    Parameter targetParam = targetOpt.get();
                    boolean skipRedundantWrite = false;

                    try {
                        float currentVal = targetParam.getValue();
                        // 当前值已等于目标值时跳过写回
                        if (Math.abs(currentVal - targetVal) < 0.0001f) {
                            skipRedundantWrite = true;
                            lastAppliedValues.put(targetId, targetVal);
                        }
                    } catch (RuntimeException stale) {
                        // The handle went stale, so it is evicted from the cache and this target's
                        // value is dropped for this batch.
                        parameterCache.remove(targetId);
                        continue;
                    }

                    if (!skipRedundantWrite) {
                        // 写回前登记抑制，避免自身写回再次触发同步
                        lastAppliedValues.put(targetId, targetVal);
                        engine.suppressionGuard().markProgrammaticWrite(targetId, targetVal);
                        try {
                            targetParam.setValue(targetVal);
                        } catch (RuntimeException ignored) {
                            // 写回失败时撤销记录
                            lastAppliedValues.remove(targetId, targetVal);
                        }
                    }
                }
            }
        } finally {
            syncScheduled.set(false);
            // Values added after the key snapshot are picked up by a new flush; the compareAndSet
            // stops a concurrent handler from scheduling a second one.
            if (!pendingTargetValues.isEmpty() && syncScheduled.compareAndSet(false, true)) {
                dispatchToUi(this::flushPendingSync);
            }
        }
    }

    /**
     * Returns a cached handle while it still answers id(); otherwise it looks the id up in the
     * model and caches any hit, so ids that are not found are searched again on every call.
     */
    private Optional<Parameter> lookupCachedParameter(CubismModel model, String paramId) {
        if (paramId == null || model == null) {
            return Optional.empty();
        }
        Parameter cached = parameterCache.get(paramId);
        if (cached != null) {
            try {
                // Called only as a liveness probe; a RuntimeException means the cached handle is
                // stale.
                cached.id();
                return Optional.of(cached);
            } catch (RuntimeException stale) {
                // The two-argument remove evicts only this exact stale handle, not one cached
                // concurrently.
                parameterCache.remove(paramId, cached);
            }
        }
        try {
            ParameterId parameterId = new ParameterId(paramId);
            Parameter resolved = model.parameters().find(parameterId);
            if (resolved != null) {
                parameterCache.put(paramId, resolved);
            }
            return Optional.ofNullable(resolved);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * 解析当前活动模型；模型变化时清空参数缓存与待写入状态，并触发规则加载。
     */
    private CubismModel getOrResolveActiveModel() {
        // Any failure to get a model or its id clears the model cache and yields null.
        Optional<CubismModel> active = activeModel();
        if (active.isEmpty()) {
            invalidateModelCache();
            return null;
        }
        CubismModel model = active.get();
        String guid;
        try {
            guid = model.id().value();
        } catch (RuntimeException failure) {
            invalidateModelCache();
            return null;
        }

        String previousGuid = cachedActiveModelGuid;
        // A new guid, or a cache emptied since the last call, clears the parameter handles,
        // pending values and recorded values and starts loading that model's rules.
        if (cachedActiveModel == null || !guid.equals(previousGuid)) {
            parameterCache.clear();
            pendingTargetValues.clear();
            lastAppliedValues.clear();
            cachedActiveModelGuid = guid;
            if (!loadedGuids.contains(guid)) {
                ensureLoaded(guid);
            }
        }
        // Always stores the latest handle, even when the guid is unchanged.
        cachedActiveModel = model;
        return model;
    }

    /**
     * Clears only the model and parameter caches; pending and recorded values stay until a model
     * switch is detected.
     */
    private void invalidateModelCache() {
        cachedActiveModel = null;
        cachedActiveModelGuid = null;
        parameterCache.clear();
    }

    private void closeActiveDialog() {
        // The field is cleared before dispose, so a second call finds null and does not dispose
        // the same dialog again.
        ParameterSyncDialog dialog = activeDialog;
        activeDialog = null;
        if (dialog != null) {
            try {
                dialog.dispose();
            } catch (RuntimeException ignored) {
                // 释放失败不影响后续清理
            }
        }
    }

    /**
     * 模型打开时重置缓存并预加载规则。
     * 
     * @param model 打开的模型快照
     */
    public void onModelOpened(ProjectContentSnapshot model) {
        // The snapshot argument is not used; the active model is read again from the context.
        invalidateModelCache();
        preloadActiveModel();
    }

    /**
     * 新建模型时重置缓存并预加载规则。
     * @param model 新建的模型快照
     */
    public void onModelCreated(ProjectContentSnapshot model) {
        invalidateModelCache();
        preloadActiveModel();
    }

    /**
     * 模型关闭时清空缓存。
     * @param model 关闭的模型快照
     */
    public void onModelClosed(ProjectContentSnapshot model) {
        invalidateModelCache();
    }

    // ==================== Action 处理器 ====================

    private void handleOpenSync(ActionRegistry.ActionContext actionContext) {
        Optional<CubismModel> activeOpt = activeModel();
        if (activeOpt.isEmpty()) {
            notifyStatus("sync.no-model", "WARN", i18n.text("notify.no.active.model"));
            return;
        }
        CubismModel model = activeOpt.get();
        // Unlike the change handler, this id() call is not guarded against a stale handle.
        String modelGuid = model.id().value();

        List<String> targetIds = resolveSelectedParameterIds(model, actionContext);
        // The ids come from a HashSet, so with several selected parameters the focused one has no
        // defined order.
        String focusedId = !targetIds.isEmpty() ? targetIds.get(0) : null;

        // The dialog is built on the UI thread after the rules load, and enabled is checked again
        // because the plugin may have been disabled meanwhile.
        ensureLoaded(modelGuid).thenAccept(ruleSet -> dispatchToUi(() -> {
            if (!enabled.get()) {
                return;
            }
            closeActiveDialog();
            ParameterSyncDialog dialog = new ParameterSyncDialog(model, focusedId, ruleSet, this, i18n);
            activeDialog = dialog;
            dialog.setVisible(true);
        }));
    }

    private void handleOpenManager(ActionRegistry.ActionContext actionContext) {
        handleOpenSync(actionContext);
    }

    private void handleQuickSync(ActionRegistry.ActionContext actionContext) {
        handleOpenSync(actionContext);
    }

    private void handleToggleGlobal(ActionRegistry.ActionContext actionContext) {
        Optional<CubismModel> activeOpt = activeModel();
        if (activeOpt.isEmpty()) {
            notifyStatus("sync.no-model", "WARN", i18n.text("notify.no.active.model"));
            return;
        }
        String modelGuid = activeOpt.get().id().value();

        // Runs on whichever thread completes the load; the flag flips, and a save is started but
        // not waited for before the notification.
        ensureLoaded(modelGuid).thenAccept(ruleSet -> {
            boolean newState = !ruleSet.isGlobalEnabled();
            ruleSet.setGlobalEnabled(newState);
            saveRules(modelGuid);
            String messageKey = newState ? "notify.global.enabled" : "notify.global.disabled";
            notifyStatus("sync.toggle", "INFO", i18n.text(messageKey));
        });
    }

    // ==================== 公共 API ====================

    /**
     * 获取指定模型的规则集。
     *
     * @param modelGuid 模型 GUID
     * @return 规则集（不存在时自动创建空规则集）
     */
    public SyncRuleSet getRuleSet(String modelGuid) {
        // A null guid gets a fresh set that is not stored, so changes to it are not kept.
        if (modelGuid == null) {
            return new SyncRuleSet();
        }
        return modelRuleSets.computeIfAbsent(modelGuid, key -> new SyncRuleSet());
    }

    /**
     * 确保模型规则已加载，加载完成后返回规则集。
     *
     * @param modelGuid 模型 GUID
     * @return 异步完成的规则集
     */
    public CompletableFuture<SyncRuleSet> ensureLoaded(String modelGuid) {
        // Blank or null guids complete at once with an empty set that is neither stored nor marked
        // loaded.
        if (modelGuid == null || modelGuid.isBlank()) {
            return CompletableFuture.completedFuture(new SyncRuleSet());
        }
        if (loadedGuids.contains(modelGuid)) {
            return CompletableFuture.completedFuture(getRuleSet(modelGuid));
        }
        // Stored state is merged into the same SyncRuleSet instance that getRuleSet returns, so
        // earlier holders see it; null data keeps the defaults, and the entry is removed on
        // success or failure so a failed load can be retried.
        return activeLoads.computeIfAbsent(modelGuid, guid -> storage.load(guid)
                .thenApply(data -> {
                    SyncRuleSet set = getRuleSet(guid);
                    if (data != null) {
                        set.applyLoadedState(data.synchronizedParameterIds(), data.globalEnabled());
                    }
                    loadedGuids.add(guid);
                    return set;
                })
                .whenComplete((res, err) -> activeLoads.remove(guid))
                .toCompletableFuture());
    }

    /**
     * 保存指定模型的规则到插件存储。
     *
     * @param modelGuid 模型 GUID
     * @return 填充持久化结果的未来对象
     */
    public CompletableFuture<Boolean> saveRules(String modelGuid) {
        if (modelGuid == null || modelGuid.isBlank()) {
            return CompletableFuture.completedFuture(false);
        }
        // Only a rule set already in memory is saved; otherwise the result is false without
        // touching storage.
        SyncRuleSet ruleSet = modelRuleSets.get(modelGuid);
        if (ruleSet == null) {
            return CompletableFuture.completedFuture(false);
        }
        // Marking the guid loaded keeps a later ensureLoaded from overwriting the in-memory rules
        // with stored data.
        loadedGuids.add(modelGuid);
        ParameterSyncData data = ParameterSyncData.of(
                modelGuid, ruleSet.isGlobalEnabled(), ruleSet.synchronizedIds());
        return storage.save(data).toCompletableFuture();
    }

    private void preloadActiveModel() {
        // Starts an asynchronous load for the active model, if any, without waiting for it.
        activeModel().ifPresent(model -> ensureLoaded(model.id().value()));
    }

    /**
     * 获取当前活动模型句柄。
     */
    public Optional<CubismModel> activeModel() {
        if (context == null) {
            return Optional.empty();
        }
        try {
            CubismModelAccess access = context.cubism().model();
            // An unavailable model service, a missing active model or any runtime failure all give
            // an empty result.
            if (access == null || !access.isAvailable()) {
                return Optional.empty();
            }
            return Optional.ofNullable(access.active());
        } catch (RuntimeException failure) {
            return Optional.empty();
        }
    }

    // ==================== 内部工具 ====================

    private void dispatchToUi(Runnable work) {
        // Without a context the work is dropped; without a UI scheduler it runs at once on the
        // calling thread.
        if (context == null) {
            return;
        }
        UiScheduler scheduler = context.uiScheduler();
        if (scheduler != null) {
            scheduler.runOnUiThread(work);
        } else {
            work.run();
        }
    }

    private void registerAction(String actionId, String label, Consumer<ActionRegistry.ActionContext> handler) {
        if (context == null) {
            return;
        }
        Registration reg = context.actions().register(actionId, new ActionRegistry.Action() {
            @Override
            public String id() {
                return actionId;
            }

            @Override
            public String label() {
                return label;
            }

            @Override
            public Consumer<ActionRegistry.ActionContext> handler() {
                return handler;
            }
        });
        synchronized (registrations) {
            registrations.add(reg);
        }
        // Each registration is also handed to the context's disposable scope as well as kept for
        // disable.
        context.disposableScope().register(reg);
    }

    private void registerContextMenu(String id, String actionId, String label, int priority) {
        // If no ContextMenuRegistry service is present, no menu entry is added and no error is
        // reported.
        context.services().find(ContextMenuRegistry.class).ifPresent(registry -> {
            Registration reg = registry.contribute(new ContextMenuRegistry.ContextMenuContribution(
                    id, actionId, label, "SYNC",
                    ContextMenuRegistry.Location.PARAMETER_TAB,
                    Set.of(ContextMenuRegistry.ObjectKind.PARAMETER),
                    priority));
            synchronized (registrations) {
                registrations.add(reg);
            }
            context.disposableScope().register(reg);
        });
    }

    public void notifyStatus(String id, String severity, String message) {
        if (context == null) {
            return;
        }
        // Status messages are shown only when the host provides a UiHostCapabilityService.
        context.services().find(UiHostCapabilityService.class)
                .ifPresent(ui -> ui.notifyStatus(new StatusNotification(id, severity, message)));
    }

    private List<String> resolveSelectedParameterIds(
            CubismModel model,
            ActionRegistry.ActionContext actionContext) {
        // A set, so a parameter listed twice in the selection appears once.
        Set<String> result = new HashSet<>();
        if (actionContext != null) {
            actionContext.contextMenuSelection().ifPresent(contextSelection -> {
                for (ContextMenuSelection.Item item : contextSelection.items()) {
                    if (item.kind() == ContextMenuRegistry.ObjectKind.PARAMETER) {
                        result.add(item.id());
                    }
                }
            });
        }
        // The editor's active parameter is used only when the context menu gave no parameter ids;
        // a failure to read it leaves the result empty.
        if (result.isEmpty() && context != null) {
            try {
                SelectionSnapshot selection = context.cubism().runtime().selection();
                selection.activeParameterId().ifPresent(result::add);
            } catch (RuntimeException ignored) {
            }
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(result);
    }

    /** 返回同步引擎实例。 */
    public ParameterSyncEngine engine() {
        return engine;
    }

    /** 返回规则存储实例。 */
    public ParameterSyncStorage storage() {
        return storage;
    }
}
