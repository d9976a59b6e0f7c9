package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a document. */
@CubismEditor
public record DocumentId(String value) {

  /**
   * Only null is rejected; blank or empty strings are stored unchanged.
   */
  public DocumentId {
    value = Objects.requireNonNull(value, "value");
  }
}
