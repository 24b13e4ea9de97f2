/*
 * Picks groups of methods to merge and a host class for each merge. The constructor filters the
 * input, builds the conversion cacher and a pool of host classes that pass
 * MethodChecker.checkClassNodeCanBeNew. init groups the methods by cast return type and sorts each
 * group. Each next() call takes one group, chooses one run of mutually startWiths-compatible
 * methods whose merged length fits MAX_CODE_LENGTH, and returns it as a MergeOption. Methods that
 * cannot be merged there move to a residue map, which hasNextResidue/nextResidue drain afterwards.
 * fix records each produced method in Env.sMergedSet, so later picks skip it.
 */
package com.tencent.optimusprime.jazz;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.util.ASMTools;
import com.tencent.jazz.util.CommonUtils;
import com.tencent.jazz.util.Log;
import com.tencent.optimusprime.MClassNode;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.retchet.util.ASMUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * 输入：{Type: List<MethodInfo>}
 * （1）判断前后方法是否满足要求
 * （2）利用贪心算法选择合并后的<MethodInfo>集合
 */
public class MergeAdapterOptimize implements Opcodes {
    /**
     * Converts MethodInfo to ClassMethodInfo for every length computation and for each MergeOption
     * entry.
     */
    private TypeConvertCacher mTCC;
    /**
     * Host-class pool used as a rotation queue by chooseNewClassNode: a class handed out moves to
     * the tail.
     */
    private LinkedList<ClassNode> mNoClinitNodes;
    /**
     * Same pool keyed by internal class name, so chooseNewClassNode can test membership by name.
     */
    private Map<String, ClassNode> mNoClinitNodesMap;
    /**
     * Static cache state shared by all instances: whether the fallback pool is built, which side
     * (SDK or not) it was built for, and the pool itself.
     */
    private static boolean init = false;
    private static boolean gIsSDK;
    private static Map<String, ClassNode> gNoClinitNodes;

    /**
     * 构造方法，初始化TypeConvertCacher
     */
    public MergeAdapterOptimize(List<MethodInfo> methodInfos) throws Exception {
        // Filtering first keeps the cacher and the host pool from seeing annotated, init or
        // abstract methods.
        grep(methodInfos);
        mTCC = TypeConvertCacher.getInstance(methodInfos);
        initNoInitNodes(methodInfos);
    }

    /**
     * Removes in place, from the caller's list, every method that MethodChecker flags as
     * annotated, init or abstract.
     */
    protected void grep(List<MethodInfo> methodInfos) {
        Iterator<MethodInfo> iter = methodInfos.iterator();
        while (iter.hasNext()) {
            MethodInfo mi = iter.next();
            if (MethodChecker.hasAnnotation(mi.methodNode)
                    || MethodChecker.isInit(mi)
                    || MethodChecker.isAbstract(mi)) {
                iter.remove();
            }
        }
    }

    protected void initNoInitNodes(List<MethodInfo> methodInfos) {
        if (CommonUtils.isEmpty(methodInfos)) {
            return;
        }
        //同一个returnClass的所有Node必然属于同一个classloader
        mNoClinitNodes = new LinkedList<>();
        mNoClinitNodesMap = new HashMap<>();
        for (MethodInfo mi : methodInfos) {
            ClassNode cn = mi.classNode;
            if (MethodChecker.checkClassNodeCanBeNew(cn)) {
                mNoClinitNodes.add(cn);
                mNoClinitNodesMap.put(cn.name, cn);
            }
        }
        // The side is read from the first method only; the empty check above guarantees that
        // element exists.
        boolean isSDK = methodInfos.get(0).classNode.isSDK;
        // With no usable class among the inputs, fall back to a static map shared by all
        // instances. It is built from Env.classTree for the side (SDK or not) of the call that
        // gets here, and built again when a call of the other side gets here.
        if (mNoClinitNodes.isEmpty()) {
            if (!init || gIsSDK != isSDK) {
                init = true;
                gIsSDK = isSDK;
                gNoClinitNodes = new HashMap<>();
                List<MClassNode> cnList = Env.classTree.getClasses();
                for (MClassNode cn : cnList) {
                    // Keeps only classes on the same side as the input: isSDK == cn.isSDK.
                    if ((isSDK && cn.isSDK) || (!isSDK && !cn.isSDK)) {
                        if (MethodChecker.checkClassNodeCanBeNew(cn)) {
                            gNoClinitNodes.put(cn.name, cn);
                        }
                    }
                }
            }
            // Only the instance's list and map receive the entries; the static map itself stays
            // untouched.
            mNoClinitNodes.addAll(gNoClinitNodes.values());
            mNoClinitNodesMap.putAll(gNoClinitNodes);
        }
    }

