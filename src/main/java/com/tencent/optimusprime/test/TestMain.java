/*
 * Test entry that copies an input jar to an output path and runs Main on the copy with
 * command-line options, leaving the input jar untouched. The helpers print an int array and sort
 * one in place.
 */
package com.tencent.optimusprime.test;

import com.tencent.jazz.util.CommonUtils;
import com.tencent.optimusprime.jazz.Main;

import org.junit.Test;
import org.objectweb.asm.Opcodes;

public class TestMain implements Opcodes {

    @Test
    public void testMain() throws Exception {
        final String JAR_INPUT = "D:\\merger_result\\obfuscated_org.jar";
        final String JAR_OUTPUT = "D:\\merger_result\\obfuscated_new.jar";
        CommonUtils.inputStreamToOutputStream(JAR_INPUT, JAR_OUTPUT);
        Main.main(new String[]{JAR_OUTPUT, "-v", "4",
                "-p",
                "E:/QQSecureUseOriginOP/qqpim/mapping.txt",
                "-a",
                "E:/QQSecureUseOriginOP/qqpim/mapping.txt",
                "-m",
                "E:/QQSecureUseOriginOP/qqpim/mapping-op.txt",});
    }

    public void print(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            System.out.print(arr[i] + " ");
        }
        System.out.println();
    }

    /**
     * Quicksort of arr[start..end], both ends inclusive, with arr[start] as pivot. For example,
     * [3,1,4,2]: the scan swaps 4 and 2 to give [3,1,2,4] and stops at index 3. Since 3 - 4 < 0,
     * the pivot swaps into index 2, giving [2,1,3,4], and then both sides are sorted recursively.
     */
    public static void sort(int[] arr, int start, int end) {
        if (start >= end)
            return;
        int cur = arr[start];
        int start1 = start + 1;
        int end1 = end;
        while (start1 < end1) {
            while (start1 < end1 && cur - arr[start1] >= 0)//从前开始找出比cur大的数
                start1++;
            while (start1 < end1 && cur - arr[end1] < 0)//从后找出比cur小的数
                end1--;
            if (start1 < end1) {
                change(arr, start1, end1);//找出两个数换位置
            }
        }
        if (cur - arr[start1] > 0)
            change(arr, start, start1);
        else
            change(arr, start, start1 - 1);
        sort(arr, start, start1 - 1);
        sort(arr, end1, end);
    }

    public static void change(int[] arr, int before, int after) {
        int temp = arr[before];
        arr[before] = arr[after];
        arr[after] = temp;
    }
}
