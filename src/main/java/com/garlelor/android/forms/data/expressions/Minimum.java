package com.garlelor.android.forms.data.expressions;

/**
 * Smallest numeric value among the arguments, skipping any argument with no value; if all have no
 * value the result is null.
 */
final class Minimum extends NumericFunction {


    public Minimum() { }


    @Override
    public Number getNumericValue() {
        Number min = null;
        for (int i = 0; i < argCount(); ++i) {
            Number value = argValue(i);
            // lessThan is strict, so for ties the first value is kept; example: 4, null, 2 gives
            // 2.
            if (value != null && (min == null || value.lessThan(min)))
                min = value;
        }
        return min;
    }

}
