package com.tencent.jazz.util;

/**
 * The tool's output: o for detail, i for the summary, both on standard output; e on standard error.
 */
public class Log {

    public static void o(String msg) {
        System.out.println(msg);
    }

    public static void i(String msg) {
        System.out.println(msg);
    }

    public static void e(String msg) {
        System.err.println(msg);
    }
}
