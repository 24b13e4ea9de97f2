/*
 * Builds one public static method in a target class from several method bodies and picks the body
 * at run time through a trailing int flag and a TABLESWITCH. Each source method is copied with
 * fresh labels and its try-catch blocks, then removed from its own class. One type-3 record per
 * source method goes to Env.sRecords, holding the old owner, name and descriptor, the new ones,
 * and the flag index. newMethodName supplies a name that is still free in the target.
 */
package com.tencent.jazz.tools;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.optimusprime.jazz.Env;
import com.tencent.retchet.Record;
import com.tencent.retchet.util.ASMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Merges static methods into one.
 */
public class MergeMethodTools implements Opcodes {

    /**
     * Adds to target one public static method that takes the castType'd parameters of the method
     * with the most parameters, then an int flag, and switches on the flag to the body of the
     * flag-th method of cmis. The old methods leave their classes, and one type-3 record each goes
     * to Env.sRecords.
     */
    public static ClassMethodInfo mergeStaticMethodV2(ClassNode target, List<ClassMethodInfo> cmis) {
        // Only the longest argument list shapes the merged descriptor; because the comparison is
        // strict, the first of two equally long lists is kept.
        Type[] params = new Type[0];
        for (ClassMethodInfo cmi : cmis) {
            Type[] args = Type.getArgumentTypes(cmi.mMethodNode.desc);
            if (args.length > params.length) {
                params = args;
            }
        }
        Type[] newParams = new Type[params.length + 1];
        // flagSlot is the local slot just past the parameters, counting long and double as two
        // slots; e.g. parameters (long, Object) fill slots 0 to 2, so the flag sits in slot 3,
        // with no this slot because the method is static.
        int flagSlot = 0;
        for (int i = 0; i < params.length; i++) {
            newParams[i] = ASMUtils.castType(params[i]);
            flagSlot += newParams[i].getSize();
        }
        newParams[params.length] = Type.INT_TYPE;
        // The return type comes from the first method in cmis only.
        Type retType = ASMUtils.castType(Type.getReturnType(cmis.get(0).mMethodNode.desc));
        String desc = Type.getMethodDescriptor(retType, newParams);
        MethodNode merged = new MethodNode(ACC_PUBLIC | ACC_STATIC, newMethodName(target, "merged$"), desc, null, null);

        LabelNode[] branches = new LabelNode[cmis.size()];
        for (int i = 0; i < branches.length; i++) {
            branches[i] = new LabelNode();
        }
        merged.instructions.add(new VarInsnNode(ILOAD, flagSlot));
        // Keys run from 0 to n-1 and flag i jumps to branches[i]; any other value falls to the
        // default, which is the last body, so with 3 methods a flag of 5 runs the third body.
        merged.instructions.add(new TableSwitchInsnNode(0, branches.length - 1, branches[branches.length - 1], branches));
        // This first covers the parameters plus the flag; each copied body can raise it below.
        merged.maxLocals = flagSlot + 1;

        for (int i = 0; i < cmis.size(); i++) {
            ClassMethodInfo cmi = cmis.get(i);
            MethodNode old = cmi.mMethodNode;
            // Every old label is mapped to a fresh one before any copying, because clone() looks
            // up the targets of forward jumps and switch tables in this map; without it the copies
            // would share LabelNodes with the old method.
            Map<LabelNode, LabelNode> labels = new HashMap<>();
            for (AbstractInsnNode insn = old.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof LabelNode) {
                    labels.put((LabelNode) insn, new LabelNode());
                }
            }
            // The branch label sits right before the copied body, so flag i reaches its first
            // instruction.
            merged.instructions.add(branches[i]);
            for (AbstractInsnNode insn = old.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                merged.instructions.add(insn.clone(labels));
            }
            for (TryCatchBlockNode tcb : old.tryCatchBlocks) {
                // Handler ranges use the same label map, so they enclose the copied instructions
                // rather than the old ones.
                merged.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(tcb.start), labels.get(tcb.end),
                        labels.get(tcb.handler), tcb.type));
            }
            merged.maxLocals = Math.max(merged.maxLocals, old.maxLocals);

            cmi.mClassNode.methods.remove(old);
            // The low 16 bits of version hold the major version, and the target takes the highest
            // one it meets; e.g. a target at 50 merging code from a class at 52 becomes 52, so the
            // copied code stays valid there.
            if ((target.version & 0xFFFF) < (cmi.mClassNode.version & 0xFFFF)) {
                target.version = cmi.mClassNode.version;
            }
            // The last argument is the flag value that picks this body in the merged method.
            Env.sRecords.add(new Record(3, cmi.mClassNode.name, old.name, old.desc, target.name, merged.name, desc, i));
        }
        target.methods.add(merged);
        return new ClassMethodInfo(target, merged);
    }

    /**
     * base followed by the first number that no method of cn has in its name.
     */
    public static String newMethodName(ClassNode cn, String base) {
        // k counts up from 0 and each candidate is checked against every method name; e.g. with
        // merged$0 and merged$1 present, the result is merged$2.
        for (int k = 0; ; k++) {
            boolean taken = false;
            for (MethodNode mn : cn.methods) {
                taken |= mn.name.equals(base + k);
            }
            if (!taken) {
                return base + k;
            }
        }
    }
}
