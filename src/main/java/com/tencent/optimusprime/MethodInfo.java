package com.tencent.optimusprime;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

/**
 * A method of the jar and what the merges may do with it; ClassTree computes the flags.
 * canMer: it may move into a merged method. canMerStatic: it may become static (no lock).
 * unOverride: nothing overrides, implements or reaches it under another owner.
 * canMerOutside: its code can run in another class.
 */
public class MethodInfo {
    public MClassNode classNode;
    public MethodNode methodNode;
    public boolean canMer;
    public boolean canMerStatic;
    public boolean unOverride;
    public boolean canMerOutside;

    public MethodInfo(MClassNode classNode, MethodNode methodNode) {
        this.classNode = classNode;
        this.methodNode = methodNode;
    }

    public static boolean isStatic(MethodNode methodNode) {
        return (methodNode.access & Opcodes.ACC_STATIC) != 0;
    }
}
