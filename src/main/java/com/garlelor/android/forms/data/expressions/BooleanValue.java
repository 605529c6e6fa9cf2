/*
 * A value that can be read as a Boolean, which may be null.
 */
package com.garlelor.android.forms.data.expressions;

public interface BooleanValue extends Value
{
    // boolean value
    public Boolean getBooleanValue ();
}
