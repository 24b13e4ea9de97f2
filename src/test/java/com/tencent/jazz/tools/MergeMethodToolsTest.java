/*
 * Runs merges on a small jar compiled before each test, writes the changed nodes back over that
 * jar, and loads its classes in a class loader of their own to check that the old results still
 * come out. Env.sRecords is static and each merge step appends to it, so load empties it before
 * every test and record indexes count only this test's steps.
 */
package com.tencent.jazz.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.Jars;
import com.tencent.jazz.MergedMethodCallerFixer;
import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.util.JarLoader;
import com.tencent.optimusprime.MClassNode;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.optimusprime.jazz.ClassTree;
import com.tencent.optimusprime.jazz.Env;
import com.tencent.optimusprime.jazz.MergeAdapterOptimize;
import com.tencent.optimusprime.jazz.control.AbstractMergeControllCenter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class MergeMethodToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File jar;
    List<ClassNode> nodes;

    @Before
    public void load() throws Exception {
        // Ops holds three statics with different parameter types, one with a try/catch; Box has
        // instance methods reading a private field, and Use calls them so rewritten calls can be
        // run.
        jar = Jars.compile(tmp.newFile("m.jar"), new File[0],
                "m/Ops.java", "package m; public class Ops {"
                        + " public static String rep(String s, int n) { String r = \"\"; for (int i = 0; i < n; i++) r += s; return r; }"
                        + " public static String first(StringBuilder sb) { return sb.substring(0, 1); }"
                        + " public static String safe(String s) { try { return s.trim(); } catch (NullPointerException e) { return \"null\"; } } }",
                "m/Box.java", "package m; public class Box { private int v = 3; public int get() { return v; }"
                        + " public int twice() { return v * 2; } public int left() { return v - 1; } }",
                "m/Use.java", "package m; public class Use { public static String run() {"
                        + " Box b = new Box(); return b.get() + \" \" + b.twice() + \" \" + b.left(); } }");
        nodes = JarLoader.loadJar(jar.getPath());
        Env.sRecords.clear();
    }

    List<MethodInfo> infos(String cls, String... names) {
        // Takes the first class and, per name, the first method of that name; get throws if either
        // is missing, and the cast needs JarLoader to return MClassNode nodes.
        MClassNode cn = (MClassNode) nodes.stream().filter(n -> n.name.equals(cls)).findFirst().get();
        List<MethodInfo> res = new ArrayList<>();
        for (String name : names) {
            res.add(new MethodInfo(cn, cn.methods.stream().filter(mn -> mn.name.equals(name)).findFirst().get()));
        }
        return res;
    }

    static List<ClassMethodInfo> cmis(List<MethodInfo> infos) {
        List<ClassMethodInfo> res = new ArrayList<>();
        for (MethodInfo mi : infos) {
            res.add(new ClassMethodInfo(mi.classNode, mi.methodNode));
        }
        return res;
    }

    @Test
    public void mergedMethodGivesEachOldResultForItsFlag() throws Exception {
        List<MethodInfo> ops = infos("m/Ops", "rep", "first", "safe");
        ClassMethodInfo merged = MergeMethodTools.mergeStaticMethodV2(ops.get(0).classNode, cmis(ops));
        AbstractMergeControllCenter.fixCheckcast(merged);
        // castType widens String and StringBuilder to Object, so rep, first and safe share the
        // parameters Object and int, with the flag int last; String returns become Object.
        assertEquals("(Ljava/lang/Object;II)Ljava/lang/Object;", merged.mMethodNode.desc);
        // Ops had four methods counting its default constructor; two remain, so the merged method
        // stands in for the three it took.
        assertEquals(2, merged.mClassNode.methods.size());
        assertEquals("3 m/Ops safe (Ljava/lang/String;)Ljava/lang/String; m/Ops " + merged.mMethodNode.name
                + " (Ljava/lang/Object;II)Ljava/lang/Object; 2", Env.sRecords.get(2).toString());
        JarLoader.saveToJar(jar.getPath(), jar.getPath(), nodes);

        // Flags 0, 1 and 2 pick rep, first and safe in list order; the StringBuilder call relies
        // on the cast fixCheckcast put into first's branch, and the null call shows safe's handler
        // still catches.
        Method m = Jars.load(jar, "m.Ops").getMethod(merged.mMethodNode.name, Object.class, int.class, int.class);
        assertEquals("abab", m.invoke(null, "ab", 2, 0));
        assertEquals("x", m.invoke(null, new StringBuilder("xyz"), 0, 1));
        assertEquals("a", m.invoke(null, " a ", 0, 2));
        assertEquals("caught", "null", m.invoke(null, null, 0, 2));
    }

    @Test
    public void instanceMethodsMadeStaticAreCalledAsBefore() throws Exception {
        List<MethodInfo> merged = infos("m/Box", "get", "twice");
        List<MethodInfo> left = infos("m/Box", "left");
        // get and twice get a type-1 record each, then the merge adds type-3 records for them, so
        // Use's calls must be rewritten through both.
        AbstractMergeControllCenter.changeInstance2PrivateStatic(merged);
        AbstractMergeControllCenter.fixCheckcast(MergeMethodTools.mergeStaticMethodV2(merged.get(0).classNode, cmis(merged)));
        // made static but not merged: private until changeAccess opens it to Use again
        AbstractMergeControllCenter.changeInstance2PrivateStatic(left);
        AbstractMergeControllCenter.changeAccess(left, Opcodes.ACC_PUBLIC);
        MergedMethodCallerFixer.fixByRecord(Env.sRecords, nodes);
        JarLoader.saveToJar(jar.getPath(), jar.getPath(), nodes);

        MethodNode leftNode = left.get(0).methodNode;
        assertEquals(Arrays.asList("left", "(Lm/Box;)I", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC),
                Arrays.asList(leftNode.name, leftNode.desc, leftNode.access));
        // v is 3, so get, twice and left give 3, 6 and 2.
        assertEquals("3 6 2", Jars.load(jar, "m.Use").getMethod("run").invoke(null));
    }

    @Test
    public void aChoiceBelowTheMinimumGoesToTheResidueOnce() throws Exception {
        // rep's choice holds all three, first's (or safe's) the other two
        List<MethodInfo> ops = infos("m/Ops", "rep", "first", "safe");
        Env.classTree = new ClassTree(nodes);
        MergeAdapterOptimize mao = new MergeAdapterOptimize(new ArrayList<>(ops));
        mao.init(ops);
        // With a minimum of four, no choice of at most three methods is enough, so next merges
        // nothing and each method counts in the residue once.
        mao.setMinMethodCount(4);
        assertTrue(mao.next().mBeMergedList.isEmpty());
        assertEquals(3, mao.getResidueSize());
    }
}
