/*
 * Drives Main in a separate JVM on jars compiled from the sample sources or from inline sources.
 * It then checks that each jar still prints the same output, holds fewer methods, and that the
 * written merge mapping keeps sdk and app records apart. Each test writes a ProGuard mapping into
 * a temporary folder, passes it with -p or -a, and names a merge mapping file with -m. The third
 * test runs Main twice, first on the SDK jar and then on an app jar holding the merged SDK, so the
 * second run appends to the same mapping file.
 */
package com.tencent.optimusprime.jazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.Jars;
import com.tencent.jazz.util.JarLoader;
import com.tencent.retchet.Record;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.tree.ClassNode;

/**
 * Runs Main as a user does, each run in a JVM of its own.
 */
public class MainTest {
    /**
     * The test JVM's own class path is handed to each child run so that it can load Main and the
     * libraries it uses.
     */
    static final String CLASSPATH = System.getProperty("java.class.path");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns what Jars.run captures from the child; the tests read its first line as 0 for a good
     * run and 1 when the usage is printed.
     */
    String main(String... args) throws Exception {
        return Jars.run(CLASSPATH, Main.class.getName(), args);
    }

    /**
     * Mapping that keeps sdk.MathUtil and sdk.Counter under their own names, with MathUtil's
     * add(int,int) kept as add.
     */
    static final String SAMPLE_MAPPING = "sdk.MathUtil -> sdk.MathUtil:\n    int add(int,int) -> add\nsdk.Counter -> sdk.Counter:\n";

    String proguardMapping(String text) throws Exception {
        // The file name is fixed, so a test can call this only once, since TemporaryFolder.newFile
        // fails on a name that already exists.
        File file = tmp.newFile("mapping.txt");
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    static int methodCount(File jar) throws Exception {
        // Sums the methods over every class in the jar, so a smaller total shows that methods were
        // merged away.
        return JarLoader.loadJar(jar.getPath()).stream().mapToInt(cn -> cn.methods.size()).sum();
    }

    @Test
    public void mergesTheSdkAndTheAppApartAndRunsAsBefore() throws Exception {
        File jar = Jars.compile(tmp.newFile("all.jar"), new File[]{Jars.SAMPLE});
        // Captured before Main rewrites the jar in place, so the later equality check compares the
        // same program before and after merging.
        String before = Jars.run(jar.getPath(), "app.App");
        int methods = methodCount(jar);
        File mapping = tmp.newFile("merge.txt");
        String log = main(jar.getPath(), "-v", "4", "-p", proguardMapping(SAMPLE_MAPPING), "-m", mapping.getPath());
        assertTrue(log, log.startsWith("0\n"));

        assertEquals(before, Jars.run(jar.getPath(), "app.App"));
        assertTrue(methodCount(jar) < methods);
        assertMergedApart(mapping);
    }

    /**
     * Each record of the mapping stays on its side, and both sides merged.
     */
    static void assertMergedApart(File mapping) throws Exception {
        String sides = "";
        for (String line : Files.readAllLines(mapping.toPath())) {
            Record record = new Record(line);
            // Each line must parse into a Record and print back unchanged.
            assertEquals(line, record.toString());
            // A record whose old class is under sdk/ must also have its new class under sdk/, and
            // the reverse.
            assertEquals(line, record.oldClassName.startsWith("sdk/"), record.newClassName.startsWith("sdk/"));
            // Only records of type 3 add the first three characters of their new class name, which
            // is "sdk" or "app" in these samples.
            sides += record.type == 3 ? record.newClassName.substring(0, 3) : "";
        }
        assertTrue(sides, sides.contains("sdk") && sides.contains("app"));
    }

    @Test
    public void eachSideMergesOutIntoItsOwnClassesWhenTheMethodsOwnCannotTakeThem() throws Exception {
        // both Init classes have a static initializer; only the Open classes can take merged methods
        File jar = Jars.compile(tmp.newFile("init.jar"), new File[0],
                "sdk/Init.java", "package sdk; public class Init { public static int k = Integer.parseInt(\"1\");"
                        + " public static int a(int x) { return x + k; } public static int b(int x) { return x * 2; } }",
                "sdk/Open.java", "package sdk; public class Open { }",
                "app/Init.java", "package app; public class Init { public static int k = Integer.parseInt(\"2\");"
                        + " public static int c(int x) { return x + k; } public static int d(int x) { return x * 3; }"
                        + " public static void main(String[] a) { System.out.println(sdk.Init.a(1) + sdk.Init.b(1) + c(1) + d(1)); } }",
                "app/Open.java", "package app; public class Open { }");
        // Only the two sdk classes are kept under their names; the app classes get no entries.
        String proguard = proguardMapping("sdk.Init -> sdk.Init:\nsdk.Open -> sdk.Open:\n");
        File mapping = tmp.newFile("merge.txt");
        assertTrue(main(jar.getPath(), "-v", "4", "-p", proguard, "-m", mapping.getPath()).startsWith("0\n"));
        // sdk.Init.a(1) is 1+1=2, b(1) is 2, c(1) is 1+2=3 and d(1) is 3, so the printed sum is
        // 10, as it was before merging.
        assertEquals("0\n10\n", Jars.run(jar.getPath(), "app.Init"));
        assertMergedApart(mapping);
    }

    @Test
    public void appBuiltAgainstTheSdkRunsWithTheMergedSdk() throws Exception {
        File sdk = Jars.compile(tmp.newFile("sdk.jar"), new File[]{new File(Jars.SAMPLE, "sdk")});
        // the app built against the unmerged SDK, its classes packed in
        File app = Jars.compile(tmp.newFile("app.jar"), new File[]{Jars.SAMPLE});
        String before = Jars.run(app.getPath(), "app.App");
        String proguard = proguardMapping(SAMPLE_MAPPING);
        File mapping = tmp.newFile("merge.txt");
        assertTrue(main(sdk.getPath(), "-v", "4", "-p", proguard, "-m", mapping.getPath()).startsWith("0\n"));
        // Counts the sdk run's records, so the line right after them marks where the app run's
        // output starts.
        int sdkRecords = Files.readAllLines(mapping.toPath()).size();
        List<ClassNode> mergedSdk = JarLoader.loadJar(sdk.getPath());
        // Writes the merged SDK classes into the app jar, so the app runs against them.
        JarLoader.saveToJar(app.getPath(), app.getPath(), mergedSdk);

        // The same mapping file is passed again, this time with -a instead of -p.
        assertTrue(main(app.getPath(), "-v", "4", "-a", proguard, "-m", mapping.getPath()).startsWith("0\n"));
        assertEquals(before, Jars.run(app.getPath(), "app.App"));
        List<String> lines = Files.readAllLines(mapping.toPath());
        // The app run writes a line of five dashes after the sdk records and then its own records.
        assertEquals("-----", lines.get(sdkRecords));
        assertTrue(lines.size() > sdkRecords + 1);
    }

    @Test
    public void wrongArgumentsPrintTheUsage() throws Exception {
        // The jar path does not exist.
        String missing = main(new File(tmp.getRoot(), "none.jar").getPath(), "-v", "4");
        assertTrue(missing, missing.startsWith("1\nusage:"));
        File jar = Jars.compile(tmp.newFile("all.jar"), new File[]{Jars.SAMPLE});
        // The jar exists, but -v 3 is refused and the usage is printed.
        assertTrue(main(jar.getPath(), "-v", "3").startsWith("1\nusage:"));
    }
}
