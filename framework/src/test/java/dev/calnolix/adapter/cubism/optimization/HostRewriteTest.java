package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.adapter.cubism.interpolation.MeshInterpolationTransformer;
import dev.calnolix.adapter.cubism.optimization.camera.CameraMatrixCacheTarget;
import dev.calnolix.adapter.cubism.optimization.camera.CameraMatrixCacheTransformer;
import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskDeduplicationTarget;
import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskDeduplicationTransformer;
import dev.calnolix.adapter.cubism.optimization.cursor.CursorValidationElisionTarget;
import dev.calnolix.adapter.cubism.optimization.cursor.CursorValidationElisionTransformer;
import dev.calnolix.adapter.cubism.optimization.extendedinterpolation.ExtendedInterpolationSetupTarget;
import dev.calnolix.adapter.cubism.optimization.extendedinterpolation.ExtendedInterpolationSetupTransformer;
import dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget;
import dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTransformer;
import dev.calnolix.adapter.cubism.optimization.hittest.MeshHitTestTarget;
import dev.calnolix.adapter.cubism.optimization.hittest.MeshHitTestTransformer;
import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassTarget;
import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassTransformer;
import dev.calnolix.adapter.cubism.optimization.lineupload.LineRendererUploadSplitTarget;
import dev.calnolix.adapter.cubism.optimization.lineupload.LineRendererUploadSplitTransformer;
import dev.calnolix.adapter.cubism.optimization.meshsetup.SkippedFrameMeshSetupElisionTarget;
import dev.calnolix.adapter.cubism.optimization.meshsetup.SkippedFrameMeshSetupElisionTransformer;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceTarget;
import dev.calnolix.adapter.cubism.optimization.modelinstances.ModelInstanceCoalesceTransformer;
import dev.calnolix.adapter.cubism.optimization.pair.ReinitPairElisionTransformer;
import dev.calnolix.adapter.cubism.optimization.paramrow.ParameterRowRepaintTarget;
import dev.calnolix.adapter.cubism.optimization.paramrow.ParameterRowRepaintTransformer;
import dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTarget;
import dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackTransformer;
import dev.calnolix.adapter.cubism.optimization.renderpass.RenderPassTraversalTarget;
import dev.calnolix.adapter.cubism.optimization.renderpass.RenderPassTraversalTransformer;
import dev.calnolix.adapter.cubism.optimization.scenehandler.SceneHandlerCacheTarget;
import dev.calnolix.adapter.cubism.optimization.scenehandler.SceneHandlerCacheTransformer;
import dev.calnolix.adapter.cubism.optimization.warpdraw.WarpNormalPointElisionTarget;
import dev.calnolix.adapter.cubism.optimization.warpdraw.WarpNormalPointElisionTransformer;
import dev.calnolix.adapter.cubism.optimization.warpgrid.WarpGridInterpolationTarget;
import dev.calnolix.adapter.cubism.optimization.warpgrid.WarpGridInterpolationTransformer;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeMethodTransformer;
import dev.calnolix.adapter.cubism.performance.ClipMaskProbeTargets;
import dev.calnolix.adapter.cubism.shader.ShaderUniformTransformer;
import dev.calnolix.adapter.cubism.warpalt.WarpAltMirrorHostProfile;
import dev.calnolix.adapter.cubism.warpalt.WarpAltMirrorNativeMethodTransformer;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Handle;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Type;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static dev.calnolix.agent.shaded.asm.Opcodes.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Each host rewrite against small classes built with its target's shape: the rewrite applies with
 * the expected site count, and a class whose shape differs is left unchanged. Rewrites whose only
 * gate is the artifact digest run through their pure rewrite; package-private ones through
 * reflection.
 */
class HostRewriteTest {
    private static final Path ARTIFACT = Path.of("/opt/cubism/app/host.jar").toAbsolutePath();
    private static final String SOURCE = InspectorPropertyBypassTarget.SOURCE_OWNER;
    private static final String ENTITY = RenderPassTraversalTarget.ENTITY_OWNER;
    private static final String RENDERER = RenderPassTraversalTarget.RENDERER_OWNER;
    private static final String LIST = "java/util/List";
    private static final String ITERABLE = "java/lang/Iterable";
    private static final String ITERATOR = "java/util/Iterator";
    private static final String KT = "kotlin/collections/CollectionsKt";
    private static final String UTIL = MeshHitTestTarget.UTIL_PACKAGE_PREFIX + "h";
    private static final String SERIALIZER = "com/live2d/serialize/UUSerialize";
    private static final String PROPERTY_SET = "com/live2d/serialize/impl/PropertySet";
    private static final String PATCH = "dev.calnolix.adapter.cubism.interpolation.DerivedCacheSerializationPatch";
    private static final String FPS = "dev.calnolix.bootstrap.PerformanceFpsHookInstaller$RenderSceneCountTransformer";
    private static final Handle CONCAT = new Handle(H_INVOKESTATIC, "java/lang/invoke/StringConcatFactory",
            "makeConcatWithConstants", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;"
            + "Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;", false);
    private static final UnaryOperator<M> NOP_FIRST = method -> method.prefixed("NOP");

    /** Where a rewrite takes its class from: the host loader and artifact, the JDK, or anywhere. */
    enum Gate { HOST, JDK, NONE }

    /** A method: its code lines (see {@link #emit}), to which a default return is appended. */
    record M(int access, String name, String descriptor, List<String> code) {
        M prefixed(String... lines) {
            return new M(access, name, descriptor, Stream.concat(Stream.of(lines), code.stream()).toList());
        }
    }

    /** A class; a reference-only one is read by the transformer but not rewritten. */
    record Host(String owner, boolean rewritten, List<M> methods) {
    }

    /** A rewrite (null when declined) and its site count so far. */
    record Hook(Rewrite rewrite, IntSupplier sites) {
    }

