/*
 * Rewrites call sites in ASM class nodes after methods have been merged or made static, driven by
 * Record entries. initInvokerMap first indexes which methods call each record's old target and
 * maps class names to nodes, and every later step shares those two static maps. Type 1 records run
 * first and retarget calls in place. Type 2 and 3 records then replace each call with code that
 * pushes the new arguments plus a merged flag and invokes the merged static method. A final pass
 * fixes calls that name a class as owner but reach a merged method declared in an ancestor.
 */
package com.tencent.jazz;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.util.CommonUtils;
import com.tencent.jazz.util.JarLoader;
import com.tencent.jazz.util.Log;
import com.tencent.retchet.NewOldMethodArgMapInfo;
import com.tencent.retchet.Record;
import com.tencent.retchet.util.ASMUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Implements Opcodes only so that ISTORE, ILOAD and INVOKESTATIC can be used unqualified.
 */
public class MergedMethodCallerFixer implements Opcodes {


    /**
     * Loads every class of the jar, rewrites the nodes in memory, then saves them, passing the
     * same path as both source and destination.
     */
    public static void fix(List<String> mappingInfo, String outputJar) throws IOException {
        List<ClassNode> nodeList = JarLoader.loadJar(outputJar);
        fix(mappingInfo, nodeList);
        JarLoader.saveToJar(outputJar, outputJar, nodeList);
    }

    public static void fix(List<String> mappingInfo, List<ClassNode> nodeList) {
        List<Record> records = new ArrayList<>();
        for (String str : mappingInfo) {
            // Lines equal to "-----" act as separators and produce no record; every other line
            // goes to the Record constructor.
            if (str.equals("-----"))
                continue;
            records.add(new Record(str));
        }
        fixByRecord(records, nodeList);
    }

    public static void fixByRecord(List<Record> records, List<ClassNode> nodeList) {
        // Must run first, because the fix passes below visit only the callers this index found,
        // and fixInvokeParent relies on the class-name map it fills.
        initInvokerMap(records, nodeList);

        records = new ArrayList<>(records);

        // Type 1 records get a pass of their own before types 2 and 3. A call first retargeted to
        // a static method can then be matched by a type 2 or 3 record whose old key is that static
        // method.
        for (Record record : records) {
            if (record.type == 1) {
                fixInstanceToStatic(record);

                // Callers move under the new key because their instructions now name the new
                // target. For example, a record A.f -> B.g leaves the callers of A.f listed under
                // B.g for any record whose old key is B.g.
                List<MethodNode> methods = sInvokerMap.remove(record.getOldKey());
                if (!sInvokerMap.containsKey(record.getNewKey())) {
                    sInvokerMap.put(record.getNewKey(), new ArrayList<MethodNode>());
                }
                // null when an earlier record with the same old key moved the list already
                if (methods != null) {
                    sInvokerMap.get(record.getNewKey()).addAll(methods);
                }
            }
        }


        for (Record record : records) {
            if (record.type == 2) {
                fixV1(record);
            } else if (record.type == 3) {
                fixV2(record);
            }

            if (record.type == 2
                    || record.type == 3) {
                // Same rekeying as the first pass. A merge chained onto this record's new key is
                // applied only if its record comes later in this list.
                List<MethodNode> methods = sInvokerMap.remove(record.getOldKey());
                if (!sInvokerMap.containsKey(record.getNewKey())) {
                    sInvokerMap.put(record.getNewKey(), new ArrayList<MethodNode>());
                }
                if (methods != null) {
                    sInvokerMap.get(record.getNewKey()).addAll(methods);
                }
            }
        }

        // Keyed by old class, name and descriptor; if two records share an old key, the later one
        // wins.
        Map<String, Record> oldForRecord = new HashMap<>();
        for (Record record : records) {
            oldForRecord.put(ASMUtils.toString(record.oldClassName, record.oldMethodName, record.oldMethodDesc), record);
        }
        // Runs after all direct rewrites and handles calls that name a subclass as owner rather
        // than the class the record names.
        for (ClassNode classNode : nodeList) {
            fixInvokeParent(classNode, oldForRecord);
        }

    }

    /**
     * key: oldkey(classname + methondname + methoddesc)
     * value: caller method list
     */
    private static Map<String, List<MethodNode>> sInvokerMap = new HashMap<>();


