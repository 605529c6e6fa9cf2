package com.garlelor.android.forms.data.expressions;

/**
 * Interface implemented by expressions that lead to a scalar value;
 * specifically, expressions that implement this interface have a natural
 * string representation.
 */
public interface Value {

  /**
   * May return null, and unordered comparisons treat null as equal to an empty string.
   */
  String getValue();

  boolean hasValue();

}
