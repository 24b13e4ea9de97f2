package com.tencent.optimusprime.jazz;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.retchet.util.ASMUtils;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks on classes and methods that decide where a merge may go.
 */
public class MethodChecker implements Opcodes {
    /**
     * Android starts these by name, so the methods of their subclasses stay in their class.
     */
    private static final List<String> COMPONENTS = Arrays.asList("android/app/Activity", "android/app/Service",
            "android/app/Application", "android/content/BroadcastReceiver", "android/content/ContentProvider");

    public static boolean isComponent(ClassNode classNode) {
        for (String name = classNode.superName; name != null; ) {
            if (COMPONENTS.contains(name)) {
                return true;
            }
            ClassNode superNode = Env.classTree.get(name);
            name = superNode == null ? null : superNode.superName;
        }
        return false;
    }

    public static boolean hasAnnotation(MethodNode methodNode) {
        return methodNode.visibleAnnotations != null || methodNode.invisibleAnnotations != null;
    }

    public static boolean isInit(MethodInfo mi) {
        return mi.methodNode.name.equals("<init>") || mi.methodNode.name.equals("<clinit>");
    }

    public static boolean isAbstract(MethodInfo mi) {
        return (mi.methodNode.access & ACC_ABSTRACT) != 0;
    }

    /**
     * Whether merged methods may be added to classNode: a public class, not an interface, with no
     * static initializer in it or in a superclass of it in the jar, so that calling a merged method
     * runs no initializer that the old call wouldn't have.
     */
    public static boolean checkClassNodeCanBeNew(ClassNode classNode) {
        if ((classNode.access & ACC_PUBLIC) == 0 || (classNode.access & ACC_INTERFACE) != 0) {
            return false;
        }
        for (ClassNode cn = classNode; cn != null; cn = Env.classTree.get(cn.superName)) {
            if (ASMUtils.findMethod(cn, "<clinit>", "()V") != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the class file is at least Java 6's, so its code holds no JSR or RET.
     */
    public static boolean checkClassVersion(ClassMethodInfo cmi) {
        return (cmi.mClassNode.version & 0xFFFF) >= V1_6;
    }
}
