/*
 * Registers a menu action that previews proposed deformer names for the active model and renames
 * the ticked deformers in one authoring transaction. enable creates a RenameReadRunner that reads
 * the model's naming index on a background thread. open starts that read, and the result returns
 * to the UI thread through showPreview or reportReadFailure. A generation counter, bumped by both
 * enable and disable, makes callbacks left over from an earlier enable cycle return without
 * acting. The dialog field limits the plugin to one preview at a time.
 */
package dev.calnolix.plugin.deformerbatchrename;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.cubism.CubismPlugin;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.DeformerRename;
import dev.calnolix.sdk.cubism.model.ModelNamingIndex;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;

import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

public final class DeformerBatchRenamePlugin implements CubismPlugin {
	public static final String ACTION_ID = "deformer.rename.preview";
	private PluginContext context;
	private RenameReadRunner runner;
	private volatile boolean enabled;
	private volatile dev.calnolix.sdk.plugin.Registration dialog;
	/**
	 * Incremented by enable and disable; each asynchronous callback captures it and does nothing
	 * if it has since changed.
	 */
	private volatile long generation;
	/**
	 * The base-name mode chosen last; it is written back every time the dialog closes, so the next
	 * preview opens in the same mode.
	 */
	private volatile RenamePlanner.BaseNameMode baseNameMode = RenamePlanner.BaseNameMode.MINIMAL_COMMON;

	@Override
	public void init(PluginContext context) {
		this.context = context;
	}

	@Override
	public void enable() {
		enabled = true;
		generation++;
		// Both disable and disposal of the scope may close this runner; close returns early on the
		// second call.
		runner = new RenameReadRunner(this::readIndex);
		context.disposableScope().register(runner);
		context.disposableScope().register(context.actions().register(ACTION_ID, new ActionRegistry.Action() {
			@Override public String id() { return ACTION_ID; }
			@Override public String label() { return text("action.rename"); }
			@Override
			public Consumer<ActionRegistry.ActionContext> handler() {
				// The handler defers to the UI thread, so open, showPreview and the dialog
				// callback all run there and share the dialog field.
				return ignored -> context.uiScheduler().runOnUiThread(DeformerBatchRenamePlugin.this::open);
			}
		}));
		context.disposableScope().register(context.menus().contribute(MenuRegistry.MenuContribution.of(
				"Calnolix/" + text("action.rename"), ACTION_ID, 140)));
	}

	@Override
	public void disable() {
		enabled = false;
		generation++;
		// The field is cleared before close, so later opens are not blocked by a closed dialog.
		var current = dialog;
		dialog = null;
		if (current != null) {
			current.close();
		}
		var active = runner;
		runner = null;
		if (active != null) {
			active.close();
		}
	}

	@Override
	public void shutdown() {
		disable();
	}

	private String text(String key) {
		return context.localization().text(key);
	}

	private void notifyStatus(String key, String severity) {
		context.services().require(UiHostCapabilityService.class)
				.notifyStatus(new StatusNotification(ACTION_ID, severity, text(key)));
	}

	private ModelNamingIndex readIndex() {
		return context.cubism().model().active().namingIndex();
	}

	private void open() {
		if (!enabled || dialog != null) {
			return;
		}
		var active = runner;
		if (active == null) {
			return;
		}
		// An IllegalStateException from active() is treated as no open model and reported as INFO.
		ModelId modelId;
		try {
			modelId = context.cubism().model().active().id();
		} catch (IllegalStateException missing) {
			notifyStatus("status.noModel", "INFO");
			return;
		}
		// The captured generation lets the callbacks detect a disable or re-enable that happened
		// while the read was running.
		var current = generation;
		// requestRead returns false when a read is already running (it focuses that read's
		// progress instead) or the runner is closed; the result is ignored, so the action then
		// does nothing more.
		active.requestRead(new RenameReadProgress(context.localization()), new RenameReadRunner.ResultSink() {
			@Override
			public void ready(ModelNamingIndex index) {
				context.uiScheduler().runOnUiThread(() -> showPreview(current, modelId, index));
			}

			@Override
			public void failed(Throwable failure) {
				context.uiScheduler().runOnUiThread(() -> reportReadFailure(current, failure));
			}
		});
	}

