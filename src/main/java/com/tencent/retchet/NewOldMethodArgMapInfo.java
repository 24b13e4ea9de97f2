package com.tencent.retchet;

import org.objectweb.asm.Type;

/**
 * For a type-2 record: where each old argument goes among the new method's non-flag parameters,
 * and the flag that selects the old method.
 */
public class NewOldMethodArgMapInfo {
    public IndexTypeMap[] mMap;
    public int mWhich;

    public static class IndexTypeMap {
        public Type mOldType;
        public int mNewIndex;

        public IndexTypeMap(Type oldType, int newIndex) {
            mOldType = oldType;
            mNewIndex = newIndex;
        }
    }
}
