/*
 * Drives a progress dialog through a fixed number of import stages, each worth 100 substeps of the
 * bar. Named stages and zero-based step indexes both go through advance, which only moves the
 * stage counter forward and refreshes bar and message. meshCreated then fills part of the current
 * stage from a done/count pair, and does nothing until some stage has started.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.ui.window.CalnolixProgressDialog;

import java.util.List;
import java.util.function.Function;

final class ImportProgress implements AutoCloseable {
  private static final List<String> STAGES =
      List.of(
          "source-geometry",
          "texture-atlas",
          "source-controls",
          "rotation-interpolation-cache",
          "rotation-keyforms",
          "source-control-hierarchy");
  /**
   * Substeps per stage; the dialog's maximum is total times this.
   */
  private static final int SUBSTEPS = 100;

  private final CalnolixProgressDialog dialog;
  private final Function<int[], String> counterText, meshText;
  private final String writingText;
  private final int total;
  private int completedStages;

  ImportProgress(
      String title,
      String preparingText,
      Function<int[], String> counterText,
      Function<int[], String> meshText,
      String writingText,
      int total) {
    this.dialog =
        new CalnolixProgressDialog(title, preparingText);
    this.counterText = counterText;
    this.meshText = meshText;
    this.writingText = writingText;
    this.total = Math.max(0, total);
  }

  static int characterStages() {
    return STAGES.size();
  }

  void show() {
    dialog.show();
  }

  void writing() {
    if (total > 0) return;
    dialog.setMessage(writingText);
    dialog.flush();
  }

  void stage(String rawStage) {
    int index = STAGES.indexOf(rawStage);
    if (index >= 0) advance(index + 1);
  }

  void meshCreated(int done, int count) {
    if (total <= 0 || count <= 0 || completedStages <= 0) return;
    // With completedStages 3, done 5 and count 10, within is 50, so the bar shows 250 of
    // total*100.
    int within = Math.min(SUBSTEPS, Math.max(0, done * SUBSTEPS / count));
    dialog.setProgress((completedStages - 1) * SUBSTEPS + within, total * SUBSTEPS);
    dialog.setMessage(meshText.apply(new int[] {done, count}));
    dialog.flush();
  }

  void step(int zeroBasedIndex, int stages) {
    if (stages <= 0 || zeroBasedIndex < 0 || zeroBasedIndex >= stages) return;
    advance(zeroBasedIndex + 1);
  }

  private void advance(int started) {
    if (total <= 0) return;
    // Clamped so stages never go backwards or past total; a repeated or lower value changes
    // nothing.
    int next = Math.min(total, Math.max(completedStages, started));
    if (next == completedStages) return;
    completedStages = next;
    // A just-started stage shows zero fill until meshes report; only reaching the last stage fills
    // the bar completely.
    int filled = completedStages == total ? total * SUBSTEPS : (completedStages - 1) * SUBSTEPS;
    dialog.setProgress(filled, total * SUBSTEPS);
    dialog.setMessage(counterText.apply(new int[] {completedStages, total}));
    dialog.flush();
  }

  @Override
  public void close() {
    dialog.close();
  }
}
