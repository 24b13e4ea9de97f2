package com.tencent.optimusprime.jazz;

import com.tencent.retchet.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The state of one run: the class tree, the merged methods, the records in order and the SDK
 * classes.
 */
public class Env {
    public static ClassTree classTree;
    /**
     * Keys of the methods that merges made.
     */
    public static Set<String> sMergedSet = new HashSet<>();
    public static List<Record> sRecords = new ArrayList<>();
    /**
     * Names of the classes that a ProGuard mapping given to Main names.
     */
    public static Set<String> sSdkClasses = new HashSet<>();

    /**
     * A new tree from the same class nodes, as the last pass left them.
     */
    public static void rebuild() {
        classTree = new ClassTree(classTree.getClasses());
    }
}
