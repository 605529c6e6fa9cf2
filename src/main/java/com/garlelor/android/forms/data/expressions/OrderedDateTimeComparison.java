/*
 * Checks that both operands are date-times and reads their Dates. It aligns them by dropping any
 * date or time part that neither side has, then compares them with Date.compareTo. Subclasses only
 * map the comparison result to true or false through the abstract overload.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Date;

/**
 * Base class for ordered comparisons of two date-time operands.
 */
abstract class OrderedDateTimeComparison extends BooleanBinaryBase {

  /**
   * Both operands must be present and date-time before their own validation runs, because
   * getBooleanValue dereferences them without further checks.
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

  /**
   * Turns the result of comparing the left date-time to the right one, negative, zero or positive,
   * into the value of this comparison.
   */
  protected abstract boolean getBooleanValue(int comparisonResult);

  /**
   * Returns null, not false, when either value is null.
   */
  public Boolean getBooleanValue() {
    DateTimeValue leftDateTime = left.asDateTime();
    DateTimeValue rightDateTime = right.asDateTime();
    Date leftDate = leftDateTime.getDateTimeValue();
    Date rightDate = rightDateTime.getDateTimeValue();
    if (leftDate == null || rightDate == null) {
      return null;
    }
    // A part is stripped only when both sides lack it, as in UnorderedComparison.
    if (!leftDateTime.hasDatePart() && !rightDateTime.hasDatePart()) {
      leftDate = DateTimeExpression.removeDatePart(leftDate);
      rightDate = DateTimeExpression.removeDatePart(rightDate);
    }
    if (!leftDateTime.hasTimePart() && !rightDateTime.hasTimePart()) {
      leftDate = DateTimeExpression.removeTimePart(leftDate);
      rightDate = DateTimeExpression.removeTimePart(rightDate);
    }
    // compareTo is negative when left is earlier, zero when the two are equal and positive when
    // left is later, so an overload returning comparisonResult < 0 tests whether left comes first.
    return getBooleanValue(leftDate.compareTo(rightDate));
  }

} /* ends class OrderedDateTimeComparison */
