/*
 * Checks that both operands of a numeric ordering are present and numeric, then gives subclasses
 * their values as Numbers, either of which may be null when unknown.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Base class for ordered comparisons of two numeric operands.
 */
abstract class OrderedComparison extends BooleanBinaryBase {

  /**
   * Both operands must be present and numeric before their own validation runs, because
   * leftValue and rightValue dereference them without further checks.
   */
  public void validate() {
    if (left == null || !left.isNumeric()) {
      throw new IllegalStateException("left operand must be non-null numeric");
    }
    if (right == null || !right.isNumeric()) {
      throw new IllegalStateException("right operand must be non-null numeric");
    }
    // Recursion comes only after both checks, so a bad operand is reported here first.
    left.validate();
    right.validate();
  }

  /**
   * Returns null when the operand has no value.
   */
  protected Number leftValue() {
    return left.asNumeric().getNumericValue();
  }

  protected Number rightValue() {
    return right.asNumeric().getNumericValue();
  }

} /* ends class OrderedComparison */
