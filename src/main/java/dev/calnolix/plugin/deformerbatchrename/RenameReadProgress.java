/*
 * Wraps a progress dialog that holds its localized texts and starts on the reading message. The
 * runner calls show and reading before a read starts, preparing after a read succeeds, focus when
 * a second request arrives while one is running, and close when the read ends or the runner
 * closes.
 */
package dev.calnolix.plugin.deformerbatchrename;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.window.CalnolixProgressDialog;

import java.util.Objects;

final class RenameReadProgress {
	private final CalnolixProgressDialog dialog;
	private final String readingText;
	private final String preparingText;

	RenameReadProgress(PluginLocalization localization) {
		var i18n = Objects.requireNonNull(localization, "localization");
		readingText = i18n.text("progress.reading");
		preparingText = i18n.text("progress.preparing");
		dialog = new CalnolixProgressDialog(i18n.text("progress.title"), readingText);
	}

	void show() {
		dialog.show();
	}

	void reading() {
		dialog.setMessage(readingText);
	}

	void preparing() {
		dialog.setMessage(preparingText);
	}

	void focus() {
		dialog.focus();
	}

	void close() {
		dialog.close();
	}
}
