/*
 * Declares the precedence that orders operators in an expression tree.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * An operator in an expression tree. A higher precedence binds tighter.
 */
interface Operator
{
    public double getPrecendence ();
}
