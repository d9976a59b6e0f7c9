/*
 * Gathers animation export options in a modal form and a file chooser, returning a Settings record
 * or null when the user cancels or close is called. show builds the panel and loops over an
 * OK/Cancel dialog, validates through commitSettingsEdits, then runs the chooser and an overwrite
 * prompt. Each modal window is kept in a field while it is open, so close can dispose it and end
 * the loops through the closed flag. The scale percentage and the width and height spinners update
 * one another through change listeners guarded by the updating flag, and they keep the original
 * aspect ratio while the lock box is ticked. The format choice enables or disables the optimizer
 * controls.
 */
package dev.calnolix.plugin.physicseditor;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Small Swing form that gathers the animation export settings and the destination file.
 */
final class GifExportSettingsDialog {
	private static final String DIRECTORY_KEY = "lastGifExportDirectory";
	private static final String EDITOR_TITLE_FRAGMENT = "Live2D Cubism Editor";

	private final PluginLocalization i18n;
	private final PluginLogger logger;
	private final int originalWidth;
	private final int originalHeight;
	/**
	 * Scale in percent; the ceiling of 3,276,800 lets a 1-pixel original reach 32,768 pixels.
	 */
	private final JSpinner percent = new JSpinner(new SpinnerNumberModel(100.0, 0.001, 32_768.0 * 100.0, 1.0));
	private final JSpinner width;
	private final JSpinner height;
	private final JCheckBox lock;
	private final JCheckBox optimize;
	/**
	 * Size limit that exportSettings multiplies by 1,000,000 to get maxBytes.
	 */
	private final JSpinner limit = new JSpinner(new SpinnerNumberModel(20.0, 0.01, 1_024.0, 1.0));
	/**
	 * Defaults to the calnolix.gifsicle.path system property, else plain "gifsicle".
	 */
	private final JTextField executable = new JTextField(System.getProperty("calnolix.gifsicle.path", "gifsicle"), 24);
	private final JComboBox<Format> format = new JComboBox<>(Format.values());
	/**
	 * Set while a listener writes to the other spinners, so the change events those writes raise
	 * return at once instead of recursing.
	 */
	private boolean updating;
	private JDialog activeDialog;
	private volatile JDialog activePrompt;
	private volatile JDialog activeChooser;
	/**
	 * Once set it is never cleared; show, its chooser loop and showPrompt all stop when they see
	 * it.
	 */
	private volatile boolean closed;

	GifExportSettingsDialog(PluginLocalization i18n, PluginLogger logger, int originalWidth, int originalHeight) {
		this.i18n = i18n;
		this.logger = logger;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
		this.width = new JSpinner(new SpinnerNumberModel(originalWidth, 1, 32_768, 1));
		this.height = new JSpinner(new SpinnerNumberModel(originalHeight, 1, 32_768, 1));
		this.lock = new JCheckBox(tr("gif.lock"), true);
		this.optimize = new JCheckBox(tr("gif.optimize"), true);
		percent.addChangeListener(event -> updateFromPercent());
		width.addChangeListener(event -> updateFromPixels(true));
		height.addChangeListener(event -> updateFromPixels(false));
		// Unlocking disables the percent spinner; relocking re-derives height and percent from the
		// current width.
		lock.addActionListener(event -> {
			percent.setEnabled(lock.isSelected());
			updateFromPixels(true);
		});
		// The limit spinner is enabled only when GIF is selected and optimization is ticked.
		optimize.addActionListener(event -> limit.setEnabled(format.getSelectedItem() == Format.GIF
				&& optimize.isSelected()));
		format.addActionListener(event -> refreshFormatControls());
	}

	private void refreshFormatControls() {
		boolean gif = format.getSelectedItem() == Format.GIF;
		optimize.setEnabled(gif);
		executable.setEnabled(gif && optimize.isSelected());
		limit.setEnabled(gif && optimize.isSelected());
	}

	Format selectedFormat() {
		// Falls back to GIF if the combo selection is not a Format, such as null.
		return format.getSelectedItem() instanceof Format chosen ? chosen : Format.GIF;
	}

	private String tr(String key) {
		return i18n.text(key);
	}

	/**
	 * Scales the original size by the percentage; 50 % of 640x480 sets 320x240.
	 */
	private void updateFromPercent() {
		if (updating) {
			return;
		}
		updating = true;
		try {
			double factor = ((Number) percent.getValue()).doubleValue() / 100.0;
			width.setValue(clamp(originalWidth * factor));
			height.setValue(clamp(originalHeight * factor));
		} finally {
			updating = false;
		}
	}

	/**
	 * Derives a factor from the edited side; setting width 960 on a 640x480 original gives 1.5, so
	 * height becomes 720 and percent 150.
	 */
	private void updateFromPixels(boolean widthChanged) {
		if (updating) {
			return;
		}
		updating = true;
		try {
			int currentWidth = ((Number) width.getValue()).intValue();
			int currentHeight = ((Number) height.getValue()).intValue();
			double factor = widthChanged ? (double) currentWidth / originalWidth
					: (double) currentHeight / originalHeight;
			// Without the lock, only the edited spinner changes.
			if (lock.isSelected()) {
				if (widthChanged) {
					height.setValue(clamp(originalHeight * factor));
				} else {
					width.setValue(clamp(originalWidth * factor));
				}
			}
			if (lock.isSelected()) {
				percent.setValue(factor * 100.0);
			}
		} finally {
			updating = false;
		}
	}