    /**
     * Creates an empty caller list for each old key before scanning, so only calls to recorded
     * targets are indexed. A method calling the same target several times is added once per call,
     * and later passes simply rescan it.
     */
    private static void initInvokerMap(List<Record> records, List<ClassNode> nodeList) {

        for (Record record : records) {
            sInvokerMap.put(record.getOldKey(), new ArrayList<>());
        }

        for (ClassNode classNode : nodeList) {
            // Every loaded class is registered by internal name here; fixInvokeParent later climbs
            // superclass chains through this map.
            sAllClassNodes.put(classNode.name, classNode);
            for (MethodNode method : classNode.methods) {

                InsnList oldInsn = method.instructions;
                AbstractInsnNode insn = oldInsn.getFirst();

                while (insn != null) {
                    // if the instruction is MethodInsnNode.

                    if (insn.getType() == AbstractInsnNode.METHOD_INSN) {

                        MethodInsnNode methodInsn = (MethodInsnNode) insn;
                        String key = ClassMethodInfo.toString(methodInsn);
                        if (sInvokerMap.containsKey(key)) {
                            sInvokerMap.get(key).add(method);
                        }
                    }

                    insn = insn.getNext();
                }
            }
        }
    }

    /**
     * Internal class name to node for the classes given to initInvokerMap; an ancestor absent from
     * it ends the upward search in fixInvokeParent.
     */
    private static Map<String, ClassNode> sAllClassNodes = new HashMap<>();

    // 修正调用继承自父类、但已被合并的方法的指令，沿父类链查找
    private static void fixInvokeParent(ClassNode classNode, Map<String, Record> oldForRecord) {

        List<MethodNode> methods = classNode.methods;

        if (CommonUtils.isEmpty(methods)) {
            return;
        }
        //标记当前方法
        Set<String> curMethod = new HashSet<>();
        // A call on this class as owner whose name and descriptor are missing from this set can
        // only resolve to an inherited method.
        for (MethodNode method : methods) {
            curMethod.add(method.name + method.desc);
        }

        for (MethodNode callerMethodNode : methods) {
            InsnList oldInsn = callerMethodNode.instructions;
            AbstractInsnNode insn = oldInsn.getFirst();

            while (insn != null) {

                if (insn.getType() == AbstractInsnNode.METHOD_INSN) {
                    MethodInsnNode methodInsn = (MethodInsnNode) insn;

                    // Example: C extends B extends A, and a record has old key A.m()V. A call
                    // C.m()V in C is caught here. B has no record and does not declare m()V, so
                    // the walk moves on to A, finds the record and rewrites the call.
                    if (methodInsn.owner.equals(classNode.name) && !curMethod.contains(methodInsn.name + methodInsn.desc)) {

                        String superName = classNode.superName;
                        while (true) {
                            String oldKey = ASMUtils.toString(superName, methodInsn.name, methodInsn.desc);
                            Log.o("[fixInfo]found invoke super method: " + oldKey + " own: " + classNode.name);

                            // The walk goes up past ancestors that neither have a record nor
                            // declare this name and descriptor; the first record found applies.
                            if (!oldForRecord.containsKey(oldKey)) {
                                ClassNode superNode = sAllClassNodes.get(superName);
                                // An ancestor that declares the method without a record is what
                                // the call resolves to, so nothing changes; an ancestor missing
                                // from sAllClassNodes cannot be inspected.
                                if (superNode == null || ASMUtils.findMethod(superNode, methodInsn.name, methodInsn.desc) != null) {
                                    break;
                                }
                                superName = superNode.superName;
                                continue;
                            }

                            Record record = oldForRecord.get(oldKey);
                            Log.o("[fixInfo]\tfound super method: type: " + record.type);

                            // A type 1 record only retargets the call in place. If its new static
                            // target is itself the old key of another record, that record is
                            // applied on top, mirroring the two passes of fixByRecord; two chained
                            // type 1 records are only logged.
                            if (record.type == 1) {
                                setInvokeToNew(methodInsn, record);
                                oldKey = ASMUtils.toString(record.newClassName, record.newMethodName, record.newMethodDesc);
                                if (oldForRecord.containsKey(oldKey)) {
                                    Record oldRecord = record;
                                    record = oldForRecord.get(oldKey);
                                    if (record.type == 1) {
                                        Log.e("error record for INSTANCE_TO_STATIC: " + record + "\r\n\tpre record: " + oldRecord);
                                    } else {
                                        insn = fixStaticToStatic(callerMethodNode, oldInsn, insn, methodInsn, record);
                                    }
                                }
                            } else {
                                insn = fixStaticToStatic(callerMethodNode, oldInsn, insn, methodInsn, record);
                            }
                            break;
                        }

                    }
                }
                // After a replacement, insn is the node just before the removed call, so this step
                // continues with what followed it.
                insn = insn.getNext();
            }
        }

    }