    /**
     * Result of next()/nextResidue(): the methods to merge and the class chosen to host the merged
     * method. When nothing is chosen, the list stays empty and mNewClassNode stays null.
     */
    public static class MergeOption {
        public List<ClassMethodInfo> mBeMergedList;
        public ClassNode mNewClassNode;

        public MergeOption() {
            mBeMergedList = new ArrayList<>();
        }
    }


    /**
     * 对于同一return分支里面的所有方法，一次性进行预处理，主要是进行排序
     */
    private Map<Type, List<MethodInfo>> mRetTypeListMap;

    /**
     * Must run before hasNext/next, which read mRetTypeListMap. It filters again, then groups by
     * ASMUtils.castType of the return type, so every group holds methods sharing one cast return
     * type.
     */
    public void init(List<MethodInfo> methodInfos) {
        grep(methodInfos);
        mRetTypeListMap = new HashMap<>();
        for (MethodInfo mi : methodInfos) {
            Type retType = ASMUtils.castType(Type.getReturnType(mi.methodNode.desc));
            if (!mRetTypeListMap.containsKey(retType)) {
                mRetTypeListMap.put(retType, new ArrayList<MethodInfo>());
            }
            mRetTypeListMap.get(retType).add(mi);
        }
        for (Type retType : mRetTypeListMap.keySet()) {
            List<MethodInfo> list = mRetTypeListMap.get(retType);
            MethodInfo[] array = list.toArray(new MethodInfo[list.size()]);

            // Sorting gives the order the startWiths scan in next() relies on. An empty group
            // gives end = -1, which sort returns on at once.
            sort(array, 0, array.length - 1);

            list.clear();
            list.addAll(Arrays.asList(array));
        }
    }

