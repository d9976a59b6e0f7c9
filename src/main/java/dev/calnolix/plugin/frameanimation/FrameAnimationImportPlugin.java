/*
 * Manages the plugin's lifecycle and runs a frame-animation import on the active model. init
 * stores the context's localization, logger and UI scheduler, and creates the import service if
 * none was injected, so it must run before enable. enable registers the import action, a Part-tab
 * context menu entry and a top-level menu entry in the context's disposable scope. Invoking the
 * action checks for a model, then opens the dialog on the UI thread, runs the resulting plan
 * through the service inside an authoring transaction, and reports the outcome as a status
 * notification. The volatile enabled flag gates work both before and after the hop to the UI
 * thread.
 */
package dev.calnolix.plugin.frameanimation;

import dev.calnolix.plugin.frameanimation.domain.FrameAnimationImportPlan;
import dev.calnolix.plugin.frameanimation.domain.FrameAnimationImportResult;
import dev.calnolix.plugin.frameanimation.service.FrameAnimationImportService;
import dev.calnolix.plugin.frameanimation.ui.FrameAnimationDialog;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.CubismPlugin;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.UiScheduler;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;

import java.awt.GraphicsEnvironment;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Frame animation import plugin: imports sprite sheets or frame sequences as animated ArtMeshes on a selected Part.
 */
public final class FrameAnimationImportPlugin implements CubismPlugin {

	/** The action identifier. */
	public static final String ACTION_ID = "frameAnimation.import.open";

	/** The context menu contribution identifier for the Part tab. */
	public static final String CONTEXT_MENU_PART_ID = "frameAnimation.import.part";

	private static final String MENU_ROOT = "Calnolix";
	private static final int MENU_ORDER = 150;

	private FrameAnimationImportService service;
	private PluginContext context;
	private PluginLocalization localization;
	private PluginLogger logger;
	private UiScheduler uiScheduler;
	/**
	 * Written by the lifecycle methods and read inside the task queued on the UI thread, so it is
	 * volatile to keep that check current across threads.
	 */
	private volatile boolean enabled;

	public FrameAnimationImportPlugin() {}

	/**
	 * Package-private constructor for supplying a service; init keeps it instead of creating a new
	 * one.
	 */
	FrameAnimationImportPlugin(FrameAnimationImportService service) {
		this.service = Objects.requireNonNull(service, "service");
	}

	@Override
	public void init(PluginContext context) {
		this.context = Objects.requireNonNull(context, "context");
		this.localization = context.localization();
		this.logger = context.logger();
		this.uiScheduler = context.uiScheduler();
		// This must come after the logger assignment, because the default service is built with
		// that logger.
		if (service == null) {
			service = new FrameAnimationImportService(logger);
		}
		logger.info("FrameAnimationImportPlugin initialized");
	}

	@Override
	public void enable() {
		// The flag is set before registering; if any registration throws, the flag is reset, the
		// scope holding registrations made so far is closed, and the failure is rethrown.
		enabled = true;
		try {
			registerAction();
			context.disposableScope()
				   .register(contribute(CONTEXT_MENU_PART_ID, ContextMenuRegistry.Location.PART_TAB));
			context.disposableScope()
				   .register(contributeTopMenu());
		} catch (RuntimeException failure) {
			enabled = false;
			closeScopeQuietly();
			throw failure;
		}
		logger.info(
			"FrameAnimationImportPlugin enabled: registered import action, context menus, and top-level menu");
	}

	@Override
	public void disable() {
		// Only the flag is cleared and registrations stay in the scope, so the action remains
		// reachable but openDialog and any queued UI task return without doing anything.
		enabled = false;
		logger.info("FrameAnimationImportPlugin disabled");
	}

	@Override
	public void shutdown() {
		enabled = false;
		logger.info("FrameAnimationImportPlugin shutdown");
	}

	private void registerAction() {
		Registration registration = context.actions()
										   .register(ACTION_ID, new ActionRegistry.Action() {
											   @Override
											   public String id() {
												   return ACTION_ID;
											   }

											   @Override
											   public String label() {
												   return localization.text("action.label");
											   }

											   @Override
											   public Consumer<ActionRegistry.ActionContext> handler() {
												   return actionContext -> openDialog();
											   }
										   });
		context.disposableScope()
			   .register(registration);
	}

