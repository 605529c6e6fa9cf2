package com.garlelor.android.forms.data.expressions;

/**
 * getNumericValue may return null, meaning no value.
 */
public interface NumericValue extends Value
{
    // numeric value
    public Number getNumericValue ();
}
