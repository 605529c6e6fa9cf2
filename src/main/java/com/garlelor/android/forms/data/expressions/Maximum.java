package com.garlelor.android.forms.data.expressions;

/**
 * Largest numeric value among the arguments, skipping any argument with no value; if all have no
 * value the result is null.
 */
final class Maximum extends NumericFunction {


    public Maximum() { }


    @Override
    public Number getNumericValue() {
        Number max = null;
        for (int i = 0; i < argCount(); ++i) {
            Number value = argValue(i);
            // greaterThan is strict, so for ties the first value is kept; example: 3, null, 7
            // gives 7.
            if (value != null && (max == null || value.greaterThan(max)))
                max = value;
        }
        return max;
    }

}