    /**
     * Applies a type 2 or 3 record to one call site found by fixInvokeParent, building the same
     * argument list as fixV1 and fixV2. Type 2 drops the new descriptor's first argument and type
     * 3 its last, since that slot takes the merged flag.
     */
    private static AbstractInsnNode fixStaticToStatic(MethodNode callerMethodNode, InsnList oldInsn, AbstractInsnNode insn, MethodInsnNode methodInsn, Record record) {
        List<Type> newMethodArgTypes = new ArrayList<>();
        Type[] argumentTypes = Type.getArgumentTypes(record.newMethodDesc);
        Type newMethodRetType = Type.getReturnType(record.newMethodDesc);

        int callerMaxLocal = callerMethodNode.maxLocals + 1;
        // Equals the size of newMethodArgTypes in both branches, since exactly one argument is
        // dropped.
        int newMethodArgSize = argumentTypes.length - 1;

        if (record.type == 2) {
            for (int i = 1; i < argumentTypes.length; i++) {
                newMethodArgTypes.add(argumentTypes[i]);
            }
            callerMaxLocal = fixCallerV1(callerMethodNode, oldInsn, insn, methodInsn, record, newMethodArgTypes, newMethodRetType, newMethodArgSize, callerMaxLocal);
        } else if (record.type == 3) {
            for (int i = 0; i < argumentTypes.length - 1; i++) {
                newMethodArgTypes.add(argumentTypes[i]);
            }
            callerMaxLocal = fixCallerV2(callerMethodNode, oldInsn, insn, methodInsn, record, newMethodArgTypes, newMethodArgSize, callerMaxLocal, newMethodRetType);
        }
        callerMethodNode.maxLocals = callerMaxLocal;

        // Returning the node before the removed call lets the caller's getNext() land on the
        // instruction that followed the call.
        AbstractInsnNode prevInsn = insn.getPrevious();
        oldInsn.remove(insn);
        return prevInsn;
    }

    /**
     * Rewrites every matching call in the callers indexed under the old key, for a merged static
     * method that takes the flag as its first argument.
     */
    private static void fixV1(Record record) {
        List<MethodNode> methods = sInvokerMap.get(record.getOldKey());

        List<Type> newMethodArgTypes = new ArrayList<>();
        Type[] argumentTypes = Type.getArgumentTypes(record.newMethodDesc);

        for (int i = 1; i < argumentTypes.length; i++) {
            newMethodArgTypes.add(argumentTypes[i]);
        }
        // don`t include the partener
        int newMethodArgSize = newMethodArgTypes.size();

        if (CommonUtils.isEmpty(methods)) {
            return;
        }
        String oldKey = record.getOldKey();
        Type newMethodRetType = Type.getReturnType(record.newMethodDesc);

        for (MethodNode callerMethodNode : methods) {
            InsnList oldInsn = callerMethodNode.instructions;
            //空出一个local given for merged flag
            int callerMaxLocal = callerMethodNode.maxLocals + 1;

            AbstractInsnNode insn = oldInsn.getFirst();

            while (insn != null) {
                // if the instruction is MethodInsnNode.
                if (insn.getType() == AbstractInsnNode.METHOD_INSN) {

                    MethodInsnNode methodInsn = (MethodInsnNode) insn;

                    String curKey = ASMUtils.toString(methodInsn);

                    if (oldKey.equals(curKey)) {
                        callerMaxLocal = fixCallerV1(callerMethodNode, oldInsn, insn, methodInsn, record, newMethodArgTypes, newMethodRetType, newMethodArgSize, callerMaxLocal);

                        // The previous node is the INVOKESTATIC or cast that fixCallerV1 just
                        // inserted, so it is never null. Stepping back and then calling getNext
                        // resumes after the removed call.
                        AbstractInsnNode prevInsn = insn.getPrevious();
                        // remove the old instruction.
                        oldInsn.remove(insn);
                        insn = prevInsn;
                    }
                }
                insn = insn.getNext();
            }

            // Written once per caller after all its call sites. Every site reuses the same
            // temporary slots from maxLocals + 1, because fixCallerV1 reads maxLocals, which stays
            // unchanged until here.
            callerMethodNode.maxLocals = callerMaxLocal;
        }
    }

