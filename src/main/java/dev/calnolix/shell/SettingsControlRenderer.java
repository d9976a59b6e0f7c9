package dev.calnolix.shell;

import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;
import dev.calnolix.config.optimization.OptimizationPreset;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.settings.SettingsControl;
import dev.calnolix.sdk.ui.settings.SettingsLink;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Renders settings controls as form rows for {@link PluginSettingsWindow}: a toggle as a
 * checkbox, a choice as a labelled drop-down, a note as wrapped text and a file path as a field
 * with a browse button. Each save action writes the shown value through the control's binding
 * and reports whether the binding took it. Performance rows get the reference link and the
 * preset tooltip {@link OptimizationSettingsContribution} provides; choosing a preset other than
 * Custom sets the page's optimization toggles to that preset's flags.
 */
final class SettingsControlRenderer implements PluginSettingsWindow.ControlRenderer {
    private static final String OPTIMIZATION_TOGGLES = "calnolix.optimization-toggles";
    private final PluginLocalization i18n;

    SettingsControlRenderer(PluginLocalization i18n) {
        this.i18n = Objects.requireNonNull(i18n, "i18n");
    }

    @Override
    public BooleanSupplier render(JDialog parent, JPanel form, int row, SettingsControl control) {
        Objects.requireNonNull(form, "form");
        return switch (Objects.requireNonNull(control, "control")) {
            case SettingsControl.Toggle toggle -> {
                JCheckBox box = new JCheckBox(toggle.label(), Boolean.TRUE.equals(toggle.binding().get()));
                OptimizationCatalog.byContributionId(toggle.id()).filter(Optimization::persisted)
                        .ifPresent(optimization -> optimizationToggles(form).put(optimization, box));
                fullRow(form, row, withLink(parent, box, toggle.id()));
                yield () -> save(() -> toggle.binding().set(box.isSelected()));
            }
            case SettingsControl.Choice choice -> {
                JComboBox<SettingsControl.Option> combo = new JComboBox<>(
                        choice.options().toArray(SettingsControl.Option[]::new));
                combo.setRenderer((list, value, index, selected, focused) -> new JLabel(
                        value == null ? "" : value.label()));
                String current = choice.binding().get();
                choice.options().stream().filter(option -> option.value().equals(current)).findFirst()
                        .ifPresent(combo::setSelectedItem);
                if (OptimizationSettingsContribution.PRESET_CONTRIBUTION_ID.equals(choice.id())) {
                    combo.setToolTipText(i18n.text(OptimizationSettingsContribution.PRESET_TOOLTIP_KEY));
                    combo.addActionListener(event -> {
                        if (combo.getSelectedItem() instanceof SettingsControl.Option option) {
                            OptimizationPreset preset = OptimizationPreset.fromConfigValue(option.value());
                            optimizationToggles(form).forEach((optimization, box) ->
                                    preset.targetFlag(optimization).ifPresent(box::setSelected));
                        }
                    });
                }
                PluginSettingsWindow.grid(form, row, new JLabel(choice.label()), combo);
                yield () -> save(() -> {
                    Object selected = combo.getSelectedItem();
                    if (selected instanceof SettingsControl.Option option) {
                        choice.binding().set(option.value());
                    }
                });
            }
            case SettingsControl.Note note -> {
                JLabel text = new JLabel("<html>" + ShellHtml.escape(note.text()).replace("\n", "<br>") + "</html>");
                text.setBorder(BorderFactory.createEmptyBorder(row == 0 ? 0 : 8, 0, 2, 0));
                fullRow(form, row, text);
                yield () -> true;
            }
            case SettingsControl.FilePath path -> {
                JTextField field = new JTextField(Objects.toString(path.binding().get(), ""), path.columns());
                JButton browse = new JButton(path.browseLabel());
                browse.addActionListener(event -> path.browse().get()
                        .ifPresent(chosen -> field.setText(chosen.toString())));
                JPanel input = new JPanel(new BorderLayout(6, 0));
                input.setOpaque(false);
                input.add(field, BorderLayout.CENTER);
                input.add(browse, BorderLayout.LINE_END);
                PluginSettingsWindow.grid(form, row, new JLabel(path.label()), input);
                yield () -> save(() -> path.binding().set(field.getText().strip()));
            }
        };
    }

    /** A control followed by its reference link, when the row has one. */
    private JComponent withLink(JDialog parent, JComponent control, String contributionId) {
        Optional<SettingsLink> link = OptimizationSettingsContribution.referenceLink(i18n, contributionId);
        if (link.isEmpty()) {
            return control;
        }
        JButton open = new JButton(link.get().label());
        open.setBorderPainted(false);
        open.setContentAreaFilled(false);
        open.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        open.setToolTipText(link.get().uri().toString());
        open.addActionListener(event -> {
            if (!CoreWindows.openHttpLink(link.get().uri().toString())) {
                CoreDialogs.message(parent, i18n.text("common.calnolix"), link.get().openFailedMessage());
            }
        });
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.add(control, BorderLayout.CENTER);
        row.add(open, BorderLayout.LINE_END);
        return row;
    }

    /** The optimization checkboxes of one page, in the order they were rendered. */
    @SuppressWarnings("unchecked")
    private static Map<Optimization, JCheckBox> optimizationToggles(JPanel form) {
        Object toggles = form.getClientProperty(OPTIMIZATION_TOGGLES);
        if (toggles == null) {
            toggles = new LinkedHashMap<Optimization, JCheckBox>();
            form.putClientProperty(OPTIMIZATION_TOGGLES, toggles);
        }
        return (Map<Optimization, JCheckBox>) toggles;
    }

    private static boolean save(Runnable write) {
        try {
            write.run();
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }

    private static void fullRow(JPanel form, int row, JComponent component) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(4, 4, 4, 4);
        form.add(component, constraints);
    }
}
