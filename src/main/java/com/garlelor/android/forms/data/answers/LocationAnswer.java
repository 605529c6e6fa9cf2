package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.LocationQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.LocationValue;
import com.garlelor.android.forms.data.questions.LocationQuestion;

import java.text.ParseException;

/**
 * An answer holding a location.
 */

public class LocationAnswer
    extends Answer
    implements LocationValue
{
    /**
     * Shared with other answers; never null after construction.
     */
    private LocationQuestion question;
    /**
     * Null means unanswered. setAnswer stores the caller's object itself, and getAnswer hands out
     * copies.
     */
    private Location answer;


    /**
     * Create a new answer for the provided question.
     *
     * <p>The answer must have a non-null question passed which it can reference to get information
     * on itself to display to the user and to validate the answer.
     *
     * @param question the question the answer is for
     * @param parent the parent node of the answer
     * @param listener the AnswerListener to be notified when the answer changes
     */
    public LocationAnswer(LocationQuestion question, DataModelNode parent, AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }


    /**
     * Convert a Location into a human-readable string representation.
     *
     * @param location the location which should be represented
     * @return the human-readable representation of the location
     */
    public static String locationToString(Location location)
    {
        String location_str;

        if (location == null)
        {
            location_str = null;
        }
        else
        {
            // Example output: "lat=51.5, long=-0.12, alt=30.0, accuracy=5.0". stringToLocation
            // reads this format back, so the keys and the ", " separators must stay in step with
            // updatePart.
            StringBuffer sb = new StringBuffer();
            sb.append("lat=").append(location.getLatitude());
            sb.append(", long=").append(location.getLongitude());
            // Altitude and accuracy are written only when the Location reports them, so they are
            // optional when parsing.
            if (location.hasAltitude())
            {
                sb.append(", alt=").append(location.getAltitude());
            }
            if (location.hasAccuracy())
            {
                sb.append(", accuracy=").append(location.getAccuracy());
            }

            location_str = sb.toString();
        }

        return location_str;
    }


    /**
     * Reverse of locationToString.
     *
     * @param location the human-readable format for a location
     * @return the Location object represented by the provided string, if the string is of an
     * expected format
     * @throws ParseException if the location string cannot be interpreted
     */
    public static Location stringToLocation(String location)
        throws ParseException
    {
        Location location_data;

        // A null or blank string parses to null, which parseAnswer turns into a cleared answer.
        if ((location != null) && (location.trim().length() != 0))
        {
            // Lat and long are mandatory, everything else is optional.
            location_data = new Location(LocationManager.GPS_PROVIDER);
            // NaN marks latitude and longitude as not yet set for the mandatory check below.
            location_data.setLatitude(Double.NaN);
            location_data.setLongitude(Double.NaN);

            // Fewer than two comma-separated parts cannot hold both lat and long. The markers then
            // stay unset and the check below throws.
            String[] parts = location.split(",");
            if ((parts != null) && (parts.length >= 2))
            {
                for (String part : parts)
                {
                    // Negative values survive this split, because "lat=-33.8" gives exactly two
                    // pieces. A part without exactly one '=' stops the loop, and later parts are
                    // not read.
                    String[] part_parts = part.split("=");
                    if ((part_parts == null) || (part_parts.length != 2))
                    {
                        break;
                    }

                    updatePart(location_data, part_parts[0], part_parts[1]);
                }
            }

            // Check mandatory values were set.
            if (Double.isNaN(location_data.getLatitude()) || Double.isNaN(location_data.getLongitude()))
            {
                throw new ParseException("LocationAnswer.stringToLocation: '" + location +
                    "' cannot be parsed.", 0);
            }
        }
        else
        {
            location_data = null;
        }

        return location_data;
    }


    /**
     * Check if two locations are (apparently) the same.
     *
     * @param location1 the first location to compare
     * @param location2 the second location to compare
     * @return true if the two locations are the same, false otherwise
     */
    private static boolean locationsAreEqual(Location location1, Location location2)
    {
        boolean result;

        if (location1 == null)
        {
            result = (location2 == null);
        }
        else if (location2 == null)
        {
            result = false;
        }
        else if ((location1.getLatitude() != location2.getLatitude()) ||
                 (location1.getLongitude() != location2.getLongitude()) ||
                 (location1.hasAltitude() != location2.hasAltitude()) ||
                 (location1.getAltitude() != location2.getAltitude()) ||
                 (location1.hasAccuracy() != location2.hasAccuracy()) ||
                 (location1.getAccuracy() != location2.getAccuracy()))
        {
            result = false;
        }
        else
        {
            result = true;
        }

        return result;
    }


    /**
     * Update a location with a part parsed from a string representation.
     *
     * @param location_data the location to update
     * @param key the key for the part of the location specified
     * @param value the string representation for the part of the location specified
     * @throws ParseException if there is a problem with the part
     */
    private static void updatePart(Location location_data, String key, String value)
        throws ParseException
    {
        // Keys are trimmed and matched case-insensitively, so " LAT" is accepted. A value that is
        // missing or not numeric becomes a ParseException.
        String location_key = (key == null) ? "" : key.trim();
        String location_value = (value == null) ? "" : value.trim();
        try
        {
            if ("lat".equalsIgnoreCase(location_key))
            {
                location_data.setLatitude(Double.parseDouble(location_value));
            }
            else if ("long".equalsIgnoreCase(location_key))
            {
                location_data.setLongitude(Double.parseDouble(location_value));
            }
            else if ("alt".equalsIgnoreCase(location_key))
            {
                location_data.setAltitude(Double.parseDouble(location_value));
            }
            else if ("accuracy".equalsIgnoreCase(location_key))
            {
                location_data.setAccuracy(Float.parseFloat(location_value));
            }
            else if ("haccuracy".equalsIgnoreCase(location_key))
            {
                // Ignore haccuracy.
            }
            else if ("vaccuracy".equalsIgnoreCase(location_key))
            {
                // Ignore vaccuracy.
            }
            else
            {
                throw new ParseException("LocationAnswer.updatePart unrecognized location part '" +
                    location_key + "' parsing answer", 0);
            }
        }
        catch (NumberFormatException nfe)
        {
            throw new ParseException("LocationAnswer.updatePart failed to parse numerical value " +
                "for location part '" + location_key + "' (value '" + location_value + "')", 0);
        }
    }


    public LocationQuestion getQuestion()
    {
        return question;
    }


    public boolean hasAnswer()
    {
        return answer != null;
    }


    public void clearAnswer()
    {
        setAnswer(null);
    }


    public Location getAnswer()
    {
        // The copy protects the stored Location from callers that modify it. Unanswered gives null.
        return answer == null ? null : new Location(answer);
    }


    public void setAnswer(Location answer)
    {
        // answerChanged fires only when the value really changes: null to a value, a value to
        // null, or a location that differs in locationsAreEqual.
        if (this.answer == null ? answer != null : (answer == null || !locationsAreEqual(answer, this.answer)))
        {
            this.answer = answer;
            answerChanged();
        }
    }


    public Location getLocationValue()
    {
        return getAnswer();
    }


    public String getDisplayableAnswer()
    {
        return getSavableAnswer();
    }


    public String getSavableAnswer()
    {
        // Null when unanswered. The displayable form uses the same string.
        return locationToString(answer);
    }


    public void parseAnswer(String answer_data)
        throws ParseException
    {
        try
        {
            // Lat and long are mandatory.
            Location location_data = stringToLocation(answer_data);
            setAnswer(location_data);
        }
        catch (Exception ex)
        {
            // Wrap any exception in ParseException.
            FormsLog.logErrorLocally("LocationAnswer", "parseAnswer", ex);
            throw new ParseException("LocationAnswer.parseAnswer: '" + answer_data +
                "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
        }
    }


    public void clone(Answer from, Context context)
    {
        /* Copy the answer of 'from' into this object and
         * get the data model state of this object up to date.
         */
        setAnswer(((LocationAnswer) from).answer);
        super.clone(from, context);
    }


    public LocationQuestionController createController()
    {
        return new LocationQuestionController(this);
    }
}
