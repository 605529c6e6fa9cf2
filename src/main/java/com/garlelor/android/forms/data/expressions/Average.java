package com.garlelor.android.forms.data.expressions;

/**
 * Averages its numeric arguments; a null argument adds nothing but still counts in the divisor, so
 * (4, null, 2) gives 6 divided by 3, which is 2.
 */
final class Average extends NumericFunction
{
    @Override
    public Number getNumericValue()
    {
        Number total = argValue(0);
        if (total == null)
            total = new Number(0L);
        for (int i=1; i<argCount(); i++)
        {
            Number curr = argValue(i);
            if (curr != null)
                total = Number.add(total, curr);
        }
        return Number.divide(total, new Number(argCount()));
    }
}
