/*
 * Builds keyboard-shortcut rows from the Swing menu bars of the application's windows. scan finds
 * the bars, collect walks each menu tree depth-first, and each item that has an accelerator
 * becomes one row, in visiting order. The id set and the seen set live for one collect call, so
 * ids stay unique and a repeated path-and-stroke pair gives a single row across all the bars.
 */
package dev.calnolix.keybinding;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

final class NativeShortcutCatalog {

    private NativeShortcutCatalog() {
    }

    /**
     * Only JFrames that have a menu bar contribute, and their bars are walked in the order
     * Frame.getFrames returns them.
     */
    static List<KeybindingTable.NativeRow> scan() {
        JMenuBar[] menuBars = Arrays.stream(Frame.getFrames())
                .filter(JFrame.class::isInstance)
                .map(JFrame.class::cast)
                .map(JFrame::getJMenuBar)
                .filter(Objects::nonNull)
                .toArray(JMenuBar[]::new);
        return collect(menuBars);
    }

    /**
     * No bars gives an empty list, and a null bar throws NullPointerException at getComponents.
     */
    static List<KeybindingTable.NativeRow> collect(JMenuBar... menuBars) {
        List<KeybindingTable.NativeRow> rows = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        Set<Command> seen = new LinkedHashSet<>();

        for (JMenuBar menuBar : menuBars) {
            collect(menuBar, rows, ids, seen);
        }
        return rows;
    }

    /** Menu path and stroke pair; the same pair is listed only once. */
    private record Command(List<String> path, String stroke) {
    }

    private static void collect(
            JMenuBar menuBar,
            List<KeybindingTable.NativeRow> rows,
            Set<String> ids,
            Set<Command> seen) {
        for (Component component : menuBar.getComponents()) {
            if (component instanceof JMenu menu) {
                walk(menu, new ArrayList<>(), rows, ids, seen);
            }
        }
    }

    private static void walk(
            JMenu menu,
            List<String> path,
            List<KeybindingTable.NativeRow> rows,
            Set<String> ids,
            Set<Command> seen) {
        // The parent's path is copied so that this menu's name does not leak into its siblings'
        // paths.
        List<String> trail = new ArrayList<>(path);
        trail.add(text(menu));
        for (Component component : menu.getMenuComponents()) {
            // JMenu is itself a JMenuItem, so this test must come first or submenus would be read
            // as plain items.
            if (component instanceof JMenu child) {
                walk(child, trail, rows, ids, seen);
            } else if (component instanceof JMenuItem item) {
                KeyStroke accelerator = item.getAccelerator();
                if (accelerator == null) {
                    continue;
                }
                List<String> commandPath = new ArrayList<>(trail);
                commandPath.add(text(item));
                String stroke = KeyStrokeCodec.display(KeyStrokeCodec.encode(accelerator));
                // List.copyOf freezes the key against later edits. The stroke is compared as
                // display text, so two windows that both have File › Save on Ctrl+S yield one row.
                if (seen.add(new Command(List.copyOf(commandPath), stroke))) {
                    String label = String.join(" › ", commandPath);
                    String id = uniqueId(commandPath, ids);
                    rows.add(new KeybindingTable.NativeRow(
                            id, label, stroke, KeybindingTable.State.UNSET, "", false, rows.size()));
                }
            }
        }
    }

    private static String uniqueId(List<String> path, Set<String> ids) {
        String raw = String.join("/", path);
        // Example: [File, Save As…] gives "file/save as…", then "file-save-as-", then
        // "file-save-as". A path made only of placeholder dashes empties out here, so the hash is
        // used instead; toHexString prints it unsigned, with no minus sign.
        String base = raw.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "-")
                .replaceAll("^-+|-+$", "");
        if (base.isEmpty()) {
            base = Integer.toHexString(raw.hashCode());
        }
        String id = "menu/" + base;
        int suffix = 2;
        // The same path with another stroke is a new pair, so it gets menu/file-save-as-2, then
        // -3.
        while (ids.contains(id)) {
            id = "menu/" + base + "-" + (suffix++);
        }
        ids.add(id);
        return id;
    }

    private static String text(JMenuItem item) {
        String value = item.getText();
        // Missing or blank text becomes a dash, so the label still shows a step. Every ampersand
        // is removed before trimming, so "Save & Quit" becomes "Save  Quit".
        if (value == null || value.isBlank()) {
            return "—";
        }
        return value.replace("&", "").trim();
    }
}