	private Registration contribute(String id, ContextMenuRegistry.Location location) {
		return context.services()
					  .require(ContextMenuRegistry.class)
					  .contribute(
						  new ContextMenuRegistry.ContextMenuContribution(id,
																		   ACTION_ID,
																		   localization.text("menu.import"),
																		   null,
																		   location,
																		   location.supportedKinds(),
																		   120,
																		   selection -> true));
	}

	private Registration contributeTopMenu() {
		// Example: "Calnolix/<plugins label>/<import label>", with both labels taken from the
		// localization.
		String menuPath = MENU_ROOT + "/" + localization.text("menu.plugins") + "/" +
						  localization.text("menu.import");
		return context.menus()
					  .contribute(MenuRegistry.MenuContribution.of(menuPath,
																		ACTION_ID,
																		MENU_ORDER));
	}

	/**
	 * The checks run in this order: enabled, model availability, then active(). An
	 * IllegalStateException from active() is reported as no model, and a headless environment is
	 * only logged. The model is captured here, so the dialog imports into this model even if the
	 * active one changes before the UI task runs.
	 */
	void openDialog() {
		if (!enabled) {
			return;
		}
		if (!context.cubism()
					.model()
					.isAvailable()) {
			notify("frameAnimation.status.noModel", "WARNING", localization.text("status.noModel"));
			return;
		}
		CubismModel model;
		try {
			model = context.cubism()
						   .model()
						   .active();
		} catch (IllegalStateException e) {
			notify("frameAnimation.status.noModel", "WARNING", localization.text("status.noModel"));
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			logger.warn("Frame animation import cannot open in headless environment");
			return;
		}
		dispatchToUiThread(() -> showDialog(model));
	}

	private void dispatchToUiThread(Runnable work) {
		// The scheduler is read once into a local; a missing scheduler or a rejected submission
		// (IllegalStateException) is logged and the work is dropped.
		UiScheduler scheduler = uiScheduler;
		if (scheduler == null) {
			logger.warn("Frame animation import UI dispatch skipped: no UI scheduler");
			return;
		}
		try {
			scheduler.runOnUiThread(() -> {
				// The plugin may be disabled between scheduling and execution, so the flag is
				// checked again on the UI thread.
				if (enabled) {
					work.run();
				}
			});
		} catch (IllegalStateException fenced) {
			logger.warn("Frame animation import UI dispatch skipped: plugin generation is closed");
		}
	}

	private void showDialog(CubismModel model) {
		FrameAnimationDialog dialog = new FrameAnimationDialog(null, localization);
		FrameAnimationImportPlan plan = dialog.showDialog();
		// A null plan means the dialog produced nothing to import, so nothing is executed or
		// reported.
		if (plan == null) {
			return;
		}
		try {
			AuthoringTransactionService tx = context.cubism()
														  .authoringTransactions();
			AuthoringTransactionResult<FrameAnimationImportResult> result = service.execute(model, plan, tx);
			// A success is reported only when the transaction COMMITTED and carries a value; any
			// other outcome reports the diagnostic id, or "transaction aborted" when there is
			// none.
			if (result.outcome() == AuthoringTransactionOutcome.COMMITTED && result.value()
															 .isPresent()) {
				FrameAnimationImportResult res = result.value()
													   .get();
				notify("frameAnimation.status.success", "INFO",
					   localization.format("status.success", res.frameCount(),
										   res.parameterId()
											  .value()));
			} else {
				notify("frameAnimation.status.failed", "ERROR",
					   localization.format("status.failed", result.diagnosticId()
																  .orElse("transaction aborted")));
			}
		} catch (Exception ex) {
			logger.error("Failed to execute frame animation import", ex);
			notify("frameAnimation.status.failed", "ERROR",
				   localization.format("status.failed", ex.getMessage()));
		}
	}

	private void notify(String id, String severity, String message) {
		// Notification failures, including a missing UiHostCapabilityService, are swallowed and
		// logged as a warning so that reporting never throws.
		try {
			context.services()
				   .require(UiHostCapabilityService.class)
				   .notifyStatus(new StatusNotification(id, severity, message));
		} catch (Exception e) {
			if (logger != null) {
				logger.warn("Status notification failed: " + message);
			}
		}
	}

	private void closeScopeQuietly() {
		try {
			context.disposableScope()
				   .close();
		} catch (Exception closeFailure) {
			logger.warn(
				"FrameAnimationImportPlugin close scope failed: " + closeFailure.getMessage());
		}
	}
}
