package com.garlelor.android.forms.data.expressions;

import android.location.Location;

/**
 * A Value that can supply an Android Location, read by Latitude and Longitude.
 */
public interface LocationValue extends Value  {

    Location getLocationValue();
    
}
