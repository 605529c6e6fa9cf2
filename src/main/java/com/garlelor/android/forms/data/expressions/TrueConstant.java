package com.garlelor.android.forms.data.expressions;

/**
 * A constant boolean expression that always evaluates to true.
 */
final class TrueConstant extends BooleanConstant {

  /**
   * Creates a new true expression.
   */
  public TrueConstant() {
    super();
  }

  /**
   * Always true and never null, whatever the context.
   */
  public Boolean getBooleanValue() {
    return true;
  }

} /* ends class TrueConstant */
