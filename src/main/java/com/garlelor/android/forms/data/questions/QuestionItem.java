/*
 * Holds one label/value pair for a question option; the constructor trims both and turns null into
 * the empty string, so neither getter ever returns null.
 */
package com.garlelor.android.forms.data.questions;

public class QuestionItem {

    // public interface

    public String getLabel() { return label; }
    public String getValue() {
        return value;
    }

    // constructor

    public QuestionItem(String label, String value) {
        this.label = label == null ? "" : label.trim();
        this.value = value == null ? "" : value.trim();
    }

    // private interface

    private String label;
    private String value;

}
