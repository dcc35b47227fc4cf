/*
 * General helpers of the fixed-asset module.
 */
package kd.fi.fa.business.utils;

public class FaUtils {

    /**
     * The initial capacity of a hash collection that holds n entries at the default load factor.
     */
    public static int getInitialCapacity43(int n) {
        return n * 4 / 3 + 1;
    }
}
