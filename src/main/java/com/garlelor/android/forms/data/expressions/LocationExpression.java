package com.garlelor.android.forms.data.expressions;

import com.garlelor.android.forms.data.answers.LocationAnswer;

/**
 * Base for expressions whose value is a location: it reports itself as a location, returns itself
 * as its LocationValue, and builds getValue and hasValue from the getLocationValue of the
 * subclass, with no value whenever that returns null.
 */
abstract class LocationExpression extends Expression implements LocationValue {


    LocationExpression() { }


    @Override
    public boolean isLocation() {
        return true;
    }


    @Override
    public LocationValue asLocation() {
        return this;
    }


    @Override
    public String getValue() {
        return LocationAnswer.locationToString(getLocationValue());
    }


    @Override
    public boolean hasValue() {
        return getLocationValue() != null;
    }

}
