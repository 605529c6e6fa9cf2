package com.garlelor.android.forms.data.expressions;

import android.location.Location;

/**
 * Function returning the latitude of its single location argument as a Number, or null when that
 * argument supplies no location.
 */
final class Latitude extends NumericExpression implements Function {
    
    private ExpressionList args;
    
    /**
     * node is ignored.
     */
    public void setArgs(ExpressionList args, DataModelNode node) {
        this.args = args;
    }


    public boolean hasArgs() {
        return args != null;
    }


    public boolean deferArgumentParsing() {
        return false;
    }


    public void validate() {
        // Count, presence and location type of the argument are checked before args.validate,
        // which lets getNumericValue call asLocation on item 0 without testing its type.
        if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isLocation())
            throw new IllegalStateException("function requires exactly one location argument");
        args.validate();
    }


    @Override
    public Number getNumericValue() {
        Number result = null;
        // Any exception raised while reading the location is caught and gives the same null result
        // as a missing location.
        try {
            LocationValue location = args.getItem(0).asLocation();
            Location coordinate = location == null ? null : location.getLocationValue();
            if (coordinate != null)
                result = new Number(coordinate.getLatitude());
        } catch (Exception e) {
            // do nothing - will return null below
        }
        return result;
    }


    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }

}
