/*
 * A mutable int tally; add returns this so calls can chain, and only reset is synchronized.
 */
package sdk;

public class Counter {
    private int count;

    public Counter add(int n) {
        count += n;
        return this;
    }

    public int get() {
        return count;
    }

    public boolean isEven() {
        return count % 2 == 0;
    }

    public synchronized void reset() {
        count = 0;
    }

    @Override
    public String toString() {
        return "Counter(" + count + ")";
    }
}
