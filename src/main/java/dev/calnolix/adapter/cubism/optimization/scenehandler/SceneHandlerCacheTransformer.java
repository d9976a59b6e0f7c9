/*
 * Rewrites three host classes as they load so that a per-scene handler list can be cached and
 * dropped. In CEViewContext.onInputEvent_exe, code placed before the scene's traverseAll call asks
 * a bridge-held Function for a cached list, and on a List result it jumps straight to the store
 * into the handler-list local. A freshly built list is instead passed, with the scene, to a
 * bridge-held BiFunction before it is stored. The targeted add and remove methods of Entities and
 * Components get an entry call to a bridge-held Consumer so the cache can be invalidated. The
 * constructor reads expected method shapes and local slots from reference bytes once, and
 * transform rejects any class whose shape or site count differs, recording the reason in failure
 * instead of throwing.
 */
package dev.calnolix.adapter.cubism.optimization.scenehandler;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.SlotBridgeEmitter;
import dev.calnolix.adapter.cubism.warpalt.WarpAltMirrorHostProfile;
import dev.calnolix.adapter.cubism.warpalt.WarpAltMirrorNativeMethodTransformer;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;

/** One-class transformer for Cubism scene-handler cache observation and invalidation. */
public final class SceneHandlerCacheTransformer implements ClassFileTransformer {
  /**
   * Internal names for the injected calls; the injected code reaches the bridge objects only
   * through these JDK interfaces.
   */
  private static final String FUNCTION = "java/util/function/Function";
  private static final String BIFUNCTION = "java/util/function/BiFunction";
  private static final String CONSUMER = "java/util/function/Consumer";
  private static final String JAVA_LIST = "java/util/List";
  /**
   * The Kotlin static addAll(Collection, Iterable) call marks where traversal results are copied
   * into the handler list; the inspector and the rewriter both look for the first one after
   * traverseAll.
   */
  private static final String COLLECTIONS_KT = "kotlin/collections/CollectionsKt";
  private static final String ADD_ALL_METHOD = "addAll";
  private static final String ADD_ALL_DESCRIPTOR =
      "(Ljava/util/Collection;Ljava/lang/Iterable;)Z";
  /**
   * Exact number of rewritten methods per class, and any other count rejects the whole class; for
   * example, Entities must yield add, remove, removeAll, removeAt and removeIf, which is five.
   */
  private static final int EXPECTED_VIEW_SITES = 1;
  private static final int EXPECTED_ENTITIES_SITES = 5;
  private static final int EXPECTED_COMPONENTS_SITES = 2;

  private final ClassLoader loader;
  private final Path artifact;
  /**
   * Expected instruction shapes read from the reference bytes in the constructor; each rewrite
   * compares the live class against these before touching it.
   */
  private final List<String> inputEventShape;
  /**
   * Null when the target version has no WarpAlt mirror profile; then only the plain reference
   * shape is accepted.
   */
  private final List<String> composedInputEventShape;
  private final List<String> entitiesAddShape;
  private final List<String> entitiesRemoveShape;
  private final List<String> entitiesRemoveAllShape;
  private final List<String> entitiesRemoveAtShape;
  private final List<String> entitiesRemoveIfShape;
  private final List<String> componentsAddShape;
  private final List<String> componentsRemoveShape;
  /**
   * Local index the method stores its handler list into; the rewriter anchors its put call on the
   * first ASTORE to this index after the list cast.
   */
  private final int handlerListSlot;
  /**
   * Equal to the reference method's maxLocals, so this index and the next lie past every local the
   * original code uses. The scene goes here and the built list at the next index; for example,
   * maxLocals 6 gives scene slot 6 and list slot 7.
   */
  private final int scratchSceneSlot;
  private final int scratchListSlot;
  /**
   * Last failure reason; later failures overwrite it, and null means none was recorded.
   */
  private volatile String failure;
  /**
   * matches counts classes rewritten and sites counts methods instrumented in them; both rise only
   * after the writer produced bytes, so a full run gives 3 matches and 1 + 5 + 2 = 8 sites.
   */
  private volatile int matches;
  private volatile int sites;

