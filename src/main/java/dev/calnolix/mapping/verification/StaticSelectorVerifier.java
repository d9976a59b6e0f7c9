/*
 * Opens a host jar once and decides, for each selector of a record, whether the named class or
 * member exists with the required descriptor, access flags and supertypes, by reading class files
 * with ASM instead of loading them. verify(List) walks the entries in order and settles repeated
 * aliases, handing each entry to verify(Entry), which fetches the owner's parsed shape through a
 * per-instance cache and then compares kind-specific details. The cache keeps one result per
 * internal name, an empty one for absent files, so repeated owners and supertype walks reuse
 * parsed class files. Callers must close the verifier to release the jar.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.FieldVisitor;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Checks a record's selectors against the class files of one artifact jar, without loading any
 * class. Each selector gets one {@link StaticVerificationStatus}.
 */
final class StaticSelectorVerifier implements Closeable {
    private final ZipFile jar;
    /** Parsed class shapes by internal name; empty when the class file is absent. */
    private final Map<String, Optional<ClassShape>> shapes = new HashMap<>();

    private StaticSelectorVerifier(ZipFile jar) {
        this.jar = jar;
    }

    /** Opens the artifact as a jar; a file that is not a zip archive throws {@link IOException}. */
    static StaticSelectorVerifier open(Path artifact) throws IOException {
        // Other I/O failures, such as a missing file, propagate unchanged; only a ZipException is
        // rewrapped so the message names the artifact.
        try {
            return new StaticSelectorVerifier(new ZipFile(artifact.toFile()));
        } catch (ZipException notAJar) {
            throw new IOException("host artifact is not a readable jar: " + artifact.getFileName(), notAJar);
        }
    }

    /**
     * The status of every alias in record order. A repeated alias marks that alias
     * DUPLICATE_ALIAS whatever its selectors verify to.
     */
    Result verify(List<VerificationRecord.Entry> entries) throws IOException {
        // Linked maps keep the record's alias order, which Result.firstFailure relies on.
        Map<String, StaticVerificationStatus> statuses = new LinkedHashMap<>();
        Map<String, StaticSelector> verified = new LinkedHashMap<>();
        Set<String> duplicates = new HashSet<>();
        for (VerificationRecord.Entry entry : entries) {
            String alias = entry.selector().alias();
            // A repeat is not verified again; the first occurrence's status stays for now and is
            // overwritten below.
            if (statuses.containsKey(alias)) {
                duplicates.add(alias);
                continue;
            }
            StaticVerificationStatus status = verify(entry);
            statuses.put(alias, status);
            if (status == StaticVerificationStatus.VERIFIED_STATIC) {
                verified.put(alias, entry.selector());
            }
        }
        // Overwriting a LinkedHashMap key keeps its first position: for entries a, b, a the
        // statuses become {a: DUPLICATE_ALIAS, b: its own status}, and a leaves verified even if
        // it passed.
        for (String alias : duplicates) {
            statuses.put(alias, StaticVerificationStatus.DUPLICATE_ALIAS);
            verified.remove(alias);
        }
        return new Result(statuses, verified);
    }

    private StaticVerificationStatus verify(VerificationRecord.Entry entry) throws IOException {
        StaticSelector selector = entry.selector();
        final Optional<ClassShape> found;
        // Only an unparsable or misnamed class file becomes a status here; other IOExceptions from
        // reading the jar leave verify.
        try {
            found = shape(selector.ownerInternalName());
        } catch (InvalidClassFile invalid) {
            return StaticVerificationStatus.INVALID_CLASS_FILE;
        }
        if (found.isEmpty()) {
            return StaticVerificationStatus.CLASS_MISSING;
        }
        ClassShape owner = found.get();
        return switch (selector.kind()) {
            case CLASS -> {
                // Access is checked before supertypes, so a class with wrong flags reports
                // ACCESS_MISMATCH even if its supertypes also differ.
                if (!selector.admitsAccess(owner.access())) {
                    yield StaticVerificationStatus.ACCESS_MISMATCH;
                }
                try {
                    // An empty supertypes list is contained in any set, so such a class verifies
                    // on access alone; walking parents may parse further class files, which can
                    // themselves be invalid.
                    yield ancestors(owner).containsAll(entry.supertypes())
                            ? StaticVerificationStatus.VERIFIED_STATIC
                            : StaticVerificationStatus.SUPERTYPE_MISMATCH;
                } catch (InvalidClassFile invalid) {
                    yield StaticVerificationStatus.INVALID_CLASS_FILE;
                }
            }
            // Constructors sit under <init> in the methods map, so the same lookup serves both
            // kinds.
            case METHOD, CONSTRUCTOR -> member(owner.methods(), selector);
            case FIELD -> member(owner.fields(), selector);
        };
    }

    private static StaticVerificationStatus member(
            Map<String, Map<String, Integer>> members, StaticSelector selector) {
        // Name, then descriptor, then access: a selector run(I)V against a class declaring only
        // run()V finds the name but not the descriptor and reports DESCRIPTOR_MISMATCH.
        Map<String, Integer> byDescriptor = members.get(selector.memberName());
        if (byDescriptor == null) {
            return StaticVerificationStatus.MEMBER_MISSING;
        }
        Integer access = byDescriptor.get(selector.descriptor());
        if (access == null) {
            return StaticVerificationStatus.DESCRIPTOR_MISMATCH;
        }
        return selector.admitsAccess(access)
                ? StaticVerificationStatus.VERIFIED_STATIC
                : StaticVerificationStatus.ACCESS_MISMATCH;
    }

