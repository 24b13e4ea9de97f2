/*
 * Static SDK helpers over int, long, double, String and int[]. Several share a descriptor, such as
 * add and max with (II)I, square and cube with (I)I, and upper and lower with (String)String.
 */
package sdk;

public class MathUtil {
    public static int add(int a, int b) {
        return a + b;
    }

    public static int square(int a) {
        return a * a;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int cube(int a) {
        return a * a * a;
    }

    public static long mul(long a, long b) {
        return a * b;
    }

    public static double half(double d) {
        return d / 2;
    }

    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static String upper(String s) {
        return s.toUpperCase();
    }

    public static String lower(String s) {
        return s.toLowerCase();
    }

    public static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Any input Integer.parseInt rejects gives -1, so parse("z") returns -1.
            return -1;
        }
    }

    public static int sum(int[] values) {
        int sum = 0;
        for (int v : values) {
            sum += v;
        }
        return sum;
    }
}
