/*
 * Parses the text value of its single argument as a double. validate requires exactly one
 * argument. getNumericValue returns null when that text is null and NaN when parsing throws.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Retrieves the numeric value of a string value.
 */
final class ToNumber extends NumericExpression implements Function {

  /** The function argument(s). */
  private ExpressionList args;

  /**
   * Creates a new ToNumber expression.
   */
  public ToNumber() {
    super();
  }

  public void setArgs(ExpressionList args, DataModelNode dataNode) {
    this.args = args;
  }

  public boolean hasArgs() {
    return args != null;
  }

  public boolean deferArgumentParsing() {
    return false;
  }

  public void validate() {
    if (args == null || args.itemCount() != 1) {
      throw new IllegalStateException("only accepts single argument");
    }
    args.validate();
  }

  public Number getNumericValue() {
    Number result = null;
    try {
      String value = args.getItem(0).getValue();
      if (value != null) {
        // Double.valueOf accepts forms such as "3.5" or "1e3", which gives 1000.0. Text such as
        // "abc" throws NumberFormatException and lands in the catch.
        double d = Double.valueOf(value).doubleValue();
        result = new Number(d);
      }
    }
    catch (Exception ex) {
      result = new Number(Double.NaN);
    }
    return result;
  }

  public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
    args.substituteNode(existingNode, replacementNode);
  }

} /* ends class ToNumber */
