/*
 * Pairs a class node with one of its method nodes so both travel together through the merge tools,
 * and gives string keys, made by ASMUtils, for the pair and for a call instruction's target.
 */
package com.tencent.jazz.model;

import com.tencent.retchet.util.ASMUtils;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * A method and the class it stands in.
 */
public class ClassMethodInfo {
    public ClassNode mClassNode;
    public MethodNode mMethodNode;

    public ClassMethodInfo(ClassNode classNode, MethodNode methodNode) {
        mClassNode = classNode;
        mMethodNode = methodNode;
    }

    /**
     * The key of the call's target.
     */
    public static String toString(MethodInsnNode methodInsn) {
        return ASMUtils.toString(methodInsn);
    }

    @Override
    public String toString() {
        return ASMUtils.toString(mClassNode, mMethodNode);
    }
}
