/*
 * Shared base for the element functions. It stores and checks a single date-time argument, turns
 * that argument's Date into a Calendar, and asks the subclass for one field, which it wraps as an
 * integer Number.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for functions that return one element, such as the year, of a single date-time argument.
 */
abstract class DateTimeElementFunction extends NumericExpression implements Function {

  /** The function argument(s). */
  private ExpressionList args;

  public void setArgs(ExpressionList args, DataModelNode dataNode) {
    this.args = args;
  }

  public boolean hasArgs() {
    return args != null;
  }

  public boolean deferArgumentParsing() {
    // The argument is parsed once, into a fixed list.
    return false;
  }

  /**
   * Exactly one date-time argument is accepted. The type is checked before the list is validated,
   * so getNumericValue can call asDateTime.
   */
  public void validate() {
    // The count is checked before getItem runs, so zero arguments throw IllegalStateException
    // rather than an index error.
    if (args == null || args.itemCount() != 1 || !args.getItem(0).isDateTime()) {
      throw new IllegalStateException("function requires a single date-time argument");
    }
    args.validate();
  }

  /**
   * Returns the element of the date-time held by the Calendar.
   */
  protected abstract int getNumericValue(Calendar calendar);

  /**
   * Returns null when the argument has no value. The element is read in the default time zone.
   */
  public Number getNumericValue() {
    Number result = null;
    Date value = args.getItem(0).asDateTime().getDateTimeValue();
    if (value != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(value);
      // The int is widened to long, so the result is an integer Number: a minute of 45 gives the
      // integer 45.
      result = new Number((long) getNumericValue(cal));
    }
    return result;
  }

  public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
    // Any node this function refers to sits in its argument, so substitution is passed to the
    // list.
    args.substituteNode(existingNode, replacementNode);
  }

} /* ends class DateTimeElementFunction */
