/*
 * Prints results from the sdk classes and from its own helpers, in pairs of identical descriptors,
 * giving fixed output that merging must keep.
 */
package app;

import sdk.Counter;
import sdk.MathUtil;

public class App {
    static String tag(String s) {
        return "[" + s + "]";
    }

    static String quote(String s) {
        return "'" + s + "'";
    }

    static int thrice(int x) {
        return x * 3;
    }

    static int twice(int x) {
        return x * 2;
    }

    public static void main(String[] args) {
        // Prints 5 16 15 1.5 9 27.
        System.out.println(MathUtil.add(2, 3) + " " + MathUtil.square(4) + " " + MathUtil.mul(3L, 5L) + " " + MathUtil.half(3.0)
                + " " + MathUtil.max(4, 9) + " " + MathUtil.cube(3));
        // Prints ababab Xy 12 -1, where "z" fails to parse.
        System.out.println(MathUtil.repeat("ab", 3) + " " + MathUtil.upper("x") + MathUtil.lower("Y") + " " + MathUtil.parse("12") + " " + MathUtil.parse("z"));
        System.out.println(MathUtil.sum(new int[]{1, 2, 3}));
        Counter c = new Counter().add(3).add(4);
        System.out.println(c.get() + " " + c.isEven() + " " + c);
        c.reset();
        // Prints [a]'b'4215Counter(0).
        System.out.println(tag("a") + quote("b") + twice(21) + thrice(5) + c);
        Runnable r = () -> System.out.println("lambda");
        r.run();
    }
}
