/*
 * Checks the merge flags ClassTree sets on each method, and the class checks of MethodChecker,
 * against one jar built once for the whole class. build stores that jar's ClassTree in the static
 * Env.classTree, which mi and MethodChecker both read, so all tests share one tree and a change
 * made by one test stays for the tests after it.
 */
package com.tencent.optimusprime.jazz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.Jars;
import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.util.JarLoader;
import com.tencent.optimusprime.MClassNode;
import com.tencent.optimusprime.MethodInfo;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

public class ClassTreeTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void build() throws Exception {
        // Each class sets up one case: Base, Sub and Caller for overriding and calls through a
        // subclass, Lock for per-method flags, Init whose field needs a run-time parseInt and so a
        // static initializer, and a stub android.app.Activity for Screen and Deep.
        File jar = Jars.compile(tmp.newFile("t.jar"), new File[0],
                "p/Base.java", "package p; public class Base { public int over() { return 1; } public int plain() { return 2; }"
                        + " public static int viaSub() { return 3; } public static int own() { return 4; } }",
                "p/Sub.java", "package p; public class Sub extends Base { public int over() { return 5; } int callOwn() { return own(); } }",
                "p/Caller.java", "package p; class Caller { int call() { return Sub.viaSub(); } }",
                "p/Lock.java", "package p; public class Lock { private int secret; public synchronized int locked() { return 1; }"
                        + " public int readSecret() { return secret; } public static int pub(String s) { return s.length(); }"
                        + " Runnable r() { return Lock::target; } static void target() { } @Deprecated static void marked() { }"
                        + " public String toString() { return \"\"; } public static void main(String[] a) { } }",
                "p/Init.java", "package p; public class Init { static int x = Integer.parseInt(\"1\"); }",
                "p/ChildOfInit.java", "package p; public class ChildOfInit extends Init { }",
                "p/Plain.java", "package p; public class Plain { }",
                "p/Hidden.java", "package p; class Hidden { }",
                "android/app/Activity.java", "package android.app; public class Activity { }",
                "p/Screen.java", "package p; public class Screen extends android.app.Activity { }",
                "p/Deep.java", "package p; public class Deep extends Screen { }");
        Env.classTree = new ClassTree(JarLoader.loadJar(jar.getPath()));
    }

    /**
     * The first method of that name in the class's methodInfos; get throws if there is none.
     */
    static MethodInfo mi(String cls, String name) {
        return Env.classTree.get(cls).methodInfos.stream().filter(mi -> mi.methodNode.name.equals(name)).findFirst().get();
    }

    @Test
    public void whatMayMergeAtAll() {
        assertTrue(mi("p/Lock", "pub").canMer);
        assertFalse(mi("p/Lock", "<init>").canMer);
        assertFalse(mi("p/Lock", "main").canMer);
        // target is reached only through the method reference in r.
        assertFalse("a method reference points at it", mi("p/Lock", "target").canMer);
        assertTrue(MethodChecker.hasAnnotation(mi("p/Lock", "marked").methodNode));
        assertFalse(MethodChecker.hasAnnotation(mi("p/Lock", "pub").methodNode));
    }

    @Test
    public void aSynchronizedMethodKeepsItsLock() {
        // A synchronized instance method locks its receiver, so it may not become static;
        // readSecret, also an instance method, may.
        assertFalse(mi("p/Lock", "locked").canMerStatic);
        assertTrue(mi("p/Lock", "readSecret").canMerStatic);
    }

    @Test
    public void overriddenOrReachedThroughASubclassIsNotUnOverride() {
        assertFalse(mi("p/Base", "over").unOverride);
        assertFalse(mi("p/Sub", "over").unOverride);
        assertFalse("Object declares it", mi("p/Lock", "toString").unOverride);
        assertTrue(mi("p/Base", "plain").unOverride);
        // The two static cases differ in where Sub is named: a call from Caller through Sub clears
        // unOverride, a call written inside Sub does not.
        assertFalse("Caller calls it as Sub.viaSub", mi("p/Base", "viaSub").unOverride);
        assertTrue("Sub itself calls it as Sub.own", mi("p/Base", "own").unOverride);
    }

    @Test
    public void onlyCodeThatNamesPublicMembersMayLeaveItsClass() {
        // readSecret reads a private field, so it must stay in Lock; pub uses only a public member
        // of String.
        assertFalse(mi("p/Lock", "readSecret").canMerOutside);
        assertTrue(mi("p/Lock", "pub").canMerOutside);
        assertFalse("it calls a constructor", mi("p/Base", "<init>").canMerOutside);
    }

    @Test
    public void componentsAndClassesThatCanReceiveMergedMethods() {
        // Deep reaches android/app/Activity two superclasses up through Env.classTree.
        assertTrue(MethodChecker.isComponent(Env.classTree.get("p/Deep")));
        assertFalse(MethodChecker.isComponent(Env.classTree.get("p/Plain")));
        assertTrue(MethodChecker.checkClassNodeCanBeNew(Env.classTree.get("p/Plain")));
        // ChildOfInit has no static initializer of its own but fails through Init, its superclass;
        // Hidden fails for not being public.
        assertFalse(MethodChecker.checkClassNodeCanBeNew(Env.classTree.get("p/Init")));
        assertFalse(MethodChecker.checkClassNodeCanBeNew(Env.classTree.get("p/ChildOfInit")));
        assertFalse(MethodChecker.checkClassNodeCanBeNew(Env.classTree.get("p/Hidden")));
        MClassNode plain = Env.classTree.get("p/Plain");
        // --release 8 gives class version 52, at least V1_6; lowering Plain's version to V1_5
        // fails the check and stays in the shared tree for any test run after this one.
        assertTrue(MethodChecker.checkClassVersion(new ClassMethodInfo(plain, plain.methods.get(0))));
        plain.version = Opcodes.V1_5;
        assertFalse(MethodChecker.checkClassVersion(new ClassMethodInfo(plain, plain.methods.get(0))));
    }
}
