/*
 * Select question whose options come from one of two providers, chosen once at construction. An
 * empty OptionsResource attribute selects the static list of items from the ProtoQuestion; any
 * other value selects a provider that reads an identifier column and a text column from a
 * reference table inside that resource. The public item accessors all pass straight to the chosen
 * provider. The resource provider loads its columns on first access, keeps them until
 * clearInMemoryCache, and tries again on later accesses while loading keeps failing.
 */
package com.garlelor.android.forms.data.questions;

import android.text.TextUtils;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.ReferenceColumn;
import com.garlelor.android.forms.data.ReferenceData;
import com.garlelor.android.forms.data.ReferenceTable;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.SelectAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SelectQuestion extends Question {

    public static final String OPTIONS_RESOURCE_ATTRIBUTE_NAME = "OptionsResource";
    public static final String OPTIONS_TABLE_ATTRIBUTE_NAME = "OptionsTable";
    public static final String OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME = "OptionsTextColumn";
    public static final String OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME = "OptionsIdentifierColumn";
    public static final String MULTISELECT_ATTRIBUTE_NAME = "IsMultiselect";

    private boolean isMultiselect;
    private String optionsResource;
    private String optionsTable;
    private String optionsIdentifierColumn;
    private String optionsTextColumn;
    private OptionsProvider optionsProvider;

    // public interface

    interface OptionsProvider {

        int getItemCount();
        String getItemLabel(int i);
        String getItemValue(int i);
        Iterator<QuestionItem> getStaticItems();
        void clearInMemoryCache();
    }

    public int getItemCount() { return optionsProvider.getItemCount(); }

    public String getItemLabel(int i) { return optionsProvider.getItemLabel(i); }

    public String getItemValue(int i) { return optionsProvider.getItemValue(i); }

    public boolean isMultiselect() {
        return isMultiselect;
    }
    public Iterator<QuestionItem> getStaticItems() { return optionsProvider.getStaticItems(); }
    public Type getType() { return Type.SELECT; }
    /**
     * Always returns a non-null map that always holds IsMultiselect as "true" or "false"; the four
     * options keys are added only when their values are non-empty.
     */
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> extras = getNonNullExtraAttributes();
        extras.put(MULTISELECT_ATTRIBUTE_NAME, Boolean.toString(isMultiselect));
        if (!TextUtils.isEmpty(optionsResource)) {
            extras.put(OPTIONS_RESOURCE_ATTRIBUTE_NAME, optionsResource);
        }
        if (!TextUtils.isEmpty(optionsTable)) {
            extras.put(OPTIONS_TABLE_ATTRIBUTE_NAME, optionsTable);
        }
        if (!TextUtils.isEmpty(optionsIdentifierColumn)) {
            extras.put(OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME, optionsIdentifierColumn);
        }
        if (!TextUtils.isEmpty(optionsTextColumn)) {
            extras.put(OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME, optionsTextColumn);
        }
        return extras;
    }
    public void clearInMemoryCache() { optionsProvider.clearInMemoryCache(); }
    public SelectAnswer createAnswer(DataModelNode dataModelNode, AnswerListener answerListener) {
        return new SelectAnswer(this, dataModelNode, answerListener);
    }

    // constructor

    SelectQuestion(ProtoQuestion pq) {
        super(pq);
        String s = pq.getExtraAttribute(MULTISELECT_ATTRIBUTE_NAME);
        // Boolean.parseBoolean gives true only for "true" in any case, so an absent or null
        // attribute means single select.
        isMultiselect = Boolean.parseBoolean(s);
        // Unlike the base attributes, these values are not trimmed by cleanString, so a
        // whitespace-only resource name counts as non-empty and selects the resource provider.
        optionsResource = pq.getExtraAttribute(OPTIONS_RESOURCE_ATTRIBUTE_NAME);
        optionsTable = pq.getExtraAttribute(OPTIONS_TABLE_ATTRIBUTE_NAME);
        optionsIdentifierColumn = pq.getExtraAttribute(OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME);
        optionsTextColumn = pq.getExtraAttribute(OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME);
        optionsProvider = TextUtils.isEmpty(optionsResource) ? new StaticOptionsProvider(pq) : new ResourceOptionsProvider();
    }

    /**
     * Serves the item vector taken from the ProtoQuestion; an index outside its range makes
     * Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    class StaticOptionsProvider implements OptionsProvider {

        // public interface

        public int getItemCount() { return items.size(); }

        public String getItemLabel(int i) { return items.elementAt(i).getLabel(); }

        public String getItemValue(int i) { return items.elementAt(i).getValue(); }

        public Iterator<QuestionItem> getStaticItems() { return items.iterator(); }

        public void clearInMemoryCache() {}

        // constructor

        StaticOptionsProvider(ProtoQuestion pq) {
            items = pq.getItems();
        }

        // private interface

        private Vector<QuestionItem> items;
    }

    /**
     * Item i maps to row i + 1 of each column, so item 0 reads row 1. When the options cannot be
     * loaded it reports zero items and returns "" for any label or value instead of failing.
     */
    class ResourceOptionsProvider implements OptionsProvider {

        // public interface

        public int getItemCount() { return optionsAvailable() ? itemCount : 0; }

        public String getItemLabel(int i) { return optionsAvailable() ? labels.getRowValue(i+1) : ""; }

        public String getItemValue(int i) {
            return optionsAvailable() ? values.getRowValue(i+1) : ""; }

        /**
         * Resource options are not a static list, so this returns null as the base class does.
         */
        public Iterator<QuestionItem> getStaticItems() { return null; }

        /**
         * Clearing the success flag makes the next access load the resource again.
         */
        public void clearInMemoryCache() {
            resourceExtractionSuccessful = false;
            itemCount = 0;
            values = null;
            labels = null;
        }

        // private interface

        private boolean optionsAvailable() {
            if (!resourceExtractionSuccessful) {
                extractResource();
            }
            return resourceExtractionSuccessful;
        }
        private synchronized void extractResource() {
            if (!resourceExtractionSuccessful) {
                // Each lookup depends on the one before it: resource, then reference data, then
                // table, then identifier column, then text column. The first one missing is logged
                // and loading stops with the flag still false.
                Resource resource = ResourceStore.getInstance().getResource(optionsResource);
                if (resource == null) {
                    resourceExtractionFailed("options resource not found");
                } else {
                    ReferenceData data = resource.getReferenceData();
                    if (data == null) {
                        resourceExtractionFailed("options resource has no reference data");
                    } else {
                        ReferenceTable table = data.getTable(optionsTable);
                        if (table == null) {
                            resourceExtractionFailed("options table not found in resource");
                        } else {
                            ReferenceColumn vColumn = table.getColumn(optionsIdentifierColumn);
                            if (vColumn == null) {
                                resourceExtractionFailed("identifier column not found in options table");
                            } else {
                                ReferenceColumn tColumn = table.getColumn(optionsTextColumn);
                                if (tColumn == null) {
                                    resourceExtractionFailed("text column not found in options table");
                                } else {
                                    // Only rows present in both columns become items; for example
                                    // a maximum row index of 5 for identifiers and 4 for text
                                    // gives 4 items, read from rows 1 to 4.
                                    int n = Math.min(vColumn.getMaxRowIndex(), tColumn.getMaxRowIndex());
                                    if (n <= 0) {
                                        resourceExtractionFailed("an options column is blank");
                                    } else {
                                        // The columns and count are set before the flag, so a
                                        // caller that sees the flag as true also finds these
                                        // fields set.
                                        labels = tColumn;
                                        values = vColumn;
                                        itemCount = n;
                                        resourceExtractionSuccessful = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        /**
         * The log line names the question path and all four options settings, so one message shows
         * which lookup failed and where.
         */
        private void resourceExtractionFailed(String errorMessage) {
            resourceExtractionSuccessful = false;
            FormsLog.logErrorLocally(getClass().getName(), "extractResource",
                "Select Question at path " + getPath()
                    + " failed to extract options from resource " + optionsResource
                    + ", table " + optionsTable
                    + ", identifier column " + optionsIdentifierColumn
                    + ", text column " + optionsTextColumn
                    + " : " + errorMessage);
        }
        /**
         * True only after labels, values and itemCount have all been set; clearInMemoryCache
         * resets all four.
         */
        boolean resourceExtractionSuccessful;
        int itemCount;
        private ReferenceColumn labels;
        private ReferenceColumn values;
    }
}
