/*
 * Indexes the classes of a jar by name and by direct supertype, then derives flags for every
 * method that decide how the merges may treat it. The constructor works in a fixed order: it
 * registers each class and marks SDK classes from Env.sSdkClasses, maps each superclass and
 * interface to its direct subtypes, then scans every instruction for method handles and for calls
 * named through a subclass. Only after these scans does it build each class's MethodInfos, because
 * canMer and unOverride read the sets that the scans fill. Env.rebuild builds a fresh tree from
 * the same nodes after they change.
 */
package com.tencent.optimusprime.jazz;

import com.tencent.optimusprime.MClassNode;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.retchet.util.ASMUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * The classes of the jar, each with the MethodInfos of its methods, whose flags are computed here
 * from the whole jar.
 */
public class ClassTree implements Opcodes {
    /**
     * Methods that the JVM or the class library calls by name.
     */
    private static final Set<String> CALLED_BY_NAME = new HashSet<>(Arrays.asList(
            "main([Ljava/lang/String;)V",
            "writeObject(Ljava/io/ObjectOutputStream;)V",
            "readObject(Ljava/io/ObjectInputStream;)V",
            "readObjectNoData()V",
            "writeReplace()Ljava/lang/Object;",
            "readResolve()Ljava/lang/Object;"));
    /**
     * Entries take the form name plus descriptor, e.g. "hashCode()I", the same form that
     * unOverride builds from a method; getDeclaredMethods also yields non-public methods such as
     * clone and finalize.
     */
    private static final Set<String> OBJECT_METHODS = new HashSet<>();

    static {
        for (Method method : Object.class.getDeclaredMethods()) {
            OBJECT_METHODS.add(method.getName() + Type.getMethodDescriptor(method));
        }
    }

    /**
     * mClasses keeps the input order; mClassMap finds a class of the jar by internal name.
     */
    private final List<MClassNode> mClasses = new ArrayList<>();
    private final Map<String, MClassNode> mClassMap = new HashMap<>();
    /**
     * Maps a superclass or interface name to the jar classes that extend or implement it directly;
     * a key may name a type that is not in the jar.
     */
    private final Map<String, List<MClassNode>> mChildren = new HashMap<>();
    /**
     * Keys of the methods that a method handle (a lambda or method reference) points at.
     */
    private final Set<String> mHandleTargets = new HashSet<>();
    /**
     * Keys of the methods that a call names through a subclass, from outside that subclass.
     */
    private final Set<String> mCalledThroughSubclass = new HashSet<>();

