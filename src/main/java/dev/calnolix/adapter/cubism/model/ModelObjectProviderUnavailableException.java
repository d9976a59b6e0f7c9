/*
 * Rejection thrown when the model-object host service is unavailable; construction demands a
 * non-null message.
 */
package dev.calnolix.adapter.cubism.model;

import java.util.Objects;

/**
 * 模型对象宿主服务不可用时的明确拒绝。
 */
public final class ModelObjectProviderUnavailableException
        extends UnsupportedOperationException {

public ModelObjectProviderUnavailableException(String message) {
    super(Objects.requireNonNull(message, "message"));
}

}
