package com.tencent.jazz;

import static org.junit.Assert.assertEquals;

import com.tencent.Jars;
import com.tencent.retchet.Record;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergedMethodCallerFixerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fixes the calls of a jar whose Merged class holds what the records point at, and returns
     * what Use.run gives then.
     */
    Object fixAndRun(List<String> lines) throws Exception {
        File jar = Jars.compile(new File(tmp.newFolder(), "f.jar"), new File[0],
                "f/Lib.java", "package f; public class Lib { public int base = 10;"
                        + " public static String two(String a, long x) { return \"old\"; }"
                        + " public static String three(String s) { return \"old\"; } public int inst(int v) { return -1; } }",
                "f/Merged.java", "package f; public class Merged {"
                        + " public static Object t2(int flag, long x, Object s) { return flag == 1 ? s + \":\" + x : null; }"
                        + " public static Object t3(Object o, int n, int flag) { return o + \"!\" + n + flag; }"
                        + " public static int t1(Object lib, int v, int flag) { return ((Lib) lib).base + v + flag; }"
                        + " public static int mm(int x, int flag) { return x * 10; } }",
                "f/A.java", "package f; public class A { public static int m(int x) { return x; } }",
                "f/B.java", "package f; public class B extends A { }",
                "f/C.java", "package f; public class C extends B { public int run() { return m(2); } }",
                "f/Use.java", "package f; public class Use { public static String run() {"
                        + " return Lib.two(\"a\", 5L).length() + Lib.two(\"a\", 5L) + \" \" + Lib.three(\"s\").length()"
                        + " + Lib.three(\"s\") + \" \" + new Lib().inst(1) + \" \" + new C().run(); } }");
        for (String line : lines) {
            if (!line.equals("-----")) {
                assertEquals(line, new Record(line).toString());
            }
        }
        MergedMethodCallerFixer.fix(lines, jar.getPath());
        return Jars.load(jar, "f.Use").getMethod("run").invoke(null);
    }

    @Test
    public void callsFollowEachRecordType() throws Exception {
        assertEquals("3a:5 4s!00 12 2", fixAndRun(Arrays.asList(
                // flag first, old arguments reordered
                "2 f/Lib two (Ljava/lang/String;J)Ljava/lang/String; f/Merged t2 (IJLjava/lang/Object;)Ljava/lang/Object; 1 1,0",
                // a default for the further parameter, the flag last, the result cast back to String
                "3 f/Lib three (Ljava/lang/String;)Ljava/lang/String; f/Merged t3 (Ljava/lang/Object;II)Ljava/lang/Object; 0",
                "-----",
                "1 f/Lib inst (I)I f/Lib inst (Lf/Lib;I)I 0",
                "3 f/Lib inst (Lf/Lib;I)I f/Merged t1 (Ljava/lang/Object;II)I 1")));
    }

    @Test
    public void inheritedCallTwoLevelsUpFollowsTheRecord() throws Exception {
        // C.run calls m(2) as C.m; B declares no m, A.m was merged
        assertEquals("3old 3old -1 20", fixAndRun(Arrays.asList("3 f/A m (I)I f/Merged mm (II)I 0")));
    }

    @Test
    public void eachCallIsRewrittenOnceWhenRecordsOverlap() throws Exception {
        // B and A both have a record for m: the nearest one applies
        assertEquals("3old 3old -1 20", fixAndRun(Arrays.asList(
                "3 f/B m (I)I f/Merged mm (II)I 0", "3 f/A m (I)I f/Merged mm (II)I 1")));
        // the same records twice, e.g. a mapping given twice
        String inst = "1 f/Lib inst (I)I f/Lib inst (Lf/Lib;I)I 0";
        String three = "3 f/Lib three (Ljava/lang/String;)Ljava/lang/String; f/Merged t3 (Ljava/lang/Object;II)Ljava/lang/Object; 0";
        assertEquals("3old 4s!00 12 2", fixAndRun(Arrays.asList(inst, inst,
                "3 f/Lib inst (Lf/Lib;I)I f/Merged t1 (Ljava/lang/Object;II)I 1", three, three)));
    }
}