    /**
     * Pops the old arguments into fresh locals, then pushes the flag and the arguments in the new
     * method's order, with type defaults for any argument the old call lacks. It inserts an
     * INVOKESTATIC before the old instruction, which the caller removes.
     */
    private static int fixCallerV1(MethodNode callerMethodNode, InsnList oldInsn, AbstractInsnNode insn,
                                   MethodInsnNode methodInsn, Record record, List<Type> newMethodArgTypes,
                                   Type newMethodRetType, int newMethodArgSize, int callerMaxLocal) {
        InsnList newInsn = new InsnList();

        // Temporaries start one slot past maxLocals; these stores never write slot maxLocals
        // itself.
        int nextLocal = callerMethodNode.maxLocals + 1;

        NewOldMethodArgMapInfo newOldMethodArgMapInfo = record.argInfo;

        AbstractInsnNode[] newLoadArgNodes = new AbstractInsnNode[newMethodArgSize];

        // mMap has one entry per old argument, holding its old type and its index among the new
        // method's arguments, flag excluded.
        int oldMethodArgSize = CommonUtils.getSize(newOldMethodArgMapInfo.mMap);

        if (oldMethodArgSize > 0) {
            // 把workstack上的结果保存到local
            for (int j = oldMethodArgSize - 1; j >= 0; j--) {

                // Goes from the last argument down because the last argument is on top of the
                // stack. getOpcode(ISTORE) yields the store for the type, and long or double take
                // two slots.
                NewOldMethodArgMapInfo.IndexTypeMap indexTypeMap = newOldMethodArgMapInfo.mMap[j];

                int op = indexTypeMap.mOldType.getOpcode(ISTORE);

                newInsn.add(new VarInsnNode(op, nextLocal));
                nextLocal += indexTypeMap.mOldType.getSize();
            }

            // callerMaxLocal keeps the largest end reached across all call sites of this method.
            if (callerMaxLocal < nextLocal) {
                callerMaxLocal = nextLocal;
            }

            // 把local上的结果按newmethod参数顺序push到workstack上
            for (int j = 0; j < oldMethodArgSize; j++) {

                // Walking forward undoes the stores. With maxLocals 4 and old args (int, long),
                // the long is stored at 5 and the int at 7, ending at 8; here the int gets ILOAD 7
                // and the long LLOAD 5, each placed at its mNewIndex.
                NewOldMethodArgMapInfo.IndexTypeMap indexTypeMap = newOldMethodArgMapInfo.mMap[j];

                int op = indexTypeMap.mOldType.getOpcode(ILOAD);

                nextLocal -= indexTypeMap.mOldType.getSize();

                newLoadArgNodes[indexTypeMap.mNewIndex] = new VarInsnNode(op, nextLocal);
            }
        }

        // push merged flag onto the stack
        newInsn.add(new LdcInsnNode(newOldMethodArgMapInfo.mWhich));

        // A new argument that no old argument maps to gets a constant of its type from
        // ASMUtils.newConstInsnNodeByType.
        for (int j = 0; j < newMethodArgSize; j++) {
            if (newLoadArgNodes[j] == null) {
                newLoadArgNodes[j] = ASMUtils.newConstInsnNodeByType(newMethodArgTypes.get(j));
            }

            newInsn.add(newLoadArgNodes[j]);
        }

        // The new code goes in front of the old call, so it consumes the old arguments already on
        // the stack.
        oldInsn.insertBefore(insn, newInsn);

        oldInsn.insertBefore(insn,
                new MethodInsnNode(INVOKESTATIC, record.newClassName, record.newMethodName, record.newMethodDesc, false));

        // When the return types differ, a conversion from getCastNodeByTypes follows the call; if
        // that returns null, nothing is inserted.
        Type oldRetType = Type.getReturnType(methodInsn.desc);
        if (!newMethodRetType.equals(oldRetType)) {
            AbstractInsnNode castNode = ASMUtils.getCastNodeByTypes(newMethodRetType, oldRetType);

            if (castNode != null) {
                oldInsn.insertBefore(insn, castNode);
            }
        }
        return callerMaxLocal;
    }

