package com.tencent.optimusprime;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/**
 * A class of the jar with the MethodInfos of its methods and its side (SDK or not).
 */
public class MClassNode extends ClassNode {
    public List<MethodInfo> methodInfos = new ArrayList<>();
    public boolean isSDK;

    public MClassNode() {
        super(Opcodes.ASM5);
    }
}
