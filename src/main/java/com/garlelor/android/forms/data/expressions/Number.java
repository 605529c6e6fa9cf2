/*
 * Keeps each value as both a long and a double so that arithmetic can try exact integer math first
 * and fall back to double math. Each static operation checks for null first. It takes the integer
 * path only when both operands are integers and the result is exact, and otherwise combines the
 * double fields. Comparisons follow the same split, and the java.lang.Number overrides read
 * whichever field suits the requested type.
 */
package com.garlelor.android.forms.data.expressions;

import java.math.BigDecimal;

/**
 * A number in the expression language, either an integer (long) or a real (double). Arithmetic on
 * two integers stays integer, except where the result does not fit a long or, for divide, is not
 * whole; anything else gives a real. The static operations return null when either operand is
 * null.
 */
public class Number extends java.lang.Number
{
    /**
     * java.lang.Number is Serializable, so this subclass declares its own stream version.
     */
    private static final long serialVersionUID = 1L;

    // true for an integer, false for a real
    private final boolean integer;
    /**
     * For a real, this holds the value truncated toward zero, so longValue can return this field
     * for both kinds.
     */
    private final long integerValue;
    /**
     * For an integer, this holds the long widened to a double, which is exact only up to 2^53 in
     * magnitude; the real paths of arithmetic and comparison read this field.
     */
    private final double realValue;

    public Number (long value)
    {
        this.integer = true;
        this.integerValue = value;
        this.realValue = value;
    }

    public Number (double value)
    {
        // NaN and the infinities are allowed.
        this.integer = false;
        // The cast truncates toward zero, so 2.7 stores 2 and -2.7 stores -2; NaN stores 0, and
        // the infinities clamp to Long.MAX_VALUE and Long.MIN_VALUE.
        this.integerValue = (long) value;
        this.realValue = value;
    }

    // arithmetic

    public static Number add (Number a, Number b)
    {
        if (a == null || b == null)
            return null;
        if (a.integer && b.integer) {
            try {
                return new Number(Math.addExact(a.integerValue, b.integerValue));
            } catch (ArithmeticException e) {
                // long overflow: fall through to a real result
            }
        }
        // Reached for any real operand or after overflow: 2 + 0.5 gives the real 2.5, and
        // Long.MAX_VALUE + 1 gives about 9.223372036854776E18.
        return new Number(a.realValue + b.realValue);
    }

    public static Number subtract (Number a, Number b)
    {
        if (a == null || b == null)
            return null;
        if (a.integer && b.integer) {
            try {
                return new Number(Math.subtractExact(a.integerValue, b.integerValue));
            } catch (ArithmeticException e) {
                // long overflow: fall through to a real result
            }
        }
        return new Number(a.realValue - b.realValue);
    }

    public static Number multiply (Number a, Number b)
    {
        if (a == null || b == null)
            return null;
        if (a.integer && b.integer) {
            try {
                return new Number(Math.multiplyExact(a.integerValue, b.integerValue));
            } catch (ArithmeticException e) {
                // long overflow: fall through to a real result
            }
        }
        return new Number(a.realValue * b.realValue);
    }

    /**
     * An exact integer quotient stays integer, so 6 / 3 gives 2 and 7 / 2 gives 3.5. Division by
     * zero gives a real infinity or NaN.
     */
    public static Number divide (Number a, Number b)
    {
        if (a == null || b == null)
            return null;
        // The last test excludes Long.MIN_VALUE / -1, whose quotient 2^63 does not fit a long even
        // though the remainder is 0; that case and any inexact quotient go to the double division.
        if (a.integer && b.integer && b.integerValue != 0 && a.integerValue % b.integerValue == 0
                && !(a.integerValue == Long.MIN_VALUE && b.integerValue == -1))
            return new Number(a.integerValue / b.integerValue);
        return new Number(a.realValue / b.realValue);
    }

    /**
     * The result takes the sign of a, so -7 mod 3 gives -1. Modulus by zero gives a real NaN.
     */
    public static Number modulus (Number a, Number b)
    {
        if (a == null || b == null)
            return null;
        // Java's % keeps the sign of the dividend for longs and doubles alike, so 7 mod -3 gives 1
        // and 7.5 mod 2 gives the real 1.5.
        if (a.integer && b.integer && b.integerValue != 0)
            return new Number(a.integerValue % b.integerValue);
        return new Number(a.realValue % b.realValue);
    }

    // comparison; NaN compares false with everything

    public boolean lessThan (Number other)
    {
        // Two integers compare exactly, even past 2^53 where their doubles could be equal; a mixed
        // pair compares as doubles, so 3 < 3.5 is true. other must be non-null, since its fields
        // are read directly.
        return (integer && other.integer) ? integerValue < other.integerValue : realValue < other.realValue;
    }

    public boolean lessThanOrEqualTo (Number other)
    {
        return (integer && other.integer) ? integerValue <= other.integerValue : realValue <= other.realValue;
    }

    public boolean greaterThan (Number other)
    {
        return (integer && other.integer) ? integerValue > other.integerValue : realValue > other.realValue;
    }

    // java.lang.Number; a real converts to a long or int by truncation toward zero

    @Override
    public int intValue ()
    {
        return integer ? (int) integerValue : (int) realValue;
    }

    @Override
    public long longValue ()
    {
        return integerValue;
    }

    @Override
    public float floatValue ()
    {
        return (float) realValue;
    }

    @Override
    public double doubleValue ()
    {
        return realValue;
    }

    /**
     * An integer gives its digits, e.g. "42". A real gives plain decimal text, e.g. "2.5", "3.0" or
     * "10000000000", so that BigDecimal parses it back. NaN and the infinities, which BigDecimal
     * cannot hold, give "NaN", "Infinity" and "-Infinity".
     */
    @Override
    public String toString ()
    {
        if (integer)
            return Long.toString(integerValue);
        if (Double.isNaN(realValue) || Double.isInfinite(realValue))
            return Double.toString(realValue);
        return BigDecimal.valueOf(realValue).toPlainString();
    }
}
