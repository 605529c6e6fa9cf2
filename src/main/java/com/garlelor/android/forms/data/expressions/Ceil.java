/*
 * Rounds its single numeric argument up to a whole number held as a long, e.g. 2.1 gives 3 and
 * -2.1 gives -2; a null argument gives null.
 */
package com.garlelor.android.forms.data.expressions;

final class Ceil extends NumericFunction
{
    @Override
    public void validate()
    {
        // Rejects a missing list, a wrong count or a non-numeric argument before the arguments are
        // validated.
        if (this.args == null || this.args.itemCount() != 1 || !this.args.getItem(0).isNumeric()) {
            throw new IllegalStateException("ceil() requires exactly one numeric argument");
        }
        this.args.validate();
    }

    @Override
    public Number getNumericValue()
    {
        Number arg = argValue(0);
        return arg == null ? null : new Number ((long)Math.ceil(arg.doubleValue()));
    }
}
