/*
 * Rewrites the base mesh class's contains(GVector2, int[]) at load time so that, for 2D and 3D
 * mesh subclasses, it first scans the vertex positions for their axis-aligned bounds and returns
 * false when the point lies outside them, widened by a margin. The constructor validates reference
 * class bytes first: it records the reviewed shape of contains, checks that each subclass's
 * getBounds builds its bounds from getPositions with the expected stride, and reads the margin
 * from a helper's static initializer, throwing on any mismatch. transform then rewrites only the
 * target class, and only when loader, code source and method shape all match. It reports outcomes
 * through failure, matches and sites rather than by throwing, and returns null to leave the class
 * unchanged.
 */
package dev.calnolix.adapter.cubism.optimization.hittest;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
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

/** Installs a bounding-box fast path in front of the abstract mesh point-containment check. */
public final class MeshHitTestTransformer implements ClassFileTransformer {
  /**
   * transform rejects a rewrite unless exactly this many injection points were found in contains.
   */
  public static final int EXPECTED_SITES = 1;
  /**
   * Slots 0 to 2 are the receiver and the two parameters of contains; slots 3 to 13 are scratch
   * locals used by the injected fast path.
   */
  private static final int LOCAL_THIS = 0;
  private static final int LOCAL_POINT = 1;
  private static final int LOCAL_OUT_INDICES = 2;
  private static final int LOCAL_STEP = 3;
  private static final int LOCAL_POSITIONS = 4;
  private static final int LOCAL_LIMIT = 5;
  private static final int LOCAL_MIN_X = 6;
  private static final int LOCAL_MAX_X = 7;
  private static final int LOCAL_MIN_Y = 8;
  private static final int LOCAL_MAX_Y = 9;
  private static final int LOCAL_INDEX = 10;
  private static final int LOCAL_X = 11;
  private static final int LOCAL_Y = 12;
  private static final int LOCAL_MARGIN = 13;
  /**
   * These match the ICONST_2 and ICONST_3 that the subclass getBounds methods must pass to the
   * GBounds constructor.
   */
  private static final int STRIDE_2D = 2;
  private static final int STRIDE_3D = 3;
  /**
   * Equal to -2, so ANDing the array length with it rounds the length down to an even number; it
   * also fits the signed byte operand of BIPUSH.
   */
  private static final int EVEN_ALIGNMENT_MASK = 0xFFFFFFFE;
  private static final int Y_COMPONENT_OFFSET = 1;
  /**
   * The min accumulators start at the largest float and the max accumulators at its negation, so
   * the first finite vertex replaces both.
   */
  private static final float INITIAL_MIN_FLOAT = Float.MAX_VALUE;
  private static final float INITIAL_MAX_FLOAT = -Float.MAX_VALUE;
  private static final String ERROR_LOADER_OR_SOURCE = "unexpected loader or code source for ";
  private static final String ERROR_METHOD_SHAPE = "mesh contains method shape mismatch";
  private static final String ERROR_SITE_COUNT = "mesh contains site count mismatch: ";
  private static final String ERROR_ABSENT_REFERENCE = "mesh contains absent from reference";
  private static final String ERROR_SUBCLASS_SHAPE = "unexpected getBounds contract on ";
  private static final String ERROR_BOUNDS_MARGIN = "unexpected GBounds margin helper contract";

  private final ClassLoader loader;
  private final Path artifact;
  private final List<String> containsShape;
  private final float boundsMargin;
  /**
   * Holds the last rejection reason; later failures overwrite earlier ones, and the field stays
   * null while no transform has failed.
   */
  private volatile String failure;
  /**
   * Counts classes that were rewritten, while sites adds up their injection points.
   */
  private volatile int matches;
  private volatile int sites;

