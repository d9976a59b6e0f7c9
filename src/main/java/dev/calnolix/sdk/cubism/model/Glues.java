package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Optional;

/**
 * glue 読み取りの参照点。
 */
@CubismEditor({"5.0.00", "5.0.01", "5.0.02", "5.0.03", "5.0.04", "5.0.05", "5.0.06", "5.1.00", "5.1.01", "5.1.02",
        "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03", "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public interface Glues {

    /**
     * 存在する glue を返す。
     *
     * @return glue の一覧
     */
    List<Glue> all();

    /**
     * glue IDを解決する。
     *
     * @param id glue ID
     * @return glue
     */
    Glue find(GlueId id);

    /**
     * provider のバージョンを返す。既定では{@code Optional.empty()}となる。
     */
    default Optional<String> providerVersion() {
        // Providers that report no version inherit this, so callers must handle an empty result.
        return Optional.empty();
    }
}
