/*
 * Stand-in for the valvadex agent's weaving, which can't be had. Started as
 * -javaagent:<stand-in jar>=<plug-in jar>: when an application class loads whose name is that of
 * a plug-in class marked @Weaving, the plug-in's methods are merged into it.
 */
package valvadex.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class StandInAgent implements Opcodes {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";
    private static final String ORIGIN_SUFFIX = "$valvadex$origin";
    // Box classes by Type sort, BOOLEAN (1) to DOUBLE (8).
    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private StandInAgent() {}

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        final Map<String, ClassReader> weavings = new HashMap<String, ClassReader>();
        JarFile jar = new JarFile(pluginJar);
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (!entry.getName().endsWith(".class")) continue;
            ClassReader reader;
            try (InputStream in = jar.getInputStream(entry)) {
                reader = new ClassReader(in);
            }
            ClassNode node = parse(reader);
            if (node.invisibleAnnotations == null) continue;
            for (AnnotationNode a : node.invisibleAnnotations) {
                if (WEAVING.equals(a.desc)) weavings.put(node.name, reader);
            }
        }
        // The helpers and nested classes load from the plug-in jar, after the application's own
        // classes, so the plug-in's copies of woven classes never load in place of the real ones.
        inst.appendToSystemClassLoaderSearch(jar);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] original) {
                ClassReader weaving = (name == null) ? null : weavings.get(name);
                if (weaving == null) return null;
                try {
                    return weave(original, weaving);
                } catch (Throwable t) {
                    Logger.println("weaving", 0, "failed to weave " + name, t);
                    return null;
                }
            }
        });
        Logger.println("weaving", "weaving classes of " + pluginJar + ": " + weavings.keySet());
    }

    /**
     * Each non-abstract plug-in method takes the place of the target's method with the same name
     * and descriptor, which stays under another name; methods the target lacks are added.
     */
    static byte[] weave(byte[] original, ClassReader weaving) {
        ClassNode target = parse(new ClassReader(original));
        for (MethodNode method : parse(weaving).methods) {
            if ((method.access & ACC_ABSTRACT) != 0 || method.name.startsWith("<")) continue;
            for (MethodNode origin : target.methods) {
                if (origin.name.equals(method.name) && origin.desc.equals(method.desc)) {
                    origin.name += ORIGIN_SUFFIX;
                    origin.access = (origin.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
                    callOrigin(method, target.name, origin);
                    break;
                }
            }
            target.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    // Each OriginMethod.call() runs the original with the same receiver and arguments.
    private static void callOrigin(MethodNode method, String owner, MethodNode origin) {
        boolean isStatic = (origin.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !ORIGIN_METHOD.equals(((MethodInsnNode) insn).owner)) continue;
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic) call.add(new VarInsnNode(ALOAD, slot++));
            for (Type arg : Type.getArgumentTypes(origin.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                slot += arg.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
            Type result = Type.getReturnType(origin.desc);
            if (result.getSort() == Type.VOID) {
                call.add(new InsnNode(ACONST_NULL));
            } else if (result.getSort() < BOXES.length) {
                String box = BOXES[result.getSort()];
                call.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + result + ")L" + box + ";", false));
            }
            method.instructions.insert(insn, call);
            method.instructions.remove(insn);
        }
    }

    private static ClassNode parse(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, 0);
        return node;
    }
}
