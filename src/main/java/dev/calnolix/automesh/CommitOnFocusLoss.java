/*
 * Acts as a focus listener that passes a text field's contents, stripped of leading and trailing
 * whitespace, to a commit callback each time the field loses focus.
 */
package dev.calnolix.automesh;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JTextField;

final class CommitOnFocusLoss extends FocusAdapter {
  private final JTextField field;
  private final Consumer<String> commit;

  CommitOnFocusLoss(JTextField field, Consumer<String> commit) {
    this.field = Objects.requireNonNull(field, "field");
    this.commit = Objects.requireNonNull(commit, "commit");
  }

  @Override public void focusLost(FocusEvent event) { commit.accept(field.getText().strip()); }
}
