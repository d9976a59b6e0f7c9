/*
 * Converts between the vertex coordinates of a host editor's editable mesh and on-screen component
 * coordinates, reaching host members by string key through a VerifiedMemberResolver. Projection
 * takes mesh positions, maps them to canvas positions according to the modeling view's current
 * mode, then projects each one through the camera. Unprojection inverts the camera numerically
 * and, in current-form mode, maps back through a converter built in the opposite direction. Both
 * directions re-read the view mode on every call and check that the displayed ArtMesh matches the
 * session's source. Projection throws IllegalStateException on missing or inconsistent host data,
 * while the backward mesh mapping falls back to the unmapped coordinates.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

final class NativeMeshVertexProjector {

    private NativeMeshVertexProjector() {}

    /**
     * Reads the editable mesh's flat x,y array and its point count, requires the count to be a
     * non-negative Number, and validates the array against that count before projecting.
     */
    static List<Point2> project(
        VerifiedMemberResolver resolver,
        MeshEditSessionIdentity identity
    ) {
        float[] positions = positions(
            resolver,
            "cubism.editor-model.editable-mesh.gl-positions",
            identity.editableMesh()
        );
        Object count = resolver.invoke(
            "cubism.editor-model.editable-mesh.point-count",
            identity.editableMesh()
        );
        if (!(count instanceof Number number) || number.intValue() < 0) {
            throw new IllegalStateException("native editable-mesh point count is unavailable");
        }
        MeshVertexProjector.validate(positions, number.intValue());
        return projectPositions(resolver, identity, positions);
    }

    /**
     * Takes half the array length, rounded down, as the vertex count, so 6 floats make 3 vertices.
     * Each canvas position is projected through the camera by the lambda handed to
     * MeshVertexProjector.project.
     */
    static List<Point2> projectPositions(
        VerifiedMemberResolver resolver,
        MeshEditSessionIdentity identity,
        float[] meshPositions
    ) {
        MeshVertexProjector.validate(meshPositions, meshPositions.length / 2);
        return MeshVertexProjector.project(
            canvasPositions(resolver, identity, meshPositions),
            meshPositions.length / 2,
            (x, y) -> projectCamera(resolver, identity.camera(), x, y)
        );
    }

    /**
     * Single-point inverse of projectPositions: the component point goes to document space through
     * unprojectCamera, then to mesh-local coordinates through localPositions.
     */
    static Point2 unprojectToMesh(
        VerifiedMemberResolver resolver,
        MeshEditSessionIdentity identity,
        float componentX,
        float componentY
    ) {
        Point2 document = unprojectCamera(resolver, identity.camera(), componentX, componentY);
        float[] raw = {document.x(), document.y()};
        float[] local = localPositions(resolver, identity, raw);
        return new Point2(local[0], local[1]);
    }

    /**
     * Returns the midpoint of the axis-aligned bounds of the finite vertices; for example, (0,0),
     * (4,2) and (2,6) give x 0..4, y 0..6 and center (2,3). Non-finite vertices are skipped.
     */
    static Point2 defaultMeshCenter(VerifiedMemberResolver resolver, MeshEditSessionIdentity identity) {
        float[] positions = positions(
            resolver,
            "cubism.editor-model.editable-mesh.gl-positions",
            identity.editableMesh()
        );
        Object count = resolver.invoke(
            "cubism.editor-model.editable-mesh.point-count",
            identity.editableMesh()
        );
        if (count instanceof Number number && number.intValue() > 0 && positions.length >= 2) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            // Reads at most count points, so array data beyond the point count is ignored.
            int limit = Math.min(positions.length, number.intValue() * 2);
            for (int index = 0; index + 1 < limit; index += 2) {
                float x = positions[index];
                float y = positions[index + 1];
                if (!Float.isFinite(x) || !Float.isFinite(y)) {
                    continue;
                }
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            // minX stays infinite only when every scanned vertex was skipped.
            if (Float.isFinite(minX) && Float.isFinite(minY)) {
                return new Point2((minX + maxX) * 0.5f, (minY + maxY) * 0.5f);
            }
        }
        // No usable mesh bounds: fall back to the center of the visible component.
        if (
            identity.component() instanceof JComponent component
                && component.getWidth() > 0 && component.getHeight() > 0
        ) {
            return unprojectToMesh(
                resolver,
                identity,
                component.getWidth() * 0.5f,
                component.getHeight() * 0.5f
            );
        }
        // With neither usable bounds nor a sized component, the origin is returned.
        return new Point2(0f, 0f);
    }

    /**
     * In current-form mode, raw source-mesh positions are pushed through a converter built from
     * the source's rest positions, the calculated form's positions and the source triangles, so
     * vertices follow the displayed deformation. In source or image mode they are returned
     * unchanged, and any other mode throws.
     */
    private static float[] canvasPositions(
        VerifiedMemberResolver resolver,
        MeshEditSessionIdentity identity,
        float[] raw
    ) {
        Object mode = resolver.invoke(
            "cubism.editor-model.modeling-view.current-view-mode",
            identity.modelingView()
        );
        // Mode is compared by reference against host constants read as static fields.
        if (mode == resolver.readStaticField("cubism.editor-model.modeling-view.mode-current-form")) {
            Object model = resolver.invoke(
                "cubism.editor-model.modeling-view.model",
                identity.modelingView()
            );
            Object id = resolver.invoke(
                "cubism.editor-model.parameter-controllable-source.id",
                identity.artMesh()
            );
            // The object found under the source's id must be an ArtMesh whose source is the very
            // same object as the session's; otherwise the form positions would belong to another
            // mesh.
            Object artMesh = resolver.invoke("cubism.editor-model.model.get-object", model, id);
            if (
                !resolver.isInstance("cubism.editor-model.art-mesh.class", artMesh)
                    || resolver.invoke("cubism.editor-model.art-mesh.source", artMesh)
                        != identity.artMesh()
            ) {
                throw new IllegalStateException(
                    "native displayed ArtMesh does not match the mesh-edit source"
                );
            }
            float[] source = positions(
                resolver,
                "cubism.editor-model.art-mesh-source.positions",
                identity.artMesh()
            );
            Object form = resolver.invoke(
                "cubism.editor-model.parameter-controllable.calculated-form",
                artMesh
            );
            float[] current = positions(
                resolver,
                "cubism.editor-model.art-mesh-form.positions",
                form
            );
            // The deformed form is checked against the source's vertex count before the two are
            // paired.
            MeshVertexProjector.validate(current, source.length / 2);
            Object rawIndices = resolver.invoke(
                "cubism.editor-model.art-mesh-source.indices",
                identity.artMesh()
            );
            // Indices must be an int array made of whole triangles, three entries each.
            if (!(rawIndices instanceof int[] indices) || indices.length % 3 != 0) {
                throw new IllegalStateException(
                    "native ArtMesh source triangles are unavailable"
                );
            }
            // Every index must name a source vertex; with 12 source floats (6 vertices), only 0..5
            // are valid.
            for (int index : indices) {
                if (index < 0 || index >= source.length / 2) {
                    throw new IllegalStateException(
                        "native ArtMesh source triangle index is out of range"
                    );
                }
            }
            // Map source-mesh coordinates onto the currently deformed form.
            Object converter = resolver.construct(
                "cubism.editor-model.mesh-coordinate-converter.create",
                source,
                current,
                indices,
                2
            );
            // The transform writes into a fresh array of raw's length, and its result goes through
            // positions, which throws unless it is a float array.
            return positions(resolver.invoke(
                "cubism.editor-model.mesh-coordinate-converter.transform",
                converter,
                raw,
                new float[raw.length]
            ));
        }
        if (
            mode == resolver.readStaticField("cubism.editor-model.modeling-view.mode-source")
                || mode == resolver.readStaticField("cubism.editor-model.modeling-view.mode-image")
        ) {
            return raw;
        }
        throw new IllegalStateException("native mesh-edit view mode is unsupported");
    }

    private static float[] positions(
        VerifiedMemberResolver resolver,
        String key,
        Object value
    ) {
        return positions(resolver.invoke(key, value));
    }

    /**
     * Every host position array must be a float[]; anything else, including null, throws, and the
     * array is validated with half its length as the vertex count.
     */
    private static float[] positions(Object value) {
        if (!(value instanceof float[] positions)) {
            throw new IllegalStateException("native mesh vertex positions are unavailable");
        }
        MeshVertexProjector.validate(positions, positions.length / 2);
        return positions;
    }

    /**
     * Builds a host vector from (x, y), maps it document-to-component through the camera, and
     * reads both coordinates back, requiring each to be a Number.
     */
    private static Point2 projectCamera(
        VerifiedMemberResolver resolver,
        Object camera,
        float x,
        float y
    ) {
        Object point = resolver.construct("cubism.editor-model.vector.create", x, y);
        Object component = resolver.invoke(
            "cubism.editor-model.camera.document-to-component",
            camera,
            point
        );
        Object componentX = resolver.invoke("cubism.editor-model.vector.x", component);
        Object componentY = resolver.invoke("cubism.editor-model.vector.y", component);
        if (
            !(componentX instanceof Number numberX)
                || !(componentY instanceof Number numberY)
        ) {
            throw new IllegalStateException("camera projection coordinates are unavailable");
        }
        return new Point2(numberX.floatValue(), numberY.floatValue());
    }

    // Inverts the camera by sampling it as an affine map and solving the 2x2 system.
    static Point2 unprojectCamera(
        VerifiedMemberResolver resolver,
        Object camera,
        float componentX,
        float componentY
    ) {
        // Samples the camera at (0,0), (1024,0) and (0,1024). Dividing the differences by the step
        // gives the columns of the linear part: (a11,a21) is the image of a unit x step, and
        // (a12,a22) is the image of a unit y step.
        Point2 origin = projectCamera(resolver, camera, 0f, 0f);
        float step = 1024f;
        Point2 unitX = projectCamera(resolver, camera, step, 0f);
        Point2 unitY = projectCamera(resolver, camera, 0f, step);
        float a11 = (unitX.x() - origin.x()) / step;
        float a21 = (unitX.y() - origin.y()) / step;
        float a12 = (unitY.x() - origin.x()) / step;
        float a22 = (unitY.y() - origin.y()) / step;
        // Example: a camera that scales by 2 and shifts by (10,20) maps the samples to (10,20),
        // (2058,20) and (10,2068), giving a11=a22=2, a12=a21=0 and det=4.
        float det = a11 * a22 - a12 * a21;
        // A near-zero, NaN or infinite determinant means the sampled map cannot be inverted.
        if (!Float.isFinite(det) || Math.abs(det) < 1.0E-8f) {
            throw new IllegalStateException("camera projection matrix is singular");
        }
        float dx = componentX - origin.x();
        float dy = componentY - origin.y();
        // Cramer's rule for [a11 a12; a21 a22]·(docX,docY) = (dx,dy); in the example above,
        // component (30,40) gives dx=dy=20 and document point (10,10).
        float docX = (dx * a22 - a12 * dy) / det;
        float docY = (a11 * dy - dx * a21) / det;
        if (!Float.isFinite(docX) || !Float.isFinite(docY)) {
            throw new IllegalStateException("camera unprojection coordinates are not finite");
        }
        return new Point2(docX, docY);
    }

    /**
     * Reverses canvasPositions' mapping by building the converter with current and source swapped,
     * so deformed coordinates map back to source-mesh coordinates. Unusable triangles or converter
     * output return the input unchanged instead of throwing; a mismatched ArtMesh or an
     * unsupported mode still throws.
     */
    private static float[] localPositions(
        VerifiedMemberResolver resolver,
        MeshEditSessionIdentity identity,
        float[] canvas
    ) {
        Object mode = resolver.invoke(
            "cubism.editor-model.modeling-view.current-view-mode",
            identity.modelingView()
        );
        if (mode == resolver.readStaticField("cubism.editor-model.modeling-view.mode-current-form")) {
            Object model = resolver.invoke(
                "cubism.editor-model.modeling-view.model",
                identity.modelingView()
            );
            Object id = resolver.invoke(
                "cubism.editor-model.parameter-controllable-source.id",
                identity.artMesh()
            );
            Object artMesh = resolver.invoke("cubism.editor-model.model.get-object", model, id);
            if (
                !resolver.isInstance("cubism.editor-model.art-mesh.class", artMesh)
                    || resolver.invoke("cubism.editor-model.art-mesh.source", artMesh)
                        != identity.artMesh()
            ) {
                throw new IllegalStateException(
                    "native displayed ArtMesh does not match the mesh-edit source"
                );
            }
            float[] source = positions(
                resolver,
                "cubism.editor-model.art-mesh-source.positions",
                identity.artMesh()
            );
            Object form = resolver.invoke(
                "cubism.editor-model.parameter-controllable.calculated-form",
                artMesh
            );
            float[] current = positions(
                resolver,
                "cubism.editor-model.art-mesh-form.positions",
                form
            );
            MeshVertexProjector.validate(current, source.length / 2);
            // An undeformed form needs no mapping; Arrays.equals compares element values.
            if (Arrays.equals(source, current)) {
                return canvas;
            }
            Object rawIndices = resolver.invoke(
                "cubism.editor-model.art-mesh-source.indices",
                identity.artMesh()
            );
            // Here at least one whole triangle is required, and any malformed index data skips the
            // mapping.
            if (!(rawIndices instanceof int[] indices) || indices.length < 3
                || indices.length % 3 != 0) {
                return canvas;
            }
            for (int index : indices) {
                if (index < 0 || index >= source.length / 2) {
                    return canvas;
                }
            }
            // Map the deformed form back onto source-mesh coordinates; keep the input on any failure.
            try {
                Object converter = resolver.construct(
                    "cubism.editor-model.mesh-coordinate-converter.create",
                    current,
                    source,
                    indices,
                    2
                );
                Object transformed = resolver.invoke(
                    "cubism.editor-model.mesh-coordinate-converter.transform",
                    converter,
                    canvas,
                    new float[canvas.length]
                );
                // A result of the wrong type or length, or one holding a NaN or infinite value, is
                // discarded in favour of the input.
                if (!(transformed instanceof float[] values)
                    || values.length != canvas.length) {
                    return canvas;
                }
                for (float value : values) {
                    if (!Float.isFinite(value)) {
                        return canvas;
                    }
                }
                return values;
            } catch (RuntimeException ignored) {
                return canvas;
            }
        }
        if (
            mode == resolver.readStaticField("cubism.editor-model.modeling-view.mode-source")
                || mode == resolver.readStaticField("cubism.editor-model.modeling-view.mode-image")
        ) {
            return canvas;
        }
        throw new IllegalStateException("native mesh-edit view mode is unsupported");
    }

}
