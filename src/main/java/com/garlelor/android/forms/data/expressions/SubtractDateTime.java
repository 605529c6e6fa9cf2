/*
 * Subtracts one date-time operand from another and yields the difference in seconds as a number.
 * The setters attach each operand to this node as its parent. validate checks that both operands
 * are non-null date-time expressions before validating them. getNumericValue reads both dates,
 * strips a date or time part that both sides lack, then subtracts. getNumericValue dereferences
 * both operands unchecked, so it relies on validate having passed.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Date;

/**
 * Implements the subtraction operator for pairs of date-time values.
 */
final class SubtractDateTime extends NumericExpression implements BinaryOperator {

  /** The first (left) operand. */
  private Expression left;

  /** The second (right) operand. */
  private Expression right;

  /**
   * Creates a new date-time subtraction expression.
   */
  public SubtractDateTime() {
    super();
  }

  public Expression getLeft() {
    return left;
  }

  /**
   * A null operand is stored without a parent link, which validate later rejects.
   */
  public void setLeft(Expression left) {
    this.left = left;
    if (left != null) {
      left.setParent(this);
    }
  }

  public Expression getRight() {
    return right;
  }

  public void setRight(Expression right) {
    this.right = right;
    if (right != null) {
      right.setParent(this);
    }
  }

  /**
   * The type checks come first so that an operand's own validate is only reached once its kind is
   * known to be date-time.
   */
  public void validate() {
    if (left == null || !left.isDateTime()) {
      throw new IllegalStateException("left operand must be non-null date-time");
    }
    if (right == null || !right.isDateTime()) {
      throw new IllegalStateException("right operand must be non-null date-time");
    }
    left.validate();
    right.validate();
  }

  public double getPrecendence() {
    return 8;
  }

  /**
   * Returns null when either side has no date. For example, dates 90500 ms apart give 90.5.
   */
  public Number getNumericValue() {
    Number result = null;
    DateTimeValue leftDateTime = left.asDateTime();
    DateTimeValue rightDateTime = right.asDateTime();
    Date leftDate = leftDateTime.getDateTimeValue();
    Date rightDate = rightDateTime.getDateTimeValue();
    if (leftDate != null && rightDate != null) {
      // Parts are stripped only when neither side has them, so a date-only value minus a full
      // timestamp still compares the full values.
      if (!leftDateTime.hasDatePart() && !rightDateTime.hasDatePart()) {
        leftDate = DateTimeExpression.removeDatePart(leftDate);
        rightDate = DateTimeExpression.removeDatePart(rightDate);
      }
      if (!leftDateTime.hasTimePart() && !rightDateTime.hasTimePart()) {
        leftDate = DateTimeExpression.removeTimePart(leftDate);
        rightDate = DateTimeExpression.removeTimePart(rightDate);
      }
      // This is left minus right, so it is negative when the left date is earlier.
      double dateDiff = (leftDate.getTime() - rightDate.getTime()) / 1000.0;
      result = new Number(dateDiff);
    }
    return result;
  }

  public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
    left.substituteNode(existingNode, replacementNode);
    right.substituteNode(existingNode, replacementNode);
  }

} /* ends class SubtractDateTime */
