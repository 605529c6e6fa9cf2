/*
 * Shared part of the add functions. setArgs stores the parsed arguments, and validate checks that
 * there are two of the right kinds. getDateTimeValue copies the first argument into a Calendar and
 * lets the subclass's add shift one field by the second argument. The part flags are read from the
 * first argument through its date-time view.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for the add functions, name(date_time, amount). Each subclass adds the amount to one
 * Calendar field and overrides the part flag for the part it changes. The other flag comes from
 * the date-time argument, so adding days to a date-time keeps its time part.
 */
abstract class DateTimeAdditionFunction extends DateTimeExpression implements Function
{
    private ExpressionList args;

    @Override
    public void setArgs (ExpressionList args, DataModelNode node)
    {
        // The node is ignored; only the argument list is kept.
        this.args = args;
    }

    @Override
    public boolean hasArgs ()
    {
        return this.args != null;
    }

    @Override
    public boolean deferArgumentParsing()
    {
        // Arguments are parsed once, when the call is parsed, into a fixed list.
        return false;
    }

    /**
     * The types are checked before the list is validated, so getDateTimeValue can call asDateTime
     * and asNumeric.
     */
    @Override
    public void validate()
    {
        // The count is tested before getItem runs, so a call with fewer than two arguments throws
        // IllegalStateException rather than an index error.
        if (args == null || args.itemCount() != 2 || !args.getItem(0).isDateTime() || !args.getItem(1).isNumeric()) {
            throw new IllegalStateException("function requires 2 arguments: a date-time and a number");
        }
        this.args.validate();
    }

    /**
     * Adds value to the matching field of calendar.
     */
    protected abstract void add (Calendar calendar, int value);

    // value
    @Override
    public Date getDateTimeValue()
    {
        Date dateTime = args.getItem(0).asDateTime().getDateTimeValue();
        Number amount = args.getItem(1).asNumeric().getNumericValue();
        // Any null argument gives no date-time.
        if (dateTime == null || amount == null)
            return null;
        // The default zone is used. A real amount is truncated toward zero, so 1.9 adds 1.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // Only the int part reaches the subclass, so a negative amount such as -2.7 adds -2.
        add(cal, amount.intValue());
        return cal.getTime();
    }

    @Override
    public boolean hasDatePart()
    {
        return args.getItem(0).asDateTime().hasDatePart();
    }

    @Override
    public boolean hasTimePart()
    {
        return args.getItem(0).asDateTime().hasTimePart();
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        // The only data nodes this function holds are inside its arguments, so substitution goes
        // straight to the list.
        this.args.substituteNode(existingNode, replacementNode);
    }

}
