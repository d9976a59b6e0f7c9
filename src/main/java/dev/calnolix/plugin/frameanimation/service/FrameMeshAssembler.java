package dev.calnolix.plugin.frameanimation.service;

import dev.calnolix.plugin.frameanimation.domain.AnchorPoint;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;
import java.util.Objects;

/**
 * 生成逐帧 ArtMesh 使用的矩形拓扑和贴图 UV。
 */
public final class FrameMeshAssembler {

    private FrameMeshAssembler() {
    }

    /**
     * 创建图像空间的源几何与贴图 UV，并决定是否垂直翻转。
     *
     * @param width 图像宽度
     * @param height 图像高度
     * @param flipVertical 是否执行贴图 Y 轴倒置
     * @return 几何（像素坐标，包含 Position 和 UV）
     */
    public static ArtMeshGeometry createSourceGeometry(float width, float height, boolean flipVertical) {
        // Zero or negative sizes are rejected before any geometry is built.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("dimensions must be positive: " + width + "x" + height);
        }

        // 1. 图像空间的顶点（像素坐标）。
        // 将 (0,0) 定义为图像的左上角，向右和向下为正。
        List<Point2> positions = List.of(
                new Point2(0.0f, 0.0f),
                new Point2(width, 0.0f),
                new Point2(width, height),
                new Point2(0.0f, height)
        );

        // 2. 归一化 UV，与图像像素分辨率无关
        List<Point2> uvs;
        // Unflipped UVs put image (0,0) at the top-left on UV (0,0), matching the position order.
        if (!flipVertical) {
            uvs = List.of(
                    new Point2(0.0f, 0.0f),
                    new Point2(1.0f, 0.0f),
                    new Point2(1.0f, 1.0f),
                    new Point2(0.0f, 1.0f)
            );
        } else {
            // Flipped: V is swapped so the top vertices sample the bottom row of the texture.
            uvs = List.of(
                    new Point2(0.0f, 1.0f),
                    new Point2(1.0f, 1.0f),
                    new Point2(1.0f, 0.0f),
                    new Point2(0.0f, 0.0f)
            );
        }

        // Two triangles, 0-1-2 and 0-2-3, cover the quad along the top-left to bottom-right
        // diagonal.
        List<Integer> triangleIndices = List.of(0, 1, 2, 0, 2, 3);

        return new ArtMeshGeometry(positions, uvs, triangleIndices);
    }

    /**
     * 根据锚点与目标中心生成当前图像的四个顶点坐标。
     *
     * @param width 图像宽度
     * @param height 图像高度
     * @param anchor 锚点
     * @param centerX 模型中心 X
     * @param centerY 模型中心 Y
     * @return 锚点对齐到 centerX/centerY 的四个顶点（左上、右上、右下、左下）
     */
    public static List<Point2> createDefaultPositions(
            float width, float height, AnchorPoint anchor, float centerX, float centerY) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("dimensions must be positive: " + width + "x" + height);
        }
        Objects.requireNonNull(anchor, "anchor");

        // Anchor fractions pick the pivot inside the image. Example: width 200, anchorU 0.5,
        // centerX 512 gives left 412 and right 612.
        float ox = width * anchor.anchorU();
        float oy = height * anchor.anchorV();
        float left = centerX - ox;
        float right = left + width;
        float top = centerY - oy;
        float bottom = top + height;

        return List.of(
                new Point2(left, top),
                new Point2(right, top),
                new Point2(right, bottom),
                new Point2(left, bottom)
        );
    }

    /**
     * 根据选定的锚点创建当前贴图对应的独立几何。同一部件中的每张图都可以拥有不同尺寸。
     *
     * @param width 图像宽度
     * @param height 图像高度
     * @param anchor 锚点
     * @param centerX 模型中心 X
     * @param centerY 模型中心 Y
     * @return 几何
     */
    public static ArtMeshGeometry createGeometry(
            float width, float height, AnchorPoint anchor, float centerX, float centerY) {
        // Same as the six-argument form with UVs not flipped.
        return createGeometry(width, height, anchor, centerX, centerY, false);
    }

    /**
     * 根据选定的锚点创建当前贴图对应的独立几何，并决定 UVs 是否翻转。
     *
     * @param width 图像宽度
     * @param height 图像高度
     * @param anchor 锚点
     * @param centerX 模型中心 X
     * @param centerY 模型中心 Y
     * @param flipVertical 是否执行 UV Y 轴倒置
     * @return 几何
     */
    public static ArtMeshGeometry createGeometry(
            float width, float height, AnchorPoint anchor, float centerX, float centerY, boolean flipVertical) {
        List<Point2> positions = createDefaultPositions(width, height, anchor, centerX, centerY);
        ArtMeshGeometry src = createSourceGeometry(width, height, flipVertical);
        // Positions and UVs share the order top-left, top-right, bottom-right, bottom-left, so
        // each UV index matches its placed vertex.
        return new ArtMeshGeometry(positions, src.uvs(), src.triangleIndices());
    }
}
