package dev.calnolix.adapter.cubism.model;

import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelObjectCreateRequest;
import dev.calnolix.sdk.cubism.model.ModelObjectReference;

/**
 * Cubism Adapter 内部的模型对象创建提供者。
 */
public interface RuntimeModelObjectCreateProvider {

/**
 * 验证该创建请求受支持。
 */
void requireCreateSupported(ModelObjectCreateRequest request);

/**
 * 为模型创建对象并返回其引用。
 */
ModelObjectReference createModelObject(
        CubismModel model, ModelObjectCreateRequest request);

}
