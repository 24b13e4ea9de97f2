/*
 * Keeps, per method key, the ClassMethodInfo that now stands for that method: getInstance(list)
 * seeds an entry for each listed method, get adds a missing entry lazily, and fix repoints an old
 * key at the merged method.
 */
package com.tencent.optimusprime.jazz;

import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.optimusprime.MethodInfo;
import com.tencent.retchet.util.ASMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where each method stands now: its own class and node, or after fix the method it was merged
 * into. One instance is shared.
 */
public class TypeConvertCacher {
    private static TypeConvertCacher sInstance;
    private final Map<String, ClassMethodInfo> mMap = new HashMap<>();

    public static TypeConvertCacher getInstance(List<MethodInfo> methodInfos) {
        // Replaces any earlier shared instance and with it every earlier fix; getInstance()
        // returns null until this has run once.
        sInstance = new TypeConvertCacher();
        for (MethodInfo mi : methodInfos) {
            sInstance.get(mi);
        }
        return sInstance;
    }

    public static TypeConvertCacher getInstance() {
        return sInstance;
    }

    public ClassMethodInfo get(MethodInfo mi) {
        String key = ASMUtils.toString(mi.classNode, mi.methodNode);
        // An entry already there, including one set by fix, is kept, so get after fix returns the
        // merged method rather than the method's own node.
        if (!mMap.containsKey(key)) {
            mMap.put(key, new ClassMethodInfo(mi.classNode, mi.methodNode));
        }
        return mMap.get(key);
    }

    public void fix(String oldKey, ClassMethodInfo newMethod) {
        mMap.put(oldKey, newMethod);
    }

    public void destroy() {
        mMap.clear();
    }
}
