/*
 * Reports the first way a read-back art mesh snapshot differs from the written one, or null when
 * nothing differs. Identity, geometry, axes, cells and morph keys are compared with equals, then
 * forms are matched by GUID. matches turns that report into a boolean. describeEdits checks only
 * that given position and draw-order edits appear in a read-back snapshot. Both form comparisons
 * share byGuid and the tolerant position check in describePositions.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares a written art mesh snapshot with the one read back and names the first difference.
 */
final class ArtMeshAuthoringMatch {
    /**
     * Largest per-coordinate difference, in x or y, that still counts as equal; every field other
     * than positions is compared exactly.
     */
    static final float POSITION_TOLERANCE = 0.0001f;

    private ArtMeshAuthoringMatch() {
    }

    /**
     * Returns a short label for the first mismatch in a fixed order, so a snapshot that differs in
     * several places reports only the earliest check. Form-level labels are prefixed with the form
     * GUID.
     */
    static String describe(ArtMeshAuthoringSnapshot expected, ArtMeshAuthoringSnapshot actual) {
        if (expected == null || actual == null) {
            return "snapshot missing";
        }
        if (!expected.artMeshId().equals(actual.artMeshId())) {
            return "art mesh id";
        }
        if (!expected.sourceGuid().equals(actual.sourceGuid())) {
            return "source guid";
        }
        if (!expected.sourceGeometry().equals(actual.sourceGeometry())) {
            return "source geometry";
        }
        if (!expected.axes().equals(actual.axes())) {
            return "parameter axes";
        }
        if (!expected.cells().equals(actual.cells())) {
            return "keyform cells";
        }
        if (!expected.morphKeys().equals(actual.morphKeys())) {
            return "morph keys";
        }
        var written = byGuid(expected.forms());
        var read = byGuid(actual.forms());
        // Equal key sets mean read.get below never returns null. Forms are visited in the written
        // list's order, so the reported form is the first differing one in that order.
        if (!written.keySet().equals(read.keySet())) {
            return "form set";
        }
        for (var entry : written.entrySet()) {
            var left = entry.getValue();
            var right = read.get(entry.getKey());
            if (left.drawOrder() != right.drawOrder()) {
                return entry.getKey() + " draw order";
            }
            if (!left.opacity().equals(right.opacity())) {
                return entry.getKey() + " opacity";
            }
            var positionDifference = describePositions(left.positions(), right.positions());
            if (positionDifference != null) {
                return entry.getKey() + " " + positionDifference;
            }
        }
        return null;
    }

    static boolean matches(ArtMeshAuthoringSnapshot expected, ArtMeshAuthoringSnapshot actual) {
        return describe(expected, actual) == null;
    }

    /**
     * All position edits are checked before any draw-order edit, and the first failure wins. For
     * example, an edit asking for order 3 on a form that reads 5 gives "draw order 3!=5 form g"
     * for GUID g. Empty edit lists yield null.
     */
    static String describeEdits(
        List<ArtMeshKeyformPositions> positions,
        List<ArtMeshKeyformDrawOrder> orders,
        ArtMeshAuthoringSnapshot actual) {
        if (actual == null) {
            return "snapshot missing";
        }
        var read = byGuid(actual.forms());
        for (var edit : positions) {
            var form = read.get(edit.formGuid());
            if (form == null) {
                return "form missing " + edit.formGuid();
            }
            var delta = describePositions(edit.positions(), form.positions());
            if (delta != null) {
                return delta + " form " + edit.formGuid();
            }
        }
        for (var edit : orders) {
            var form = read.get(edit.formGuid());
            if (form == null) {
                return "form missing " + edit.formGuid();
            }
            if (form.drawOrder() != edit.drawOrder()) {
                return "draw order " + edit.drawOrder() + "!=" + form.drawOrder() + " form " + edit.formGuid();
            }
        }
        return null;
    }

    /**
     * Indexes forms by GUID in list order; a repeated GUID keeps its first position but holds the
     * later form.
     */
    private static Map<String, ArtMeshAuthoringSnapshot.Form> byGuid(
        List<ArtMeshAuthoringSnapshot.Form> forms) {
        var result = new LinkedHashMap<String, ArtMeshAuthoringSnapshot.Form>();
        for (var form : forms) {
            result.put(form.formGuid(), form);
        }
        return result;
    }

    /**
     * Takes the largest absolute x or y difference over all point pairs, so one far-off point
     * fails the whole list. Differences of 0.00005 in x and 0.0002 in y give worst near 0.0002,
     * above the tolerance, so a "positions delta" label is returned. A null point throws
     * NullPointerException instead of producing a label.
     */
    private static String describePositions(List<Point2> expected, List<Point2> actual) {
        if (expected.size() != actual.size()) {
            return "positions count " + expected.size() + "!=" + actual.size();
        }
        float worst = 0f;
        for (int index = 0; index < expected.size(); index++) {
            var left = Objects.requireNonNull(expected.get(index), "positions");
            var right = Objects.requireNonNull(actual.get(index), "positions");
            worst = Math.max(worst, Math.max(
                Math.abs(left.x() - right.x()),
                Math.abs(left.y() - right.y())));
        }
        return worst <= POSITION_TOLERANCE ? null : "positions delta " + worst;
    }
}