    /**
     * Same scan as fixV1 but for type 3 records, where the flag is the last argument, so the old
     * arguments can stay on the stack as they are.
     */
    private static void fixV2(Record record) {
        List<MethodNode> methods = sInvokerMap.get(record.getOldKey());

        List<Type> newMethodArgTypes = new ArrayList<>();
        Type[] argumentTypes = Type.getArgumentTypes(record.newMethodDesc);

        for (int i = 0; i < argumentTypes.length - 1; i++) {
            newMethodArgTypes.add(argumentTypes[i]);
        }

        // don`t include the partener
        int newMethodArgSize = newMethodArgTypes.size();

        if (CommonUtils.isEmpty(methods)) {
            return;
        }
        String oldKey = record.getOldKey();
        Type newMethodRetType = Type.getReturnType(record.newMethodDesc);

        for (MethodNode callerMethodNode : methods) {
            InsnList oldInsn = callerMethodNode.instructions;
            // given 1 more point to local, for merged flag
            int callerMaxLocal = callerMethodNode.maxLocals + 1;

            AbstractInsnNode insn = oldInsn.getFirst();

            while (insn != null) {
                // if the instruction is MethodInsnNode.
                if (insn.getType() == AbstractInsnNode.METHOD_INSN) {

                    MethodInsnNode methodInsn = (MethodInsnNode) insn;

                    String key = ClassMethodInfo.toString(methodInsn);

                    if (oldKey.equals(key)) {
                        callerMaxLocal = fixCallerV2(callerMethodNode, oldInsn, insn, methodInsn, record, newMethodArgTypes, newMethodArgSize, callerMaxLocal, newMethodRetType);

                        AbstractInsnNode prevInsn = insn.getPrevious();
                        // remove the old instruction.
                        oldInsn.remove(insn);
                        // fixCallerV2 always inserts an INVOKESTATIC before the call, so prevInsn
                        // is not null here.
                        insn = prevInsn;
                    }
                }
                insn = insn.getNext();
            }
            // Largest local count reached across the rewritten call sites in this caller.
            callerMethodNode.maxLocals = callerMaxLocal;
        }
    }

    /**
     * Expects the new arguments, flag excluded, to begin with the old ones in the same order. For
     * old (I)V and new (IJI)V, newMethodArgTypes is [int, long], so one long default is pushed,
     * then record.pos, then INVOKESTATIC.
     */
    private static int fixCallerV2(MethodNode callerMethodNode, InsnList oldInsn, AbstractInsnNode insn, MethodInsnNode methodInsn, Record record, List<Type> newMethodArgTypes, int newMethodArgSize, int callerMaxLocal, Type newMethodRetType) {
        int oldMethodArgSize = CommonUtils.getSize(Type.getArgumentTypes(record.oldMethodDesc));

        InsnList newInsn = new InsnList();

        // If the new method takes no more arguments than the old one, no defaults are pushed and
        // only the flag is added.
        int nextLocal = callerMethodNode.maxLocals + 1;

        // 老参数已经留在stack上，准备push新加的参数
        for (int i = oldMethodArgSize; i < newMethodArgSize; i++) {
            Type type = newMethodArgTypes.get(i);
            newInsn.add(ASMUtils.newConstInsnNodeByType(type));

            nextLocal += type.getSize();
        }

        if (callerMaxLocal < nextLocal) {
            callerMaxLocal = nextLocal;
        }

        // push merged flag onto the stack
        newInsn.add(new LdcInsnNode(record.pos));

        oldInsn.insertBefore(insn, newInsn);

        oldInsn.insertBefore(insn,
                new MethodInsnNode(INVOKESTATIC, record.newClassName, record.newMethodName, record.newMethodDesc, false));

        Type oldRetType = Type.getReturnType(methodInsn.desc);
        if (!newMethodRetType.equals(oldRetType)) {
            AbstractInsnNode castNode = ASMUtils.getCastNodeByTypes(newMethodRetType, oldRetType);

            if (castNode != null) {
                oldInsn.insertBefore(insn, castNode);
            }
        }

        return callerMaxLocal;
    }

    /**
     * Retargets every call to the old instance method in place. The receiver already on the
     * operand stack is then consumed as an ordinary argument of the new static descriptor.
     */
    private static void fixInstanceToStatic(Record record) {
        List<MethodNode> methods = sInvokerMap.get(record.getOldKey());
        if (CommonUtils.isEmpty(methods)) {
            return;
        }

        for (MethodNode callerMethodNode : methods) {
            InsnList oldInsn = callerMethodNode.instructions;
            AbstractInsnNode insn = oldInsn.getFirst();

            while (insn != null) {
                //if the instruction is MethodInsnNode.
                if (insn.getType() == AbstractInsnNode.METHOD_INSN) {

                    MethodInsnNode methodInsn = (MethodInsnNode) insn;

                    String key = ClassMethodInfo.toString(methodInsn);

                    if (record.getOldKey().equals(key)) {
                        setInvokeToNew(methodInsn, record);
                    }
                }

                insn = insn.getNext();
            }
        }
    }

    /**
     * oldmethod id instance, newmethod is static
     */
    private static void setInvokeToNew(MethodInsnNode methodInsn, Record record) {
        // Only opcode, owner, name and descriptor change and the node keeps its position, so a
        // scan over the instruction list is not disturbed.
        methodInsn.setOpcode(INVOKESTATIC);
        methodInsn.owner = record.newClassName;
        methodInsn.name = record.newMethodName;
        methodInsn.desc = record.newMethodDesc;
    }

}
