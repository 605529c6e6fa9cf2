/*
 * Returns the upper-case form of its single argument's text value, or null when that text is null.
 * validate requires exactly one argument. hasValue reuses getValue, so it is true only for a
 * non-empty result.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Converts a string to upper case.
 */
final class Uppercase extends Expression implements Function {

  /** The function argument(s). */
  private ExpressionList args;

  /**
   * Creates a new Uppercase expression.
   */
  public Uppercase() {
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

  public String getValue() {
    String result = null;
    Expression expr = args.getItem(0);
    String value = expr.getValue();
    if (value != null) {
      // toUpperCase without a locale argument uses the default locale, so some letters may convert
      // differently depending on the device setting.
      result = value.toUpperCase();
    }
    return result;
  }

  public boolean hasValue() {
    String value = getValue();
    return value != null && value.length() > 0;
  }

  public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
    args.substituteNode(existingNode, replacementNode);
  }

} /* ends class Uppercase */
