/*
 * Turns planner rows into a selection-table request with four columns: type, original name, target
 * name and apply. Each row's key is the deformer id's value, which apply matches against the
 * selected ids.
 */
package dev.calnolix.plugin.deformerbatchrename;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.SelectionTableDialogRequest;
import dev.calnolix.sdk.ui.resource.CubismIcon;
import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.util.List;

final class RenameDialog {
	private RenameDialog() {
	}

	static SelectionTableDialogRequest request(PluginLocalization text,
			List<RenamePlanner.Row> rows) {
		return new SelectionTableDialogRequest(DeformerBatchRenamePlugin.ACTION_ID,
				text.text("action.rename"), "",
				List.of(text.text("column.type"), text.text("column.original"),
						text.text("column.target"), text.text("column.apply")),
				rows(text, rows),
				text.text("button.confirm"), text.text("button.cancel"));
	}

	static List<SelectionTableDialogRequest.Row> rows(PluginLocalization text,
			List<RenamePlanner.Row> rows) {
		return rows.stream().map(row -> new SelectionTableDialogRequest.Row(
				row.id().value(),
				new UiIconRef(row.rotation() ? CubismIcon.ROTATION_DEFORMER : CubismIcon.WARP_DEFORMER),
				text.text(row.rotation() ? "type.rotation" : "type.warp"),
				row.original(), row.target(), row.changed(), row.changed())).toList();
	}
}