    /**
     * Every node must be an MClassNode, or the cast fails; Env.sSdkClasses must already be filled,
     * since it is read once here.
     */
    public ClassTree(List<? extends ClassNode> nodes) {
        for (ClassNode node : nodes) {
            MClassNode cn = (MClassNode) node;
            cn.isSDK = Env.sSdkClasses.contains(cn.name);
            mClasses.add(cn);
            mClassMap.put(cn.name, cn);
        }
        for (MClassNode cn : mClasses) {
            List<String> supers = new ArrayList<>(cn.interfaces);
            supers.add(cn.superName);
            for (String name : supers) {
                if (!mChildren.containsKey(name)) {
                    mChildren.put(name, new ArrayList<MClassNode>());
                }
                mChildren.get(name).add(cn);
            }
        }
        // The scans must finish for every class before any flag is computed below, since a handle
        // or call in one class affects methods of another.
        for (MClassNode cn : mClasses) {
            for (MethodNode mn : cn.methods) {
                for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    scanReference(cn, insn);
                }
            }
        }
        for (MClassNode cn : mClasses) {
            Set<String> related = related(cn);
            // The list is replaced rather than extended, so building a new tree from the same
            // nodes does not duplicate MethodInfos.
            cn.methodInfos = new ArrayList<>();
            for (MethodNode mn : cn.methods) {
                MethodInfo mi = new MethodInfo(cn, mn);
                mi.canMer = canMer(cn, mn);
                // Only the synchronized bit decides this flag.
                mi.canMerStatic = (mn.access & ACC_SYNCHRONIZED) == 0;
                mi.unOverride = unOverride(cn, mn, related);
                mi.canMerOutside = canMerOutside(cn, mn);
                cn.methodInfos.add(mi);
            }
        }
    }

    public List<MClassNode> getClasses() {
        return mClasses;
    }

    public MClassNode get(String name) {
        return mClassMap.get(name);
    }

    /**
     * The MethodInfos of every class whose access has all the bits of access (0: every class).
     */
    public List<MethodInfo> getMethodInfos(int access) {
        List<MethodInfo> res = new ArrayList<>();
        for (MClassNode cn : mClasses) {
            // Every bit of access must be set on the class; e.g. ACC_PUBLIC keeps only public
            // classes, and 0 keeps them all.
            if ((cn.access & access) == access) {
                res.addAll(cn.methodInfos);
            }
        }
        return res;
    }

    private void scanReference(MClassNode cn, AbstractInsnNode insn) {
        if (insn instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) insn;
            MClassNode declaring = findDeclaring(call.owner, call.name, call.desc);
            // A call counts when the jar class that declares the method is not the owner the call
            // names, and the caller is not that owner; e.g. if B extends A and A declares foo, a
            // call to B.foo from class C records A's foo, but the same call inside B does not.
            if (declaring != null && !declaring.name.equals(call.owner) && !cn.name.equals(call.owner)) {
                mCalledThroughSubclass.add(ASMUtils.toString(declaring.name, call.name, call.desc));
            }
        } else if (insn instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
            // A lambda or method reference reaches its implementation method as a Handle among the
            // bootstrap arguments, so both the bootstrap handle and each argument are checked.
            addHandleTarget(indy.bsm);
            for (Object arg : indy.bsmArgs) {
                addHandleTarget(arg);
            }
        } else if (insn instanceof LdcInsnNode) {
            // An LDC can load a method handle constant directly.
            addHandleTarget(((LdcInsnNode) insn).cst);
        }
    }

    private void addHandleTarget(Object cst) {
        if (cst instanceof Handle) {
            Handle handle = (Handle) cst;
            MClassNode declaring = findDeclaring(handle.getOwner(), handle.getName(), handle.getDesc());
            // The key names the declaring class when the jar has one, so it matches the key that
            // canMer builds for that method; otherwise the named owner is kept.
            String owner = declaring == null ? handle.getOwner() : declaring.name;
            mHandleTargets.add(ASMUtils.toString(owner, handle.getName(), handle.getDesc()));
        }
    }

    /**
     * The class of the jar that a method reference through owner reaches, walking up the
     * superclasses; null when none of them declares it.
     */
    private MClassNode findDeclaring(String owner, String name, String desc) {
        // Only superclasses are walked, not interfaces, and the walk stops at the first superclass
        // that is not in the jar.
        for (MClassNode c = mClassMap.get(owner); c != null; c = mClassMap.get(c.superName)) {
            if (ASMUtils.findMethod(c, name, desc) != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * The class, its subclasses and implementors, and the ancestors of all of them.
     */
    private Set<String> related(MClassNode cn) {
        Set<String> related = new HashSet<>();
        // Descendants come first so that the ancestor pass below also covers the supertypes of
        // every subclass and implementor.
        addDescendants(cn.name, related);
        related.add(cn.name);
        // The loop runs over a copy, because addAncestors adds to related while it runs.
        for (String name : new ArrayList<>(related)) {
            addAncestors(name, related);
        }
        return related;
    }

    private void addDescendants(String name, Set<String> out) {
        List<MClassNode> children = mChildren.get(name);
        if (children != null) {
            for (MClassNode child : children) {
                // add returns false for a name already present, which stops the recursion from
                // visiting a class twice.
                if (out.add(child.name)) {
                    addDescendants(child.name, out);
                }
            }
        }
    }

    private void addAncestors(String name, Set<String> out) {
        MClassNode cn = mClassMap.get(name);
        if (cn == null) {
            return;
        }
        List<String> supers = new ArrayList<>(cn.interfaces);
        // Only a class without a superclass, such as Object, has a null superName; it is left out
        // so null never enters the set.
        if (cn.superName != null) {
            supers.add(cn.superName);
        }
        for (String superName : supers) {
            if (out.add(superName)) {
                addAncestors(superName, out);
            }
        }
    }

    private boolean canMer(MClassNode cn, MethodNode mn) {
        boolean enumByName = (cn.access & ACC_ENUM) != 0 && (mn.name.equals("values") || mn.name.equals("valueOf"));
        // A method qualifies only when it has code, is not a constructor or static initializer, is
        // neither bridge nor synthetic, is not in an interface, is not a handle target, is not
        // called by name, and is not an enum's values or valueOf.
        return mn.instructions.size() > 0
                && !mn.name.startsWith("<")
                && (mn.access & (ACC_BRIDGE | ACC_SYNTHETIC)) == 0
                && (cn.access & ACC_INTERFACE) == 0
                && !mHandleTargets.contains(ASMUtils.toString(cn, mn))
                && !CALLED_BY_NAME.contains(mn.name + mn.desc)
                && !enumByName;
    }

    private boolean unOverride(MClassNode cn, MethodNode mn, Set<String> related) {
        // This check comes first, so even a static or private method fails when a call reaches it
        // through a subclass.
        if (mCalledThroughSubclass.contains(ASMUtils.toString(cn, mn))) {
            return false;
        }
        // Static and private methods are not dispatched virtually, so no other class can override
        // them.
        if (MethodInfo.isStatic(mn) || (mn.access & ACC_PRIVATE) != 0) {
            return true;
        }
        // A method with the name and descriptor of one of Object's, such as
        // toString()Ljava/lang/String;, fails here.
        if (OBJECT_METHODS.contains(mn.name + mn.desc)) {
            return false;
        }
        for (String name : related) {
            MClassNode other = mClassMap.get(name);
            // A related name outside the jar fails unless it is Object, since its methods cannot
            // be checked; a related jar class other than cn fails when it declares the same name
            // and descriptor, e.g. A.run()V with a subclass B that also has run()V.
            if (other == null ? !name.equals("java/lang/Object") : other != cn && ASMUtils.findMethod(other, mn.name, mn.desc) != null) {
                return false;
            }
        }
        return true;
    }

    private boolean canMerOutside(MClassNode cn, MethodNode mn) {
        // An instance method needs its own class to be public; static methods skip this check.
        if (!MethodInfo.isStatic(mn) && !isPublic(Type.getObjectType(cn.name))) {
            return false;
        }
        for (Type type : Type.getArgumentTypes(mn.desc)) {
            if (!isPublic(type)) {
                return false;
            }
        }
        for (TryCatchBlockNode tcb : mn.tryCatchBlocks) {
            if (tcb.type != null && !isPublic(Type.getObjectType(tcb.type))) {
                return false;
            }
        }
        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // Constructor calls, super calls and private calls use INVOKESPECIAL, and any of them,
            // like any INVOKEDYNAMIC, fails the method at once.
            if (insn.getOpcode() == INVOKESPECIAL || insn.getOpcode() == INVOKEDYNAMIC) {
                return false;
            }
            boolean isPublic = true;
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                MClassNode declaring = findDeclaring(call.owner, call.name, call.desc);
                // When declaring is not null, findDeclaring has already found the method there, so
                // findMethod cannot return null; when it is null, only the owner's own access is
                // checked.
                isPublic = isPublic(Type.getObjectType(call.owner))
                        && (declaring == null || (ASMUtils.findMethod(declaring, call.name, call.desc).access & ACC_PUBLIC) != 0);
            } else if (insn instanceof FieldInsnNode) {
                FieldInsnNode field = (FieldInsnNode) insn;
                isPublic = isPublic(Type.getObjectType(field.owner)) && isPublicField(field);
            } else if (insn instanceof TypeInsnNode) {
                isPublic = isPublic(Type.getObjectType(((TypeInsnNode) insn).desc));
            } else if (insn instanceof MultiANewArrayInsnNode) {
                isPublic = isPublic(Type.getType(((MultiANewArrayInsnNode) insn).desc));
            } else if (insn instanceof LdcInsnNode && ((LdcInsnNode) insn).cst instanceof Type) {
                isPublic = isPublic((Type) ((LdcInsnNode) insn).cst);
            }
            if (!isPublic) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a class or array type is public where the jar declares it; other types pass.
     */
    private boolean isPublic(Type type) {
        // An array is judged by its element type; e.g. [[Lp/Q; checks p/Q.
        if (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
        }
        // Primitive types and classes outside the jar count as public.
        MClassNode cn = type.getSort() == Type.OBJECT ? mClassMap.get(type.getInternalName()) : null;
        return cn == null || (cn.access & ACC_PUBLIC) != 0;
    }

    private boolean isPublicField(FieldInsnNode field) {
        // The owner and then its superclasses in the jar are searched; the first field with the
        // same name and descriptor decides, and a field found in none of them counts as public.
        for (MClassNode c = mClassMap.get(field.owner); c != null; c = mClassMap.get(c.superName)) {
            for (FieldNode fn : c.fields) {
                if (fn.name.equals(field.name) && fn.desc.equals(field.desc)) {
                    return (fn.access & ACC_PUBLIC) != 0;
                }
            }
        }
        return true;
    }
}