  public MeshHitTestTransformer(
      ClassLoader loader,
      Path artifact,
      byte[] meshBaseReference,
      byte[] gmesh2Reference,
      byte[] gmesh3Reference,
      byte[] boundsReference,
      byte[] helperReference,
      MeshHitTestTarget target) {
    this.loader = Objects.requireNonNull(loader, "loader");
    // Normalized once here so that HostCodeSource.matchesArtifact compares against a stable
    // absolute path.
    this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
    Objects.requireNonNull(meshBaseReference, "meshBaseReference");
    Objects.requireNonNull(gmesh2Reference, "gmesh2Reference");
    Objects.requireNonNull(gmesh3Reference, "gmesh3Reference");
    Objects.requireNonNull(boundsReference, "boundsReference");
    Objects.requireNonNull(helperReference, "helperReference");
    Objects.requireNonNull(target, "target");
    // The shape read from the reference bytes is the baseline that the live class bytes must equal
    // in transform; a null result means the reference lacks the method.
    containsShape =
        ReviewedMethodShape.read(
            meshBaseReference,
            "com/live2d/graphics3d/mesh/a",
            "contains",
            "(Lcom/live2d/graphics3d/type/GVector2;[I)Z");
    if (containsShape == null) {
      throw new IllegalArgumentException(ERROR_ABSENT_REFERENCE);
    }
    // Both subclasses are checked because the fast path hardcodes stride 2 for GMesh2 and stride 3
    // for GMesh3 instead of calling getBounds.
    verifySubclassGetBounds(gmesh2Reference, "com/live2d/graphics3d/mesh/GMesh2", STRIDE_2D);
    verifySubclassGetBounds(gmesh3Reference, "com/live2d/graphics3d/mesh/GMesh3", STRIDE_3D);
    // Margin discovery takes two steps: the bounds class names the helper owner, and that owner's
    // bytes then yield the constant.
    String helperOwner = resolveBoundsHelperOwner(boundsReference);
    // The helper margin is copied into the injected bytecode as a constant.
    boundsMargin = verifyBoundsMarginConstant(helperReference, helperOwner);
  }

