/*
 * Repeating group of child questions, taken as a Vector from the ProtoQuestion, with optional
 * minimum and maximum occurrence counts and optional data binding resource and table identifiers
 * read from its extra attributes. When both bounds equal 1 the group counts as a subform, and its
 * data binding then depends only on its children. getExtraAttributes writes the same attribute
 * keys the constructor reads, so the settings survive a round trip through the map. Answers are
 * RepeatAnswer objects built from this question.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class RepeatQuestion extends Question {

    public static final String DATA_BINDING_RESOURCE_ATTRIBUTE_NAME = "DataBindingResource";
    public static final String DATA_BINDING_TABLE_ATTRIBUTE_NAME = "DataBindingTable";
    public static final String MAX_OCCURS_ATTRIBUTE_NAME = "MaxOccurs";
    public static final String MIN_OCCURS_ATTRIBUTE_NAME = "MinOccurs";

    /**
     * Null means the attribute was absent or blank; otherwise the parsed integer from the extra
     * attributes.
     */
    private Integer minOccurs;
    private Integer maxOccurs;
    private String dataBindingResourceIdentifier;
    private String dataBindingTableIdentifier;
    private Vector<Question> children;

    // public interface

    public Type getType() { return Type.REPEAT; }
    public int getChildCount() { return children.size(); }
    public Iterator<Question> getChildren() { return children.iterator(); }
    public boolean hasMinOccurs() {
        return minOccurs != null;
    }
    public Integer getMinOccurs() {
        return minOccurs;
    }
    public boolean hasMaxOccurs() {
        return maxOccurs != null;
    }
    public Integer getMaxOccurs() {
        return maxOccurs;
    }
    /**
     * Both bounds must be present and equal to 1; for example min 1 with no max gives false.
     */
    public boolean isSubform() {
        return minOccurs != null && minOccurs == 1 && maxOccurs != null && maxOccurs == 1;
    }
    public String getDataBindingResourceIdentifier() { return dataBindingResourceIdentifier; }
    public String getDataBindingTableIdentifier() { return dataBindingTableIdentifier; }
    /**
     * A subform uses binding only if at least one child does, which recurses into nested repeats.
     * Any other repeat needs both resource and table identifiers; with a resource but no table it
     * returns false.
     */
    public boolean usesDataBinding() {
        boolean usesBinding = true;
        if (isSubform()) {
            usesBinding = false;
            for (Question child : children) {
                if (child.usesDataBinding()) {
                    usesBinding = true;
                    break;
                }
            }
        } else if (dataBindingResourceIdentifier == null || dataBindingTableIdentifier == null) {
            usesBinding = false;
        }
        return usesBinding;
    }
    public RepeatAnswer createAnswer(DataModelNode dataModelNode, AnswerListener answerListener) {
        return new RepeatAnswer(this, dataModelNode, answerListener);
    }
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> extras;
        // With none of its own four settings, the result is the base map, which may be null;
        // otherwise the map is non-null and gains only the keys whose values are set, for example
        // MinOccurs=0.
        if (minOccurs == null && maxOccurs == null && dataBindingResourceIdentifier == null && dataBindingTableIdentifier == null) {
            extras = super.getExtraAttributes();
        } else {
            extras = getNonNullExtraAttributes();
            if (minOccurs != null) {
                extras.put(MIN_OCCURS_ATTRIBUTE_NAME, minOccurs.toString());
            }
            if (maxOccurs != null) {
                extras.put(MAX_OCCURS_ATTRIBUTE_NAME, maxOccurs.toString());
            }
            if (dataBindingResourceIdentifier != null) {
                extras.put(DATA_BINDING_RESOURCE_ATTRIBUTE_NAME, dataBindingResourceIdentifier);
            }
            if (dataBindingTableIdentifier != null) {
                extras.put(DATA_BINDING_TABLE_ATTRIBUTE_NAME, dataBindingTableIdentifier);
            }
        }
        return extras;
    }

    // constructor

    RepeatQuestion(ProtoQuestion pq) {
        super(pq);
        // Blank values become null, while non-numeric text such as "many" makes Integer.parseInt
        // throw NumberFormatException out of the constructor.
        String s = cleanString(pq.getExtraAttribute(MIN_OCCURS_ATTRIBUTE_NAME));
        minOccurs = s != null ? Integer.parseInt(s) : null;
        s = cleanString(pq.getExtraAttribute(MAX_OCCURS_ATTRIBUTE_NAME));
        maxOccurs = s != null ? Integer.parseInt(s) : null;
        dataBindingResourceIdentifier = cleanString(pq.getExtraAttribute(DATA_BINDING_RESOURCE_ATTRIBUTE_NAME));
        dataBindingTableIdentifier = cleanString(pq.getExtraAttribute(DATA_BINDING_TABLE_ATTRIBUTE_NAME));
        // A repeat must have children, checked with Utils.assertTrue before the vector is taken.
        Utils.assertTrue(pq.hasChildren());
        children = pq.getChildren();
    }
}
