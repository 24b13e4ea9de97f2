package com.tencent.optimusprime.jazz.control;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.tools.MergeMethodTools;
import com.tencent.jazz.util.CommonUtils;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.optimusprime.jazz.Env;
import com.tencent.retchet.Record;
import com.tencent.retchet.util.ASMUtils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A merge strategy, and the steps that every strategy's merges take.
 */
public abstract class AbstractMergeControllCenter implements Opcodes {
    /**
     * The SDK's records applied to this run, or empty.
     */
    protected List<Record> records = new ArrayList<>();
    protected boolean mergedWithRecord;

    public void setRecords(List<Record> records) {
        this.records = records == null ? new ArrayList<Record>() : records;
        mergedWithRecord = !CommonUtils.isEmpty(records);
    }

    public abstract void merge() throws Exception;

    /**
     * Makes each method private static with its class as the new first parameter, renamed when
     * its class has that name and descriptor already, and adds a type-1 record for each.
     */
    public static void changeInstance2PrivateStatic(List<MethodInfo> methodInfos) {
        for (MethodInfo mi : methodInfos) {
            MethodNode mn = mi.methodNode;
            ClassNode cn = mi.classNode;
            String desc = "(L" + cn.name + ";" + mn.desc.substring(1);
            String name = mn.name;
            if (ASMUtils.findMethod(cn, mn.name, desc) != null) {
                name = MergeMethodTools.newMethodName(cn, mn.name + "$");
            }
            Env.sRecords.add(new Record(1, cn.name, mn.name, mn.desc, cn.name, name, desc, 0));
            mn.name = name;
            mn.desc = desc;
            mn.signature = null;
            mn.access = (mn.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE | ACC_STATIC;
        }
    }

    /**
     * Sets the public, private and protected bits of each method to access.
     */
    public static void changeAccess(List<MethodInfo> methodInfos, int access) {
        for (MethodInfo mi : methodInfos) {
            mi.methodNode.access = (mi.methodNode.access & ~(ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED)) | access;
        }
    }

    /**
     * At the start of each branch of the merged method, casts each parameter that the old method
     * declared as a class or array type other than Object back to that type.
     */
    public static void fixCheckcast(ClassMethodInfo newMethod) {
        InsnList insns = newMethod.mMethodNode.instructions;
        AbstractInsnNode tableSwitch = insns.getFirst();
        while (!(tableSwitch instanceof TableSwitchInsnNode)) {
            tableSwitch = tableSwitch.getNext();
        }
        for (Record record : Env.sRecords) {
            if (record.type != 3 || !record.getNewKey().equals(newMethod.toString())) {
                continue;
            }
            InsnList casts = new InsnList();
            int slot = 0;
            for (Type type : Type.getArgumentTypes(record.oldMethodDesc)) {
                AbstractInsnNode cast = ASMUtils.getCastNodeByTypes(ASMUtils.castType(type), type);
                if (cast != null) {
                    casts.add(new VarInsnNode(ALOAD, slot));
                    casts.add(cast);
                    casts.add(new VarInsnNode(ASTORE, slot));
                }
                slot += type.getSize();
            }
            insns.insert(((TableSwitchInsnNode) tableSwitch).labels.get(record.pos), casts);
        }
    }
}
