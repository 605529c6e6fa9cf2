/*
 * Turns expression text into a validated tree. parse tokenizes the text, and parseAll runs
 * precedence climbing from parseExpression. parseOperand reads each leaf and calls parseCall when
 * a term is followed by "(". Call arguments are first split into token lists: if builds
 * IfThenElse, deferring functions get the raw lists, and the other functions get each list parsed
 * at once. combine rewrites "-", ">" and the ordered comparisons once both operands are known. A
 * parser's state is its token list, its context node and a cursor, and each parseAll uses a fresh
 * parser.
 */
package com.garlelor.android.forms.data.expressions;

import java.text.ParseException;
import java.util.List;
import java.util.Vector;

/**
 * Builds an expression tree from text by precedence climbing over the Tokenizer's tokens. Binary
 * operators bind as tightly as their classes' precedence says and group to the left. A path is
 * resolved against the context node when it is parsed, and never adds a repeat group; a function
 * that defers its arguments (sum) has them parsed again each time they are read.
 */
public class ExpressionParser
{
	private final List<Token> tokens;
	private final DataModelNode contextNode;
	private int position;

	private ExpressionParser(List<Token> tokens, DataModelNode contextNode)
	{
		this.tokens = tokens;
		this.contextNode = contextNode;
	}

	/**
	 * Returns null for null or blank text, otherwise a validated tree. Any failure, in the text or
	 * in the types of the tree, throws ParseException.
	 */
	public static Expression parse(DataModelNode contextNode, String text) throws ParseException
	{
		// Every RuntimeException, from the tokenizer, the parser or validate, becomes a
		// ParseException that carries the text and the cause, with an error offset of 0.
		try
		{
			Vector<Token> tokens = Tokenizer.tokenize(text);
			// An empty token list means there is nothing to evaluate, so the caller gets null
			// rather than an error.
			if (tokens == null || tokens.isEmpty())
				return null;
			Expression root = parseAll(tokens, contextNode);
			// Validation runs once, from the root; the parseAll calls made while parsing leave
			// their results unvalidated.
			root.validate();
			return root;
		}
		catch (RuntimeException e)
		{
			ParseException pe = new ParseException("'" + text + "': " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
	}

	/**
	 * Adds the items of one deferred argument: a lone path gives a node expression for each node
	 * it matches now, possibly none; anything else gives its one expression.
	 */
	static void addDeferredItems(List<Token> argument, DataModelNode contextNode, Vector<Expression> items)
	{
		// The number check keeps a lone "5" a NumericLiteral rather than a path.
		if (argument.size() == 1 && argument.get(0).getTokenType() == Token.TERM && number(argument.get(0).getValue()) == null)
		{
			for (DataModelNode node : PathResolver.resolveAll(contextNode, argument.get(0).getValue()))
				items.add(new NodeExpression(node));
		}
		else
		{
			Expression item = parseAll(argument, contextNode);
			// Deferred items are built after parse has validated the root, so they are validated
			// here.
			item.validate();
			items.add(item);
		}
	}

	/**
	 * Parses the whole of the tokens into one expression, not yet validated.
	 */
	private static Expression parseAll(List<Token> tokens, DataModelNode contextNode)
	{
		ExpressionParser parser = new ExpressionParser(tokens, contextNode);
		// NEGATIVE_INFINITY lets every operator bind, so this call consumes as much as it can.
		Expression expression = parser.parseExpression(Double.NEGATIVE_INFINITY);
		// Leftover tokens, such as the second term in "a b", mean the text is not a single
		// expression.
		if (parser.position < tokens.size())
			throw new IllegalArgumentException("unexpected '" + tokens.get(parser.position).getValue() + "'");
		return expression;
	}

	/**
	 * An operand followed by the operators that bind more tightly than the given precedence.
	 */
	private Expression parseExpression(double precedence)
	{
		Expression left = parseOperand();
		while (position < tokens.size())
		{
			Token token = tokens.get(position);
			BinaryOperator operator = operator(token);
			// Stopping at equal precedence groups operators to the left. In 1 - 2 - 3 the inner
			// call stops at the second "-", so 1 - 2 is combined first.
			if (operator == null || operator.getPrecendence() <= precedence)
				break;
			position++;
			Expression right;
			if (operator instanceof ListIndexer)
			{
				// An index is parsed as a full expression up to its "]", whatever the precedence
				// around it.
				right = parseExpression(Double.NEGATIVE_INFINITY);
				expect("]");
			}
			else
				right = parseExpression(operator.getPrecendence());
			// The symbol is passed along because "-" and ">" share classes with "+" and "<", and
			// only the symbol tells them apart.
			left = combine(token.getValue(), operator, left, right);
		}
		return left;
	}

	/**
	 * A literal, a number, a bracketed expression, a negation, a call or a path.
	 */
	private Expression parseOperand()
	{
		Token token = next();
		String value = token.getValue();
		if (token.getTokenType() == Token.LITERAL)
			return new StringLiteral(value);
		if (isSymbol(token, "("))
		{
			Expression expression = parseExpression(Double.NEGATIVE_INFINITY);
			expect(")");
			return expression;
		}
		if (isSymbol(token, "-"))
		{
			Negate negate = new Negate();
			// Only operators that bind tighter than Negate stay inside the negation.
			negate.setOperand(parseExpression(negate.getPrecendence()));
			return negate;
		}
		// Only a term can start an operand here, so a stray symbol such as ")" or "," fails.
		if (token.getTokenType() != Token.TERM)
			throw new IllegalArgumentException("unexpected '" + value + "'");
		Number number = number(value);
		if (number != null)
			return new NumericLiteral(number);
		// A term is a call only when "(" follows it directly; otherwise it is a path.
		if (position < tokens.size() && isSymbol(tokens.get(position), "("))
		{
			position++;
			return parseCall(value);
		}
		// Only the first matching node is used, so a path through a repeat reads its first group.
		Vector<DataModelNode> nodes = PathResolver.resolveAll(contextNode, value);
		// No node fails validation.
		return new NodeExpression(nodes.isEmpty() ? null : nodes.firstElement());
	}

	/**
	 * The call of the named function, after its "(".
	 */
	private Expression parseCall(String name)
	{
		Vector<List<Token>> arguments = argumentTokens();
		if (name.equals("if"))
		{
			// "if" is not in the function table; it takes exactly three parts, all parsed at once.
			if (arguments.size() != 3)
				throw new IllegalArgumentException("if(condition, then, else) requires 3 arguments");
			return new IfThenElse(parseAll(arguments.get(0), contextNode), parseAll(arguments.get(1), contextNode),
					parseAll(arguments.get(2), contextNode));
		}
		Function function = function(name);
		// Deferring functions get the raw token lists and the context node; the other functions
		// get each argument parsed once here.
		if (function.deferArgumentParsing())
			function.setArgs(new ExpressionList(arguments, contextNode), contextNode);
		else
		{
			Vector<Expression> items = new Vector<Expression>();
			for (List<Token> argument : arguments)
				items.add(parseAll(argument, contextNode));
			function.setArgs(new ExpressionList(items), contextNode);
		}
		// Every class that function returns must also extend Expression, or this cast fails.
		return (Expression) function;
	}

	/**
	 * Reads a call's arguments through its closing ")", split at the commas outside brackets.
	 * "f()" has none.
	 */
	private Vector<List<Token>> argumentTokens()
	{
		Vector<List<Token>> arguments = new Vector<List<Token>>();
		int start = position;
		// Counts the "(" and "[" opened inside the call, so commas and ")" inside nested calls or
		// indexes neither split nor end it.
		int depth = 0;
		while (true)
		{
			// next throws when the tokens run out, so an unclosed call fails with "unexpected
			// end".
			Token token = next();
			boolean end = isSymbol(token, ")");
			if (depth == 0 && (end || isSymbol(token, ",")))
			{
				// position is already past the "," or ")", so position - 1 leaves it out. After
				// "f(", the tokens of f(a, g(b, c)) give [a] and [g ( b , c )].
				List<Token> argument = tokens.subList(start, position - 1);
				// Only a lone empty argument is dropped: f() has none, but f(a,) keeps an empty
				// second argument, which parseAll rejects with "unexpected end".
				if (!(end && arguments.isEmpty() && argument.isEmpty()))
					arguments.add(argument);
				if (end)
					return arguments;
				start = position;
			}
			else if (isSymbol(token, "(") || isSymbol(token, "["))
				depth++;
			else if (end || isSymbol(token, "]"))
				depth--;
		}
	}

	/**
	 * Joins two operands. Between two date-times "-" subtracts them and "<", "<=" take their
	 * date-time classes; between numbers "-" adds the negated right operand. "a > b" is "b < a".
	 */
	private static Expression combine(String symbol, BinaryOperator operator, Expression left, Expression right)
	{
		// Swapping turns ">" and ">=" into LessThan and LessThanOrEqualTo with the operands
		// exchanged: a >= b becomes b <= a.
		if (symbol.startsWith(">"))
		{
			Expression swapped = left;
			left = right;
			right = swapped;
		}
		boolean dateTimes = left.isDateTime() && right.isDateTime();
		if (symbol.equals("-"))
		{
			// Two date-times give SubtractDateTime. Otherwise a - b stays the Add from operator
			// over a and Negate(b), so 5 - 3 is 5 + (-3).
			if (dateTimes)
				operator = new SubtractDateTime();
			else
			{
				Negate negate = new Negate();
				negate.setOperand(right);
				right = negate;
			}
		}
		else if (dateTimes && operator instanceof LessThan)
			operator = new LessThanDateTime();
		else if (dateTimes && operator instanceof LessThanOrEqualTo)
			operator = new LessThanOrEqualToDateTime();
		// Operands are set only after any class replacement, so the operator that was finally
		// chosen receives them.
		operator.setLeft(left);
		operator.setRight(right);
		return (Expression) operator;
	}

	/**
	 * A new operator for a token after an operand, or null when the token is none. "-" gives Add
	 * and the ordered comparisons their numeric classes; combine settles them.
	 */
	private static BinaryOperator operator(Token token)
	{
		// Word operators count only where an operator may follow an operand; in operand position
		// parseOperand would resolve "and" as a path.
		if (token.getTokenType() == Token.TERM)
		{
			switch (token.getValue())
			{
			case "and": return new LogicalAnd();
			case "or": return new LogicalOr();
			case "xor": return new LogicalXor();
			case "mod": return new Modulus();
			}
		}
		else if (token.getTokenType() == Token.SYMBOL)
		{
			switch (token.getValue())
			{
			case "[": return new ListIndexer();
			case "*": return new Multiply();
			// Both symbols give the same class here; combine tells them apart by the symbol.
			case "+": case "-": return new Add();
			case "<": case ">": return new LessThan();
			case "<=": case ">=": return new LessThanOrEqualTo();
			case "=": return new EqualTo();
			case "!=": return new NotEqualTo();
			}
		}
		return null;
	}

	private static Function function(String name)
	{
		switch (name)
		{
		case "true": return new TrueConstant();
		case "not": return new LogicalNot();
		case "contains": return new Contains();
		case "concat": return new Concat();
		case "lowercase": return new Lowercase();
		case "uppercase": return new Uppercase();
		case "lookup": return new Lookup();
		case "tonumber": return new ToNumber();
		case "sum": return new Sum();
		case "average": return new Average();
		case "maximum": return new Maximum();
		case "minimum": return new Minimum();
		case "ceil": return new Ceil();
		case "latitude": return new Latitude();
		case "longitude": return new Longitude();
		case "date": return new CreateDate();
		case "dm_timestamp": return new Timestamp();
		case "year": return new Year();
		case "month": return new Month();
		case "minute": return new Minute();
		case "addyears": return new AddYears();
		case "addmonths": return new AddMonths();
		case "adddays": return new AddDays();
		case "addhours": return new AddHours();
		case "addminutes": return new AddMinutes();
		case "addseconds": return new AddSeconds();
		default: throw new IllegalArgumentException("unknown function '" + name + "'");
		}
	}

	/**
	 * The number a term spells, or null when it spells none: digits give an integer, digits with
	 * a decimal point a real.
	 */
	private static Number number(String term)
	{
		// Accepts "12", "12.", ".5" and "12.50". There is no sign or exponent, because a leading
		// "-" is parsed as Negate.
		if (!term.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+"))
			return null;
		// A term with a point is a real even when it is whole, so "2.0" gives a double and "2" a
		// long. A term too long for a long throws NumberFormatException, which parse reports as a
		// ParseException.
		return term.indexOf('.') < 0 ? new Number(Long.parseLong(term)) : new Number(Double.parseDouble(term));
	}

	private Token next()
	{
		if (position >= tokens.size())
			throw new IllegalArgumentException("unexpected end");
		return tokens.get(position++);
	}

	private void expect(String symbol)
	{
		if (!isSymbol(next(), symbol))
			throw new IllegalArgumentException("expected '" + symbol + "'");
	}

	private static boolean isSymbol(Token token, String symbol)
	{
		// A literal with the same text is not a symbol, so a quoted ")" never closes a call.
		return token.getTokenType() == Token.SYMBOL && token.getValue().equals(symbol);
	}
}