    /**
     * True only if some group still holds two or more methods, the least a merge needs.
     */
    public boolean hasNext() {
        if (!CommonUtils.isEmpty(mRetTypeListMap)) {
            for (List<MethodInfo> list : mRetTypeListMap.values()) {
                if (!CommonUtils.isEmpty(list) && list.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A parent and the sorted methods after it that ASMTools.startWiths accepts for that parent;
     * size() counts the parent too.
     */
    public static class StartWithNodes {
        public MethodInfo parent;
        public LinkedList<MethodInfo> children = new LinkedList<>();

        public StartWithNodes(MethodInfo parent) {
            this.parent = parent;
        }

        public int size() {
            return 1 + children.size();
        }
    }

    /**
     * Fewest methods next() must choose for one group to count as a merge; smaller choices go to
     * the residue lists.
     */
    public int mMinMethodCount = 2;

    public void setMinMethodCount(int minMethodCount) {
        mMinMethodCount = minMethodCount;
    }

    public MergeOption next() throws Exception {
        MergeOption mo = new MergeOption();
        if (!hasNext()) {
            return mo;
        }
        if (mNoClinitNodes.isEmpty()) {
            Log.e("[error]: 不存在不含<clinit>的结点，处理方案未定，目前先不作合并处理");
            return mo;
        }
        // curList is the live group inside mRetTypeListMap, so removals from it carry over to the
        // next call.
        List<MethodInfo> curList = getOneList();
        List<MethodInfo> mergedList = null;
        // The array snapshot keeps indices stable while curList shrinks; curList.contains tells
        // whether an entry is still available.
        MethodInfo[] miArr = curList.toArray(new MethodInfo[curList.size()]);
        LinkedList<StartWithNodes> allNodeList = new LinkedList<>();
        StartWithNodes parentNodes;
        // curList is sorted, so the methods ASMTools.startWiths accepts for a parent are the ones
        // directly after it; the inner scan stops at the first one that fails. Methods that have
        // left curList for the residue lists are skipped.
        for (int i = 0; i < miArr.length - 1; i++) {
            MethodInfo parent = miArr[i];
            if (!curList.contains(parent)) {
                continue;
            }
            parentNodes = new StartWithNodes(parent);
            allNodeList.add(parentNodes);
            for (int j = i + 1; j < miArr.length; j++) {
                MethodInfo child = miArr[j];
                if (!ASMTools.startWiths(parent.methodNode, child.methodNode)) {
                    break;
                }
                if (!curList.contains(child)) {
                    continue;
                }
                parentNodes.children.addLast(child);
            }
            // The first parent whose choice reaches mMinMethodCount ends the scan. A smaller
            // non-empty choice leaves curList for the residue lists.
            mergedList = choose(parentNodes);
            if (mergedList.size() >= mMinMethodCount) {
                break;
            }
            if (mergedList.size() > 0) {
                curList.removeAll(mergedList);
                addToResidueList(mergedList);
                // Clearing after addToResidueList is safe because addAll copied the elements. If
                // the scan then ends without a break at the count check, mergedList is empty and
                // next() returns an empty option.
                mergedList.clear();
            }
            // Reaching here, mergedList is empty, so this break also ends with an empty option.
            if (CommonUtils.isEmpty(Type.getArgumentTypes(parent.methodNode.desc))) {
                break;
            }
            //如果parent与最后一个方法比较结果相等，则跳出
            if (i + 1 < miArr.length - 1) {
                if (ASMTools.compare(parent.methodNode, miArr[miArr.length - 1].methodNode) == 0) {
                    break;
                }
            }
        }
        if (CommonUtils.isEmpty(mergedList)) {
            return mo;
        }

        // Each chosen method leaves curList. Those already recorded in Env.sMergedSet, or failing
        // checkClassVersion, are dropped from mergedList too, keeping it in step with
        // mBeMergedList.
        for (Iterator<MethodInfo> iter = mergedList.iterator(); iter.hasNext(); ) {
            MethodInfo mi = iter.next();
            curList.remove(mi);
            ClassMethodInfo cmi = mTCC.get(mi);
            if (!Env.sMergedSet.contains(cmi.toString()) && MethodChecker.checkClassVersion(cmi)) {
                mo.mBeMergedList.add(cmi);
            } else {
                iter.remove();
            }
        }

        if (CommonUtils.isEmpty(mergedList)) {
            return mo;
        }
        // After filtering, too few methods remain. They go to the residue map, yet they are still
        // returned in mBeMergedList with the first one's class as host.
        if (mergedList.size() < mMinMethodCount) {
            addToResidueList(mergedList);
            mo.mNewClassNode = mergedList.get(0).classNode;
            return mo;
        }
        chooseNewClassNode(mo);
        return mo;
    }

    /**
     * miList must be non-empty and belong to one return group, since only its first element sets
     * the key.
     */
    private void addToResidueList(List<MethodInfo> miList) {
        // Keyed by ASMUtils.castType of the return type, as init and getOneList group.
        Type retType = ASMUtils.castType(Type.getReturnType(miList.get(0).methodNode.desc));
        if (!mResidueListMap.containsKey(retType)) {
            mResidueListMap.put(retType, new ArrayList<MethodInfo>());
        }
        mResidueListMap.get(retType).addAll(miList);
    }

    /**
     * Upper bound on the merged length that choose passes to the greedy pass (60 * 1000 = 60000).
     */
    public static int MAX_CODE_LENGTH = 60 * 1000;
    /**
     * Largest allowed gap between the argument sizes of the parent and a child; also passed to
     * ASMTools.computeAfterMergeLengthNew.
     */
    public int maxArgLengthDiff = 1;

    public void setMaxArgLengthDiff(int diff) {
        maxArgLengthDiff = diff;
    }

    /**
     * Children are taken in order until one's argument size falls more than maxArgLengthDiff below
     * the parent's. With parent size 3 and diff 1, a child of size 2 passes, but one of size 1
     * gives 3 - 1 = 2 > 1 and stops the loop, dropping it and all later children.
     */
    protected List<MethodInfo> choose(StartWithNodes swn) throws Exception {
        List<MethodInfo> res = new ArrayList<>();
        res.add(swn.parent);
        int parentSize = CommonUtils.getSize(Type.getArgumentTypes(swn.parent.methodNode.desc));
        for (MethodInfo mi : swn.children) {
            if (parentSize - CommonUtils.getSize(Type.getArgumentTypes(mi.methodNode.desc)) > maxArgLengthDiff) {
                break;
            }
            res.add(mi);
        }

        return choose(res, MAX_CODE_LENGTH);
    }

    /**
     * 从给定的列表 choose中选择合并后的list， 默认状态下合并后不能超过60k
     */
    protected List<MethodInfo> choose(List<MethodInfo> chooseList, int len) throws Exception {
        // sortByCodeLength puts the longest method first, so arr runs from longest to shortest.
        MethodInfoLength[] arr = toMethodInfoLength(chooseList);

        sortByCodeLength(arr, 0, arr.length - 1);
        LinkedList<MethodInfoLength> lenList = new LinkedList<>(Arrays.asList(arr));
        LinkedList<MethodInfo> res = choose(len, lenList);

        // Each retry leaves out one more of the longest methods.
        int size = arr.length;
        // Example with 4 methods: if the first pass gets one method, the retry uses the 3
        // shortest, then the 2 shortest; retries stop once two are chosen or size reaches 2.
        while (res.size() < 2 && size > 2) {
            size--;
            lenList = new LinkedList<>(Arrays.asList(arr).subList(arr.length - size, arr.length));
            res = choose(len, lenList);
        }

        return res;
    }

    /**
     * Cap on how many methods one greedy pass may choose; unlimited by default.
     */
    private int mMaxMethodSize = Integer.MAX_VALUE;

    public void setMaxMethodSize(int maxMethodSize) {
        mMaxMethodSize = maxMethodSize;
    }

    /**
     * Greedy fill. Methods are taken from the head (longest first) until the merged length
     * computed by ASMTools.computeAfterMergeLengthNew would exceed len. That method is discarded,
     * and shortest methods are then taken from the tail until one would overflow, which ends the
     * pass. The result keeps the order of addition.
     */
    private LinkedList<MethodInfo> choose(int len, LinkedList<MethodInfoLength> lenList) throws Exception {
        LinkedList<MethodInfo> res = new LinkedList<>();
        boolean isLeftFull = false;
        while (!lenList.isEmpty() && res.size() < mMaxMethodSize) {
            if (!isLeftFull) {
                MethodInfoLength first = lenList.removeFirst();
                res.addLast(first.mMethodInfo);
                if (ASMTools.computeAfterMergeLengthNew(toClassMethodInfo(res), maxArgLengthDiff) > len) {
                    res.removeLast();
                    isLeftFull = true;
                }
            } else {
                MethodInfoLength last = lenList.removeLast();
                res.addLast(last.mMethodInfo);
                if (ASMTools.computeAfterMergeLengthNew(toClassMethodInfo(res), maxArgLengthDiff) > len) {
                    res.removeLast();
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Sorts the list in place through the array quicksort below.
     */
    protected static void sort(List<MethodInfo> list) {
        MethodInfo[] arr = list.toArray(new MethodInfo[list.size()]);

        sort(arr, 0, arr.length - 1);

        list.clear();
        list.addAll(Arrays.asList(arr));
    }

    protected List<ClassMethodInfo> toClassMethodInfo(List<MethodInfo> list) throws Exception {
        List<ClassMethodInfo> res = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            MethodInfo mi = list.get(i);
            res.add(mTCC.get(mi));
        }
        return res;
    }

    /**
     * Pairs each method with the code length ASMTools.getLength reports for its converted form.
     */
    protected MethodInfoLength[] toMethodInfoLength(List<MethodInfo> list) throws Exception {
        MethodInfoLength[] arr = new MethodInfoLength[list.size()];
        for (int i = 0; i < list.size(); i++) {
            MethodInfo mi = list.get(i);
            arr[i] = new MethodInfoLength(mi, ASMTools.getLength(mTCC.get(mi)));
        }
        return arr;
    }

    protected void sortByCodeLength(List<MethodInfo> list) throws Exception {
        MethodInfoLength[] arr = toMethodInfoLength(list);
        sortByCodeLength(arr, 0, arr.length - 1);
        list.clear();
        for (MethodInfoLength mil : arr) {
            list.add(mil.mMethodInfo);
        }
    }

    protected static class MethodInfoLength {
        public MethodInfo mMethodInfo;
        int mLength;

        public MethodInfoLength(MethodInfo methodInfo, int length) {
            mMethodInfo = methodInfo;
            mLength = length;
        }
    }

    /**
     * Recursive quicksort with arr[start] as pivot. Elements longer than the pivot are swapped
     * toward the left, so the array ends up in descending length order. The pivot is then swapped
     * to left or left - 1, depending on how it compares with arr[left].
     */
    protected static void sortByCodeLength(MethodInfoLength[] arr, int start, int end) {
        if (start >= end) {
            return;
        }
        MethodInfoLength cur = arr[start];
        int left = start + 1;
        int right = end;
        while (left < right) {
            while (left < right && cur.mLength - arr[left].mLength < 0) {
                left++;
            }
            while (left < right && cur.mLength - arr[right].mLength > 0) {
                right--;
            }
            if (left < right) {
                ASMTools.change(arr, left, right);
                left++;
                right--;
            }
        }
        if (cur.mLength - arr[left].mLength < 0) {
            ASMTools.change(arr, start, left);
        } else {
            ASMTools.change(arr, start, left - 1);
        }
        sortByCodeLength(arr, start, left - 1);
        sortByCodeLength(arr, right, end);
    }


    /**
     * Same quicksort scheme, ordered by ASMTools.compare: elements that compare above the pivot
     * move before it.
     */
    protected static void sort(MethodInfo[] arr, int start, int end) {
        if (start >= end) {
            return;
        }
        MethodInfo cur = arr[start];
        int left = start + 1;
        int right = end;
        while (left < right) {
            while (left < right && ASMTools.compare(cur.methodNode, arr[left].methodNode) < 0) {
                left++;
            }
            while (left < right && ASMTools.compare(cur.methodNode, arr[right].methodNode) > 0) {
                right--;
            }
            if (left < right) {
                ASMTools.change(arr, left, right);
                left++;
                right--;
            }
        }
        if (ASMTools.compare(cur.methodNode, arr[left].methodNode) < 0) {
            ASMTools.change(arr, start, left);
        } else {
            ASMTools.change(arr, start, left - 1);
        }
        sort(arr, start, left - 1);
        sort(arr, right, end);
    }

    //<返回值类型，List<MethodInfo>>
    private Map<Type, List<MethodInfo>> mResidueListMap = new HashMap<>();

    /**
     * Total number of methods currently waiting in the residue lists.
     */
    public int getResidueSize() {
        int size = 0;
        if (!CommonUtils.isEmpty(mResidueListMap)) {
            for (List<MethodInfo> list : mResidueListMap.values()) {
                if (!CommonUtils.isEmpty(list)) {
                    size += list.size();
                }
            }
        }
        return size;
    }

    public boolean hasNextResidue() {
        if (!CommonUtils.isEmpty(mResidueListMap)) {
            for (List<MethodInfo> list : mResidueListMap.values()) {
                if (!CommonUtils.isEmpty(list) && list.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns null, not an empty option, when no residue group has two methods. Every chosen
     * method leaves the residue list, even when the sMergedSet or class-version check keeps it out
     * of mBeMergedList.
     */
    public MergeOption nextResidue() throws Exception {
        if (!hasNextResidue()) {
            return null;
        }
        MergeOption mo = new MergeOption();
        List<MethodInfo> oneResidueList = getOneResidueList();
        List<MethodInfo> mergedList = choose(oneResidueList, MAX_CODE_LENGTH);
        for (Iterator<MethodInfo> iter = mergedList.iterator(); iter.hasNext(); ) {
            MethodInfo mi = iter.next();
            oneResidueList.remove(mi);
            ClassMethodInfo cmi = mTCC.get(mi);
            if (!Env.sMergedSet.contains(cmi.toString()) && MethodChecker.checkClassVersion(cmi)) {
                mo.mBeMergedList.add(cmi);
            }
        }
        chooseNewClassNode(mo);
        return mo;
    }

    /**
     * Walks the groups in map order and removes each one it passes: a single-method group moves to
     * the residue map, an empty one is dropped. The first group with two or more methods is
     * returned and stays in the map.
     */
    protected List<MethodInfo> getOneList() {
        List<MethodInfo> resList = null;
        for (Iterator<Map.Entry<Type, List<MethodInfo>>> iter = mRetTypeListMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<Type, List<MethodInfo>> entry = iter.next();
            resList = entry.getValue();
            if (!CommonUtils.isEmpty(resList) && resList.size() > 1) {
                break;
            } else if (resList.size() == 1) {
                addToResidueList(resList);
            }
            iter.remove();
        }
        return resList;
    }

    /**
     * Like getOneList, but passed-over residue groups with fewer than two methods are logged
     * through Log.o and dropped, not kept.
     */
    protected List<MethodInfo> getOneResidueList() {
        List<MethodInfo> resList = null;
        for (Iterator<Map.Entry<Type, List<MethodInfo>>> iter = mResidueListMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<Type, List<MethodInfo>> entry = iter.next();
            resList = entry.getValue();
            if (!CommonUtils.isEmpty(resList) && resList.size() > 1) {
                break;
            } else {
                for (MethodInfo mi : resList) {
                    Log.o(ASMUtils.toString(mi.classNode, mi.methodNode));
                }
            }
            iter.remove();
        }
        return resList;
    }

    /**
     * 优先选用待合并方法中不含<clinit>的类作为mNewClassNode，否则轮换选取
     */
    protected void chooseNewClassNode(MergeOption mo) {
        // Prefers the class of the first merged method that is in the pool and moves it to the
        // pool's tail. Otherwise the pool's head is taken and moved to the tail. Example: pool [A,
        // B, C] with no match gives host A and leaves [B, C, A].
        boolean found = false;
        for (ClassMethodInfo cmi : mo.mBeMergedList) {
            if (mNoClinitNodesMap.containsKey(cmi.mClassNode.name)) {
                found = true;
                mo.mNewClassNode = cmi.mClassNode;
                mNoClinitNodes.remove(cmi.mClassNode);
                mNoClinitNodes.addLast(cmi.mClassNode);
                break;
            }
        }
        if (!found) {
            mo.mNewClassNode = mNoClinitNodes.removeFirst();
            mNoClinitNodes.addLast(mo.mNewClassNode);
        }
    }

    public ClassMethodInfo get(MethodInfo mi) throws Exception {
        return mTCC.get(mi);
    }

    /**
     * Updates the cacher for each replaced method. It then adds the new method's toString to
     * Env.sMergedSet, the set next and nextResidue check to skip methods already produced.
     */
    public void fix(List<String> oldMethods, ClassMethodInfo newMethod) throws Exception {
        TypeConvertCacher tcc = TypeConvertCacher.getInstance();
        for (String oldMethod : oldMethods) {
            tcc.fix(oldMethod, newMethod);
        }
        Env.sMergedSet.add(newMethod.toString());
    }

    /**
     * Calls destroy on the cacher that TypeConvertCacher.getInstance() returns, the same accessor
     * fix uses.
     */
    public void destroy() throws Exception {
        TypeConvertCacher.getInstance().destroy();
    }
}
