/*
 * Reads the persisted look-and-feel class name from the home's runtime state folder and installs
 * that look and feel once, before any window exists. The class is loaded and instantiated on the
 * calling thread. Setting it, its UI class loader and the published theme flag are done on the
 * EDT. The callback runs only after that whole path succeeds. Unreadable files, missing classes
 * and failed installs are only logged, so start never stops the editor over a bad selection, apart
 * from failures FatalErrors rethrows.
 */
package dev.calnolix.ui.appearance;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.home.CalnolixHomeLayout;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.ui.host.EdtDispatch;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/// Installs the look and feel the user last selected before the editor builds its windows.
///
/// The selection is the `lookAndFeel` class name in `state/runtime/appearance-theme.properties`
/// under the Calnolix home. The class is loaded through the editor's class loader, installed on
/// the EDT with that loader as the UI class loader, and the runtime theme is published. Without a
/// selection nothing happens; a selection that cannot be installed is reported and the editor's
/// own look and feel stays.
public final class EarlyThemeAppearanceBootstrap {
    /**
     * The file's name under the runtime state folder, and the property that holds the class name.
     */
    static final String SELECTION_FILE = "appearance-theme.properties";
    static final String LOOK_AND_FEEL = "lookAndFeel";
    private static final String DIAGNOSTIC = "appearance";

    private final Path selection;
    private final ClassLoader hostLoader;
    private final Runnable onInjected;

    public EarlyThemeAppearanceBootstrap(Path home, ClassLoader hostLoader, Runnable onInjected) {
        // Resolved once here; the file is read only when start runs.
        this.selection = new CalnolixHomeLayout(Objects.requireNonNull(home, "home"))
                .runtimeStateDir().resolve(SELECTION_FILE);
        this.hostLoader = Objects.requireNonNull(hostLoader, "hostLoader");
        this.onInjected = Objects.requireNonNull(onInjected, "onInjected");
    }

    public void start() {
        // Null means no file, an unreadable file or a blank entry; in each case nothing is
        // installed and onInjected does not run.
        String className = selectedLookAndFeel();
        if (className == null) {
            return;
        }
        try {
            // Initialises the class through the editor's loader and needs a public no-argument
            // constructor; a class that is not a LookAndFeel ends in ClassCastException.
            LookAndFeel lookAndFeel = (LookAndFeel) Class.forName(className, true, hostLoader)
                    .getDeclaredConstructor().newInstance();
            EdtDispatch.call("early theme appearance", () -> {
                install(lookAndFeel);
                return null;
            });
            // Reached only when loading, instantiating and the EDT call all completed without
            // throwing.
            onInjected.run();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError failure) {
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Persisted look and feel " + className + " not installed: " + failure);
        } catch (RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Persisted look and feel " + className + " not installed: " + failure);
        }
    }

    private void install(LookAndFeel lookAndFeel) {
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (UnsupportedLookAndFeelException unsupported) {
            // Wrapped so that the checked failure can leave the EDT callable as a runtime
            // exception.
            throw new IllegalStateException(unsupported.getMessage(), unsupported);
        }
        // Lets Swing find the UI delegate classes this look and feel names, which only the
        // editor's loader can see.
        UIManager.getLookAndFeelDefaults().put("ClassLoader", hostLoader);
        // Published only after setLookAndFeel succeeded.
        ThemeRuntimeProperties.publish();
    }

    private String selectedLookAndFeel() {
        if (!Files.isRegularFile(selection)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(selection, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException unreadable) {
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Theme selection " + selection + " is unreadable: " + unreadable);
            return null;
        }
        // Surrounding whitespace is stripped, so an entry of only spaces counts as no selection.
        String className = properties.getProperty(LOOK_AND_FEEL, "").strip();
        return className.isEmpty() ? null : className;
    }
}
