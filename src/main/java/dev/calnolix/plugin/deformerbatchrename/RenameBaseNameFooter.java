/*
 * Provides the dialog footer that switches between the two base-name modes. Each switch stores the
 * mode and returns that mode's precomputed rows from the preview, formatted by RenameDialog.rows.
 * When the dialog closes, the plugin reads mode() and rows() to learn which set the user was
 * looking at.
 */
package dev.calnolix.plugin.deformerbatchrename;

import dev.calnolix.sdk.cubism.model.ModelNamingIndex;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.SelectionTableDialogRequest;
import dev.calnolix.sdk.ui.SelectionTableFooter;

import java.util.List;
import java.util.Objects;

final class RenameBaseNameFooter implements SelectionTableFooter {
	static final String ID = "deformer.rename.base";
	private static final String CHOICE_MINIMAL = "minimal-common";
	private static final String CHOICE_PART = "part-name";
	private final PluginLocalization i18n;
	private final RenamePlanner.Preview preview;
	private final List<Choice> choices;
	private volatile RenamePlanner.BaseNameMode mode;

	RenameBaseNameFooter(PluginLocalization i18n, RenamePlanner.Preview preview,
			RenamePlanner.BaseNameMode initial) {
		this.i18n = Objects.requireNonNull(i18n, "i18n");
		this.preview = Objects.requireNonNull(preview, "preview");
		this.mode = Objects.requireNonNull(initial, "initial");
		this.choices = List.of(new Choice(CHOICE_MINIMAL, i18n.text("base.minimal")),
				new Choice(CHOICE_PART, i18n.text("base.part")));
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public String label() {
		return i18n.text("base.label");
	}

	@Override
	public List<Choice> choices() {
		return choices;
	}

	@Override
	public String selectedChoiceId() {
		// Any mode other than PART_NAME maps to the minimal-common choice.
		return mode == RenamePlanner.BaseNameMode.PART_NAME ? CHOICE_PART : CHOICE_MINIMAL;
	}

	@Override
	public List<SelectionTableDialogRequest.Row> rows(String choiceId) {
		// An unknown choice id falls back to MINIMAL_COMMON.
		var next = CHOICE_PART.equals(choiceId)
				? RenamePlanner.BaseNameMode.PART_NAME
				: RenamePlanner.BaseNameMode.MINIMAL_COMMON;
		// The mode is volatile so the value stored here is visible to the plugin's callback when
		// it calls mode().
		mode = next;
		return RenameDialog.rows(i18n, preview.rows(next));
	}

	List<RenamePlanner.Row> rows() {
		return preview.rows(mode);
	}

	RenamePlanner.BaseNameMode mode() {
		return mode;
	}

	ModelNamingIndex index() {
		return preview.index();
	}
}
