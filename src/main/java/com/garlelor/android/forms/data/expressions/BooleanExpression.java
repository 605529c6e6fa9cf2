/*
 * Base of boolean-valued expressions: it reports itself as boolean and derives its string value
 * and presence from getBooleanValue, giving "true" or "false", with null meaning no value.
 */
package com.garlelor.android.forms.data.expressions;

public abstract class BooleanExpression extends Expression implements BooleanValue
{
    // constants
    public static final String TRUE = "true";
    public static final String FALSE = "false";


    // Expression overrides

    public boolean isBoolean ()
    {
        return true;
    }
    public BooleanValue asBoolean ()
    {
        return this;
    }

    // value forwarders
    public String getValue ()
    {
        Boolean v = this.getBooleanValue();
        return v == null ? null : (v ? TRUE : FALSE);
    }
    public boolean hasValue ()
    {
        return this.getBooleanValue() != null;
    }

}