    interface Rewrite {
        Object apply(ClassLoader loader, String owner, ProtectionDomain domain, byte[] bytes) throws Exception;
    }

    interface Factory {
        Hook create(ClassLoader loader, Map<String, byte[]> classes) throws Exception;
    }

    /** One row: {@code drift} changes the first method of the first class into a shape the rewrite refuses. */
    record Case(String name, Gate gate, int sites, UnaryOperator<M> drift, List<Host> hosts, Factory factory) {
        @Override
        public String toString() {
            return name;
        }
    }

    static Stream<Case> cases() throws Exception {
        String view = SceneHandlerCacheTarget.VIEW_CONTEXT_OWNER;
        String control = ParameterRowRepaintTarget.all().get(0).controllerOwner();
        String renderMethod = ClipMaskDeduplicationTarget.renderMethodDescriptor("5.3.04");
        RenderPassTraversalTarget pass = RenderPassTraversalTarget.of(ReviewedHostArtifacts.CUBISM_5_0_00).orElseThrow();
        String lookup = "INVOKEINTERFACE com/jogamp/opengl/GL3 glGetUniformLocation (ILjava/lang/String;)I";
        String readPixels = "INVOKEINTERFACE " + AsyncReadbackTarget.READ_OWNER + " glReadPixels " + AsyncReadbackTarget.READ_DESCRIPTOR;
        String forced = "INVOKESTATIC " + ExtendedInterpolationSetupTarget.EXTENSION + " setupFormStructure$default "
                + ExtendedInterpolationSetupTarget.FORCED_DESCRIPTOR;
        String log = "INVOKEVIRTUAL com/live2d/log/Logger a (Ljava/lang/String;)V";
        String xml = "GETSTATIC com/live2d/util/aL a Ljava/lang/Object;";
        String document = "(Ljava/lang/Object;Lcom/live2d/serialize/XmlWriter;)Lorg/jdom/Document;";
        String interpolation = MeshInterpolationTransformer.OWNER;
        String form = "Lcom/live2d/cubism/doc/model/ACParameterControllableSource;";
        Method serializer = declared(PATCH, "serializer", byte[].class);
        Method property = declared(PATCH, "property", byte[].class);
        var profile = new WarpAltMirrorHostProfile("5.3.04", view, SceneHandlerCacheTarget.INPUT_EVENT_METHOD,
                SceneHandlerCacheTarget.INPUT_EVENT_DESCRIPTOR);
        return Stream.of(
                new Case("line-renderer upload split", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(LineRendererUploadSplitTarget.OWNER, m(LineRendererUploadSplitTarget.METHOD, "()V",
                                counted(LineRendererUploadSplitTarget.OWNER)))),
                        (loader, c) -> hook(new LineRendererUploadSplitTransformer(loader, ARTIFACT,
                                c.get(LineRendererUploadSplitTarget.OWNER)), LineRendererUploadSplitTransformer::matches)),
                new Case("clip-mask probe", Gate.HOST, 6, NOP_FIRST,
                        ClipMaskProbeTargets.forVersion("5.3.04").stream()
                                .map(slot -> host(slot.owner(), m(slot.method(), slot.descriptor()))).toList(),
                        (loader, c) -> hook(new ClipMaskProbeMethodTransformer(loader, ARTIFACT, c,
                                ClipMaskProbeTargets.forVersion("5.3.04")), ClipMaskProbeMethodTransformer::sites)),
                new Case("inspector property bypass", Gate.HOST, InspectorPropertyBypassTarget.SEAMS.size(), NOP_FIRST,
                        InspectorPropertyBypassTarget.SEAMS.stream().map(seam -> host(seam.owner(), m(seam.method(),
                                seam.descriptor(), "ACONST_NULL", "CHECKCAST " + SOURCE, "INVOKEVIRTUAL " + SOURCE + " "
                                        + InspectorPropertyBypassTarget.UPDATE_METHOD + " "
                                        + InspectorPropertyBypassTarget.UPDATE_DESCRIPTOR))).toList(),
                        (loader, c) -> hook(new InspectorPropertyBypassTransformer(loader, ARTIFACT, c),
                                InspectorPropertyBypassTransformer::matches)),
                new Case("camera matrix cache", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(CameraMatrixCacheTarget.CAMERA_OWNER, m(CameraMatrixCacheTarget.WORLD_TO_CAMERA_METHOD,
                                CameraMatrixCacheTarget.WORLD_TO_CAMERA_DESCRIPTOR))),
                        (loader, c) -> hook(new CameraMatrixCacheTransformer(loader, ARTIFACT,
                                c.get(CameraMatrixCacheTarget.CAMERA_OWNER)), CameraMatrixCacheTransformer::sites)),
                new Case("async readback", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(AsyncReadbackTarget.OWNER, m(AsyncReadbackTarget.METHOD, AsyncReadbackTarget.DESCRIPTOR,
                                "ACONST_NULL", "ICONST_0", "ICONST_0", "ICONST_0", "ICONST_0", "ICONST_0", "ICONST_0",
                                "ACONST_NULL", readPixels, "ACONST_NULL", "ICONST_0", "ICONST_0", "ICONST_0", "ICONST_0",
                                "ICONST_0", "ICONST_0", "ACONST_NULL", readPixels))),
                        (loader, c) -> hook(new AsyncReadbackTransformer(loader, ARTIFACT, c.get(AsyncReadbackTarget.OWNER)),
                                AsyncReadbackTransformer::matches)),
                new Case("clip-mask deduplication", Gate.HOST, 3, NOP_FIRST,
                        List.of(host(ClipMaskDeduplicationTarget.RENDER_SYSTEM_53,
                                m("a", ClipMaskDeduplicationTarget.MASK_PASS_DESCRIPTOR, "ACONST_NULL", "ICONST_0",
                                        "INVOKEINTERFACE com/jogamp/opengl/GL3 glClear (I)V"),
                                m("a", ClipMaskDeduplicationTarget.END_CLIPPING_DESCRIPTOR), m("a", renderMethod))),
                        (loader, c) -> hook(new ClipMaskDeduplicationTransformer(loader, ARTIFACT,
                                ClipMaskDeduplicationTarget.RENDER_SYSTEM_53, renderMethod, c),
                                ClipMaskDeduplicationTransformer::sites)),
                new Case("cursor validation elision", Gate.JDK, 5, NOP_FIRST, List.of(
                        host(CursorValidationElisionTarget.CONTAINER_OWNER,
                                m("validate", "()V", "ALOAD 0", "INVOKEVIRTUAL java/awt/Container updateCursorImmediately ()V"),
                                m("getMousePosition", "(Z)Ljava/awt/Point;", "NEW java/awt/Container$1", "POP")),
                        host(CursorValidationElisionTarget.COMPONENT_OWNER, m("setCursor", "(Ljava/awt/Cursor;)V"),
                                m("show", "()V"), m("hide", "()V"))),
                        (loader, c) -> hook(new CursorValidationElisionTransformer(
                                c.get(CursorValidationElisionTarget.CONTAINER_OWNER),
                                c.get(CursorValidationElisionTarget.COMPONENT_OWNER)), CursorValidationElisionTransformer::sites)),
                new Case("extended-interpolation setup", Gate.HOST, 2, NOP_FIRST,
                        List.of(host(ExtendedInterpolationSetupTarget.MODEL_SOURCE, m("setup", "()V",
                                "ACONST_NULL", "ICONST_0", "ICONST_0", "ICONST_3", "ACONST_NULL", forced,
                                "ACONST_NULL", "ICONST_0", "ICONST_0", "ICONST_3", "ACONST_NULL", forced))),
                        (loader, c) -> hook(new ExtendedInterpolationSetupTransformer(loader, ARTIFACT,
                                c.get(ExtendedInterpolationSetupTarget.MODEL_SOURCE)),
                                ExtendedInterpolationSetupTransformer::sites)),
                new Case("extended-interpolation siblings", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(ExtendedInterpolationSiblingTarget.OWNER, m("a", "(" + form + ")V",
                                "ACONST_NULL", "INVOKEVIRTUAL " + SOURCE + " getPartSourceSet "
                                        + ExtendedInterpolationSiblingTarget.GET_PART_SOURCE_SET_DESCRIPTOR, "POP",
                                "ACONST_NULL", "INVOKEVIRTUAL " + SOURCE + " getAllObjects ()Ljava/util/List;", "POP",
                                "ACONST_NULL", "ICONST_1", "INVOKEVIRTUAL " + ExtendedInterpolationSiblingTarget.EXTENSION_OWNER
                                        + " updateInterpolatedForms (Z)Z", "POP"))),
                        (loader, c) -> hook(new ExtendedInterpolationSiblingTransformer(loader, ARTIFACT,
                                c.get(ExtendedInterpolationSiblingTarget.OWNER), ExtendedInterpolationSiblingTarget.all().get(0)),
                                ExtendedInterpolationSiblingTransformer::sites)),
                new Case("mesh hit test", Gate.HOST, 1, NOP_FIRST, List.of(
                        host(MeshHitTestTarget.OWNER, m("contains", MeshHitTestTarget.CONTAINS_DESCRIPTOR, "ALOAD 1",
                                "LDC \"point\"", "INVOKESTATIC kotlin/jvm/internal/Intrinsics checkNotNullParameter "
                                        + "(Ljava/lang/Object;Ljava/lang/String;)V")),
                        reference(MeshHitTestTarget.GMESH2_OWNER, bounds(MeshHitTestTarget.GMESH2_OWNER, "ICONST_2")),
                        reference(MeshHitTestTarget.GMESH3_OWNER, bounds(MeshHitTestTarget.GMESH3_OWNER, "ICONST_3")),
                        reference(MeshHitTestTarget.BOUNDS_OWNER, m(ACC_PUBLIC | ACC_STATIC, "a",
                                MeshHitTestTarget.BOUNDS_CONTAINS_DEFAULT_DESCRIPTOR, "ACONST_NULL", "INVOKEVIRTUAL " + UTIL
                                        + " f ()F", "POP")),
                        reference(UTIL, m("f", "()F", "GETSTATIC " + UTIL + " m F", "POP"),
                                m(ACC_STATIC, "<clinit>", "()V", "LDC 1.0E-6f", "PUTSTATIC " + UTIL + " m F"))),
                        (loader, c) -> hook(new MeshHitTestTransformer(loader, ARTIFACT, c.get(MeshHitTestTarget.OWNER),
                                c.get(MeshHitTestTarget.GMESH2_OWNER), c.get(MeshHitTestTarget.GMESH3_OWNER),
                                c.get(MeshHitTestTarget.BOUNDS_OWNER), c.get(UTIL), MeshHitTestTarget.all().get(0)),
                                MeshHitTestTransformer::sites)),
                new Case("skipped-frame mesh setup elision", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(SkippedFrameMeshSetupElisionTarget.OWNER, m(SkippedFrameMeshSetupElisionTarget.METHOD,
                                SkippedFrameMeshSetupElisionTarget.DESCRIPTOR))),
                        (loader, c) -> hook(new SkippedFrameMeshSetupElisionTransformer(loader, ARTIFACT,
                                c.get(SkippedFrameMeshSetupElisionTarget.OWNER)), SkippedFrameMeshSetupElisionTransformer::guarded)),
                new Case("model-instance coalescing", Gate.HOST, 4, NOP_FIRST, List.of(
                        host(SOURCE, m("updateModelInstances", "()V")),
                        host(ParameterRowRepaintTarget.EDIT_MODE_OWNER, m("updateLastModifiedTime", "()V")),
                        host(ParameterRowRepaintTarget.UNDO_MANAGER_OWNER, m("undo", "()V"), m("redo", "()V"))),
                        (loader, c) -> hook(new ModelInstanceCoalesceTransformer(loader, ARTIFACT, c.get(SOURCE),
                                c.get(ParameterRowRepaintTarget.EDIT_MODE_OWNER),
                                c.get(ParameterRowRepaintTarget.UNDO_MANAGER_OWNER)), ModelInstanceCoalesceTransformer::matches)),
                new Case("reinit pair elision", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(ReinitPairElisionTransformer.OWNER, m(ReinitPairElisionTransformer.METHOD, "()V",
                                "NEW kotlin/Pair", "DUP", "ACONST_NULL", "ACONST_NULL",
                                "INVOKESPECIAL kotlin/Pair <init> (Ljava/lang/Object;Ljava/lang/Object;)V", "ASTORE 1",
                                "ALOAD 1", "INVOKEVIRTUAL kotlin/Pair getFirst ()Ljava/lang/Object;", "POP"))),
                        (loader, c) -> hook(new ReinitPairElisionTransformer(loader, ARTIFACT,
                                c.get(ReinitPairElisionTransformer.OWNER)), ReinitPairElisionTransformer::matches)),
                new Case("parameter-row repaint", Gate.HOST, 3, NOP_FIRST,
                        List.of(host(control, m("a", "(Z)V", "ACONST_NULL", "ASTORE 3", "ACONST_NULL", "ASTORE 4",
                                "ACONST_NULL", "LDC \"" + ParameterRowRepaintTarget.SELECTION_LOG_MARKER + "\"", log,
                                "ALOAD 0", "ALOAD 4", "ALOAD 3",
                                "INVOKEVIRTUAL " + control + " a " + ParameterRowRepaintTarget.VALUE_SYNC_DESCRIPTOR,
                                "ACONST_NULL", "LDC \"" + ParameterRowRepaintTarget.STRUCTURE_LOG_MARKER + "\"", log))),
                        (loader, c) -> hook(new ParameterRowRepaintTransformer(loader, ARTIFACT, c.get(control),
                                ParameterRowRepaintTarget.all().get(0)), ParameterRowRepaintTransformer::sites)),
                new Case("render-pass traversal", Gate.HOST, RenderPassTraversalTarget.EXPECTED_SITES_50, NOP_FIRST,
                        List.of(host(pass.renderSystemOwner(), m("b", pass.renderImplDescriptor(),
                                renderImpl(pass.renderSystemOwner())))),
                        (loader, c) -> hook(new RenderPassTraversalTransformer(loader, ARTIFACT,
                                c.get(pass.renderSystemOwner()), pass), RenderPassTraversalTransformer::sites)),
                new Case("scene-handler cache", Gate.HOST, 8, NOP_FIRST, List.of(
                        host(view, m(SceneHandlerCacheTarget.INPUT_EVENT_METHOD, SceneHandlerCacheTarget.INPUT_EVENT_DESCRIPTOR,
                                "ACONST_NULL", "CHECKCAST " + ENTITY, "INVOKEVIRTUAL " + ENTITY + " traverseAll ()L" + ITERABLE
                                        + ";", "ASTORE 2", "NEW java/util/ArrayList", "DUP",
                                "INVOKESPECIAL java/util/ArrayList <init> ()V", "ASTORE 3", "ALOAD 3", "ALOAD 2",
                                "INVOKESTATIC " + KT + " addAll (Ljava/util/Collection;Ljava/lang/Iterable;)Z", "POP",
                                "ALOAD 3", "CHECKCAST " + LIST, "ASTORE 4")),
                        host(SceneHandlerCacheTarget.ENTITIES_OWNER, m("add", SceneHandlerCacheTarget.ENTITIES_ADD_DESCRIPTOR),
                                m("remove", SceneHandlerCacheTarget.ENTITIES_REMOVE_DESCRIPTOR), m("removeAll", "()V"),
                                m("removeAt", "(I)V"), m("removeIf", SceneHandlerCacheTarget.ENTITIES_REMOVE_IF_DESCRIPTOR)),
                        host(SceneHandlerCacheTarget.COMPONENTS_OWNER, m("a", SceneHandlerCacheTarget.COMPONENTS_ADD_DESCRIPTOR),
                                m("a", SceneHandlerCacheTarget.COMPONENTS_REMOVE_DESCRIPTOR))),
                        (loader, c) -> hook(new SceneHandlerCacheTransformer(loader, ARTIFACT,
                                SceneHandlerCacheTarget.all().get(0), c.get(view),
                                c.get(SceneHandlerCacheTarget.ENTITIES_OWNER), c.get(SceneHandlerCacheTarget.COMPONENTS_OWNER)),
                                SceneHandlerCacheTransformer::sites)),
                new Case("warp normal-point elision", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(WarpNormalPointElisionTarget.OWNER, m(WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_METHOD,
                                WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_DESCRIPTOR, "ACONST_NULL", "INVOKEVIRTUAL "
                                        + WarpNormalPointElisionTarget.DEVELOPER_SETTING_OWNER + " "
                                        + WarpNormalPointElisionTarget.HIGHLIGHT_OUTSIDE_METHOD + " ()Z", "POP",
                                "ACONST_NULL", "ICONST_1", "INVOKEVIRTUAL " + WarpNormalPointElisionTarget.SIMPLE_POINTS_OWNER
                                        + " setEnabled (Z)V"))),
                        (loader, c) -> hook(new WarpNormalPointElisionTransformer(loader, ARTIFACT,
                                c.get(WarpNormalPointElisionTarget.OWNER), WarpNormalPointElisionTarget.all().get(0)),
                                WarpNormalPointElisionTransformer::sites)),
                new Case("warp grid interpolation", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(WarpGridInterpolationTarget.OWNER, m(WarpGridInterpolationTarget.METHOD,
                                WarpGridInterpolationTarget.DESCRIPTOR))),
                        (loader, c) -> hook(new WarpGridInterpolationTransformer(loader, ARTIFACT,
                                c.get(WarpGridInterpolationTarget.OWNER), WarpGridInterpolationTarget.all().get(0)),
                                WarpGridInterpolationTransformer::matches)),
                new Case("performance FPS render count", Gate.HOST, 1, NOP_FIRST,
                        List.of(host(ClipMaskProbeTargets.FRAME_OWNER, m(ClipMaskProbeTargets.FRAME_METHOD, ClipMaskProbeTargets.FRAME_DESCRIPTOR))),
                        (loader, c) -> {
                            Constructor<?> create = Class.forName(FPS)
                                    .getDeclaredConstructor(ClassLoader.class, Path.class, byte[].class);
                            create.setAccessible(true);
                            Method sites = declared(FPS, "sites");
                            return hook((ClassFileTransformer) create.newInstance(loader, ARTIFACT,
                                    c.get(ClipMaskProbeTargets.FRAME_OWNER)),
                                    transformer -> (int) invoke(sites, transformer));
                        }),
                new Case("shader uniform lookup", Gate.NONE, 1, method -> method.prefixed("ACONST_NULL", "ICONST_0",
                        "ACONST_NULL", lookup, "POP"),
                        List.of(host(ShaderUniformTransformer.OWNER, m("preDraw_exe", "(Lcom/live2d/graphics3d/a;"
                                        + "Lcom/live2d/graphics3d/material/GMaterial;Lcom/live2d/graphics3d/type/GMatrix44;)V",
                                        "ACONST_NULL", "ICONST_0", "LDC \"u\"", lookup, "POP"),
                                m("init_exe", "(Lcom/live2d/graphics3d/a;)V"), m("setGlProgramID", "(I)V"))),
                        (loader, c) -> pure((owner, bytes) -> ShaderUniformTransformer.composedShape(bytes))),
                new Case("mesh interpolation", Gate.NONE, 1, method -> new M(ACC_PUBLIC | ACC_STATIC, method.name(),
                        method.descriptor(), method.code()),
                        List.of(host(interpolation, m("updateInterpolatedForms_common", "(Ljava/util/List;Ljava/util/List;"
                                        + "Ljava/util/List;Lcom/live2d/cubism/doc/model/interpolator/extendedInterpolation/"
                                        + "ExtendedInterpolationType;F)V"),
                                m("updateInterpolatedForms_exe", "(Z)Z", "ALOAD 0",
                                        "INVOKEVIRTUAL " + interpolation + " getAllExtendedKeyforms ()Ljava/util/List;", "POP"),
                                m(ACC_PRIVATE, "setupFormStructure_Normal", "(" + form + "Z)V"),
                                m(ACC_PRIVATE | ACC_STATIC, "setupFormStructure_Normal$local_findKeyform", "(" + form + "L"
                                        + interpolation + ";Lcom/live2d/type/CFormGuid;)Lcom/live2d/cubism/doc/model/ACForm;"))),
                        (loader, c) -> pure((owner, bytes) -> MeshInterpolationTransformer.composedShape(bytes))),
                // Sites: the serializer wrapper's enter, result and two exits; the field read and getter.
                new Case("derived-cache serialization", Gate.NONE, 6, method -> new M(ACC_PRIVATE, method.name(),
                        method.descriptor(), method.code()), List.of(
                        host(SERIALIZER, m(ACC_PRIVATE | ACC_FINAL, "serializeToDoc_exe", document),
                                m("serialize_exe", "()V", xml, "POP", xml, "POP", "ACONST_NULL", "ACONST_NULL",
                                        "INVOKEVIRTUAL com/live2d/serialize/archiver/ArchiveWriter addFileEntry "
                                                + "(Ljava/lang/String;)Ljava/lang/Object;", "POP")),
                        host(PROPERTY_SET, m("writeProperty", "(Lorg/jdom/Element;Ljava/lang/Object;"
                                        + "Lcom/live2d/serialize/XmlWriter;)Lorg/jdom/Element;", "ACONST_NULL", "ACONST_NULL",
                                "INVOKEVIRTUAL java/lang/reflect/Field get (Ljava/lang/Object;)Ljava/lang/Object;", "POP",
                                "ACONST_NULL", "ACONST_NULL",
                                "INVOKEINTERFACE kotlin/reflect/KProperty1$Getter call ([Ljava/lang/Object;)Ljava/lang/Object;",
                                "POP"))),
                        (loader, c) -> pure((owner, bytes) -> SERIALIZER.equals(owner)
                                ? ReviewedMethodShape.read((byte[]) invoke(serializer, null, bytes), owner,
                                        "serializeToDoc_exe", document)
                                : ReviewedMethodShape.read((byte[]) invoke(property, null, bytes), owner, "writeProperty",
                                        "(Lorg/jdom/Element;Ljava/lang/Object;Lcom/live2d/serialize/XmlWriter;)Lorg/jdom/Element;"))),
                new Case("warp alt-mirror input ingress", Gate.NONE, 1, method -> new M(ACC_PUBLIC | ACC_STATIC,
                        method.name(), method.descriptor(), method.code()),
                        List.of(host(view, m(SceneHandlerCacheTarget.INPUT_EVENT_METHOD,
                                SceneHandlerCacheTarget.INPUT_EVENT_DESCRIPTOR))),
                        (loader, c) -> pure((owner, bytes) ->
                                WarpAltMirrorNativeMethodTransformer.composedInputIngressShape(profile, bytes, loader))));
    }

    @ParameterizedTest
    @MethodSource("cases")
    void rewritesEveryReviewedSiteAndLeavesAnotherShapeUnchanged(Case row) throws Exception {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        row.hosts().forEach(host -> classes.put(host.owner(), build(host)));
        ClassLoader loader = row.gate() == Gate.JDK ? null : new URLClassLoader(new URL[0], null);
        ProtectionDomain domain = row.gate() == Gate.JDK ? null : domain();
        Hook hook = row.factory().create(loader, classes);

        Host first = row.hosts().get(0);
        List<M> drifted = new ArrayList<>(first.methods());
        drifted.set(0, row.drift().apply(drifted.get(0)));
        assertNull(hook.rewrite().apply(loader, first.owner(), domain, build(new Host(first.owner(), true, drifted))));
        if (row.gate() != Gate.NONE) {
            assertNull(hook.rewrite().apply(new URLClassLoader(new URL[0], null), first.owner(), domain(),
                    classes.get(first.owner())));
        }
        assertEquals(0, hook.sites().getAsInt());

        for (Host host : row.hosts()) {
            if (host.rewritten()) {
                assertNotNull(hook.rewrite().apply(loader, host.owner(), domain, classes.get(host.owner())), host.owner());
            }
        }
        assertEquals(row.sites(), hook.sites().getAsInt());
    }

    @Test
    void lineRendererGuardSkipsTheBodyOnlyWhenThePredicateAccepts() throws Exception {
        String owner = LineRendererUploadSplitTarget.OWNER;
        Defining loader = new Defining();
        byte[] reference = build(host(owner, m(LineRendererUploadSplitTarget.METHOD, "()V", counted(owner))));
        LineRendererUploadSplitTransformer transformer = new LineRendererUploadSplitTransformer(loader, ARTIFACT, reference);
        byte[] rewritten = transformer.transform(null, loader, owner, null, domain(), reference);
        assertArrayEquals(ReviewedMethodShape.read(reference, owner, "<init>", "()V").toArray(),
                ReviewedMethodShape.read(rewritten, owner, "<init>", "()V").toArray());

        Class<?> renderer = loader.define(owner.replace('/', '.'), rewritten);
        Object instance = renderer.getConstructor().newInstance();
        Method update = renderer.getMethod(LineRendererUploadSplitTarget.METHOD);
        String slot = "calnolix.line-renderer-upload-split.predicate";
        try {
            System.getProperties().put(slot, (Predicate<Object>) target -> target == instance);
            update.invoke(instance);
            assertEquals(0, renderer.getField("calls").getInt(null));
            System.getProperties().put(slot, (Predicate<Object>) target -> false);
            update.invoke(instance);
            System.getProperties().remove(slot);
            update.invoke(instance);
            assertEquals(2, renderer.getField("calls").getInt(null));
        } finally {
            System.getProperties().remove(slot);
        }
    }

    @Test
    void serializerPatchKeepsTheArchiveMethodsOwnFrames() throws Exception {
        String xml = "GETSTATIC com/live2d/util/aL a Ljava/lang/Object;";
        byte[] reference = build(host(SERIALIZER, m(ACC_PRIVATE | ACC_FINAL, "serializeToDoc_exe",
                        "(Ljava/lang/Object;Lcom/live2d/serialize/XmlWriter;)Lorg/jdom/Document;"),
                m("serialize_exe", "()V", "ACONST_NULL", "ASTORE 3", "ACONST_NULL", "ASTORE 8", "ACONST_NULL",
                        "ASTORE 9", "ACONST_NULL", "IFNULL L", "L:", xml, "POP", xml, "POP", "LDC \"e\"", "ASTORE 10",
                        "ACONST_NULL", "ALOAD 10", "INVOKEVIRTUAL com/live2d/serialize/archiver/ArchiveWriter "
                                + "addFileEntry (Ljava/lang/String;)Ljava/lang/Object;", "POP")));
        byte[] patched = (byte[]) invoke(declared(PATCH, "serializer", byte[].class), null, reference);
        // Creating an instance links the class, which verifies serialize_exe and its branch.
        new Defining().define(SERIALIZER.replace('/', '.'), patched).getConstructor().newInstance();
    }

    @Test
    void reinitPairCopiesAndLaterPairsKeepTheirOwnValues() throws Exception {
        String owner = ReinitPairElisionTransformer.OWNER;
        String init = "INVOKESPECIAL kotlin/Pair <init> (Ljava/lang/Object;Ljava/lang/Object;)V";
        String first = "INVOKEVIRTUAL kotlin/Pair getFirst ()Ljava/lang/Object;";
        String length = "INVOKEVIRTUAL java/lang/String length ()I";
        // Local 2 copies the first Pair before local 1 gets a new one; local 3 stays live while
        // local 1 is cleared and local 4 gets a Pair. Calls become the lengths of 2.first and 3.first.
        byte[] reference = build(host(owner, m(ReinitPairElisionTransformer.METHOD, "()V",
                "NEW kotlin/Pair", "DUP", "LDC \"a\"", "ACONST_NULL", init, "ASTORE 1", "ALOAD 1", "ASTORE 2",
                "NEW kotlin/Pair", "DUP", "ACONST_NULL", "ACONST_NULL", init, "ASTORE 1",
                "NEW kotlin/Pair", "DUP", "LDC \"bb\"", "ACONST_NULL", init, "ASTORE 3", "ACONST_NULL", "ASTORE 1",
                "NEW kotlin/Pair", "DUP", "ACONST_NULL", "ACONST_NULL", init, "ASTORE 4",
                "ALOAD 2", first, "CHECKCAST java/lang/String", length, "ALOAD 3", first,
                "CHECKCAST java/lang/String", length, "IADD", "PUTSTATIC " + owner + " calls I")));
        Defining loader = new Defining();
        byte[] rewritten = new ReinitPairElisionTransformer(loader, ARTIFACT, reference)
                .transform(null, loader, owner, null, domain(), reference);
        Class<?> model = loader.define(owner.replace('/', '.'), rewritten);
        model.getMethod(ReinitPairElisionTransformer.METHOD).invoke(model.getConstructor().newInstance());
        assertEquals(3, model.getField("calls").getInt(null));
    }

    @Test
    void targetTablesCoverTheReviewedBuildsAndAnUnknownBuildIsRefused(@TempDir Path dir) throws Exception {
        for (String table : List.of("model-update-skip", "reinit-pair-elision", "shader-uniform", "mesh-interpolation")) {
            assertEquals(ReviewedHostArtifacts.reviewedCubismVersions(), TargetClassTable.load(table).keySet(), table);
        }
        assertEquals(ReviewedHostArtifacts.reviewedCubismVersions(), ModelInstanceCoalesceTarget.targetClasses().keySet());

        Path jar = dir.resolve("host.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(ReinitPairElisionTransformer.OWNER + ".class"));
            out.write(build(host(ReinitPairElisionTransformer.OWNER, m(ReinitPairElisionTransformer.METHOD, "()V"))));
        }
        var candidates = ReviewedHostContract.candidates(ReinitPairElisionTransformer.targetClasses(), version -> version);
        assertEquals(new ReviewedHostContract.Refused<String>("host artifact is not a reviewed build"),
                ReviewedHostContract.resolve(jar, candidates));
    }

    private static Host host(String owner, M... methods) {
        return new Host(owner, true, List.of(methods));
    }

    private static Host reference(String owner, M... methods) {
        return new Host(owner, false, List.of(methods));
    }

    private static M m(String name, String descriptor, String... code) {
        return m(ACC_PUBLIC, name, descriptor, code);
    }

    private static M m(int access, String name, String descriptor, String... code) {
        return new M(access, name, descriptor, List.of(code));
    }

    /** A body that counts its calls in the static field {@code calls}. */
    private static String[] counted(String owner) {
        return new String[] {"GETSTATIC " + owner + " calls I", "ICONST_1", "IADD", "PUTSTATIC " + owner + " calls I"};
    }

    /** A mesh subclass's {@code getBounds}: the bounds of its positions with the given stride. */
    private static M bounds(String owner, String stride) {
        String bounds = MeshHitTestTarget.BOUNDS_OWNER;
        return m("getBounds", MeshHitTestTarget.GET_BOUNDS_DESCRIPTOR, "NEW " + bounds, "DUP", "ALOAD 0",
                "INVOKEVIRTUAL " + owner + " getPositions ()[F", stride, "INVOKESPECIAL " + bounds + " <init> ([FI)V", "POP");
    }

    /**
     * A render-system {@code renderImpl}: the traversal, the sorting prep and two indexed draw loops
     * with their labels, in the order the transformer's inspector walks them. Locals: 4 root entity,
     * 5 camera, 6 iterator, 7 item, 8 renderer, 9 draw index, 10 index, 11 sorted renderers.
     */
    private static String[] renderImpl(String owner) {
        List<String> code = new ArrayList<>(List.of("ACONST_NULL", "ASTORE 4", "ACONST_NULL", "ASTORE 5",
                "ACONST_NULL", "ASTORE 11",
                "ALOAD 0", "GETFIELD " + owner + " d Z", "IFEQ T1", "ACONST_NULL",
                "INVOKESTATIC " + KT + " listOf (Ljava/lang/Object;)Ljava/util/List;", "POP", "T1:",
                "ALOAD 4", "INVOKEVIRTUAL " + ENTITY + " getChildren ()L" + RenderPassTraversalTarget.ENTITIES_OWNER + ";",
                "POP", "ALOAD 0", "GETFIELD " + owner + " h Lcom/live2d/type/CArrayList;",
                "INVOKEVIRTUAL com/live2d/type/CArrayList clear ()V", "ALOAD 4", "ACONST_NULL",
                "INVOKEVIRTUAL " + ENTITY + " traverse (Lkotlin/jvm/functions/Function2;)Ljava/lang/Iterable;",
                "INVOKEINTERFACE " + ITERABLE + " iterator ()Ljava/util/Iterator;", "ASTORE 6", "T2:", "ALOAD 6",
                "INVOKEINTERFACE " + ITERATOR + " hasNext ()Z", "IFEQ T3", "ALOAD 6",
                "INVOKEINTERFACE " + ITERATOR + " next ()Ljava/lang/Object;", "POP", "GOTO T2", "T3:",
                "ALOAD 0", "GETFIELD " + owner + " h Lcom/live2d/type/CArrayList;", "CHECKCAST " + ITERABLE,
                "INVOKEINTERFACE " + ITERABLE + " iterator ()Ljava/util/Iterator;", "ASTORE 6", "S1:", "ALOAD 6",
                "INVOKEINTERFACE " + ITERATOR + " hasNext ()Z", "IFEQ S2", "ALOAD 6",
                "INVOKEINTERFACE " + ITERATOR + " next ()Ljava/lang/Object;", "CHECKCAST " + RENDERER, "ALOAD 5",
                "INVOKEVIRTUAL " + RENDERER + " getSortingInfo (Lcom/live2d/graphics3d/GCamera;)"
                        + "L" + RenderPassTraversalTarget.SORTING_INFO_OWNER + ";", "POP", "GOTO S1", "S2:"));
        for (String loop : List.of("A", "B")) {
            code.addAll(List.of("ALOAD 11", "CHECKCAST " + ITERABLE,
                    "INVOKEINTERFACE " + ITERABLE + " iterator ()Ljava/util/Iterator;", "ASTORE 6", "ICONST_0",
                    "ISTORE 10", loop + "1:", "ALOAD 6", "INVOKEINTERFACE " + ITERATOR + " hasNext ()Z", "IFEQ " + loop
                            + "2", "ALOAD 6", "INVOKEINTERFACE " + ITERATOR + " next ()Ljava/lang/Object;", "ASTORE 7",
                    "ILOAD 10", "DUP", "ICONST_1", "IADD", "ISTORE 10", "DUP", "IFGE " + loop + "3",
                    "INVOKESTATIC " + KT + " throwIndexOverflow ()V", loop + "3:", "ALOAD 7", "CHECKCAST " + RENDERER,
                    "ASTORE 8", "ISTORE 9", "ILOAD 9", "INVOKEDYNAMIC pre draw[\u0001]", "POP", "ILOAD 9",
                    "INVOKEDYNAMIC post draw[\u0001]", "POP", "GOTO " + loop + "1", loop + "2:"));
        }
        return code.toArray(String[]::new);
    }

    /** A class with a public constructor, a static {@code calls} counter and the given methods. */
    private static byte[] build(Host host) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(V17, ACC_PUBLIC, host.owner(), null, "java/lang/Object", null);
        writer.visitField(ACC_PUBLIC | ACC_STATIC, "calls", "I", null, null).visitEnd();
        List<M> methods = new ArrayList<>(host.methods());
        methods.add(0, m("<init>", "()V", "ALOAD 0", "INVOKESPECIAL java/lang/Object <init> ()V"));
        for (M method : methods) {
            MethodVisitor visitor = writer.visitMethod(method.access(), method.name(), method.descriptor(), null, null);
            visitor.visitCode();
            emit(visitor, method.code());
            Type returned = Type.getReturnType(method.descriptor());
            switch (returned.getSort()) {
                case Type.VOID -> { }
                case Type.OBJECT, Type.ARRAY -> visitor.visitInsn(ACONST_NULL);
                case Type.FLOAT -> visitor.visitInsn(FCONST_0);
                default -> visitor.visitInsn(ICONST_0);
            }
            visitor.visitInsn(returned.getOpcode(IRETURN));
            visitor.visitMaxs(0, 0);
            visitor.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Emits one instruction per line as {@code OPCODE operands} (owner, name and descriptor for
     * calls and fields), {@code name:} for a label. LDC takes a quoted string or a float;
     * INVOKEDYNAMIC takes a string-concatenation template of one int.
     */
    private static void emit(MethodVisitor method, List<String> code) {
        Map<String, Label> labels = new HashMap<>();
        for (String line : code) {
            if (line.endsWith(":")) {
                method.visitLabel(labels.computeIfAbsent(line.substring(0, line.length() - 1), name -> new Label()));
                continue;
            }
            String[] part = line.split(" ", 2);
            String[] arg = part.length > 1 ? part[1].split(" ") : new String[0];
            int opcode;
            try {
                opcode = dev.calnolix.agent.shaded.asm.Opcodes.class.getField(part[0]).getInt(null);
            } catch (ReflectiveOperationException unknown) {
                throw new IllegalArgumentException(line, unknown);
            }
            switch (opcode) {
                case ILOAD, FLOAD, ALOAD, ISTORE, FSTORE, ASTORE -> method.visitVarInsn(opcode, Integer.parseInt(arg[0]));
                case NEW, ANEWARRAY, CHECKCAST, INSTANCEOF -> method.visitTypeInsn(opcode, arg[0]);
                case GETSTATIC, PUTSTATIC, GETFIELD, PUTFIELD -> method.visitFieldInsn(opcode, arg[0], arg[1], arg[2]);
                case INVOKEVIRTUAL, INVOKESPECIAL, INVOKESTATIC, INVOKEINTERFACE ->
                        method.visitMethodInsn(opcode, arg[0], arg[1], arg[2], opcode == INVOKEINTERFACE);
                case IFEQ, IFNE, IFGE, IFLT, GOTO, IFNULL, IFNONNULL ->
                        method.visitJumpInsn(opcode, labels.computeIfAbsent(arg[0], name -> new Label()));
                case LDC -> method.visitLdcInsn(part[1].startsWith("\"")
                        ? part[1].substring(1, part[1].length() - 1) : Float.valueOf(part[1]));
                case INVOKEDYNAMIC -> method.visitInvokeDynamicInsn("makeConcatWithConstants", "(I)Ljava/lang/String;",
                        CONCAT, part[1]);
                default -> method.visitInsn(opcode);
            }
        }
    }

    private static <T extends ClassFileTransformer> Hook hook(T transformer, ToIntFunction<T> sites) {
        return new Hook((loader, owner, domain, bytes) -> transformer.transform(null, loader, owner, null, domain, bytes),
                () -> sites.applyAsInt(transformer));
    }

    /**
     * A pure rewrite giving the rewritten method's shape; null or a refused shape declines. Its sites
     * are the calls into the project's bridges in the shapes it gave.
     */
    private static Hook pure(BiFunction<String, byte[], List<String>> rewrite) {
        int[] sites = {0};
        return new Hook((loader, owner, domain, bytes) -> {
            try {
                List<String> shape = rewrite.apply(owner, bytes);
                sites[0] += shape == null ? 0 : (int) shape.stream().filter(token -> token.startsWith("call:"))
                        .map(token -> new String(Base64.getDecoder().decode(token.split(":")[2]), StandardCharsets.UTF_8))
                        .filter(callee -> callee.startsWith("dev/calnolix/")).count();
                return shape;
            } catch (IllegalArgumentException refused) {
                return null;
            }
        }, () -> sites[0]);
    }

    /** A package-private method of another package, reached through reflection. */
    private static Method declared(String type, String name, Class<?>... parameters) throws ReflectiveOperationException {
        Method method = Class.forName(type).getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException thrown) {
            throw thrown.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(thrown.getCause());
        } catch (IllegalAccessException unreachable) {
            throw new IllegalStateException(unreachable);
        }
    }

    private static ProtectionDomain domain() throws Exception {
        return new ProtectionDomain(new CodeSource(ARTIFACT.toUri().toURL(), (Certificate[]) null), null);
    }

    private static final class Defining extends ClassLoader {
        Defining() {
            super(null);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