	private void reportReadFailure(long expectedGeneration, Throwable failure) {
		if (!enabled || expectedGeneration != generation) {
			return;
		}
		// This covers the runner's own null-index check as well as a missing active model.
		if (failure instanceof IllegalStateException) {
			notifyStatus("status.noModel", "INFO");
			return;
		}
		context.logger().warn("Deformer rename read failed: " + failure);
		notifyStatus("status.failed", "ERROR");
	}

	private void showPreview(long expectedGeneration, ModelId modelId, ModelNamingIndex index) {
		// A result that arrives while a preview is already open is dropped.
		if (!enabled || expectedGeneration != generation || dialog != null) {
			return;
		}
		if (index.deformers().isEmpty()) {
			notifyStatus("status.empty", "INFO");
			return;
		}
		try {
			// Rows for both modes are computed here, so switching modes in the footer never reads
			// the model again.
			var preview = RenamePlanner.preview(index);
			var baseNames = new RenameBaseNameFooter(context.localization(), preview, baseNameMode);
			dialog = context.services().require(UiHostCapabilityService.class)
					.openSelectionTableDialog(RenameDialog.request(context.localization(),
							preview.rows(baseNameMode)), baseNames,
							(accepted, ids) -> {
						if (!enabled || expectedGeneration != generation) {
							return;
						}
						var handle = dialog;
						dialog = null;
						if (handle != null) {
							handle.close();
						}
						// The mode is saved even when the dialog is cancelled.
						baseNameMode = baseNames.mode();
						if (accepted && !ids.isEmpty()) {
							// The footer's rows for its current mode are exactly the rows the user
							// last saw, so the staleness check compares against those.
							apply(modelId, preview.index(), baseNames.rows(), ids, baseNames.mode());
						}
					});
		} catch (RuntimeException failure) {
			context.logger().warn("Deformer rename failed: " + failure);
			notifyStatus("status.failed", "ERROR");
		}
	}

	/**
	 * Inside the transaction, the preview is rejected as stale if another model is active, if the
	 * naming index differs, or if rows recomputed for the mode differ. Failures either as an
	 * outcome or as an exception end in status.failed.
	 */
	private void apply(ModelId modelId, ModelNamingIndex index,
			List<RenamePlanner.Row> rows, List<String> ids, RenamePlanner.BaseNameMode mode) {
		try {
			var selected = new HashSet<>(ids);
			var result = context.cubism().authoringTransactions().execute(AuthoringTransactionOptions.of(text("action.rename")),
					() -> {
						var active = context.cubism().model().active();
						if (!active.id().equals(modelId)) {
							throw new IllegalStateException("Rename preview is stale");
						}
						var current = active.namingIndex();
						if (!current.equals(index) || !RenamePlanner.rows(current, mode).equals(rows)) {
							throw new IllegalStateException("Rename preview is stale");
						}
						// Only rows that change a name and whose id was ticked are renamed. For
						// example, ids {A, B} where only A's target differs give a batch of one.
						var batch = rows.stream()
								.filter(row -> row.changed() && selected.contains(row.id().value()))
								.map(row -> new DeformerRename(row.id(),
										row.original(), row.target())).toList();
						active.renameDeformers(batch);
						return batch.size();
					});
			// NO_CHANGE is reported as done, the same as a commit.
			var success = result.outcome() == AuthoringTransactionOutcome.COMMITTED
					|| result.outcome() == AuthoringTransactionOutcome.NO_CHANGE;
			if (!success) {
				context.logger().warn("Deformer rename: " + result.outcome() + " " + result.diagnosticId());
			}
			notifyStatus(success ? "status.done" : "status.failed", success ? "INFO" : "ERROR");
		} catch (RuntimeException failure) {
			context.logger().warn("Deformer rename failed: " + failure);
			notifyStatus("status.failed", "ERROR");
		}
	}
}
