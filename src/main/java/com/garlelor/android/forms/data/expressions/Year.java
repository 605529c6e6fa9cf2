package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Returns the year portion of a date-time value.
 */
final class Year extends DateTimeElementFunction {

  /**
   * Creates a new Year expression.
   */
  public Year() {
    super();
  }

  /**
   * Returns the full year number from the Calendar, not an offset such as Date.getYear gives.
   */
  protected int getNumericValue(Calendar c) {
    return c.get(Calendar.YEAR);
  }

} /* ends class Year */