  public SceneHandlerCacheTransformer(
      ClassLoader loader,
      Path artifact,
      SceneHandlerCacheTarget target,
      byte[] viewReference,
      byte[] entitiesReference,
      byte[] componentsReference) {
    this.loader = Objects.requireNonNull(loader, "loader");
    // Normalized once here, so each transform call compares against the same absolute path.
    this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
    Objects.requireNonNull(target, "target");
    Objects.requireNonNull(viewReference, "viewReference");
    Objects.requireNonNull(entitiesReference, "entitiesReference");
    Objects.requireNonNull(componentsReference, "componentsReference");
    inputEventShape =
        ReviewedMethodShape.read(
            viewReference,
            "com/live2d/cubism/view/context/CEViewContext",
            "onInputEvent_exe",
            "(Lcom/live2d/ui/event/h;)V");
    // The target's version selects an optional profile; when one exists, it supplies a second
    // accepted shape for the input method, resolved with the host loader.
    composedInputEventShape =
        WarpAltMirrorHostProfile.forReviewedVersion(target.version())
            .map(
                profile ->
                    WarpAltMirrorNativeMethodTransformer.composedInputIngressShape(
                        profile, viewReference, loader))
            .orElse(null);
    entitiesAddShape =
        ReviewedMethodShape.read(
            entitiesReference,
            "com/live2d/graphics3d/entity/Entities",
            "add",
            "(Lcom/live2d/graphics3d/entity/GEntity;I)V");
    entitiesRemoveShape =
        ReviewedMethodShape.read(
            entitiesReference,
            "com/live2d/graphics3d/entity/Entities",
            "remove",
            "(Lcom/live2d/graphics3d/entity/GEntity;)V");
    entitiesRemoveAllShape =
        ReviewedMethodShape.read(
            entitiesReference, "com/live2d/graphics3d/entity/Entities", "removeAll", "()V");
    entitiesRemoveAtShape =
        ReviewedMethodShape.read(
            entitiesReference, "com/live2d/graphics3d/entity/Entities", "removeAt", "(I)V");
    entitiesRemoveIfShape =
        ReviewedMethodShape.read(
            entitiesReference,
            "com/live2d/graphics3d/entity/Entities",
            "removeIf",
            "(Lkotlin/jvm/functions/Function1;)V");
    componentsAddShape =
        ReviewedMethodShape.read(
            componentsReference,
            "com/live2d/graphics3d/entity/Components",
            "a",
            "(Lcom/live2d/graphics3d/component/IGComponent;I)V");
    componentsRemoveShape =
        ReviewedMethodShape.read(
            componentsReference,
            "com/live2d/graphics3d/entity/Components",
            "a",
            "(Lcom/live2d/graphics3d/component/IGComponent;)V");
    // All seven required shapes must be present in the reference bytes, so a transformer that
    // would reject every class is never built.
    if (inputEventShape == null
        || entitiesAddShape == null
        || entitiesRemoveShape == null
        || entitiesRemoveAllShape == null
        || entitiesRemoveAtShape == null
        || entitiesRemoveIfShape == null
        || componentsAddShape == null
        || componentsRemoveShape == null) {
      throw new IllegalArgumentException("reviewed scene-handler cache methods absent");
    }
    // Slots come from the reference bytes, not the live class; the shape check in
    // rewriteViewContext is what ties the two together.
    int[] slots = inspectInputEventSlots(viewReference);
    handlerListSlot = slots[0];
    scratchSceneSlot = slots[1];
    scratchListSlot = slots[1] + 1;
  }

  public String failure() {
    return failure;
  }

  public int matches() {
    return matches;
  }

  public int sites() {
    return sites;
  }

