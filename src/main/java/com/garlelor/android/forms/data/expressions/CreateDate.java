/*
 * Builds a Date from three numeric arguments, year, month counted from 1, and day. validate
 * requires exactly three arguments, all numeric. getDateTimeValue reads them and returns null if
 * any is null, and the result is reported as date-only.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

final class CreateDate extends DateTimeExpression implements Function
{
    protected ExpressionList args;

    CreateDate ()
    {}

    @Override
    public void setArgs (ExpressionList args, DataModelNode node)
    {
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
        return false;
    }

    @Override
    public void validate()
    {
        boolean valid = true;
        if (args==null || args.itemCount() != 3)
            valid = false;
        if (valid) {
            // Arguments are validated before their types are checked, so an error inside an
            // argument is raised before the type error.
            this.args.validate();
            for (int i=0; i<args.itemCount(); i++) {
                if (!args.getItem(i).isNumeric()) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            throw new IllegalStateException("function requires 3 numeric arguments: date(year, month, day)");
        }
    }

    /**
     * Reads the argument through asNumeric, the form that validate's isNumeric check accepts.
     */
    protected Number argValue (int index)
    {
        return args.getItem(index).asNumeric().getNumericValue();
    }

    // value
    @Override
    public Date getDateTimeValue()
    {
        Number year = this.argValue(0);
        Number month = this.argValue(1);
        Number day = this.argValue(2);
        if (year == null || month == null || day == null)
            return null;
        // Midnight of the day in the default zone, as a date answer holds it.
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, including hours and minutes; without it the current time of
        // day from getInstance would stay in the result.
        cal.clear();
        cal.set(Calendar.YEAR, year.intValue());
        // Calendar months start at 0, so month 1 becomes January. The default lenient calendar
        // rolls values over, e.g. day 32 of January gives February 1.
        cal.set(Calendar.MONTH, month.intValue()-1);
        cal.set(Calendar.DAY_OF_MONTH, day.intValue());
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Override
    public boolean hasDatePart()
    {
        return true;
    }

    @Override
    public boolean hasTimePart()
    {
        return false;
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        this.args.substituteNode(existingNode, replacementNode);
    }

}
