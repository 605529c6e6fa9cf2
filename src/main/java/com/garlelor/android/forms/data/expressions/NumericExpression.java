/*
 * Marks every numeric expression as numeric and makes it its own NumericValue, so subclasses
 * supply only getNumericValue and get getValue and hasValue from it.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Base for numeric expressions. The string form is derived from the Number value.
 */
abstract class NumericExpression extends Expression implements NumericValue
{
    // Expression overrides

    @Override
    public boolean isNumeric ()
    {
        return true;
    }
    @Override
    public NumericValue asNumeric ()
    {
        return this;
    }

    // value forwarders
    @Override
    public String getValue ()
    {
        Number v = this.getNumericValue();
        // For example "42" or "2.5", or null when the value is unknown.
        return v == null ? null : v.toString();
    }
    @Override
    public boolean hasValue ()
    {
        // Only an unknown value, which is null, counts as having no value; zero and NaN still have
        // one.
        return this.getNumericValue() != null;
    }

}
