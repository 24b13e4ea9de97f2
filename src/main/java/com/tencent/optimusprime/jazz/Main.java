/*
 * Merges the methods of a jar and rewrites the jar in place. It checks the arguments, gathers SDK
 * class names from the ProGuard mappings given, and, when an applied mapping and a merge mapping
 * are both given, reads the earlier merge records. It then loads the jar, builds the class tree in
 * Env, runs the merge, fixes callers from Env.sRecords and saves the jar. Last it writes the new
 * records to the merge mapping and prints the method count before and after.
 */
package com.tencent.optimusprime.jazz;

import com.tencent.jazz.MergedMethodCallerFixer;
import com.tencent.jazz.util.JarLoader;
import com.tencent.jazz.util.Log;
import com.tencent.optimusprime.jazz.control.MergeControllCenterV4;
import com.tencent.retchet.Record;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.tree.ClassNode;

/**
 * Merges the methods of a jar in place: {@code <jar> -v 4 [-p <mapping>] [-a <mapping>] [-m <merge mapping>]}.
 */
public class Main {
    private static final String USAGE = "usage: <jar> -v 4 [-p <ProGuard mapping of the SDK>]"
            + " [-a <ProGuard mapping applied to this build>] [-m <merge mapping>]";

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Arguments after the jar are read as key and value pairs; e.g. "a.jar -v 4 -m map.txt"
        // gives -v to 4 and -m to map.txt.
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        // An even argument count means a key without a value; a repeated key keeps its last value.
        if (args.length % 2 == 0 || !new File(args[0]).isFile() || !new File(args[0]).canRead()
                || !"4".equals(options.get("-v")) || !Arrays.asList("-v", "-p", "-a", "-m").containsAll(options.keySet())) {
            Log.e(USAGE);
            System.exit(1);
        }
        String jar = args[0];
        String applied = options.get("-a");
        String mapping = options.get("-m");
        for (String proguard : new String[]{options.get("-p"), applied}) {
            if (proguard != null) {
                for (String line : Files.readAllLines(Paths.get(proguard))) {
                    // A class line: "original.Name -> obfuscated.Name:"
                    if (line.endsWith(":") && line.contains(" -> ")) {
                        // The name after " -> " loses its trailing colon and turns dots into
                        // slashes; e.g. "com.x.Foo -> a.b:" adds "a/b". Both the -p and the -a
                        // mapping add names.
                        Env.sSdkClasses.add(line.substring(line.indexOf(" -> ") + 4, line.length() - 1).trim().replace('.', '/'));
                    }
                }
            }
        }

        List<Record> sdkRecords = new ArrayList<>();
        // Earlier records are read only when both -a and -m are given; the "-----" lines that
        // separate runs are skipped.
        if (applied != null && mapping != null) {
            List<String> lines = Files.readAllLines(Paths.get(mapping));
            MergedMethodCallerFixer.fix(lines, jar);
            for (String line : lines) {
                if (!line.equals("-----")) {
                    sdkRecords.add(new Record(line));
                }
            }
        }

        List<ClassNode> nodes = JarLoader.loadJar(jar);
        int before = countMethods(nodes);
        // The tree goes into Env before merging, since Env holds the state of the run.
        Env.classTree = new ClassTree(nodes);
        MergeControllCenterV4 center = new MergeControllCenterV4();
        center.setRecords(sdkRecords);
        center.merge();
        MergedMethodCallerFixer.fixByRecord(Env.sRecords, nodes);
        // The jar is written over itself; saveToJar reads the whole input before writing.
        JarLoader.saveToJar(jar, jar, nodes);

        if (mapping != null) {
            List<String> lines = new ArrayList<>();
            // With -a the new records follow a "-----" separator appended to the existing mapping,
            // which the reading above skips; without -a the file is overwritten.
            if (applied != null) {
                lines.add("-----");
            }
            for (Record record : Env.sRecords) {
                lines.add(record.toString());
            }
            if (applied != null) {
                Files.write(Paths.get(mapping), lines, StandardOpenOption.APPEND);
            } else {
                Files.write(Paths.get(mapping), lines);
            }
        }
        Log.i("methods: " + before + " --> " + countMethods(nodes));
    }

    /**
     * Counts the methods of every class node; called before and after merging for the summary.
     */
    private static int countMethods(List<ClassNode> nodes) {
        int count = 0;
        for (ClassNode node : nodes) {
            count += node.methods.size();
        }
        return count;
    }
}
