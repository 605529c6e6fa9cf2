package com.garlelor.android.forms.data.expressions;

import java.util.Vector;

/**
 * Implements expression tokenization (lexing).
 */
final class Tokenizer {

  /** State flag indicating we are processing unquoted tokens. */
  private static final int UNQUOTED_TOKEN = 1;

  /** State flag indicating we are processing a single-quoted string. */
  private static final int SINGLE_QUOTE_LITERAL = 2;

  /** State flag indicating we are processing a double-quoted string. */
  private static final int DOUBLE_QUOTE_LITERAL = 3;

  /** The tokens that have been lexed so far. */
  private Vector<Token> tokens = new Vector<>();

  /** Holds the characters currently being lexed. */
  private StringBuffer buffer = new StringBuffer();

  /** The current lexer state flag. */
  private int state = UNQUOTED_TOKEN;

  /** If true, then the previous character was a backslash. */
  private boolean lastWasEscape = false;

  /** If true, then the last symbol should be combined with this symbol. */
  private boolean compoundSymbol = false;

  /**
   * Creates a new tokenizer and initializes the lexer state.
   */
  private Tokenizer(String text) {
    // All lexing happens in the constructor, and tokenize only reads the finished token list
    // afterwards.
    if (text != null) {
      int i = 0;
      try {
        for (i = 0; i < text.length(); ++i) {
          char c = text.charAt(i);
          // Escapes are checked before quotes, so a backslash followed by a quote is appended as
          // text rather than opening or closing a literal.
          if (!processEscape(c) && !processQuote(c)) {
            if (compoundSymbol) {
              processCompoundSymbol(c);
            }
            else {
              process(c);
            }
          }
          else {
            compoundSymbol = false;
          }
        }
      }
      catch (Exception ex) {
        String msg = "Tokenizing '" + text + "' failed near character position " + i;
        msg += " : " + ex.getClass().getName() + " - '" + ex.getMessage() + "'";
        throw new IllegalArgumentException(msg);
      }
      // Text that ends inside a quoted literal is rejected. Otherwise the pending buffer becomes
      // the final token, as a symbol if a lone comparison character is pending, e.g. "a<" ends
      // with SYMBOL "<".
      if (state != UNQUOTED_TOKEN) {
        String msg = "Tokenizing '" + text + "' failed with unterminated string literal";
        throw new IllegalArgumentException(msg);
      }
      else {
        // End the last token.
        int type = (compoundSymbol ? Token.SYMBOL : Token.TERM);
        terminateToken(type);
        // The tokenizer is single-use, and only its token list is kept afterwards.
        buffer = null;
      }
    }
  }

  /**
   * Converts a string into a list of tokens.
   *
   * @param   text      The text to tokenize.
   *
   * @return  The tokens that were extracted from the text, or null if the
   *          text is null or zero-length.
   */
  public static Vector<Token> tokenize(String text) {
    Vector<Token> result = null;
    // Null and empty text both yield null, not an empty list.
    if (text != null && text.length() != 0) {
      Tokenizer lexer = new Tokenizer(text);
      result = lexer.tokens;
    }
    return result;
  }

  /**
   * Adds a new token to the result list.
   *
   * @param   type  The token type.
   * @param   value The token's value.
   */
  private void addToken(int type, String value) {
    tokens.addElement(new Token(type, value));
  }

  /**
   * Terminates a token.
   *
   * @param   type  The type of token that has been terminated.
   */
  private void terminateToken(int type) {
    state = UNQUOTED_TOKEN;
    compoundSymbol = false;
    // Empty literals such as '' still produce a token, while empty terms are dropped, so runs of
    // whitespace add nothing.
    if (buffer.length() > 0 || type == Token.LITERAL) {
      addToken(type, buffer.toString());
      buffer.setLength(0);
    }
  }

