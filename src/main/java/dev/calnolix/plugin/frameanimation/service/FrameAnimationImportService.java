/*
 * Imports a sequence of image frames into a model as one part holding one textured ArtMesh per
 * frame, then ties their visibility to a single parameter. execute runs all of the work inside one
 * authoring transaction named after the part, with assemble as that transaction's body. assemble
 * creates the part and resolves a placement center. It then builds each mesh from
 * FrameMeshAssembler geometry, binds the frame's image to it, and passes the meshes in frame order
 * to FrameKeyformBinder. The result holds the part id, the parameter id, the mesh ids in frame
 * order and the frame count.
 */
package dev.calnolix.plugin.frameanimation.service;

import dev.calnolix.plugin.frameanimation.domain.FrameAnimationImportPlan;
import dev.calnolix.plugin.frameanimation.domain.FrameAnimationImportResult;
import dev.calnolix.plugin.frameanimation.domain.FrameItem;
import dev.calnolix.plugin.frameanimation.slice.FrameImageProcessor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.Canvas;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 在当前模型事务中编排 Part、ArtMesh、贴图、参数和关键帧绑定。
 */
public final class FrameAnimationImportService {

    /**
     * Optional; every log call below checks it for null, so imports work without a logger.
     */
    private final PluginLogger logger;

    /** 不记录日志版本。 */
    public FrameAnimationImportService() {
        // Passes a null logger, which turns logging off.
        this(null);
    }

    /**
     * 创建 Service。
     *
     * @param logger 可为 {@code null}
     */
    public FrameAnimationImportService(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * 在一个事务中执行导入。
     *
     * @param model 当前可写模型视图
     * @param plan 导入计划
     * @param transactions 事务执行器
     * @return 事务包装的导入结果
     */
    public AuthoringTransactionResult<FrameAnimationImportResult> execute(
            CubismModel model,
            FrameAnimationImportPlan plan,
            AuthoringTransactionService transactions) {
        // Arguments are checked before any transaction is opened.
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(transactions, "transactions");
        // The transaction label carries the part name, e.g. part name Blink gives "Import Frame
        // Animation: Blink".
        AuthoringTransactionOptions options = AuthoringTransactionOptions.of(
                "Import Frame Animation: " + plan.partName());
        // Every model edit made by assemble happens inside this single transaction.
        return transactions.execute(options, () -> assemble(model, plan));
    }

    /**
     * 在事务内逐步构建资产。
     *
     * @param model 事务内可写模型
     * @param plan 导入计划
     * @return 创建的运行时 ID
     */
    private FrameAnimationImportResult assemble(CubismModel model, FrameAnimationImportPlan plan) {
        if (logger != null) {
            logger.info("Starting frame animation import: " + plan.partName()
                    + " (" + plan.frames().size() + " frames)");
        }
        
        // 1. 创建该动画部件
        Part part = model.parts().create(plan.partName(), null, -1);

        // 2. 计算目标画布中心锚点
        float targetCenterX = plan.centerX();
        float targetCenterY = plan.centerY();
        
        // A center of exactly (0,0) counts as unspecified, so a plan that asks for the origin also
        // falls back to the canvas center.
        if (targetCenterX == 0.0f && targetCenterY == 0.0f) {
            // Any exception while reading the canvas leaves the center at (0,0).
            try {
                Canvas canvas = model.canvas();
                // 未指定中心时取画布正中，并换算为相对画布原点的坐标
                targetCenterX = (canvas.widthPixels() / 2.0f) - canvas.originXPixels();
                targetCenterY = (canvas.heightPixels() / 2.0f) - canvas.originYPixels();
            } catch (Exception ignored) {
                // 获取画布信息失败时，使用默认的 [0,0] 原点
            }
        }

        // 3. 创建所有 ArtMesh 并写入贴图数据和网格属性
        List<Drawable> createdMeshes = new ArrayList<>(plan.frames().size());
        List<ArtMeshId> createdMeshIds = new ArrayList<>(plan.frames().size());

        // Frames are handled in plan order, and the binder treats list position as timeline
        // position, so frame i is shown around parameter value i.
        for (int i = 0; i < plan.frames().size(); i++) {
            // The index i also goes into the image name as frame_<i>_<name>, which keeps image
            // names distinct even when two frames share a name.
            FrameItem frame = plan.frames().get(i);
            
            // 构建图片的顶点与 UV
            ArtMeshGeometry sourceGeometry =
                    FrameMeshAssembler.createSourceGeometry(frame.width(), frame.height(), plan.flipVertical());
            // Each frame is placed so that its anchor lands on the same center, which lines up
            // frames of different sizes.
            List<Point2> defaultPositions = FrameMeshAssembler.createDefaultPositions(
                    frame.width(), frame.height(), plan.anchor(), targetCenterX, targetCenterY);
            
            // 创建 ArtMesh 实例，绘制顺序取自导入计划
            Drawable mesh = model.drawables().createWithSourceGeometry(
                    frame.name(), part, -1, sourceGeometry, defaultPositions);
            // Every frame gets the plan's single draw order, so only opacity tells the frames
            // apart.
            mesh.setDrawOrder(plan.drawOrder());
            
            // 转换为 SDK 可接受的图像内容
            AuthorizedImageContent grant =
                    FrameImageProcessor.toAuthorizedImage(frame.image(), "frame_" + i + "_" + frame.name());
            
            // 注册图像并绑定到网格
            model.textures().registerImageAndBind(grant, mesh.id());
            
            // Meshes and their ids are collected in parallel lists, both in frame order.
            createdMeshes.add(mesh);
            createdMeshIds.add(mesh.id());
        }

        // 4. 获取或创建动画参数并绑定各帧不透明度
        Parameter parameter = FrameKeyformBinder.getOrCreateParameter(model, plan.parameterConfig());
        // Must run after every mesh exists, because each mesh's keys depend on the total frame
        // count.
        FrameKeyformBinder.bindFrameOpacities(
                model, parameter, createdMeshes, plan.displayStrategy(), plan.bindingMode());

        if (logger != null) {
            logger.info("Frame animation import finished: created " + createdMeshes.size()
                    + " meshes bound to " + parameter.id().value());
        }

        // The frame count equals the number of meshes created, since each frame yields exactly one
        // mesh.
        return new FrameAnimationImportResult(
                part.id(),
                parameter.id(),
                createdMeshIds,
                plan.frames().size());
    }
}