  /** Finds the helper class whose f() supplies the GBounds margin. */
  public static String resolveBoundsHelperOwner(byte[] boundsReference) {
    Objects.requireNonNull(boundsReference, "boundsReference");
    // One-element arrays let the anonymous visitors write results back to this method.
    String[] found = new String[1];
    new ClassReader(boundsReference)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public MethodVisitor visitMethod(
                  int access, String name, String descriptor, String signature, String[] exceptions) {
                // Only the bounds method with this exact descriptor is scanned; every other method
                // returns null, so its body is skipped.
                if ("a".equals(name)
                    && "(Lcom/live2d/graphics3d/type/GBounds;Lcom/live2d/graphics3d/type/GVector2;FILjava/lang/Object;)Z"
                        .equals(descriptor)) {
                  return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(
                        int opcode,
                        String owner,
                        String methodName,
                        String methodDesc,
                        boolean isInterface) {
                      // If several calls match, the last one seen wins; no match leaves the slot
                      // null and triggers the exception below.
                      if (opcode == Opcodes.INVOKEVIRTUAL
                          && owner.startsWith("com/live2d/util/")
                          && "f".equals(methodName)
                          && "()F".equals(methodDesc)) {
                        found[0] = owner;
                      }
                    }
                  };
                }
                return null;
              }
            },
            ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    if (found[0] == null) {
      throw new IllegalArgumentException(ERROR_BOUNDS_MARGIN);
    }
    return found[0];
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
    // A null return tells the instrumentation runtime to keep the class bytes as they are, so
    // unrelated classes pass through without work.
    if (bytes == null || !"com/live2d/graphics3d/mesh/a".equals(name)) {
      return null;
    }
    // A class with the target name that was loaded by another loader or from another artifact is
    // recorded as a failure and left untouched.
    if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
      failure = ERROR_LOADER_OR_SOURCE + name;
      return null;
    }
    // Comparing the live method shape to the reference shape keeps the injection tied to the exact
    // body that was validated.
    if (!containsShape.equals(
        ReviewedMethodShape.read(
            bytes,
            "com/live2d/graphics3d/mesh/a",
            "contains",
            "(Lcom/live2d/graphics3d/type/GVector2;[I)Z"))) {
      failure = ERROR_METHOD_SHAPE;
      return null;
    }
    try {
      ClassReader reader = new ClassReader(bytes);
      // The writer is given the host loader, presumably for frame computation, which needs the
      // host types to be resolvable.
      ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
      // Each call keeps its own site counter, so the shared counters change only after a fully
      // successful rewrite.
      int[] localSites = new int[1];
      reader.accept(
          new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                int access, String methodName, String descriptor, String signature, String[] exceptions) {
              MethodVisitor mv =
                  super.visitMethod(access, methodName, descriptor, signature, exceptions);
              // Only contains with this descriptor is wrapped; all other methods are copied
              // through the writer unchanged.
              if ("contains".equals(methodName)
                  && "(Lcom/live2d/graphics3d/type/GVector2;[I)Z".equals(descriptor)) {
                return wrapContains(mv, boundsMargin, localSites);
              }
              return mv;
            }
          },
          ClassReader.EXPAND_FRAMES);
      // Zero sites means the expected null-check call was not found; the rewritten bytes are
      // discarded in that case.
      if (localSites[0] != EXPECTED_SITES) {
        failure = ERROR_SITE_COUNT + localSites[0];
        return null;
      }
      byte[] output = writer.toByteArray();
      matches++;
      sites += localSites[0];
      return output;
    } catch (Exception | LinkageError rejected) {
      failure = rejected.toString();
      return null;
    }
  }

  /**
   * Accepts a getBounds body only if it calls the class's own getPositions, constructs
   * GBounds(float[], int) with the expected stride and makes no other method call.
   */
  private static void verifySubclassGetBounds(byte[] classBytes, String owner, int expectedStride) {
    boolean[] sawGetPositions = new boolean[1];
    boolean[] sawBoundsInit = new boolean[1];
    int[] capturedStride = new int[] {-1};
    int[] extraCalls = new int[1];
    new ClassReader(classBytes)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public MethodVisitor visitMethod(
                  int access, String name, String descriptor, String signature, String[] exceptions) {
                if ("getBounds".equals(name)
                    && "()Lcom/live2d/graphics3d/type/GBounds;".equals(descriptor)) {
                  return new MethodVisitor(Opcodes.ASM9) {
                    // Tracks only the most recent zero-operand instruction; any other such opcode
                    // clears it, so the stride is taken from the ICONST directly before the
                    // constructor call.
                    private int lastIntConst = -1;

                    @Override
                    public void visitInsn(int opcode) {
                      if (opcode == Opcodes.ICONST_2) {
                        lastIntConst = 2;
                      } else if (opcode == Opcodes.ICONST_3) {
                        lastIntConst = 3;
                      } else {
                        lastIntConst = -1;
                      }
                    }

                    @Override
                    public void visitMethodInsn(
                        int opcode,
                        String callOwner,
                        String callName,
                        String callDesc,
                        boolean isInterface) {
                      // Matched against the subclass being verified, the outer owner parameter,
                      // not an inherited owner.
                      if (opcode == Opcodes.INVOKEVIRTUAL
                          && owner.equals(callOwner)
                          && "getPositions".equals(callName)
                          && "()[F".equals(callDesc)) {
                        sawGetPositions[0] = true;
                        return;
                      }
                      if (opcode == Opcodes.INVOKESPECIAL
                          && "com/live2d/graphics3d/type/GBounds".equals(callOwner)
                          && "<init>".equals(callName)
                          && "([FI)V".equals(callDesc)) {
                        sawBoundsInit[0] = true;
                        // If no ICONST_2 or ICONST_3 preceded the constructor, -1 is captured and
                        // the stride check below fails.
                        capturedStride[0] = lastIntConst;
                        return;
                      }
                      // Any other method call, such as a helper that transforms the positions,
                      // makes the bounds differ from a plain vertex scan and is rejected.
                      extraCalls[0]++;
                    }
                  };
                }
                return null;
              }
            },
            ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    if (!sawGetPositions[0]
        || !sawBoundsInit[0]
        || capturedStride[0] != expectedStride
        || extraCalls[0] != 0) {
      throw new IllegalArgumentException(ERROR_SUBCLASS_SHAPE + owner);
    }
  }

  /**
   * Runs in two passes over the helper bytes: the first finds the static field that f() reads, and
   * the second finds the float constant that the static initializer stores into that field.
   */
  private static float verifyBoundsMarginConstant(byte[] helperBytes, String helperOwner) {
    String[] fieldName = new String[1];
    new ClassReader(helperBytes)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public MethodVisitor visitMethod(
                  int access, String name, String descriptor, String signature, String[] exceptions) {
                if ("f".equals(name) && "()F".equals(descriptor)) {
                  return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitFieldInsn(
                        int opcode, String owner, String field, String fieldDesc) {
                      // Only reads of the helper's own statics count; if f() reads several, the
                      // last one wins.
                      if (opcode == Opcodes.GETSTATIC && helperOwner.equals(owner)) {
                        fieldName[0] = field;
                      }
                    }
                  };
                }
                return null;
              }
            },
            ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    if (fieldName[0] == null) {
      throw new IllegalArgumentException(ERROR_BOUNDS_MARGIN);
    }
    // The second pass needs the field name from the first one, so it cannot be merged into the
    // same scan.
    Float[] clinitValue = new Float[1];
    new ClassReader(helperBytes)
        .accept(
            new ClassVisitor(Opcodes.ASM9) {
              @Override
              public MethodVisitor visitMethod(
                  int access, String name, String descriptor, String signature, String[] exceptions) {
                if ("<clinit>".equals(name) && "()V".equals(descriptor)) {
                  return new MethodVisitor(Opcodes.ASM9) {
                    private Float lastFloatLdc;

                    @Override
                    public void visitLdcInsn(Object value) {
                      // A non-float constant clears the pending value, so only a float LDC
                      // directly feeding the PUTSTATIC is captured.
                      lastFloatLdc = value instanceof Float floatValue ? floatValue : null;
                    }

                    @Override
                    public void visitFieldInsn(
                        int opcode, String owner, String field, String fieldDesc) {
                      if (opcode == Opcodes.PUTSTATIC
                          && helperOwner.equals(owner)
                          && fieldName[0].equals(field)
                          && lastFloatLdc != null) {
                        clinitValue[0] = lastFloatLdc;
                      }
                      // Cleared after every field instruction so that a constant cannot carry over
                      // to a later store.
                      lastFloatLdc = null;
                    }
                  };
                }
                return null;
              }
            },
            ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    // Bit equality with 1e-06F is required, so a helper that initializes the margin to any other
    // value is rejected.
    if (clinitValue[0] == null
        || Float.floatToRawIntBits(clinitValue[0]) != Float.floatToRawIntBits(1e-06F)) {
      throw new IllegalArgumentException(ERROR_BOUNDS_MARGIN);
    }
    return clinitValue[0];
  }

  /**
   * Returns a visitor that forwards every instruction of contains unchanged and adds the fast path
   * at one point.
   */
  private static MethodVisitor wrapContains(
      MethodVisitor downstream, float boundsMargin, int[] localSites) {
    return new MethodVisitor(Opcodes.ASM9, downstream) {
      private boolean injected;

      @Override
      public void visitMethodInsn(
          int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // The original call is emitted first, so the fast path runs after the parameter null check
        // and not before it.
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        // Only the first Kotlin parameter null check triggers injection; later checks are
        // forwarded unchanged.
        if (injected
            || opcode != Opcodes.INVOKESTATIC
            || !"kotlin/jvm/internal/Intrinsics".equals(owner)
            || !"checkNotNullParameter".equals(name)
            || !"(Ljava/lang/Object;Ljava/lang/String;)V".equals(descriptor)) {
          return;
        }
        injected = true;
        localSites[0]++;
        // The code goes to the downstream visitor through mv, so the emitted instructions are
        // written in place in the output stream.
        emitBoundsFastPath(mv, boundsMargin);
      }
    };
  }

  /**
   * Returns false early when the point lies outside the vertex bounds widened by the margin,
   * otherwise delegates to containsInMesh; other mesh types fall through to the original body.
   */
  private static void emitBoundsFastPath(MethodVisitor mv, float boundsMargin) {
    // Labels are created up front because several branches jump forward to them before they are
    // placed.
    Label checkGMesh3 = new Label();
    Label stepReady = new Label();
    Label stride3Limit = new Label();
    Label limitReady = new Label();
    Label loopStart = new Label();
    Label loopEnd = new Label();
    Label notMinX = new Label();
    Label notMaxX = new Label();
    Label notMinY = new Label();
    Label notMaxY = new Label();
    Label outsideBounds = new Label();
    Label fallback = new Label();
    // GMesh2 is tested first and selects step 2; GMesh3 selects step 3; any other receiver jumps
    // to fallback and runs the original body.
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_THIS);
    mv.visitTypeInsn(
        Opcodes.INSTANCEOF, "com/live2d/graphics3d/mesh/GMesh2");
    mv.visitJumpInsn(Opcodes.IFEQ, checkGMesh3);
    mv.visitInsn(Opcodes.ICONST_2);
    mv.visitVarInsn(Opcodes.ISTORE, LOCAL_STEP);
    mv.visitJumpInsn(Opcodes.GOTO, stepReady);
    mv.visitLabel(checkGMesh3);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_THIS);
    mv.visitTypeInsn(
        Opcodes.INSTANCEOF, "com/live2d/graphics3d/mesh/GMesh3");
    mv.visitJumpInsn(Opcodes.IFEQ, fallback);
    mv.visitInsn(Opcodes.ICONST_3);
    mv.visitVarInsn(Opcodes.ISTORE, LOCAL_STEP);
    mv.visitLabel(stepReady);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_THIS);
    mv.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/mesh/a", "getPositions", "()[F", false);
    mv.visitVarInsn(Opcodes.ASTORE, LOCAL_POSITIONS);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POSITIONS);
    // A null positions array also falls back to the original body rather than throwing.
    mv.visitJumpInsn(Opcodes.IFNULL, fallback);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POSITIONS);
    mv.visitInsn(Opcodes.ARRAYLENGTH);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_STEP);
    mv.visitInsn(Opcodes.ICONST_2);
    // The step is reloaded here to pick how the usable length is rounded down to whole vertices.
    mv.visitJumpInsn(Opcodes.IF_ICMPNE, stride3Limit);
    // Stride 2: the length is rounded down to an even number, for example 7 becomes 6, so
    // positions[index + 1] stays in range.
    mv.visitIntInsn(Opcodes.BIPUSH, EVEN_ALIGNMENT_MASK);
    mv.visitInsn(Opcodes.IAND);
    mv.visitJumpInsn(Opcodes.GOTO, limitReady);
    mv.visitLabel(stride3Limit);
    // Stride 3: length / 3 * 3, for example 8 becomes 6, so the loop visits indices 0 and 3 and
    // ignores the two trailing floats.
    mv.visitInsn(Opcodes.ICONST_3);
    mv.visitInsn(Opcodes.IDIV);
    mv.visitInsn(Opcodes.ICONST_3);
    mv.visitInsn(Opcodes.IMUL);
    mv.visitLabel(limitReady);
    mv.visitVarInsn(Opcodes.ISTORE, LOCAL_LIMIT);
    // With an empty or too-short array the loop never runs, so minX - margin remains
    // Float.MAX_VALUE and every point, NaN included, takes the outside branch and returns false.
    mv.visitLdcInsn(INITIAL_MIN_FLOAT);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MIN_X);
    mv.visitLdcInsn(INITIAL_MAX_FLOAT);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MAX_X);
    mv.visitLdcInsn(INITIAL_MIN_FLOAT);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MIN_Y);
    mv.visitLdcInsn(INITIAL_MAX_FLOAT);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MAX_Y);
    mv.visitInsn(Opcodes.ICONST_0);
    mv.visitVarInsn(Opcodes.ISTORE, LOCAL_INDEX);
    mv.visitLabel(loopStart);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_LIMIT);
    mv.visitJumpInsn(Opcodes.IF_ICMPGE, loopEnd);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POSITIONS);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX);
    mv.visitInsn(Opcodes.FALOAD);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_X);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POSITIONS);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX);
    // Only x and y are read; for 3D meshes the z at offset 2 is skipped by the step of 3.
    mv.visitIntInsn(Opcodes.BIPUSH, Y_COMPONENT_OFFSET);
    mv.visitInsn(Opcodes.IADD);
    mv.visitInsn(Opcodes.FALOAD);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_Y);
    // FCMPG yields 1 for NaN, so a NaN coordinate never becomes a new minimum.
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_X);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MIN_X);
    mv.visitInsn(Opcodes.FCMPG);
    mv.visitJumpInsn(Opcodes.IFGE, notMinX);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_X);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MIN_X);
    mv.visitLabel(notMinX);
    // FCMPL yields -1 for NaN, so a NaN coordinate never becomes a new maximum either.
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_X);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MAX_X);
    mv.visitInsn(Opcodes.FCMPL);
    mv.visitJumpInsn(Opcodes.IFLE, notMaxX);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_X);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MAX_X);
    mv.visitLabel(notMaxX);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MIN_Y);
    mv.visitInsn(Opcodes.FCMPG);
    mv.visitJumpInsn(Opcodes.IFGE, notMinY);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MIN_Y);
    mv.visitLabel(notMinY);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MAX_Y);
    mv.visitInsn(Opcodes.FCMPL);
    mv.visitJumpInsn(Opcodes.IFLE, notMaxY);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MAX_Y);
    mv.visitLabel(notMaxY);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_INDEX);
    mv.visitVarInsn(Opcodes.ILOAD, LOCAL_STEP);
    mv.visitInsn(Opcodes.IADD);
    mv.visitVarInsn(Opcodes.ISTORE, LOCAL_INDEX);
    mv.visitJumpInsn(Opcodes.GOTO, loopStart);
    mv.visitLabel(loopEnd);
    // The x and y slots are reused here for the query point after the loop no longer needs them.
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POINT);
    mv.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/type/GVector2", "getX", "()F", false);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_X);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POINT);
    mv.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL, "com/live2d/graphics3d/type/GVector2", "getY", "()F", false);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_Y);
    mv.visitLdcInsn(boundsMargin);
    mv.visitVarInsn(Opcodes.FSTORE, LOCAL_MARGIN);
    // Each test is strict: a point exactly at minX - margin or maxX + margin counts as outside.
    // With FCMPG a NaN coordinate also jumps to outside, so the method returns false.
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MIN_X);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MARGIN);
    mv.visitInsn(Opcodes.FSUB);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_X);
    mv.visitInsn(Opcodes.FCMPG);
    mv.visitJumpInsn(Opcodes.IFGE, outsideBounds);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_X);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MAX_X);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MARGIN);
    mv.visitInsn(Opcodes.FADD);
    mv.visitInsn(Opcodes.FCMPG);
    mv.visitJumpInsn(Opcodes.IFGE, outsideBounds);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MIN_Y);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MARGIN);
    mv.visitInsn(Opcodes.FSUB);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
    mv.visitInsn(Opcodes.FCMPG);
    mv.visitJumpInsn(Opcodes.IFGE, outsideBounds);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_Y);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MAX_Y);
    mv.visitVarInsn(Opcodes.FLOAD, LOCAL_MARGIN);
    mv.visitInsn(Opcodes.FADD);
    mv.visitInsn(Opcodes.FCMPG);
    mv.visitJumpInsn(Opcodes.IFGE, outsideBounds);
    // Inside the widened bounds the result is whatever containsInMesh returns for the same point
    // and index array, and the original body after this point is skipped.
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_THIS);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_POINT);
    mv.visitVarInsn(Opcodes.ALOAD, LOCAL_OUT_INDICES);
    mv.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "com/live2d/graphics3d/mesh/a",
        "containsInMesh",
        "(Lcom/live2d/graphics3d/type/GVector2;[I)Z",
        false);
    mv.visitInsn(Opcodes.IRETURN);
    // Outside the bounds the method returns false without calling containsInMesh.
    mv.visitLabel(outsideBounds);
    mv.visitInsn(Opcodes.ICONST_0);
    mv.visitInsn(Opcodes.IRETURN);
    // Execution of the original contains body resumes here for receivers that are neither GMesh2
    // nor GMesh3, and when the positions array is null.
    mv.visitLabel(fallback);
  }
}
