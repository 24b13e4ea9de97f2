/*
 * Merges methods in the class tree held by Env: static methods, and instance methods that can be
 * made private static, are grouped and each group is replaced by one shared method. The passes run
 * in class, then across classes, then in class again, with Env.rebuild() after each one. The isSDK
 * argument picks the side by each method's classNode.isSDK. When records is empty, a second round
 * repeats the three passes on non-SDK classes. Static counters tally how many methods were
 * consumed and how many new methods were produced.
 */
package com.tencent.optimusprime.jazz.control;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.tools.MergeMethodTools;
import com.tencent.jazz.util.CommonUtils;
import com.tencent.jazz.util.Log;
import com.tencent.optimusprime.MClassNode;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.optimusprime.jazz.Env;
import com.tencent.optimusprime.jazz.MergeAdapterOptimize;
import com.tencent.optimusprime.jazz.MethodChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeControllCenterV4 extends AbstractMergeControllCenter {

    @Override
    public void merge() throws Exception {
        // The label is used only in log lines; it matches the !mergedWithRecord argument that all
        // three passes below receive.
        String preStr = mergedWithRecord ? "plugin" : "sdk";

        long t = System.currentTimeMillis();
        //先合并同类
        mergerLimitedMethodInSameClass(Env.classTree.getClasses(), !mergedWithRecord);
        Log.o("merge limited in same " + preStr + ": " + (System.currentTimeMillis() - t) / 1000.0 + "s");
        // Rebuild after every pass so that the next pass reads the rewritten classes, not the
        // state from before this merge.
        Env.rebuild();

        t = System.currentTimeMillis();
        //再合并类外
        mergeOut(!mergedWithRecord);
        Log.o("merge out " + preStr + (System.currentTimeMillis() - t) / 1000.0 + "s");
        Env.rebuild();

        t = System.currentTimeMillis();
        //再合并同类
        mergerLimitedMethodInSameClass(Env.classTree.getClasses(), !mergedWithRecord);
        Log.o("merge limited in same " + preStr + ": " + (System.currentTimeMillis() - t) / 1000.0 + "s");
        Env.rebuild();

        Log.i("类内合并" + preStr + "： " + inBeMergedMethodCount + " --> " + inNewMethodCount);
        Log.i("类外合并" + preStr + "： " + outBeMergedMethodCount + " --> " + outNewMethodCount);

        //没有记录时，再对plugin类做一遍同样的合并
        if (CommonUtils.isEmpty(records)) {
            // The counters are static and keep adding up across calls, so they are cleared here
            // and the plugin-round log lines report only that round.
            inBeMergedMethodCount = 0;
            inNewMethodCount = 0;
            outBeMergedMethodCount = 0;
            outNewMethodCount = 0;

            preStr = "plugin";

            t = System.currentTimeMillis();
            //先合并同类
            mergerLimitedMethodInSameClass(Env.classTree.getClasses(), false);
            Log.o("merge limited in same " + preStr + ": " + (System.currentTimeMillis() - t) / 1000.0 + "s");
            Env.rebuild();

            t = System.currentTimeMillis();
            //再合并类外
            mergeOut(false);
            Log.o("merge out " + preStr + (System.currentTimeMillis() - t) / 1000.0 + "s");
            Env.rebuild();

            t = System.currentTimeMillis();
            //再合并同类
            mergerLimitedMethodInSameClass(Env.classTree.getClasses(), false);
            Log.o("merge limited in same " + preStr + ": " + (System.currentTimeMillis() - t) / 1000.0 + "s");
            Env.rebuild();

            Log.i("类内合并" + preStr + "： " + inBeMergedMethodCount + " --> " + inNewMethodCount);
            Log.i("类外合并" + preStr + "： " + outBeMergedMethodCount + " --> " + outNewMethodCount);
        }
    }

    //同类合并
    public static void mergerLimitedMethodInSameClass(List<MClassNode> classNodeList, boolean isSDK) throws Exception {
        // The work is done in three sweeps over the same classes: convert eligible instance
        // methods to private static, collect every class's static candidates into one list for a
        // shared adapter, then merge class by class. The conversion must run first, because the
        // collection only accepts static methods.
        if (CommonUtils.isEmpty(classNodeList)) {
            return;
        }

        //修正动态为静态工作
        for (MClassNode classNode : classNodeList) {
            changeLimitedInstanceMethodInSameClass(classNode, isSDK);
        }

        List<MethodInfo> beMergedList = new ArrayList<>();
        for (MClassNode classNode : classNodeList) {
            List<MethodInfo> oneClassBeMerged = getBeMergedInSameClassList(classNode, isSDK);
            beMergedList.addAll(oneClassBeMerged);
        }

        // One adapter is built from all classes' candidates. Each per-class call re-inits it with
        // that class's own list inside mergerStaticOptimize.
        MergeAdapterOptimize mao = new MergeAdapterOptimize(beMergedList);
        for (MClassNode classNode : classNodeList) {
            mergerLimitedMethodInSameClass(classNode, mao, isSDK);
        }
        Log.i((isSDK ? "sdk" : "plugin") + "类内未成功合并数量：" + mao.getResidueSize());
        mao.destroy();
    }

    /**
     * Merges one class's static candidates back into that class (inside = true), then makes every
     * candidate public. Returns early if the class has no methods or no candidates.
     */
    public static void mergerLimitedMethodInSameClass(MClassNode classNode, MergeAdapterOptimize mao, boolean isSDK) throws Exception {
        List<MethodInfo> methodInfos = classNode.methodInfos;
        if (CommonUtils.isEmpty(methodInfos)) {
            return;
        }

        List<MethodInfo> beMergedList = getBeMergedInSameClassList(classNode, isSDK);
        if (CommonUtils.isEmpty(beMergedList)) {
            return;
        }

        // A copy is taken before merging so that changeAccess gets the full candidate set,
        // whatever happens to beMergedList during the merge.
        List<MethodInfo> miList = new ArrayList<>();
        miList.addAll(beMergedList);

        mergerStaticOptimize(beMergedList, mao, true);
        changeAccess(miList, ACC_PUBLIC);
    }

    private static List<MethodInfo> getBeMergedInSameClassList(MClassNode classNode, boolean isSDK) {
        List<MethodInfo> methodInfos = classNode.methodInfos;
        if (CommonUtils.getSize(methodInfos) == 0) {
            return Collections.emptyList();
        }

        List<MethodInfo> staticList = new ArrayList<>();

        for (MethodInfo mi : methodInfos) {

            // Keeps only methods on the side being processed: SDK classes when isSDK is true, the
            // others when it is false.
            if (isSDK) {
                if (!mi.classNode.isSDK) {
                    continue;
                }
            } else {
                if (mi.classNode.isSDK) {
                    continue;
                }
            }

            if (!mi.canMer) {
                continue;
            }

            if (!mi.canMerStatic) {
                continue;
            }

            if (!mi.unOverride) {
                continue;
            }

            if (!MethodInfo.isStatic(mi.methodNode)) {
                continue;
            }

            // A method that could also merge across classes is left to mergeOut unless its class
            // is a component. mergeOut takes exactly the canMerOutside, non-component methods, so
            // the two filters split candidates with no overlap.
            if (!MethodChecker.isComponent(classNode) && mi.canMerOutside) {
                continue;
            }

            staticList.add(mi);
        }

        return staticList;
    }

    /**
     * Uses the same filters as getBeMergedInSameClassList but keeps non-static methods. It turns
     * them into private static methods so the later collection picks them up.
     */
    public static void changeLimitedInstanceMethodInSameClass(MClassNode classNode, boolean isSDK) throws Exception {
        List<MethodInfo> methodInfos = classNode.methodInfos;
        if (CommonUtils.getSize(methodInfos) == 0) {
            return;
        }

        List<MethodInfo> instanceList = new ArrayList<>();
        for (MethodInfo mi : methodInfos) {
            if (isSDK) {
                if (!mi.classNode.isSDK) {
                    continue;
                }
            } else {
                if (mi.classNode.isSDK) {
                    continue;
                }
            }

            if (!mi.canMer || !mi.canMerStatic) {
                continue;
            }

            if (!mi.unOverride) {
                continue;
            }

            if (!MethodChecker.isComponent(classNode) && mi.canMerOutside) {
                continue;
            }

            if (MethodInfo.isStatic(mi.methodNode)) {
                continue;
            }

            instanceList.add(mi);
        }

        if (instanceList.size() > 0) {
            changeInstance2PrivateStatic(instanceList);
        }
    }

    //类外合并：实例方法先转为静态，再与静态方法一起合并
    public void mergeOut(boolean isSDK) throws Exception {
        // Methods that pass the filters are sorted into a static list or an instance list.
        List<MethodInfo> outMethodInfos = Env.classTree.getMethodInfos(0);
        if (CommonUtils.isEmpty(outMethodInfos)) {
            return;
        }

        List<MethodInfo> instanceList = new ArrayList<>();
        List<MethodInfo> beMergedStaticList = new ArrayList<>();
        for (MethodInfo mi : outMethodInfos) {

            if (isSDK) {
                if (!mi.classNode.isSDK) {
                    continue;
                }
            } else {
                if (mi.classNode.isSDK) {
                    continue;
                }
            }

            if (!mi.canMer || !mi.canMerStatic) {
                continue;
            }

            if (!mi.canMerOutside) {
                continue;
            }

            if (!mi.unOverride) {
                continue;
            }

            if (MethodChecker.isComponent(mi.classNode)) {
                continue;
            }

            if (MethodInfo.isStatic(mi.methodNode)) {
                beMergedStaticList.add(mi);
            } else {
                instanceList.add(mi);
            }
        }

        // Instance methods are made private static first so they can join the static group.
        if (!CommonUtils.isEmpty(instanceList)) {
            changeInstance2PrivateStatic(instanceList);
            beMergedStaticList.addAll(instanceList);
        }

        if (CommonUtils.isEmpty(beMergedStaticList)) {
            return;
        }

        List<MethodInfo> allBeMergedMethods = new ArrayList<>(beMergedStaticList);

        MergeAdapterOptimize mao = new MergeAdapterOptimize(beMergedStaticList);
        mergerStaticOptimize(beMergedStaticList, mao);
        Log.i((isSDK ? "sdk" : "plugin") + "类外未成功合并数量：" + mao.getResidueSize());
        mao.destroy();

        changeAccess(allBeMergedMethods, ACC_PUBLIC);
    }

    public static void mergerStaticOptimize(List<MethodInfo> beMergedStaticList, MergeAdapterOptimize mao) throws Exception {
        mergerStaticOptimize(beMergedStaticList, mao, false);
    }

    /**
     * Totals added up by mergerStaticOptimize: methods consumed and new methods produced, kept
     * apart for cross-class and in-class merges. merge() resets them only before its plugin round.
     */
    static int outBeMergedMethodCount = 0;
    static int outNewMethodCount = 0;

    static int inBeMergedMethodCount = 0;
    static int inNewMethodCount = 0;

    /**
     * Takes groups from the adapter one at a time and merges each group of two or more into one
     * static method. In class, the target is the class of the group's first member, and any
     * argument-length difference is allowed. Across classes, the target is the adapter's new
     * class, and the difference must be 0. For example, an in-class group of 3 adds 3 to
     * inBeMergedMethodCount and 1 to inNewMethodCount.
     */
    public static void mergerStaticOptimize(List<MethodInfo> beMergedStaticList, MergeAdapterOptimize mao, boolean inside) throws Exception {
        List<String> oldMethodKeys = new ArrayList<>();

        mao.init(beMergedStaticList);

        while (mao.hasNext()) {

            if (inside) {
                mao.setMinMethodCount(2);
                mao.setMaxArgLengthDiff(Integer.MAX_VALUE);
            } else {
                mao.setMinMethodCount(2);
                mao.setMaxArgLengthDiff(0);
            }

            MergeAdapterOptimize.MergeOption mo = mao.next();


            // A group with fewer than two methods has nothing to merge.
            if (CommonUtils.getSize(mo.mBeMergedList) < 2) {
                continue;
            }

            // Keys are read before merging, while they still name the old methods. mao.fix needs
            // them to replace those entries with the new method.
            oldMethodKeys.clear();
            for (ClassMethodInfo cmi : mo.mBeMergedList) {
                oldMethodKeys.add(cmi.toString());
            }

            //类内合并到原类，类外合并到新类
            ClassMethodInfo newMethod;
            if (inside) {
                newMethod = MergeMethodTools.mergeStaticMethodV2(mo.mBeMergedList.get(0).mClassNode, mo.mBeMergedList);
            } else {
                newMethod = MergeMethodTools.mergeStaticMethodV2(mo.mNewClassNode, mo.mBeMergedList);
            }

            // On a null result nothing is counted and the adapter is not updated.
            if (newMethod != null) {
                Log.o(mo.mBeMergedList.size() + " -> " + newMethod);

                if (inside) {
                    inBeMergedMethodCount += mo.mBeMergedList.size();
                    inNewMethodCount++;
                } else {
                    outBeMergedMethodCount += mo.mBeMergedList.size();
                    outNewMethodCount++;
                }

                fixCheckcast(newMethod);
                mao.fix(oldMethodKeys, newMethod);
            }
        }
    }

}
