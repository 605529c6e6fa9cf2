package com.garlelor.android.forms.data.expressions;

/**
 * Base interface for operators that have only a single operand.
 */
interface UnaryOperator extends Operator {

  Expression getOperand();

  void setOperand(Expression expr);

}