    /**
     * Every superclass and interface reachable from the class inside this jar. A supertype whose
     * class file is not in the jar (a JDK type, for example) is named but not walked further.
     */
    private Set<String> ancestors(ClassShape start) throws IOException {
        // The seen set both collects the result and stops a cycle of parents from looping; the
        // start class enters it only if a parent chain leads back to it.
        Set<String> seen = new HashSet<>();
        ArrayDeque<ClassShape> pending = new ArrayDeque<>(List.of(start));
        while (!pending.isEmpty()) {
            ClassShape shape = pending.removeFirst();
            for (String parent : shape.parents()) {
                if (seen.add(parent)) {
                    // Breadth-first: for a class extending a/B and implementing a/I, where both
                    // parents extend java/lang/Object outside the jar, the result is {a/B, a/I,
                    // java/lang/Object}.
                    shape(parent).ifPresent(pending::addLast);
                }
            }
        }
        return seen;
    }

    private Optional<ClassShape> shape(String internalName) throws IOException {
        // A cached Optional.empty() means the entry was looked up and is absent, whereas null
        // means not yet looked up.
        Optional<ClassShape> cached = shapes.get(internalName);
        if (cached != null) {
            return cached;
        }
        ZipEntry entry = jar.getEntry(internalName + ".class");
        Optional<ClassShape> parsed = Optional.empty();
        // A directory entry carrying a .class name counts as absent.
        if (entry != null && !entry.isDirectory()) {
            byte[] bytes;
            try (InputStream input = jar.getInputStream(entry)) {
                bytes = input.readAllBytes();
            }
            // If parsing throws, nothing is cached for this name.
            parsed = Optional.of(ClassShape.parse(internalName, bytes));
        }
        shapes.put(internalName, parsed);
        return parsed;
    }

    @Override
    public void close() throws IOException {
        jar.close();
    }

    /**
     * The outcome of one record: each alias's status in record order, and the selectors that
     * verified.
     */
    record Result(Map<String, StaticVerificationStatus> statuses, Map<String, StaticSelector> verified) {
        /**
         * Copies keep the caller's maps out of reach while preserving their order.
         */
        Result {
            statuses = Collections.unmodifiableMap(new LinkedHashMap<>(statuses));
            verified = Collections.unmodifiableMap(new LinkedHashMap<>(verified));
        }

        /** The first alias that did not verify, if any. */
        Optional<Map.Entry<String, StaticVerificationStatus>> firstFailure() {
            // Statuses are in record order, so this reports the earliest failing alias; a
            // duplicate counts at the position of its first occurrence.
            return statuses.entrySet().stream()
                    .filter(entry -> entry.getValue() != StaticVerificationStatus.VERIFIED_STATIC)
                    .findFirst();
        }
    }

    /**
     * Subclassing IOException lets it leave shape() through its throws clause while verify(Entry)
     * still tells it apart from read failures.
     */
    private static final class InvalidClassFile extends IOException {
        private static final long serialVersionUID = 1L;

        InvalidClassFile(String internalName, Throwable cause) {
            super("invalid class file " + internalName, cause);
        }
    }

    /** Access flags and declared members of one class file, by name and then descriptor. */
    private record ClassShape(
            int access,
            List<String> parents,
            Map<String, Map<String, Integer>> methods,
            Map<String, Map<String, Integer>> fields) {

        static ClassShape parse(String internalName, byte[] bytes) throws InvalidClassFile {
            Collector collector = new Collector();
            try {
                // Skipping code, debug data and frames reads only the header and member
                // declarations, which is all a ClassShape keeps.
                new ClassReader(bytes).accept(collector,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } catch (RuntimeException malformed) {
                // Any unchecked exception while reading the bytes is taken to mean a malformed
                // class file.
                throw new InvalidClassFile(internalName, malformed);
            }
            // A class file stored under another class's name is not the class the selector names.
            if (!internalName.equals(collector.name)) {
                throw new InvalidClassFile(internalName, null);
            }
            return new ClassShape(collector.access, collector.parents, collector.methods, collector.fields);
        }
    }

    /**
     * Receives ASM's callbacks for one class file and gathers them into the fields
     * ClassShape.parse copies out; one instance serves one parse.
     */
    private static final class Collector extends ClassVisitor {
        private final Map<String, Map<String, Integer>> methods = new HashMap<>();
        private final Map<String, Map<String, Integer>> fields = new HashMap<>();
        private final List<String> parents = new ArrayList<>();
        private int access;
        private String name;

        Collector() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int classAccess, String className, String signature,
                          String superName, String[] interfaces) {
            access = classAccess;
            name = className;
            // The superclass is null only for java/lang/Object and module-info, which then
            // contribute no superclass parent.
            if (superName != null) {
                parents.add(superName);
            }
            if (interfaces != null) {
                parents.addAll(List.of(interfaces));
            }
        }

        @Override
        public MethodVisitor visitMethod(int memberAccess, String memberName, String descriptor,
                                         String signature, String[] exceptions) {
            // Keyed by name, then descriptor, so overloads such as run()V and run(I)V stay apart;
            // returning null means the member body is never visited.
            methods.computeIfAbsent(memberName, ignored -> new HashMap<>()).put(descriptor, memberAccess);
            return null;
        }

        @Override
        public FieldVisitor visitField(int memberAccess, String memberName, String descriptor,
                                       String signature, Object value) {
            fields.computeIfAbsent(memberName, ignored -> new HashMap<>()).put(descriptor, memberAccess);
            return null;
        }
    }
}
