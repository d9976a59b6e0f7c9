package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

import java.util.List;
import java.util.Optional;

/** Register-and-query service for auto-mesh algorithms. */
@CubismEditor
public interface AutoMeshAlgorithmRegistry extends AutoCloseable {

  /** Registers an algorithm. */
  Registration register(AutoMeshAlgorithm algorithm);

  /** The registered algorithms. */
  List<AutoMeshAlgorithm> algorithms();

  Optional<AutoMeshAlgorithm> find(String id);

  /** Selects an algorithm by id. */
  void select(String algorithmId);

  /** The id of the selected algorithm, if any. */
  Optional<String> selectedAlgorithmId();

  /** Whether the service is available. */
  default boolean isAvailable() {
    // Only Unavailable overrides this to false.
    return true;
  }

  /** Inert registry: queries return nothing and registration or selection throws. */
  static AutoMeshAlgorithmRegistry unavailable() {
    // Always returns the same enum constant.
    return Unavailable.INSTANCE;
  }

  /**
   * Redeclared without a checked exception so try-with-resources callers need no catch.
   */
  @Override
  void close();

  enum Unavailable implements AutoMeshAlgorithmRegistry {
    INSTANCE;

    @Override
    public boolean isAvailable() {
      return false;
    }

    @Override
    public Registration register(AutoMeshAlgorithm algorithm) {
      // Mutating calls throw, while queries below return empty results, so read-only callers need
      // no availability check.
      throw unavailable();
    }

    @Override
    public List<AutoMeshAlgorithm> algorithms() {
      return List.of();
    }

    @Override
    public Optional<AutoMeshAlgorithm> find(String id) {
      return Optional.empty();
    }

    @Override
    public void select(String id) {
      throw unavailable();
    }

    @Override
    public Optional<String> selectedAlgorithmId() {
      return Optional.empty();
    }

    /**
     * Closing does nothing, so it may be called any number of times.
     */
    @Override
    public void close() {}

    /**
     * Returned rather than thrown, so call sites write "throw unavailable()" and the compiler sees
     * that the method ends.
     */
    private static UnsupportedOperationException unavailable() {
      return new UnsupportedOperationException("autoMeshAlgorithms service is not available");
    }
  }
}
