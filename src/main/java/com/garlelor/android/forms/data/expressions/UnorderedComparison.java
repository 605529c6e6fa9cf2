package com.garlelor.android.forms.data.expressions;

import java.util.Date;

/**
 * Base class for unordered comparisons.
 */
abstract class UnorderedComparison extends BooleanBinaryBase {

  /**
   * Creates a comparison expression.
   */
  protected UnorderedComparison() {
    super();
  }

  /**
   * Only null operands are rejected here. Operands of different kinds are allowed and fall back to
   * string comparison in operandsMatch.
   */
  public void validate() {
    if (left == null) {
      throw new IllegalStateException("left operand may not be null");
    }
    if (right == null) {
      throw new IllegalStateException("right operand may not be null");
    }
    left.validate();
    right.validate();
  }

  /**
   * Determine whether the two operands are equal.
   *
   * @return  True if the operands match, otherwise false.
   */
  protected boolean operandsMatch() {
    // Numeric comparison is used only when both sides are numeric, and date-time comparison only
    // when both are date-time. Mixed kinds compare as strings.
    boolean result = true;
    if (left.isNumeric() && right.isNumeric()) {
      Number leftNum = left.asNumeric().getNumericValue();
      Number rightNum = right.asNumeric().getNumericValue();
      // Two null numbers match, and a null never matches a non-null. NaN matches nothing, not even
      // NaN, because the doubles are compared with ==.
      if (leftNum == null) {
        // Case where left number is null
        if (rightNum != null) {
          result = false;
        }
      }
      else {
        // Case where left number is not null
        result = rightNum != null && leftNum.doubleValue() == rightNum.doubleValue();
      }
    }
    else if (left.isDateTime() && right.isDateTime()) {
      result = dateTimeOperandsMatch();
    }
    else {
      // Consider null string to match empty string.
      String leftStr = left.getValue();
      String rightStr = right.getValue();
      if (leftStr == null) {
        result = (rightStr == null || rightStr.length() == 0);
      }
      else if (rightStr == null) {
        result = leftStr.length() == 0;
      }
      else {
        result = leftStr.equals(rightStr);
      }
    }
    return result;
  }

  /**
   * Two null values match, and one null never matches a value. A part is stripped only when both
   * sides lack it, so two time-only values match when their times agree.
   */
  private boolean dateTimeOperandsMatch() {
    boolean result = true;
    DateTimeValue leftDateTime = left.asDateTime();
    DateTimeValue rightDateTime = right.asDateTime();
    Date leftDateTimeVal = leftDateTime.getDateTimeValue();
    Date rightDateTimeVal = rightDateTime.getDateTimeValue();
    if (leftDateTimeVal == null) {
      // Case where left value is null.
      result = (rightDateTimeVal == null);
    }
    else {
      // Case where left value is not null.
      result = false;
      if (rightDateTimeVal != null) {
        // Compare date and time values, based on which parts are present.
        if (!leftDateTime.hasDatePart() && !rightDateTime.hasDatePart()) {
          leftDateTimeVal = DateTimeExpression.removeDatePart(leftDateTimeVal);
          rightDateTimeVal = DateTimeExpression.removeDatePart(rightDateTimeVal);
        }
        if (!leftDateTime.hasTimePart() && !rightDateTime.hasTimePart()) {
          leftDateTimeVal = DateTimeExpression.removeTimePart(leftDateTimeVal);
          rightDateTimeVal = DateTimeExpression.removeTimePart(rightDateTimeVal);
        }
        if (rightDateTimeVal != null) {
          // compareTo works in milliseconds, so values 1 ms apart do not match.
          result = (leftDateTimeVal.compareTo(rightDateTimeVal) == 0);
        }
      }
    }
    return result;
  }

} /* ends class UnorderedComparison */
