/*
 * Defines read-only queries over the model tree: a whole snapshot, a parent's direct children, and
 * a lookup by object id. Each query can throw CubismServiceException. Callers check isAvailable
 * first. The default isAvailable reports true, while the Unavailable singleton obtained from
 * unavailable() reports false and throws on every query.
 */
package dev.calnolix.sdk.cubism.service.query;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.CubismServiceException;
import dev.calnolix.sdk.cubism.id.ModelObjectId;

import java.util.List;
import java.util.Optional;

/** 查询模型树层级与结构。 */
@CubismEditor
public interface ModelHierarchyQueryService {

    /** 返回当前模型树快照。 */
    Optional<ModelHierarchy> currentHierarchy() throws CubismServiceException;

    /** 返回指定父节点的直接子节点。 */
    List<HierarchyNode> childrenOf(ModelObjectId parent) throws CubismServiceException;

    /** 按对象标识查找节点。 */
    Optional<HierarchyNode> findNode(ModelObjectId modelObjectId) throws CubismServiceException;

    /** 缺失或未授权服务必须返回 false。 */
    default boolean isAvailable() {
        return true;
    }

    /** 返回固定报告不可用的安全实现。 */
    static ModelHierarchyQueryService unavailable() {
        // Returns the shared enum constant, so every call yields the same instance.
        return Unavailable.INSTANCE;
    }

    /** 统一的不可用后备实现，所有查询均抛出异常。 */
    enum Unavailable implements ModelHierarchyQueryService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Optional<ModelHierarchy> currentHierarchy() throws CubismServiceException {
            throw unavailable();
        }

        @Override
        public List<HierarchyNode> childrenOf(final ModelObjectId parent) throws CubismServiceException {
            throw unavailable();
        }

        @Override
        public Optional<HierarchyNode> findNode(final ModelObjectId modelObjectId)
                throws CubismServiceException {
            throw unavailable();
        }

        /**
         * A fresh exception with the key "cubism.query.unavailable" is built per call, so the
         * fallback never hands back an empty Optional or list.
         */
        private static CubismServiceException unavailable() {
            return new CubismServiceException(
                    "cubism.query.unavailable",
                    "modelHierarchyQuery service is not available");
        }
    }
}
