/*
 * Yields the timestamp stored on the answer behind a single form-question argument, treated as
 * having both a date and a time part. validate requires exactly one argument that is a
 * NodeExpression whose data model node is an Answer. getDateTimeValue casts along that same path
 * without checks, so it relies on validate having passed.
 */
package com.garlelor.android.forms.data.expressions;

import com.garlelor.android.forms.data.answers.Answer;

import java.util.Date;

/**
 * Returns the timestamp (date and time) associated with an answer.
 */
public class Timestamp extends DateTimeExpression implements Function {

  private ExpressionList args;

  /**
   * Creates a new timestamp expression.
   */
  Timestamp() {
    super();
  }

  public void setArgs(ExpressionList args, DataModelNode dataNode) {
    this.args = args;
  }

  public boolean hasArgs() {
    // This is true even for an empty argument list, which validate then rejects.
    return args != null;
  }

  public boolean deferArgumentParsing() {
    return false;
  }

  public void validate() {
    if (args == null || args.itemCount() != 1) {
      throw new IllegalStateException("dm_timestamp(...) requires a single form question "
                                          + "as its argument");
    }
    Expression expr = args.getItem(0);
    if (expr instanceof NodeExpression) {
      NodeExpression qx = (NodeExpression)expr;
      DataModelNode n = qx.getDataModelNode();
      // Any other node kind, or a non-node argument, falls through to the same exception below.
      if ((n instanceof Answer)) {
        args.validate();
        return;
      }
    }
    throw new IllegalStateException("dm_timestamp(...) requires a single form question "
                                        + "as its argument");
  }

  public Date getDateTimeValue() {
    NodeExpression qx = (NodeExpression)args.getItem(0);
    Answer a = (Answer)qx.getDataModelNode();
    // The result is whatever timestamp the answer holds, which may be null.
    return a.getTimestamp();
  }

  public boolean hasDatePart() {
    return true;
  }

  public boolean hasTimePart() {
    return true;
  }

  public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
    args.substituteNode(existingNode, replacementNode);
  }

} /* ends class Timestamp */
