/*
 * A pair of two values, held in public fields.
 */
package kd.fi.fa.common.util;

public class Tuple<A, B> {

    public A item1;

    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
