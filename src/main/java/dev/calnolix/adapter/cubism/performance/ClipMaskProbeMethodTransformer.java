/*
 * Rewrites selected methods of classes loaded by one class loader from one artifact, so that they
 * call optional hooks read from the system properties. `transform` checks the class against its
 * reference bytes, the code source path and each target method's shape before changing anything. A
 * first ASM pass collects local-variable counts, and a second pass wraps each target method in a
 * `ProbeVisitor`. Any rejection is stored in `failures` under the class name and returns null,
 * which leaves the class as loaded. The accessors give snapshots of counters that `transform`
 * updates during loading.
 */
package dev.calnolix.adapter.cubism.performance;

import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets.Kind;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets.Slot;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Weaves observer calls into the reviewed Cubism renderer methods. Each call looks up a hook in the
 * system properties and is skipped when none is installed. Source or method shape mismatches are
 * recorded as failures and leave the class unchanged.
 */
public final class ClipMaskProbeMethodTransformer implements ClassFileTransformer {
  public static final String ENABLE_PROPERTY = "calnolix.validation.clipMaskProbe";

  private static final String PROPERTIES = "java/util/Properties";
  private static final String GET_PROPERTIES = "java/lang/System";

  private final ClassLoader loader;
  private final Path artifact;
  private final Map<String, byte[]> references;
  private final List<Slot> slots;
  /**
   * One counter per slot, created at zero in the constructor, so `matches.get` never returns null
   * for a slot from `slots`; equal records share one counter.
   */
  private final Map<Slot, AtomicInteger> matches = new ConcurrentHashMap<>();
  private final Set<String> wovenOwners = ConcurrentHashMap.newKeySet();
  /**
   * Keyed by internal class name, so a later rejection of the same class replaces the earlier
   * message.
   */
  private final Map<String, String> failures = new ConcurrentHashMap<>();
  /**
   * Total number of methods woven across all accepted classes.
   */
  private volatile int sites;

  public ClipMaskProbeMethodTransformer(
      ClassLoader loader,
      Path artifact,
      Map<String, byte[]> references,
      List<Slot> slots) {
    this.loader = Objects.requireNonNull(loader, "loader");
    this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
    this.references = Map.copyOf(references);
    this.slots = List.copyOf(slots);
    // Seeding every slot up front lets `transform` increment without a null check, and makes
    // unmatched slots report 0.
    this.slots.forEach(slot -> matches.put(slot, new AtomicInteger()));
  }

  /**
   * Snapshot of the live counters; later weaving does not change the returned map.
   */
  public Map<Slot, Integer> matchCounts() {
    Map<Slot, Integer> copy = new LinkedHashMap<>();
    matches.forEach((slot, count) -> copy.put(slot, count.get()));
    return Map.copyOf(copy);
  }

  public int sites() {
    return sites;
  }

  public Set<String> wovenOwners() {
    return Set.copyOf(wovenOwners);
  }

  public String failure() {
    if (failures.isEmpty()) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    // The `TreeMap` sorts the messages by class name, giving for example "a/B reason; c/D reason".
    for (var entry : new TreeMap<>(failures).entrySet()) {
      if (!text.isEmpty()) {
        text.append("; ");
      }
      text.append(entry.getKey()).append(' ').append(entry.getValue());
    }
    return text.toString();
  }

