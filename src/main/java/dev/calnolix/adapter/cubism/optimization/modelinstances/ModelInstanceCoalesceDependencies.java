package dev.calnolix.adapter.cubism.optimization.modelinstances;

import java.util.List;

/** Reflection dependencies for the model-instance coalescing bridge. */
public final class ModelInstanceCoalesceDependencies {
	/** Internal owner of the current edit mode lookup. */
	public static final String DOCUMENT_OWNER = "com/live2d/cubism/doc/modeling/CModelingDocument";
	/** Internal owner containing the open undo-group counter. */
	public static final String UNDO_GROUP_OWNER = "com/live2d/undo/GroupUndo";
	/** Method returning the source document. */
	public static final String GET_DOCUMENT = "getDocument";
	/** Descriptor of {@link #GET_DOCUMENT}. */
	public static final String GET_DOCUMENT_DESCRIPTOR =
			"()Lcom/live2d/cubism/doc/modeling/CModelingDocument;";
	/** Method returning the active edit mode. */
	public static final String GET_CURRENT_EDIT_MODE = "getCurrentEditMode";
	/** Descriptor of {@link #GET_CURRENT_EDIT_MODE}. */
	public static final String GET_CURRENT_EDIT_MODE_DESCRIPTOR =
			"()Lcom/live2d/cubism/doc/modeling/CModelingEditMode_Base;";
	/** Method reporting whether edit mode owns an open group. */
	public static final String IS_EDITING = "isEditing";
	/** Descriptor of {@link #IS_EDITING}. */
	public static final String IS_EDITING_DESCRIPTOR = "()Z";
	/** Method returning the current undo group. */
	public static final String GET_CURRENT_UNDO = "getCurrentUndo";
	/** Descriptor of {@link #GET_CURRENT_UNDO}. */
	public static final String GET_CURRENT_UNDO_DESCRIPTOR =
			"()Lcom/live2d/undo/GroupUndo;";
	/** Method exposing the document of an edit mode. */
	public static final String GET_DOC = "getDoc";
	/** Descriptor of {@link #GET_DOC}. */
	public static final String GET_DOC_DESCRIPTOR = "()Lcom/live2d/cubism/doc/IDocument;";
	/** Method returning the edit count of one undo group. */
	public static final String GET_EDIT_COUNT = "getEditCount";
	/** Descriptor of {@link #GET_EDIT_COUNT}. */
	public static final String GET_EDIT_COUNT_DESCRIPTOR = "()I";

	/**
	 * Constants and lookup only. No instances.
	 */
	private ModelInstanceCoalesceDependencies() {}

	/**
	 * Lists members needed by {@code owner}.
	 *
	 * @param owner internal class name
	 * @return members relevant to that owner
	 */
	public static List<Member> forOwner(String owner) {
		// Names and descriptors here must match those resolved by the bridge's reflective host, or
		// a version check and the runtime lookup will disagree.
		if (ModelInstanceCoalesceTarget.SOURCE_OWNER.equals(owner)) {
			return List.of(new Member(GET_DOCUMENT, GET_DOCUMENT_DESCRIPTOR));
		}
		if (DOCUMENT_OWNER.equals(owner)) {
			return List.of(new Member(GET_CURRENT_EDIT_MODE, GET_CURRENT_EDIT_MODE_DESCRIPTOR));
		}
		// The edit-mode owner also supplies getDoc, which only the commit hook needs.
		if (ModelInstanceCoalesceTarget.EDIT_MODE_OWNER.equals(owner)) {
			return List.of(
					new Member(IS_EDITING, IS_EDITING_DESCRIPTOR),
					new Member(GET_CURRENT_UNDO, GET_CURRENT_UNDO_DESCRIPTOR),
					new Member(GET_DOC, GET_DOC_DESCRIPTOR));
		}
		if (UNDO_GROUP_OWNER.equals(owner)) {
			return List.of(new Member(GET_EDIT_COUNT, GET_EDIT_COUNT_DESCRIPTOR));
		}
		// Any other owner, including the undo manager that owns undo and redo, gets an empty list
		// rather than null.
		return List.of();
	}

	/**
	 * Java member descriptor.
	 *
	 * @param name member name
	 * @param descriptor member descriptor
	 */
	public record Member(String name, String descriptor) {}
}
