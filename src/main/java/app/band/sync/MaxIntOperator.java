/*
 * Returns the larger of two Integer arguments. For example, apply(3, 7) gives 7.
 */
package app.band.sync;

import java.util.function.BiFunction;

/**
 * 两个 Integer 取较大值。
 */
public final class MaxIntOperator implements BiFunction<Object, Object, Object> {
    public final int mode;

    public MaxIntOperator(int mode) {
        this.mode = mode;
    }

    @Override
    public Object apply(Object first, Object second) {
        // The casts unbox both values, so a null or a non-Integer argument throws.
        return Math.max((Integer) first, (Integer) second);
    }
}
