/*
 * Emits ASM instructions that read an object from the system properties under a fixed key. The
 * typed consults jump to a fallback label unless that value is a `Predicate`, `Function` or
 * `MethodHandle`. On success, the cast value stays on the operand stack for a following call. The
 * caller pushes the arguments after a consult and then emits `emitTest`, `emitApply` or its own
 * handle invocation.
 */
package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

/**
 * Emits ASM bytecode that consults system-property slots by key.
 */
public final class SlotBridgeEmitter
{
	private static final String SYSTEM_OWNER = "java/lang/System";
	private static final String GET_PROPERTIES_METHOD = "getProperties";
	private static final String GET_PROPERTIES_DESCRIPTOR = "()Ljava/util/Properties;";
	private static final String PROPERTIES_OWNER = "java/util/Properties";
	private static final String GET_METHOD = "get";
	private static final String GET_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String PREDICATE_OWNER = "java/util/function/Predicate";
	private static final String PREDICATE_TEST_METHOD = "test";
	private static final String PREDICATE_TEST_DESCRIPTOR = "(Ljava/lang/Object;)Z";
	private static final String FUNCTION_OWNER = "java/util/function/Function";
	private static final String FUNCTION_APPLY_METHOD = "apply";
	private static final String FUNCTION_APPLY_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String METHOD_HANDLE_OWNER = "java/lang/invoke/MethodHandle";

	private SlotBridgeEmitter()
	{
	}

	/**
	 * Net stack effect is one pushed Object, which is null when `Properties.get` finds no entry
	 * for the key.
	 */
	public static void emitGetSlot(final MethodVisitor visitor, final String key)
	{
		visitor.visitMethodInsn(Opcodes.INVOKESTATIC, SYSTEM_OWNER, GET_PROPERTIES_METHOD, GET_PROPERTIES_DESCRIPTOR, false);
		visitor.visitLdcInsn(key);
		visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, PROPERTIES_OWNER, GET_METHOD, GET_DESCRIPTOR, false);
	}

	public static void emitPredicateConsult(final MethodVisitor visitor, final String key, final Label fallback)
	{
		emitTypedConsult(visitor, key, PREDICATE_OWNER, fallback);
	}

	public static void emitFunctionConsult(final MethodVisitor visitor, final String key, final Label fallback)
	{
		emitTypedConsult(visitor, key, FUNCTION_OWNER, fallback);
	}

	/**
	 * No invoke helper exists for handles here, so the caller emits the call with its own
	 * descriptor after pushing the arguments.
	 */
	public static void emitMethodHandleConsult(final MethodVisitor visitor, final String key, final Label fallback)
	{
		emitTypedConsult(visitor, key, METHOD_HANDLE_OWNER, fallback);
	}

	/**
	 * Expects a `Predicate` and one argument on the stack, and leaves an int 0 or 1.
	 */
	public static void emitTest(final MethodVisitor visitor)
	{
		visitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, PREDICATE_OWNER, PREDICATE_TEST_METHOD, PREDICATE_TEST_DESCRIPTOR, true);
	}

	/**
	 * Leaves an Object, which the caller must cast if it needs a narrower type.
	 */
	public static void emitApply(final MethodVisitor visitor)
	{
		visitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, FUNCTION_OWNER, FUNCTION_APPLY_METHOD, FUNCTION_APPLY_DESCRIPTOR, true);
	}

	private static void emitTypedConsult(final MethodVisitor visitor, final String key, final String type, final Label fallback)
	{
		emitGetSlot(visitor, key);
		// The copy is consumed by `INSTANCEOF`, so one value remains after the branch on either
		// path.
		visitor.visitInsn(Opcodes.DUP);
		visitor.visitTypeInsn(Opcodes.INSTANCEOF, type);
		// A null or wrongly typed slot yields 0 and jumps, so code at `fallback` starts with that
		// leftover value on the stack and must pop or use it.
		visitor.visitJumpInsn(Opcodes.IFEQ, fallback);
		visitor.visitTypeInsn(Opcodes.CHECKCAST, type);
	}
}
