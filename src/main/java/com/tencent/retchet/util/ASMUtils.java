package com.tencent.retchet.util;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * The method key (owner.name + desc) and the type rules of merged methods.
 */
public class ASMUtils implements Opcodes {

    public static String toString(String owner, String name, String desc) {
        return owner + "." + name + desc;
    }

    public static String toString(ClassNode classNode, MethodNode methodNode) {
        return toString(classNode.name, methodNode.name, methodNode.desc);
    }

    /**
     * The key of the call's target.
     */
    public static String toString(MethodInsnNode methodInsn) {
        return toString(methodInsn.owner, methodInsn.name, methodInsn.desc);
    }

    /**
     * The method of cn with that name and descriptor, or null.
     */
    public static MethodNode findMethod(ClassNode cn, String name, String desc) {
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals(name) && mn.desc.equals(desc)) {
                return mn;
            }
        }
        return null;
    }

    /**
     * The type a merged method uses in place of type: objects and arrays become Object, boolean,
     * byte, char and short become int, the others stay.
     */
    public static Type castType(Type type) {
        switch (type.getSort()) {
            case Type.OBJECT:
            case Type.ARRAY:
                return Type.getObjectType("java/lang/Object");
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.CHAR:
            case Type.SHORT:
                return Type.INT_TYPE;
            default:
                return type;
        }
    }

    /**
     * Pushes the zero value of type.
     */
    public static AbstractInsnNode newConstInsnNodeByType(Type type) {
        switch (type.getSort()) {
            case Type.LONG:
                return new InsnNode(LCONST_0);
            case Type.FLOAT:
                return new InsnNode(FCONST_0);
            case Type.DOUBLE:
                return new InsnNode(DCONST_0);
            case Type.OBJECT:
            case Type.ARRAY:
                return new InsnNode(ACONST_NULL);
            default:
                return new InsnNode(ICONST_0);
        }
    }

    /**
     * A CHECKCAST to to when to is an object or array type that from isn't, otherwise null.
     */
    public static AbstractInsnNode getCastNodeByTypes(Type from, Type to) {
        boolean toRef = to.getSort() == Type.OBJECT || to.getSort() == Type.ARRAY;
        if (!toRef || to.equals(from)) {
            return null;
        }
        return new TypeInsnNode(CHECKCAST, to.getInternalName());
    }
}