  @Override
  public byte[] transform(
      Module module,
      ClassLoader actualLoader,
      String name,
      Class<?> type,
      ProtectionDomain domain,
      byte[] bytes) {
    // Null bytes or any other class name returns null, which leaves the class unchanged under the
    // instrumentation contract.
    if (bytes == null
        || (!"com/live2d/cubism/view/context/CEViewContext".equals(name)
            && !"com/live2d/graphics3d/entity/Entities".equals(name)
            && !"com/live2d/graphics3d/entity/Components".equals(name))) {
      return null;
    }
    // A class is rewritten only when the configured loader defines it from the expected artifact;
    // a same-named class from elsewhere is left untouched and noted in failure.
    if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
      failure = "unexpected loader or code source for " + name;
      return null;
    }
    try {
      if ("com/live2d/cubism/view/context/CEViewContext".equals(name)) return rewriteViewContext(bytes);
      if ("com/live2d/graphics3d/entity/Entities".equals(name)) return rewriteEntities(bytes);
      return rewriteComponents(bytes);
    } catch (Exception | LinkageError rejected) {
      failure = rejected.toString();
      return null;
    }
  }

  private byte[] rewriteViewContext(byte[] bytes) {
    List<String> observed =
        ReviewedMethodShape.read(
            bytes,
            "com/live2d/cubism/view/context/CEViewContext",
            "onInputEvent_exe",
            "(Lcom/live2d/ui/event/h;)V");
    // Either the plain reference shape or the composed one is accepted; anything else leaves the
    // class as loaded.
    if (!inputEventShape.equals(observed)
        && (composedInputEventShape == null || !composedInputEventShape.equals(observed))) {
      failure = "CEViewContext.onInputEvent_exe method shape mismatch";
      return null;
    }
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = hostWriter(reader);
    // A one-element array lets the anonymous visitors increment a counter owned by this method.
    int[] localSites = {0};
    reader.accept(
        new ClassVisitor(Opcodes.ASM9, writer) {
          @Override
          public MethodVisitor visitMethod(
              int access,
              String methodName,
              String descriptor,
              String signature,
              String[] exceptions) {
            MethodVisitor mv =
                super.visitMethod(access, methodName, descriptor, signature, exceptions);
            // Only the input method is wrapped; every other method is copied through unchanged.
            if (!"onInputEvent_exe".equals(methodName)
                || !"(Lcom/live2d/ui/event/h;)V".equals(descriptor)) return mv;
            return wrapInputEvent(mv, localSites);
          }
        },
        ClassReader.EXPAND_FRAMES);
    // The count is checked before toByteArray, so a method where the store anchor never matched,
    // leaving the fast-path label unplaced, is never serialized.
    if (localSites[0] != EXPECTED_VIEW_SITES) {
      failure = "CEViewContext site count mismatch: " + localSites[0];
      return null;
    }
    byte[] output = writer.toByteArray();
    matches++;
    sites += localSites[0];
    return output;
  }

  /**
   * Injects a cache lookup before traverseAll and a cache put before the handler-list store,
   * joined by fastStoreLabel. The injections go through super calls, so the added instructions
   * bypass these overrides and cannot trigger detection themselves.
   */
  private MethodVisitor wrapInputEvent(MethodVisitor downstream, int[] localSites) {
    return new MethodVisitor(Opcodes.ASM9, downstream) {
      // The flags form a strict sequence: traverseAll, then Kotlin addAll, then a List cast, then
      // the ASTORE to the handler slot. Each flag is set once, and each stage waits for the
      // previous one.
      private boolean sawTraverse;
      private boolean sawAddAll;
      private boolean sawListCast;
      private boolean completed;
      // Target of the cache-hit jump, placed just before the original ASTORE so both paths store a
      // List through the same instruction.
      private final Label fastStoreLabel = new Label();

      @Override
      public void visitMethodInsn(
          int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (!sawTraverse
            && opcode == Opcodes.INVOKEVIRTUAL
            && "com/live2d/graphics3d/entity/GEntity".equals(owner)
            && "traverseAll".equals(name)
            && "()Ljava/lang/Iterable;".equals(descriptor)) {
          sawTraverse = true;
          // Ask the cache for the scene's handler list; a hit skips the traversal and jumps to the store.
          super.visitInsn(Opcodes.DUP);
          super.visitVarInsn(Opcodes.ASTORE, scratchSceneSlot);
          SlotBridgeEmitter.emitGetSlot(mv, "calnolix.scene-handler.get");
          // The stack is now [scene, bridge]; if the bridge value is not a Function, including
          // null, noFunction pops it and the untouched scene reaches traverseAll.
          super.visitInsn(Opcodes.DUP);
          super.visitTypeInsn(Opcodes.INSTANCEOF, FUNCTION);
          Label noFunction = new Label();
          Label cacheMiss = new Label();
          Label invokeTraverse = new Label();
          super.visitJumpInsn(Opcodes.IFEQ, noFunction);
          super.visitTypeInsn(Opcodes.CHECKCAST, FUNCTION);
          super.visitVarInsn(Opcodes.ALOAD, scratchSceneSlot);
          // apply(scene) leaves [scene, result]; a List result is cast, the scene beneath it is
          // dropped with SWAP and POP, and the lone list jumps to the store.
          super.visitMethodInsn(
              Opcodes.INVOKEINTERFACE,
              FUNCTION,
              "apply",
              "(Ljava/lang/Object;)Ljava/lang/Object;",
              true);
          super.visitInsn(Opcodes.DUP);
          super.visitTypeInsn(Opcodes.INSTANCEOF, JAVA_LIST);
          super.visitJumpInsn(Opcodes.IFEQ, cacheMiss);
          super.visitTypeInsn(Opcodes.CHECKCAST, JAVA_LIST);
          super.visitInsn(Opcodes.SWAP);
          super.visitInsn(Opcodes.POP);
          super.visitJumpInsn(Opcodes.GOTO, fastStoreLabel);
          // A null or non-List result is popped, leaving the scene as receiver for the original
          // call forwarded below.
          super.visitLabel(cacheMiss);
          super.visitInsn(Opcodes.POP);
          super.visitJumpInsn(Opcodes.GOTO, invokeTraverse);
          super.visitLabel(noFunction);
          super.visitInsn(Opcodes.POP);
          // All three paths arrive here with only the scene on the stack, which is what
          // traverseAll expects.
          super.visitLabel(invokeTraverse);
        } else if (sawTraverse
            && !sawAddAll
            && opcode == Opcodes.INVOKESTATIC
            && COLLECTIONS_KT.equals(owner)
            && ADD_ALL_METHOD.equals(name)
            && ADD_ALL_DESCRIPTOR.equals(descriptor)) {
          // Only the first addAll after the traversal counts, matching the inspector's requirement
          // of exactly one.
          sawAddAll = true;
        }
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      }

      @Override
      public void visitTypeInsn(int opcode, String type) {
        // The cast is forwarded unchanged; the flag only alters what a later ASTORE does.
        super.visitTypeInsn(opcode, type);
        if (sawAddAll
            && !sawListCast
            && opcode == Opcodes.CHECKCAST
            && JAVA_LIST.equals(type)) {
          sawListCast = true;
        }
      }

      @Override
      public void visitVarInsn(int opcode, int varIndex) {
        // Only the first ASTORE to handlerListSlot after the cast is expanded; it consumes the
        // freshly cast list from the stack.
        if (sawListCast
            && !completed
            && opcode == Opcodes.ASTORE
            && varIndex == handlerListSlot) {
          completed = true;
          localSites[0]++;
          // Hand the freshly built list to the cache before storing it.
          super.visitVarInsn(Opcodes.ASTORE, scratchListSlot);
          // The list is parked in the scratch slot so the stack is empty for the bridge call; the
          // scene saved before traverseAll is reused as the key.
          SlotBridgeEmitter.emitGetSlot(mv, "calnolix.scene-handler.put");
          super.visitInsn(Opcodes.DUP);
          super.visitTypeInsn(Opcodes.INSTANCEOF, BIFUNCTION);
          Label skipPut = new Label();
          Label reloadResult = new Label();
          super.visitJumpInsn(Opcodes.IFEQ, skipPut);
          super.visitTypeInsn(Opcodes.CHECKCAST, BIFUNCTION);
          super.visitVarInsn(Opcodes.ALOAD, scratchSceneSlot);
          super.visitVarInsn(Opcodes.ALOAD, scratchListSlot);
          super.visitMethodInsn(
              Opcodes.INVOKEINTERFACE,
              BIFUNCTION,
              "apply",
              "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
              true);
          // The BiFunction's return value is discarded, so the stored list is always the one just
          // built.
          super.visitInsn(Opcodes.POP);
          super.visitJumpInsn(Opcodes.GOTO, reloadResult);
          super.visitLabel(skipPut);
          super.visitInsn(Opcodes.POP);
          super.visitLabel(reloadResult);
          // Both put paths reload the list, restoring the single List the original ASTORE expects;
          // the cache-hit jump reaches the next label carrying its own List.
          super.visitVarInsn(Opcodes.ALOAD, scratchListSlot);
          super.visitLabel(fastStoreLabel);
        }
        // The original instruction is always forwarded, so on every path the handler list ends up
        // in its usual slot.
        super.visitVarInsn(opcode, varIndex);
      }
    };
  }

  private byte[] rewriteEntities(byte[] bytes) {
    // All five Entities shapes must match the reference before any rewrite.
    if (!entitiesAddShape.equals(
            ReviewedMethodShape.read(
                bytes,
                "com/live2d/graphics3d/entity/Entities",
                "add",
                "(Lcom/live2d/graphics3d/entity/GEntity;I)V"))
        || !entitiesRemoveShape.equals(
            ReviewedMethodShape.read(
                bytes,
                "com/live2d/graphics3d/entity/Entities",
                "remove",
                "(Lcom/live2d/graphics3d/entity/GEntity;)V"))
        || !entitiesRemoveAllShape.equals(
            ReviewedMethodShape.read(bytes, "com/live2d/graphics3d/entity/Entities", "removeAll", "()V"))
        || !entitiesRemoveAtShape.equals(
            ReviewedMethodShape.read(bytes, "com/live2d/graphics3d/entity/Entities", "removeAt", "(I)V"))
        || !entitiesRemoveIfShape.equals(
            ReviewedMethodShape.read(
                bytes,
                "com/live2d/graphics3d/entity/Entities",
                "removeIf",
                "(Lkotlin/jvm/functions/Function1;)V"))) {
      failure = "Entities method shape mismatch";
      return null;
    }
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = hostWriter(reader);
    int[] localSites = {0};
    reader.accept(
        new ClassVisitor(Opcodes.ASM9, writer) {
          @Override
          public MethodVisitor visitMethod(
              int access,
              String methodName,
              String descriptor,
              String signature,
              String[] exceptions) {
            MethodVisitor mv =
                super.visitMethod(access, methodName, descriptor, signature, exceptions);
            // Static methods are skipped, since slot 0 would not hold a receiver there.
            if ((access & Opcodes.ACC_STATIC) != 0) return mv;
            if (("add".equals(methodName)
                    && "(Lcom/live2d/graphics3d/entity/GEntity;I)V".equals(descriptor))
                || ("remove".equals(methodName)
                    && "(Lcom/live2d/graphics3d/entity/GEntity;)V".equals(descriptor))) {
              localSites[0]++;
              return wrapInvalidator(mv, 1); // The entity argument is slot 1 for instance methods.
            }
            // For removeAt the int index is not passed; the invalidator receives the Entities
            // instance itself.
            if (("removeAll".equals(methodName) && "()V".equals(descriptor))
                || ("removeAt".equals(methodName) && "(I)V".equals(descriptor))
                || ("removeIf".equals(methodName)
                    && "(Lkotlin/jvm/functions/Function1;)V".equals(descriptor))) {
              localSites[0]++;
              return wrapInvalidator(mv, 0); // No single entity argument; the receiver is passed.
            }
            return mv;
          }
        },
        ClassReader.EXPAND_FRAMES);
    // Fewer than five sites, for example because one target method is static, rejects the class.
    if (localSites[0] != EXPECTED_ENTITIES_SITES) {
      failure = "Entities site count mismatch: " + localSites[0];
      return null;
    }
    byte[] output = writer.toByteArray();
    matches++;
    sites += localSites[0];
    return output;
  }

  private byte[] rewriteComponents(byte[] bytes) {
    // Both overloads named a must match their reference shapes.
    if (!componentsAddShape.equals(
            ReviewedMethodShape.read(
                bytes,
                "com/live2d/graphics3d/entity/Components",
                "a",
                "(Lcom/live2d/graphics3d/component/IGComponent;I)V"))
        || !componentsRemoveShape.equals(
            ReviewedMethodShape.read(
                bytes,
                "com/live2d/graphics3d/entity/Components",
                "a",
                "(Lcom/live2d/graphics3d/component/IGComponent;)V"))) {
      failure = "Components method shape mismatch";
      return null;
    }
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = hostWriter(reader);
    int[] localSites = {0};
    reader.accept(
        new ClassVisitor(Opcodes.ASM9, writer) {
          @Override
          public MethodVisitor visitMethod(
              int access,
              String methodName,
              String descriptor,
              String signature,
              String[] exceptions) {
            MethodVisitor mv =
                super.visitMethod(access, methodName, descriptor, signature, exceptions);
            // Only instance overloads named a with one of the two component descriptors are
            // wrapped, and each passes its component from slot 1.
            if ((access & Opcodes.ACC_STATIC) != 0 || !"a".equals(methodName)) return mv;
            if (!"(Lcom/live2d/graphics3d/component/IGComponent;I)V".equals(descriptor)
                && !"(Lcom/live2d/graphics3d/component/IGComponent;)V".equals(descriptor)) return mv;
            localSites[0]++;
            return wrapInvalidator(mv, 1);
          }
        },
        ClassReader.EXPAND_FRAMES);
    if (localSites[0] != EXPECTED_COMPONENTS_SITES) {
      failure = "Components site count mismatch: " + localSites[0];
      return null;
    }
    byte[] output = writer.toByteArray();
    matches++;
    sites += localSites[0];
    return output;
  }

  /**
   * Builds the writer with the configured loader, the same loader transform requires to have
   * defined the class.
   */
  private ClassWriter hostWriter(ClassReader reader) {
    return HostClassWriters.newFrameWriter(reader, loader);
  }

  /**
   * Injects, at method entry before any original instruction, a call to a bridge-held Consumer
   * with the given local. The stack is empty again afterwards, so the original body runs
   * unchanged, and invalidation happens before the mutation even if the mutation later throws or
   * changes nothing.
   */
  private static MethodVisitor wrapInvalidator(MethodVisitor downstream, int argumentSlot) {
    return new MethodVisitor(Opcodes.ASM9, downstream) {
      @Override
      public void visitCode() {
        super.visitCode();
        SlotBridgeEmitter.emitGetSlot(mv, "calnolix.scene-handler.invalidate");
        super.visitInsn(Opcodes.DUP);
        // When the bridge value is not a Consumer, including null, it is popped and the method
        // proceeds as before.
        super.visitTypeInsn(Opcodes.INSTANCEOF, CONSUMER);
        Label skip = new Label();
        Label done = new Label();
        super.visitJumpInsn(Opcodes.IFEQ, skip);
        super.visitTypeInsn(Opcodes.CHECKCAST, CONSUMER);
        super.visitVarInsn(Opcodes.ALOAD, argumentSlot);
        super.visitMethodInsn(
            Opcodes.INVOKEINTERFACE, CONSUMER, "accept", "(Ljava/lang/Object;)V", true);
        super.visitJumpInsn(Opcodes.GOTO, done);
        super.visitLabel(skip);
        super.visitInsn(Opcodes.POP);
        super.visitLabel(done);
      }
    };
  }

  /** Returns { retained handler-list slot, scratch-scene slot, traverse count, Kotlin addAll count }. */
  private static int[] inspectInputEventSlots(byte[] viewReference) {
    // result[0] starts at -1 so that only the first qualifying ASTORE is taken; result[1] is
    // filled by visitMaxs.
    int[] result = {-1, -1, 0, 0};
    new ClassReader(viewReference)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public MethodVisitor visitMethod(
                  int access,
                  String name,
                  String descriptor,
                  String signature,
                  String[] exceptions) {
                // Returning null skips every other method body.
                if (!"onInputEvent_exe".equals(name)
                    || !"(Lcom/live2d/ui/event/h;)V".equals(descriptor)) return null;
                return new MethodVisitor(Opcodes.ASM9) {
                  private boolean afterAddAll;
                  private boolean afterCastList;

                  @Override
                  public void visitMethodInsn(
                      int opcode,
                      String owner,
                      String methodName,
                      String methodDesc,
                      boolean isInterface) {
                    // Every traverseAll call is counted, so a method that calls it twice is
                    // rejected, since the rewriter hooks only the first.
                    if (opcode == Opcodes.INVOKEVIRTUAL
                        && "com/live2d/graphics3d/entity/GEntity".equals(owner)
                        && "traverseAll".equals(methodName)
                        && "()Ljava/lang/Iterable;".equals(methodDesc)) {
                      result[2]++;
                    } else if (result[2] == 1
                        && opcode == Opcodes.INVOKESTATIC
                        && COLLECTIONS_KT.equals(owner)
                        && ADD_ALL_METHOD.equals(methodName)
                        && ADD_ALL_DESCRIPTOR.equals(methodDesc)) {
                      // addAll counts only while exactly one traversal has been seen.
                      afterAddAll = true;
                      result[3]++;
                    }
                  }

                  @Override
                  public void visitTypeInsn(int opcode, String type) {
                    if (afterAddAll
                        && !afterCastList
                        && opcode == Opcodes.CHECKCAST
                        && JAVA_LIST.equals(type)) afterCastList = true;
                  }

                  @Override
                  public void visitVarInsn(int opcode, int varIndex) {
                    // Records the index of the first ASTORE after the List cast, whatever that
                    // index is; the rewriter later matches this exact index.
                    if (afterCastList && result[0] < 0 && opcode == Opcodes.ASTORE) {
                      result[0] = varIndex;
                    }
                  }

                  @Override
                  public void visitMaxs(int maxStack, int maxLocals) {
                    // maxLocals becomes the scratch-scene slot, the first index the original code
                    // does not use; SKIP_DEBUG drops debug tables but still reports maxLocals.
                    result[1] = maxLocals;
                  }
                };
              }
            },
            ClassReader.SKIP_DEBUG);
    // maxLocals below 2 cannot hold the receiver and the event parameter. For example, listSlot 3,
    // maxLocals 5, one traverse and one addAll passes and yields scratch slots 5 and 6.
    if (result[2] != 1
        || result[3] != 1
        || result[0] < 0
        || result[1] < 2) {
      throw new IllegalArgumentException(
          "unexpected CEViewContext.onInputEvent_exe traversal layout: listSlot="
              + result[0]
              + " maxLocals="
              + result[1]
              + " traverseCount="
              + result[2]
              + " addAllCount="
              + result[3]);
    }
    return result;
  }
}
