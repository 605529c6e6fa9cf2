package com.garlelor.android.forms.data.expressions;

/**
 * Represents a token lexed from an expression.
 */
final class Token {

  /** Indicates a regular, unquoted term. */
  public static final int TERM = 1;

  /** Indicates a symbol, such as "<" or ")". */
  public static final int SYMBOL = 2;

  /** Indicates a literal string that was previously enclosed in quotation marks. */
  public static final int LITERAL = 3;

  /** The token type. */
  private int tokenType;

  /** The token's value. */
  private String value;

  /**
   * Creates a new token.
   *
   * @param   tokenType   The token type.
   * @param   value       The token's value.
   */
  Token(int tokenType, String value) {
    this.tokenType = tokenType;
    // A null value is stored as an empty string, so getValue never returns null. Literal tokens
    // may still be empty.
    this.value = (value == null ? "" : value);
  }

  /**
   * Returns the token type.
   *
   * @return  The token type (TERM, SYMBOL, or LITERAL).
   */
  int getTokenType() {
    return tokenType;
  }

  /**
   * Returns the token's value.
   *
   * @return  The token's value.
   */
  String getValue() {
    return value;
  }
}
