package com.garlelor.android.forms.data.expressions;

/**
 * Returns a numeric value that is the sum of the elements in a list.
 */
final class Sum extends NumericExpression implements Function {

  /** The function argument(s). */
  private ExpressionList args;

  /**
   * Creates a new Sum expression.
   */
  public Sum() {
    super();
  }

  /**
   * Recursively flattens nested lists, skipping null items, non-numeric items and items whose
   * numeric value is null.
   */
  private static Number add(Number sum, Expression value) {
    if (value != null) {
      if (value.isList()) {
        ValueList list = value.asList();
        int count = 0;
        if (list != null) {
          count = list.itemCount();
        }
        // A numeric single-item list is added as a numeric value itself. A non-numeric one that
        // is its own item, such as a text question's node, is skipped.
        if (count != 1 || (!value.isNumeric() && list.getItem(0) != value)) {
          for (int i = 0; i < list.itemCount(); ++i) {
            sum = add(sum, list.getItem(i));
          }
          return sum;
        }
      }
      // Reached for non-list values and for numeric single-item lists, whose own numeric value is
      // used instead of descending into the item.
      if (value.isNumeric()) {
        NumericValue numeric = value.asNumeric();
        if (numeric != null) {
          Number n = numeric.getNumericValue();
          if (n != null) {
            sum = Number.add(sum, n);
          }
        }
      }
    }
    return sum;
  }

  public void setArgs(ExpressionList args, DataModelNode dataNode) {
    this.args = args;
  }

  public boolean hasArgs() {
    return args != null && args.itemCount() > 0;
  }

  public boolean deferArgumentParsing() {
    return true;
  }

  public void validate() {
    if (args != null) {
      for (int i = 0; i < args.itemCount(); ++i) {
        args.getItem(i).validate();
      }
    }
  }

  /**
   * An absent or empty argument list sums to 0, never null.
   */
  public Number getNumericValue() {
    Number sum = new Number(0L);
    if (args != null) {
      for (int i = 0; i < args.itemCount(); ++i) {
        sum = add(sum, args.getItem(i));
      }
    }
    return sum;
  }

  public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
    args.substituteNode(existingNode, replacementNode);
  }

} /* ends class Sum */
