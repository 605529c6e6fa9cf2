/*
 * Evaluates a conditional: the if operand selects either the then or the else operand, and every
 * value accessor forwards to the selected one through effectiveExpr. Type queries such as
 * isBoolean answer true only when both branches have that type, because which branch applies is
 * known only at evaluation. validate must succeed before evaluation, since effectiveExpr reads
 * ifExpr with no null check.
 */
package com.garlelor.android.forms.data.expressions;

final class IfThenElse extends Expression{

    
    private Expression ifExpr;
    private Expression thenExpr;
    private Expression elseExpr;


    IfThenElse(Expression if_, Expression then, Expression else_) {
        this.ifExpr = if_;
        this.thenExpr = then;
        this.elseExpr = else_;
    }


    @Override
    public String getValue() {
        return effectiveExpr().getValue();
    }
    
    
    @Override
    public boolean hasValue() {
        return effectiveExpr().hasValue();
    }


    @Override
    public boolean isBoolean() {
        // Both branches must agree: a numeric then branch with a boolean else branch gives false
        // here, even when the condition would pick the else branch.
        return thenExpr.isBoolean () && elseExpr.isBoolean ();
    }


    @Override
    public BooleanValue asBoolean() {
        return effectiveExpr().asBoolean(); 
    }


    @Override
    public boolean isDateTime() {
        return thenExpr.isDateTime() && elseExpr.isDateTime();
    }


    @Override
    public DateTimeValue asDateTime() {
        return effectiveExpr().asDateTime();
    }


    @Override
    public boolean isNumeric() {
        return thenExpr.isNumeric() && elseExpr.isNumeric();
    }


    @Override
    public NumericValue asNumeric() {
        return effectiveExpr().asNumeric();
    }


    @Override
    public void validate() {
        // The if operand's type is checked before its own validate call, so a non-boolean
        // condition is reported before any error nested inside it.
        if (ifExpr == null || !ifExpr.isBoolean())
            throw new IllegalStateException("if expression must be non-null boolean");
        ifExpr.validate();
        if (thenExpr == null)
            throw new IllegalStateException("then expression cannot be null");
        thenExpr.validate();
        if (elseExpr == null)
            throw new IllegalStateException("else expression cannot be null");
        elseExpr.validate();
    }


    /**
     * Returns the effective expression for this if-then-else expression.
     * 
     * @return the operand corresponding to the Boolean value of the if operand
     */
    private Expression effectiveExpr() {
        // An if operand with no value counts as false, so an unanswered condition selects elseExpr
        // rather than giving no result.
        return ifExpr.hasValue() && ifExpr.asBoolean().getBooleanValue() ? thenExpr : elseExpr;
    }


    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        ifExpr.substituteNode(existingNode, replacementNode);
        thenExpr.substituteNode(existingNode, replacementNode);
        elseExpr.substituteNode(existingNode, replacementNode);
    }


}