  @Override
  public byte[] transform(
      Module module,
      ClassLoader actualLoader,
      String name,
      Class<?> type,
      ProtectionDomain domain,
      byte[] bytes) {
    // Returning null tells the instrumentation API to keep the class bytes unchanged; only classes
    // defined by the exact loader given to the constructor are considered.
    if (bytes == null || actualLoader != loader || name == null) {
      return null;
    }
    List<Slot> owned = slots.stream().filter(slot -> slot.owner().equals(name)).toList();
    if (owned.isEmpty()) {
      return null;
    }
    byte[] reference = references.get(name);
    if (reference == null) {
      failures.put(name, "no reference bytes for " + name);
      return null;
    }
    try {
      // The class must come from `artifact`: the code source location is turned into an absolute,
      // normalized path and compared with the path normalized in the constructor.
      if (domain == null
          || domain.getCodeSource() == null
          || !artifact.equals(
              Path.of(domain.getCodeSource().getLocation().toURI()).toAbsolutePath().normalize())) {
        failures.put(name, "clip mask probe source mismatch: " + name);
        return null;
      }
      // Each target method must exist in the reference bytes, and its shape in the incoming bytes
      // must equal the shape in the reference; the first difference rejects the whole class.
      for (Slot slot : owned) {
        List<String> expected =
            ReviewedMethodShape.read(reference, name, slot.method(), slot.descriptor());
        if (expected == null) {
          failures.put(name, "reviewed selector absent: " + name + "." + slot.method());
          return null;
        }
        if (!expected.equals(
            ReviewedMethodShape.read(bytes, name, slot.method(), slot.descriptor()))) {
          failures.put(name, "selector shape changed: " + name + "." + slot.method());
          return null;
        }
      }
      ClassReader reader = new ClassReader(bytes);
      // The first pass supplies each target method's original local count, which `ProbeVisitor`
      // uses to place its new locals beyond every existing one.
      Map<String, Integer> locals = maxLocals(reader, owned);
      ClassWriter writer =
          new ClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
              return loader == null ? super.getClassLoader() : loader;
            }
          };
      // Single-element array so the anonymous visitor can count woven methods.
      int[] woven = new int[] {0};
      reader.accept(
          new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                int access, String method, String descriptor, String signature, String[] exceptions) {
              MethodVisitor delegate =
                  super.visitMethod(access, method, descriptor, signature, exceptions);
              Slot slot =
                  owned.stream()
                      .filter(
                          candidate ->
                              candidate.method().equals(method)
                                  && candidate.descriptor().equals(descriptor))
                      .findFirst()
                      .orElse(null);
              if (slot == null) {
                return delegate;
              }
              woven[0]++;
              // Counted while visiting, before the inventory check below, so a class that is then
              // rejected still adds to `matchCounts`.
              matches.get(slot).incrementAndGet();
              // A method missing from the first pass gets 0, which `ProbeVisitor` raises to 1.
              return new ProbeVisitor(delegate, slot, locals.getOrDefault(method + descriptor, 0));
            }
          },
          ClassReader.EXPAND_FRAMES);
      // Each owned slot must match exactly one method; missing or extra matches discard the
      // rewritten bytes.
      if (woven[0] != owned.size()) {
        failures.put(name, "selector inventory mismatch on " + name + ": " + woven[0] + "/" + owned.size());
        return null;
      }
      byte[] result = writer.toByteArray();
      wovenOwners.add(name);
      sites += woven[0];
      return result;
    } catch (Exception | LinkageError rejected) {
      StackTraceElement[] trace = rejected.getStackTrace();
      failures.put(
          name, rejected + " at " + (trace.length == 0 ? "<no frames>" : trace[0].toString()));
      return null;
    }
  }

  /**
   * Reads `maxLocals` for the target methods only, keyed as name plus descriptor, for example
   * "bind(Lx;)V"; frames are skipped because only the counts are needed.
   */
  private static Map<String, Integer> maxLocals(ClassReader reader, List<Slot> slots) {
    Map<String, Integer> result = new HashMap<>();
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(
          int access, String method, String descriptor, String signature, String[] exceptions) {
        boolean wanted = slots.stream().anyMatch(slot ->
            slot.method().equals(method) && slot.descriptor().equals(descriptor));
        if (!wanted) {
          return null;
        }
        return new MethodVisitor(Opcodes.ASM9) {
          @Override
          public void visitMaxs(int stack, int locals) {
            result.put(method + descriptor, locals);
          }
        };
      }
    }, ClassReader.SKIP_FRAMES);
    return result;
  }

  private static final class ProbeVisitor extends MethodVisitor {
    private final Slot slot;
    private final int tokenLocal;
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label throwableHandler = new Label();
    private final boolean timed;

    ProbeVisitor(MethodVisitor delegate, Slot slot, int locals) {
      super(Opcodes.ASM9, delegate);
      this.slot = slot;
      // The token is stored in the first free slot. With 3 original locals, the long token uses
      // slots 3 and 4, the caught throwable uses slot 5, and 6 is declared as the new local count.
      this.tokenLocal = Math.max(locals, 1);
      this.timed =
          slot.kind() == Kind.MASK_DISPATCH
              || slot.kind() == Kind.GROUP_RENDER;
    }

    @Override
    public void visitCode() {
      super.visitCode();
      switch (slot.kind()) {
        case FRAME ->
          emitConsult(
              "calnolix.clip-mask-probe.frame", "java/lang/Runnable", "run", "()V", () -> {});
        case MASK_SET ->
          emitConsult(
              "calnolix.clip-mask-probe.mask-set",
              "java/util/function/Consumer",
              "accept",
              "(Ljava/lang/Object;)V",
              () -> visitVarInsn(Opcodes.ALOAD, 0));
        case RENDER_TARGET_BIND ->
          emitConsult(
              "calnolix.clip-mask-probe.bind",
              "java/util/function/Consumer",
              "accept",
              "(Ljava/lang/Object;)V",
              () -> visitVarInsn(Opcodes.ALOAD, 0));
        case MASK_DISPATCH ->
          emitConsult(
              "calnolix.clip-mask-probe.mask-dispatch-enter",
              "java/util/function/LongSupplier",
              "getAsLong",
              "()J",
              () -> {});
        case GROUP_RENDER ->
          emitConsult(
              "calnolix.clip-mask-probe.group-enter",
              "java/util/function/LongSupplier",
              "getAsLong",
              "()J",
              () -> {});
        default -> throw new IllegalStateException("unhandled clip mask probe kind");
      }
      // Only the timed kinds keep the long returned by the enter hook, so the exit hook can
      // receive it.
      if (timed) {
        visitVarInsn(Opcodes.LSTORE, tokenLocal);
      }
      visitLabel(bodyStart);
    }

    @Override
    public void visitInsn(int opcode) {
      // Covers `IRETURN` through `RETURN`, which are all six return opcodes, so every normal exit
      // calls the exit hook just before returning.
      if (timed && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
        emitExit();
      }
      super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int stack, int locals) {
      if (!timed) {
        super.visitMaxs(stack, locals);
        return;
      }
      // Wraps the original body in a catch-all handler that calls the exit hook and rethrows. The
      // handler code comes after `bodyEnd`, so it does not cover itself.
      visitLabel(bodyEnd);
      // Registered here, after the handlers of every emitted hook call, so the JVM checks those
      // inner handlers first and a failing hook is absorbed locally.
      super.visitTryCatchBlock(bodyStart, bodyEnd, throwableHandler, null);
      visitLabel(throwableHandler);
      // The token occupies two slots, so the throwable goes two slots past it.
      int caught = tokenLocal + 2;
      visitVarInsn(Opcodes.ASTORE, caught);
      emitExit();
      visitVarInsn(Opcodes.ALOAD, caught);
      visitInsn(Opcodes.ATHROW);
      super.visitMaxs(stack, caught + 1);
    }

    private void emitExit() {
      // Passes the token that the matching enter hook stored, or 0 if that hook was absent or
      // threw.
      emitConsult(
          slot.kind() == Kind.GROUP_RENDER
              ? "calnolix.clip-mask-probe.group-exit"
              : "calnolix.clip-mask-probe.mask-dispatch-exit",
          "java/util/function/LongConsumer",
          "accept",
          "(J)V",
          () -> visitVarInsn(Opcodes.LLOAD, tokenLocal));
    }

    // Calls the hook stored under key in the system properties, if it has the expected type;
    // anything thrown is swallowed, and a long-returning call yields 0 when skipped or failed.
    private void emitConsult(
        String key, String iface, String method, String descriptor, Runnable arguments) {
      // Only the `LongSupplier` hooks return a value. Those paths must leave a long on the stack
      // for `LSTORE`, while the other paths leave the stack as it was.
      boolean valueReturning = descriptor.endsWith(")J");
      Label start = new Label();
      Label end = new Label();
      Label handler = new Label();
      Label discard = new Label();
      Label done = new Label();
      // Declared before `start` is visited. A throwable in the lookup or the call lands at
      // `handler` with only the throwable on the stack.
      super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
      visitLabel(start);
      visitMethodInsn(
          Opcodes.INVOKESTATIC,
          GET_PROPERTIES,
          "getProperties",
          "()Ljava/util/Properties;",
          false);
      visitLdcInsn(key);
      visitMethodInsn(
          Opcodes.INVOKEVIRTUAL,
          PROPERTIES,
          "get",
          "(Ljava/lang/Object;)Ljava/lang/Object;",
          false);
      // The duplicate is consumed by `INSTANCEOF`, leaving the looked-up object available for
      // either the cast or the `POP` at `discard`.
      visitInsn(Opcodes.DUP);
      visitTypeInsn(Opcodes.INSTANCEOF, iface);
      visitJumpInsn(Opcodes.IFEQ, discard);
      visitTypeInsn(Opcodes.CHECKCAST, iface);
      arguments.run();
      visitMethodInsn(Opcodes.INVOKEINTERFACE, iface, method, descriptor, true);
      visitLabel(end);
      visitJumpInsn(Opcodes.GOTO, done);
      // Reached when the property is missing or has another type; the object left on the stack is
      // dropped, and 0 is pushed for value-returning hooks.
      visitLabel(discard);
      visitInsn(Opcodes.POP);
      if (valueReturning) {
        visitInsn(Opcodes.LCONST_0);
      }
      visitJumpInsn(Opcodes.GOTO, done);
      // Drops the caught throwable and pushes 0 where a long is expected, so all three paths reach
      // `done` with the same stack.
      visitLabel(handler);
      visitInsn(Opcodes.POP);
      if (valueReturning) {
        visitInsn(Opcodes.LCONST_0);
      }
      visitLabel(done);
    }
  }

  /**
   * Distinct owners in first-seen order; for example, slots owned by A, B, A give [A, B].
   */
  public static List<String> owners(List<Slot> slots) {
    List<String> owners = new ArrayList<>();
    for (Slot slot : slots) {
      if (!owners.contains(slot.owner())) {
        owners.add(slot.owner());
      }
    }
    return List.copyOf(owners);
  }
}
