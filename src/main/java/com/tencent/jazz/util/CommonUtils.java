package com.tencent.jazz.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;

/**
 * Sizes of collections, maps and arrays, where null counts as empty, and a file copy.
 */
public class CommonUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return getSize(collection) == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return getSize(map) == 0;
    }

    public static boolean isEmpty(Object[] array) {
        return getSize(array) == 0;
    }

    public static int getSize(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static int getSize(Map<?, ?> map) {
        return map == null ? 0 : map.size();
    }

    public static int getSize(Object[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Copies the file from to the file to, replacing it.
     */
    public static void inputStreamToOutputStream(String from, String to) throws IOException {
        Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }
}
