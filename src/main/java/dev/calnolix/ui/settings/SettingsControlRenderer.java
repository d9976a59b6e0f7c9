package dev.calnolix.ui.settings;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.ui.settings.SettingsBinding;
import dev.calnolix.sdk.ui.settings.SettingsControl;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/// Renders one settings control into a row of a two-column grid form, caption left and input
/// right, and returns the control's save action.
///
/// Values are read through the control's binding when the row is rendered. The save action writes
/// the shown value back only when it differs from the value last read or saved, and answers
/// whether it wrote; a
/// binding that fails is reported and the save answers false, so one failing control does not stop
/// the others. Call on the EDT.
public final class SettingsControlRenderer {
    private static final String DIAGNOSTIC = "ui.settings";
    private static final int GAP = 4;

    private SettingsControlRenderer() {
    }

    public static BooleanSupplier render(JDialog parent, JPanel form, int row, SettingsControl control) {
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(control, "control");
        return switch (control) {
            case SettingsControl.Toggle toggle -> {
                boolean initial = Boolean.TRUE.equals(read(toggle.id(), toggle.binding(), false));
                JCheckBox box = new JCheckBox(toggle.label(), initial);
                box.setName(toggle.id());
                place(form, row, 0, 2, box);
                yield save(toggle.id(), toggle.binding(), initial, box::isSelected);
            }
            case SettingsControl.Choice choice -> {
                String initial = read(choice.id(), choice.binding(), "");
                JComboBox<Option> combo = new JComboBox<>();
                combo.setName(choice.id());
                for (SettingsControl.Option option : choice.options()) {
                    Option item = new Option(option);
                    combo.addItem(item);
                    if (option.value().equals(initial)) {
                        combo.setSelectedItem(item);
                    }
                }
                caption(form, row, choice.label(), combo);
                place(form, row, 1, 1, combo);
                yield save(choice.id(), choice.binding(), initial, () -> combo.getSelectedItem() instanceof Option option
                        ? option.option().value() : initial);
            }
            case SettingsControl.Note note -> {
                JLabel text = new JLabel(note.text());
                text.setName(note.id());
                place(form, row, 0, 2, text);
                yield () -> false;
            }
            case SettingsControl.FilePath file -> {
                String initial = read(file.id(), file.binding(), "");
                JTextField field = new JTextField(initial, file.columns());
                field.setName(file.id());
                JButton browse = new JButton(file.browseLabel());
                browse.addActionListener(event -> browse(file.id(), file.browse()).ifPresent(
                        path -> field.setText(path.toString())));
                JPanel input = new JPanel(new BorderLayout(GAP, 0));
                input.setOpaque(false);
                input.add(field, BorderLayout.CENTER);
                input.add(browse, BorderLayout.EAST);
                caption(form, row, file.label(), field);
                place(form, row, 1, 1, input);
                yield save(file.id(), file.binding(), initial, field::getText);
            }
        };
    }

    private static void caption(JPanel form, int row, String text, JComponent input) {
        JLabel caption = new JLabel(text);
        caption.setLabelFor(input);
        place(form, row, 0, 1, caption);
    }

    private static void place(JPanel form, int row, int column, int width, JComponent component) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = column;
        constraints.gridy = row;
        constraints.gridwidth = width;
        constraints.weightx = column == 0 && width == 1 ? 0 : 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = column == 0 && width == 1 ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(GAP, GAP, GAP, GAP);
        form.add(component, constraints);
    }

    private static <T> T read(String id, SettingsBinding<T> binding, T fallback) {
        try {
            T value = binding.get();
            return value == null ? fallback : value;
        } catch (RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Setting " + id + " could not be read", failure);
            return fallback;
        }
    }

    private static <T> BooleanSupplier save(String id, SettingsBinding<T> binding, T initial, Supplier<T> shown) {
        AtomicReference<T> saved = new AtomicReference<>(initial);
        return () -> {
            T value = shown.get();
            if (Objects.equals(value, saved.get())) {
                return false;
            }
            try {
                binding.set(value);
                saved.set(value);
                return true;
            } catch (RuntimeException failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Setting " + id + " could not be saved", failure);
                return false;
            }
        };
    }

    private static Optional<Path> browse(String id, Supplier<Optional<Path>> browse) {
        try {
            return Objects.requireNonNullElse(browse.get(), Optional.empty());
        } catch (RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Browsing for setting " + id + " failed", failure);
            return Optional.empty();
        }
    }

    /** A choice option shown by its label. */
    private record Option(SettingsControl.Option option) {
        @Override
        public String toString() {
            return option.label();
        }
    }
}
