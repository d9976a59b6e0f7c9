/*
 * Makes sure any look and feel loaded by the editor's class loader has the UIDefaults ClassLoader
 * entry Swing uses to find its UI delegates. start adds a listener on UIManager and then checks
 * once. After that, every look-and-feel change checks again. A look and feel from another loader,
 * or defaults that already name a loader, are left untouched.
 */
package dev.calnolix.ui.appearance;

import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/// Keeps the editor's look and feel able to create its component UIs.
///
/// A look and feel loaded by the editor's class loader names UI delegate classes that only that
/// loader can see. Swing looks delegates up through the `ClassLoader` entry of the look-and-feel
/// defaults, so whenever such a look and feel is installed without that entry, the entry is set to
/// the editor's loader. This is checked once at start and after every look-and-feel change.
public final class LafReadinessRepair {
    static final String UI_CLASS_LOADER = "ClassLoader";
    private static final String LOOK_AND_FEEL_PROPERTY = "lookAndFeel";

    private final ClassLoader hostLoader;
    private final Consumer<String> log;
    /**
     * Every UIManager property change arrives here; only look-and-feel changes trigger a check.
     */
    private final PropertyChangeListener listener = event -> {
        if (LOOK_AND_FEEL_PROPERTY.equals(event.getPropertyName())) {
            repair();
        }
    };

    public LafReadinessRepair(ClassLoader hostLoader, Consumer<String> log) {
        this.hostLoader = Objects.requireNonNull(hostLoader, "hostLoader");
        this.log = Objects.requireNonNull(log, "log");
    }

    public void start() {
        // The listener is added before the first check, so a change made just after that check is
        // still caught.
        UIManager.addPropertyChangeListener(listener);
        repair();
    }

    void repair() {
        LookAndFeel current = UIManager.getLookAndFeel();
        // Look and feels from other loaders resolve their delegates themselves and are skipped.
        if (current == null || current.getClass().getClassLoader() != hostLoader) {
            return;
        }
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        // An entry already present, such as the one the early theme bootstrap sets, is kept as it
        // is.
        if (defaults.get(UI_CLASS_LOADER) != null) {
            return;
        }
        defaults.put(UI_CLASS_LOADER, hostLoader);
        log.accept("Look and feel " + current.getName() + " now resolves its UI classes through the editor's class loader");
    }
}