	/**
	 * Rounds and bounds to 1..32,768 pixels, so 0.4 gives 1 and 40,000 gives 32,768.
	 */
	private static int clamp(double pixels) {
		return (int) Math.max(1L, Math.min(32_768L, Math.round(pixels)));
	}

	Settings show(String previousFailure) {
		Component parent = owner();
		JPanel settings = createSettingsPanel();
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.add(settings, BorderLayout.CENTER);
		content.add(new JLabel(tr("gif.optimization-hint")), BorderLayout.SOUTH);
		// A failure message from an earlier attempt is shown above the form.
		if (previousFailure != null) {
			content.add(new JLabel(previousFailure), BorderLayout.NORTH);
		}
		// The same content panel is shown on every pass, so entries survive a failed validation.
		while (!closed) {
			JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			activeDialog = pane.createDialog(parent, tr("gif.export"));
			try {
				activeDialog.setVisible(true);
			} finally {
				activeDialog.dispose();
				activeDialog = null;
			}
			// Closing the window leaves a non-Integer value, which counts as cancel, as does a
			// close call while the form was open.
			if (closed || !(pane.getValue() instanceof Integer value) || value != JOptionPane.OK_OPTION) {
				return null;
			}
			try {
				validateForExport();
			} catch (ParseException | IllegalArgumentException invalid) {
				// After the error prompt the form reopens.
				showPrompt(parent, tr("gif.invalid"), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
				continue;
			}
			JFileChooser chooser = createChooser();
			java.nio.file.Path previous = lastDirectory();
			// A remembered directory is used only if it still exists as a directory.
			if (previous != null && java.nio.file.Files.isDirectory(previous)) {
				chooser.setCurrentDirectory(previous.toFile());
			}
			Format chosen = selectedFormat();
			chooser.setFileFilter(new FileNameExtensionFilter(chosen.name(), chosen.extension()));
			// Proposes "physics.gif" or "physics.png" in the chooser's current directory.
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "physics." + chosen.extension()));
			// Declining to overwrite reopens the chooser; closed is checked again after it
			// returns, because close may have disposed it.
			while (!closed && showChooser(chooser, parent) == JFileChooser.APPROVE_OPTION && !closed) {
				java.nio.file.Path destination = chooser.getSelectedFile().toPath().toAbsolutePath();
				String suffix = "." + chosen.extension();
				// The comparison is case-insensitive, so "Anim.GIF" is kept as is and "anim"
				// becomes "anim.gif".
				if (!destination.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(suffix)) {
					destination = destination.resolveSibling(destination.getFileName() + suffix);
				}
				if (!java.nio.file.Files.exists(destination)
						|| showPrompt(parent, tr("gif.overwrite"), JOptionPane.PLAIN_MESSAGE,
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					return exportSettings(destination);
				}
			}
			// Cancelling the chooser means cancelling the export.
			return null;
		}
		return null;
	}

