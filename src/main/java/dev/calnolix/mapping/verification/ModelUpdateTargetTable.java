/*
 * Holds a fixed, ordered table of host builds. Each row is keyed by a HostArtifactDigest and gives
 * the class names, a method descriptor and two setting class names for one entry point in that
 * build, plus three boolean flags. The rows are built once into an immutable list and returned
 * unchanged by all(). Nothing here searches the table, so matching a digest to a row is left to
 * callers. A build cannot be assumed to share names with its neighbours; each needs its own row.
 */
package dev.calnolix.mapping.verification;

import java.util.List;

/**
 * Known host builds and the obfuscated host names of their model-update entry point.
 */
public final class ModelUpdateTargetTable {
    /**
     * Private constructor; the class exposes only static data.
     */
    private ModelUpdateTargetTable() {}

    /**
     * updater, updateContext and contextParam use JVM internal names with slashes. developSetting
     * and appearanceSetting use binary names with dots and a $ before the nested class, so each
     * must be compared in its own form. entryDescriptor is a JVM method descriptor returning void.
     * In every row, its fourth and sixth parameter types are exactly the updateContext and
     * contextParam classes, so editing one without the other breaks that agreement. The record
     * checks none of its components, so a null or mismatched name is caught only by whatever
     * consumes the row.
     */
    public record Row(
            HostArtifactDigest digest,
            String version,
            String updater,
            String updateContext,
            String contextParam,
            String entryDescriptor,
            String developSetting,
            String appearanceSetting,
            boolean conflictPolygonFlag,
            boolean extendedUpdateContext,
            boolean appearanceAuxSettings) {}

    /**
     * Twenty rows in ascending version order, from 5.0.00 to 5.3.04. Names often repeat across
     * consecutive builds; 5.0.00 to 5.0.02 share every value apart from the digest. Yet any name
     * can change at a patch release: the updater moves at 5.0.03 and 5.0.06, and the
     * updateContext, contextParam and setting classes all move at 5.3.04. The five 5.3 rows add a
     * trailing boolean parameter to the descriptor, and they are also the only rows with all three
     * flags set to true. List.of rejects null rows.
     */
    private static final List<Row> ROWS = List.of(
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_00, "5.0.00",
                    "com/live2d/cubism/view/aj", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_01, "5.0.01",
                    "com/live2d/cubism/view/aj", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_02, "5.0.02",
                    "com/live2d/cubism/view/aj", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_03, "5.0.03",
                    "com/live2d/cubism/view/ak", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_04, "5.0.04",
                    "com/live2d/cubism/view/ak", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_05, "5.0.05",
                    "com/live2d/cubism/view/ak", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_0_06, "5.0.06",
                    "com/live2d/cubism/view/al", "com/live2d/cubism/doc/model/au",
                    "com/live2d/cubism/view/context/bA",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/au;ZLcom/live2d/cubism/view/context/bA;)V",
                    "com.live2d.cubism.view.context.bG$b", "com.live2d.cubism.view.context.bG$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_1_00, "5.1.00",
                    "com/live2d/cubism/view/ao", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bD",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bD;)V",
                    "com.live2d.cubism.view.context.bJ$b", "com.live2d.cubism.view.context.bJ$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_1_01, "5.1.01",
                    "com/live2d/cubism/view/ao", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bD",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bD;)V",
                    "com.live2d.cubism.view.context.bJ$b", "com.live2d.cubism.view.context.bJ$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_1_02, "5.1.02",
                    "com/live2d/cubism/view/ao", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bD",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bD;)V",
                    "com.live2d.cubism.view.context.bJ$b", "com.live2d.cubism.view.context.bJ$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_1_03, "5.1.03",
                    "com/live2d/cubism/view/ao", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bD",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bD;)V",
                    "com.live2d.cubism.view.context.bJ$b", "com.live2d.cubism.view.context.bJ$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_2_00, "5.2.00",
                    "com/live2d/cubism/view/at", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bI",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bI;)V",
                    "com.live2d.cubism.view.context.bO$b", "com.live2d.cubism.view.context.bO$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_2_01, "5.2.01",
                    "com/live2d/cubism/view/at", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bI",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bI;)V",
                    "com.live2d.cubism.view.context.bO$b", "com.live2d.cubism.view.context.bO$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_2_02, "5.2.02",
                    "com/live2d/cubism/view/at", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bI",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bI;)V",
                    "com.live2d.cubism.view.context.bO$b", "com.live2d.cubism.view.context.bO$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_2_03, "5.2.03",
                    "com/live2d/cubism/view/au", "com/live2d/cubism/doc/model/ay",
                    "com/live2d/cubism/view/context/bL",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ay;ZLcom/live2d/cubism/view/context/bL;)V",
                    "com.live2d.cubism.view.context.bR$b", "com.live2d.cubism.view.context.bR$a",
                    false, false, false),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_3_00, "5.3.00",
                    "com/live2d/cubism/view/ay", "com/live2d/cubism/doc/model/ax",
                    "com/live2d/cubism/view/context/bK",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ax;ZLcom/live2d/cubism/view/context/bK;Z)V",
                    "com.live2d.cubism.view.context.bR$b", "com.live2d.cubism.view.context.bR$a",
                    true, true, true),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_3_01, "5.3.01",
                    "com/live2d/cubism/view/ay", "com/live2d/cubism/doc/model/ax",
                    "com/live2d/cubism/view/context/bK",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ax;ZLcom/live2d/cubism/view/context/bK;Z)V",
                    "com.live2d.cubism.view.context.bR$b", "com.live2d.cubism.view.context.bR$a",
                    true, true, true),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_3_02, "5.3.02",
                    "com/live2d/cubism/view/ay", "com/live2d/cubism/doc/model/ax",
                    "com/live2d/cubism/view/context/bK",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ax;ZLcom/live2d/cubism/view/context/bK;Z)V",
                    "com.live2d.cubism.view.context.bR$b", "com.live2d.cubism.view.context.bR$a",
                    true, true, true),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_3_03, "5.3.03",
                    "com/live2d/cubism/view/ay", "com/live2d/cubism/doc/model/ax",
                    "com/live2d/cubism/view/context/bL",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/ax;ZLcom/live2d/cubism/view/context/bL;Z)V",
                    "com.live2d.cubism.view.context.bS$b", "com.live2d.cubism.view.context.bS$a",
                    true, true, true),
            new Row(
                    ReviewedHostArtifacts.CUBISM_5_3_04, "5.3.04",
                    "com/live2d/cubism/view/ay", "com/live2d/cubism/doc/model/az",
                    "com/live2d/cubism/view/context/bM",
                    "(Lcom/live2d/cubism/view/context/CEViewContext;Lcom/live2d/cubism/doc/model/CModel;ZLcom/live2d/cubism/doc/model/az;ZLcom/live2d/cubism/view/context/bM;Z)V",
                    "com.live2d.cubism.view.context.bT$b", "com.live2d.cubism.view.context.bT$a",
                    true, true, true)
    );

    /**
     * Returns the same immutable list on every call, so adding, removing or replacing rows throws
     * UnsupportedOperationException. Callers that need a filtered or sorted view must copy it
     * first. Iteration follows declaration order, oldest build first.
     */
    public static List<Row> all() { return ROWS; }
}