  /**
   * Handle a backslash escape sequence (e.g. "\n").
   */
  private boolean processEscape(char c) {
    // Returns true when the character was consumed as a backslash or as the character after one.
    // An unlisted escape keeps the character itself, e.g. \q gives q and \\ gives a backslash.
    boolean result = true;
    if (lastWasEscape) {
      lastWasEscape = false;
      switch (c) {
        case 'n' :
          buffer.append('\n');
          break;
        case 't' :
          buffer.append('\t');
          break;
        case 'r' :
          buffer.append('\r');
          break;
        case 'f' :
          buffer.append('\f');
          break;
        default :
          buffer.append(c);
      }
    }
    else if (c == '\\') {
      lastWasEscape = true;
    }
    else {
      result = false;
    }
    return result;
  }

  /**
   * Processes a single quote or double quote character.
   *
   * @param   ch    The current character.
   *
   * @return  True if the quote was processed, otherwise false.
   */
  private boolean processQuote(char ch) {
    // Inside a literal every character except the matching closing quote is taken verbatim, so
    // "it's" stays one literal.
    boolean result = false;
    if (state == SINGLE_QUOTE_LITERAL) {
      if (ch == '\'') {
        terminateToken(Token.LITERAL);
      }
      else {
        buffer.append(ch);
      }
      result = true;
    }
    else if (state == DOUBLE_QUOTE_LITERAL) {
      if (ch == '"') {
        terminateToken(Token.LITERAL);
      }
      else {
        buffer.append(ch);
      }
      result = true;
    }
    else if (ch == '\'') {
      // An opening quote first ends any pending token, so abc'x' gives a term followed by a
      // literal.
      terminateToken((compoundSymbol ? Token.SYMBOL : Token.TERM));
      state = SINGLE_QUOTE_LITERAL;
      result = true;
    }
    else if (ch == '"') {
      terminateToken((compoundSymbol ? Token.SYMBOL : Token.TERM));
      state = DOUBLE_QUOTE_LITERAL;
      result = true;
    }
    return result;
  }

  /**
   * Processes a compound symbol (e.g. ">=").
   *
   * @param   ch    The current character.
   */
  private void processCompoundSymbol(char ch) {
    // Only a single pending character can combine, giving <=, >=, !=, << or >>. Any other pair,
    // e.g. "=<" or "==", flushes the first character as a symbol and reprocesses the second, which
    // may start a new compound.
    boolean valid = false;
    if (buffer.length() == 1) {
      char c0 = buffer.charAt(buffer.length() - 1);
      switch (ch) {
        case '=' :
          valid = c0 == '<' || c0 == '>' || c0 == '!';
          break;
        case '<' :
          valid = c0 == '<';
          break;
        case '>' :
          valid = c0 == '>';
          break;
      }
    }
    if (valid) {
      buffer.append(ch);
      terminateToken(Token.SYMBOL);
    }
    else {
      terminateToken(Token.SYMBOL);
      process(ch);
    }
  }

  /**
   * Process the main tokenizer state for a single character.
   */
  private void process(char ch) {
    // Unquoted string tokens are terminated by whitespace or symbols.
    switch (ch) {
      case '(' :
      case ')' :
      case ',' :
      case '*' :
      case '+' :
      case '-' :
      case '[' :
      case ']' :
        // Symbols
        terminateToken(Token.TERM);
        // Single-character symbols end the current term and are emitted at once. They never
        // combine with a neighbour.
        addToken(Token.SYMBOL, Character.valueOf(ch).toString());
        break;
      case '<' :
      case '>' :
      case '=' :
      case '!' :
        // Possible start of compound symbol
        terminateToken(Token.TERM);
        // This character is held until the next one shows whether it forms a two-character symbol.
        buffer.append(ch);
        compoundSymbol = true;
        break;
      // Only space and tab separate terms, so other whitespace such as a newline becomes part of a
      // term.
      case ' ' :
      case '\t' :
        // Whitespace
        terminateToken(Token.TERM);
        break;
      default :
        buffer.append(ch);
    }
  }

}
