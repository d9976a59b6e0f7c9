/*
 * Wraps one Swing editor per parameter descriptor behind a string-valued interface, so callers
 * only deal in text values. `of` picks a spinner, a slider with a text field, a checkbox, a combo
 * box or a bounded text field by descriptor kind. Each factory wires the widget's listeners to
 * pass edits to `onEdit` as strings. `show` writes a value back into the widget, and the `showing`
 * flag stops the change events this fires from being passed on as user edits.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

final class AutoMeshParameterControl {
    private static final int FIELD_COLUMNS = 8;
    /**
     * The slider works on integer positions 0..1000, mapped linearly onto the descriptor's
     * min..max.
     */
    private static final int SLIDER_TICKS = 1_000;
    private static final int GAP = 6;

    private final Component component;
    private final Consumer<String> write;
    /**
     * True only while `show` runs; `report` drops every event raised in that window.
     */
    private final AtomicBoolean showing = new AtomicBoolean();

    private AutoMeshParameterControl(Component component, Consumer<String> write) {
        this.component = component;
        this.write = write;
    }

    Component component() {
        return this.component;
    }

    /**
     * `write` runs synchronously, so any listener it triggers sees `showing` set; `finally` clears
     * the flag even when parsing the value throws.
     */
    void show(String value) {
        this.showing.set(true);
        try {
            this.write.accept(value);
        } finally {
            this.showing.set(false);
        }
    }

    private void report(Consumer<String> onEdit, String value) {
        if (this.showing.get()) {
            return;
        }
        onEdit.accept(value);
    }

    /**
     * A descriptor of any other kind is cast to TextParameter, so an unlisted kind fails here with
     * ClassCastException.
     */
    static AutoMeshParameterControl of(AlgorithmParameterDescriptor descriptor, String value,
            Consumer<String> onEdit) {
        if (descriptor instanceof AlgorithmParameterDescriptor.IntParameter integer) {
            return stepper(integer, value, onEdit);
        }
        if (descriptor instanceof AlgorithmParameterDescriptor.DoubleParameter decimal) {
            return slider(decimal, value, onEdit);
        }
        if (descriptor instanceof AlgorithmParameterDescriptor.BoolParameter) {
            return checkbox(value, onEdit);
        }
        if (descriptor instanceof AlgorithmParameterDescriptor.EnumParameter enumeration) {
            return combo(enumeration, value, onEdit);
        }
        var text = (AlgorithmParameterDescriptor.TextParameter) descriptor;
        return field(text, value, onEdit);
    }

    private static AutoMeshParameterControl stepper(AlgorithmParameterDescriptor.IntParameter descriptor,
            String value, Consumer<String> onEdit) {
        var model = new SpinnerNumberModel(Integer.parseInt(value), descriptor.min(), descriptor.max(), descriptor.step());
        var spinner = new JSpinner(model);
        // The listener is registered before the instance exists, so it reads the instance through
        // this one-element holder, which is filled just below.
        AutoMeshParameterControl[] self = new AutoMeshParameterControl[1];
        spinner.addChangeListener(event -> self[0].report(onEdit, String.valueOf(model.getNumber())));
        self[0] = new AutoMeshParameterControl(spinner, text -> model.setValue(Integer.parseInt(text)));
        return self[0];
    }

    private static AutoMeshParameterControl slider(AlgorithmParameterDescriptor.DoubleParameter descriptor,
            String value, Consumer<String> onEdit) {
        var line = new JPanel(new BorderLayout(GAP, 0));
        var slider = new JSlider(0, 0, SLIDER_TICKS, positionOf(descriptor, value));
        var field = new JTextField(value, FIELD_COLUMNS);
        AutoMeshParameterControl[] self = new AutoMeshParameterControl[1];
        slider.addChangeListener(event -> {
            // Intermediate drag positions are skipped, so a whole drag produces a single edit at
            // its final position.
            if (slider.getValueIsAdjusting()) {
                return;
            }
            String text = textAt(descriptor, slider.getValue());
            field.setText(text);
            self[0].report(onEdit, text);
        });
        // Typed text is reported only on Enter, after stripping whitespace; the slider is not
        // moved to match it.
        field.addActionListener(event -> self[0].report(onEdit, field.getText().strip()));
        line.add(slider, BorderLayout.CENTER);
        line.add(field, BorderLayout.EAST);
        // Order matters: `setValue` fires the change listener, which overwrites the field with
        // snapped text. Setting the field afterwards restores the exact value being shown.
        self[0] = new AutoMeshParameterControl(line, text -> {
            slider.setValue(positionOf(descriptor, text));
            field.setText(text);
        });
        return self[0];
    }

    private static AutoMeshParameterControl checkbox(String value, Consumer<String> onEdit) {
        var check = new JCheckBox();
        check.setSelected(Boolean.parseBoolean(value));
        AutoMeshParameterControl[] self = new AutoMeshParameterControl[1];
        check.addActionListener(
                event -> self[0].report(onEdit, Boolean.toString(check.isSelected())));
        self[0] = new AutoMeshParameterControl(check,
                text -> check.setSelected(Boolean.parseBoolean(text)));
        return self[0];
    }

    private static AutoMeshParameterControl combo(AlgorithmParameterDescriptor.EnumParameter descriptor,
            String value, Consumer<String> onEdit) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (var option : descriptor.options()) {
            values.add(option.value());
            labels.add(option.label());
        }
        var box = new JComboBox<>(labels.toArray(new String[0]));
        // An unknown value gives `indexOf` -1, which clamps to the first option.
        box.setSelectedIndex(Math.max(0, values.indexOf(value)));
        AutoMeshParameterControl[] self = new AutoMeshParameterControl[1];
        box.addActionListener(event -> self[0].report(onEdit,
                values.get(Math.max(0, box.getSelectedIndex()))));
        self[0] = new AutoMeshParameterControl(box,
                text -> box.setSelectedIndex(Math.max(0, values.indexOf(text))));
        return self[0];
    }

    private static AutoMeshParameterControl field(AlgorithmParameterDescriptor.TextParameter descriptor,
            String value, Consumer<String> onEdit) {
        var text = new JTextField(value, FIELD_COLUMNS);
        text.setDocument(new BoundedPlainDocument(descriptor.maxLength()));
        // A new document starts empty, so the value is set again after the swap.
        text.setText(value);
        AutoMeshParameterControl[] self = new AutoMeshParameterControl[1];
        text.addActionListener(event -> self[0].report(onEdit, text.getText()));
        text.addFocusListener(new CommitOnFocusLoss(text, committed -> self[0].report(onEdit, committed)));
        self[0] = new AutoMeshParameterControl(text, text::setText);
        return self[0];
    }

    /**
     * Example: min 0, max 2, value "0.5" gives 0.5 / 2 * 1000 = position 250.
     */
    private static int positionOf(AlgorithmParameterDescriptor.DoubleParameter descriptor, String value) {
        double span = descriptor.max() - descriptor.min();
        double offset = Double.parseDouble(value) - descriptor.min();
        return (int) Math.round(offset / span * SLIDER_TICKS);
    }

    /**
     * Example: min 0, max 2, step 0.25, position 333 gives raw 0.666; 0.666 / 0.25 = 2.664 rounds
     * to 3, so the value is 0.75.
     */
    private static String textAt(AlgorithmParameterDescriptor.DoubleParameter descriptor, int position) {
        double span = descriptor.max() - descriptor.min();
        double raw = descriptor.min() + span * position / SLIDER_TICKS;
        double stepped = descriptor.min()
                + Math.round((raw - descriptor.min()) / descriptor.step()) * descriptor.step();
        // Rounding to a step can pass max: with max 1 and step 0.4, raw 1 rounds to 1.2, which is
        // clamped back to 1.
        double bounded = Math.min(descriptor.max(), Math.max(descriptor.min(), stepped));
        return AutoMeshValueCodec.canonicalDecimal(bounded, descriptor.decimals());
    }
}