	private int showChooser(JFileChooser chooser, Component parent) {
		// Hosts the chooser in its own modal dialog so close can find and dispose it; the dialog
		// has an owner only when parent is a Frame.
		JDialog shell = new JDialog(parent instanceof java.awt.Frame frame ? frame : null, tr("gif.export"), true);
		shell.setName("gif-export-chooser");
		java.util.concurrent.atomic.AtomicInteger result =
				new java.util.concurrent.atomic.AtomicInteger(JFileChooser.ERROR_OPTION);
		chooser.addActionListener(event -> {
			result.set(JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())
					? JFileChooser.APPROVE_OPTION
					: JFileChooser.CANCEL_OPTION);
			shell.dispose();
		});
		shell.setContentPane(chooser);
		shell.pack();
		shell.setLocationRelativeTo(parent);
		activeChooser = shell;
		try {
			shell.setVisible(true);
		} finally {
			activeChooser = null;
			shell.dispose();
		}
		return result.get();
	}

	static JFileChooser createChooser() {
		return new JFileChooser();
	}

	/**
	 * Returns the chosen option, or CLOSED_OPTION when closed is already set or the dialog was
	 * dismissed without a choice.
	 */
	int showPrompt(Component parent, Object message, int messageType, int optionType) {
		if (closed) {
			return JOptionPane.CLOSED_OPTION;
		}
		JOptionPane pane = new JOptionPane(message, messageType, optionType);
		JDialog dialog = pane.createDialog(parent, tr("gif.export"));
		activePrompt = dialog;
		try {
			dialog.setVisible(true);
		} finally {
			activePrompt = null;
			dialog.dispose();
		}
		return pane.getValue() instanceof Integer value ? value : JOptionPane.CLOSED_OPTION;
	}

	JDialog activePromptWindow() {
		return activePrompt;
	}

	void validateForExport() throws ParseException {
		commitSettingsEdits();
		// A blank executable is only an error when a GIF is being optimized; show catches this
		// exception and reopens the form.
		if (selectedFormat() == Format.GIF && optimize.isSelected() && executable.getText().isBlank()) {
			throw new IllegalArgumentException(tr("gif.executable-hint"));
		}
	}

	Settings exportSettings(java.nio.file.Path destination) {
		Format chosen = selectedFormat();
		boolean optimized = chosen == Format.GIF && optimize.isSelected();
		// With the default limit, 20.0 becomes 20,000,000 bytes; without optimization the limit is
		// Long.MAX_VALUE and the executable is empty.
		return new Settings(destination, ((Number) width.getValue()).intValue(),
				((Number) height.getValue()).intValue(),
				optimized ? (long) (((Number) limit.getValue()).doubleValue() * 1_000_000.0)
						: Long.MAX_VALUE,
				optimized ? executable.getText().trim() : "", chosen);
	}

	/**
	 * Forces the spinners to commit text typed into them, so a visible value that has not yet been
	 * committed is not ignored.
	 */
	void commitSettingsEdits() throws ParseException {
		// The percent spinner is disabled when unlocked, so its text is committed only while the
		// lock is ticked.
		if (lock.isSelected()) {
			percent.commitEdit();
		}
		width.commitEdit();
		height.commitEdit();
		limit.commitEdit();
	}

	JPanel createSettingsPanel() {
		// Two-column grid; the empty labels fill the second column beside each checkbox.
		JPanel settings = new JPanel(new GridLayout(0, 2, 8, 8));
		addSetting(settings, "gif.format", format);
		addSetting(settings, "gif.scale", percent);
		addSetting(settings, "gif.width", width);
		addSetting(settings, "gif.height", height);
		settings.add(lock); settings.add(new JLabel());
		settings.add(optimize); settings.add(new JLabel());
		addSetting(settings, "gif.limit", limit);
		addSetting(settings, "gif.executable", executable);
		executable.setToolTipText(tr("gif.executable-hint"));
		// Sets the enabled states to match the format selected when the panel is built.
		refreshFormatControls();
		return settings;
	}

	private void addSetting(JPanel settings, String key, JComponent input) {
		JLabel label = new JLabel(tr(key));
		label.setLabelFor(input);
		// Gives the input the same localized name as its visible label.
		input.getAccessibleContext().setAccessibleName(tr(key));
		settings.add(label);
		settings.add(input);
	}

	void close() {
		// Setting the flag before disposing makes any loop woken by a disposed dialog return null
		// instead of reopening it.
		closed = true;
		JDialog dialog = activeDialog;
		if (dialog != null) {
			dialog.dispose();
		}
		JDialog prompt = activePrompt;
		if (prompt != null) {
			prompt.dispose();
		}
		dismissChooser();
	}

	private void dismissChooser() {
		JDialog shell = activeChooser;
		if (shell == null) {
			return;
		}
		// Dispose the chooser shell on the event dispatch thread.
		SwingUtilities.invokeLater(shell::dispose);
	}

	java.nio.file.Path lastDirectory() {
		// A preferences failure must not prevent export; the chooser falls back to its own directory.
		try {
			String value = preferences().get(DIRECTORY_KEY, "");
			// A missing or blank entry gives null.
			return value.isBlank() ? null : java.nio.file.Path.of(value);
		} catch (RuntimeException failure) {
			logger.error("GIF export directory could not be read", failure);
			return null;
		}
	}

	void rememberDirectory(java.nio.file.Path destination) {
		try {
			// Stores the destination's parent directory and flushes so it persists.
			preferences().put(DIRECTORY_KEY, destination.toAbsolutePath().getParent().toString());
			preferences().flush();
		} catch (java.util.prefs.BackingStoreException | RuntimeException failure) {
			logger.error("GIF export directory could not be remembered", failure);
		}
	}

	private static Preferences preferences() {
		return Preferences.userRoot().node("calnolix/plugin/physics-editor");
	}

	/**
	 * Prefers a showing frame whose title contains the editor fragment; otherwise uses the
	 * outermost owner of the active window, and returns null when no window is active.
	 */
	static java.awt.Window owner() {
		for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
			if (frame.isShowing() && frame.getTitle().contains(EDITOR_TITLE_FRAGMENT)) {
				return frame;
			}
		}
		// Otherwise use the top-level owner of the active window, if any.
		java.awt.Window active =
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		while (active != null && active.getOwner() != null) {
			active = active.getOwner();
		}
		return active;
	}

	enum Format {
		/**
		 * Each format carries the file extension used for the chooser filter, default name and
		 * suffix check.
		 */
		GIF("gif"), APNG("png");
		private final String extension;
		Format(String extension) { this.extension = extension; }
		String extension() { return extension; }
		/**
		 * The combo box shows the constant name, GIF or APNG.
		 */
		@Override
		public String toString() { return name(); }
	}

	/**
	 * maxBytes and executable only carry limits when GIF optimization is chosen.
	 */
	record Settings(java.nio.file.Path destination, int width, int height, long maxBytes, String executable,
			Format format) {
	}
}
