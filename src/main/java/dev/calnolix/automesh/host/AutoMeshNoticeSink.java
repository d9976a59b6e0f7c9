package dev.calnolix.automesh.host;

/** Shows an AutoMesh notice. */
@FunctionalInterface
public interface AutoMeshNoticeSink {
    /**
     * This is the only abstract method, so a lambda or method reference can serve as a sink.
     */
    void show(AutoMeshNotice notice);
}
