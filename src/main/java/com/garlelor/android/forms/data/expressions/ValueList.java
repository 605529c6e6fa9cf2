package com.garlelor.android.forms.data.expressions;

/**
 * Interface implemented by expressions that represent a list of values.
 */
interface ValueList {

  int itemCount();

  /**
   * Callers iterate indexes from 0 to itemCount() - 1.
   */
  Expression getItem(int index);

}
