package com.tencent.jazz.util;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.retchet.util.ASMUtils;

import java.util.List;

import org.objectweb.asm.LengthClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Orders methods by their merged (castType'd) argument lists and measures merged code.
 */
public class ASMTools implements Opcodes {

    /**
     * Compares the castType'd argument lists element by element; a list is smaller than a longer
     * list it begins.
     */
    public static int compare(MethodNode m1, MethodNode m2) {
        Type[] args1 = Type.getArgumentTypes(m1.desc);
        Type[] args2 = Type.getArgumentTypes(m2.desc);
        for (int i = 0; i < args1.length && i < args2.length; i++) {
            int c = ASMUtils.castType(args1[i]).getDescriptor().compareTo(ASMUtils.castType(args2[i]).getDescriptor());
            if (c != 0) {
                return c;
            }
        }
        return args1.length - args2.length;
    }

    /**
     * Whether parent's castType'd argument list begins with child's, so that a method with
     * parent's arguments can take child's calls.
     */
    public static boolean startWiths(MethodNode parent, MethodNode child) {
        Type[] parentArgs = Type.getArgumentTypes(parent.desc);
        Type[] childArgs = Type.getArgumentTypes(child.desc);
        if (childArgs.length > parentArgs.length) {
            return false;
        }
        for (int i = 0; i < childArgs.length; i++) {
            if (!ASMUtils.castType(childArgs[i]).equals(ASMUtils.castType(parentArgs[i]))) {
                return false;
            }
        }
        return true;
    }

    public static void change(Object[] arr, int i, int j) {
        Object temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    public static int getLength(ClassMethodInfo cmi) throws Exception {
        return new LengthClassVisitor(cmi.mClassNode, cmi.mMethodNode).getLength();
    }

    /**
     * An upper bound of the code length of the method merged from cmis: the flag load and the
     * TABLESWITCH, then each method's code, a cast of each argument (ALOAD, CHECKCAST, ASTORE) and
     * up to 3 bytes more padding for each switch it holds.
     */
    public static int computeAfterMergeLengthNew(List<ClassMethodInfo> cmis, int maxArgLengthDiff) throws Exception {
        int length = 4 + 16 + 4 * cmis.size();
        for (ClassMethodInfo cmi : cmis) {
            length += getLength(cmi) + 11 * Type.getArgumentTypes(cmi.mMethodNode.desc).length;
            for (AbstractInsnNode insn = cmi.mMethodNode.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() == TABLESWITCH || insn.getOpcode() == LOOKUPSWITCH) {
                    length += 3;
                }
            }
        }
        return length;
    }
}
