package com.garlelor.android.forms.data.expressions;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.ReferenceColumn;
import com.garlelor.android.forms.data.ReferenceTable;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;

/**
 * Function lookup(resource, table, key_column, value_column, key_value) that finds the row whose
 * key column holds the key value and returns the entry of the value column in that row. The table
 * is resolved from the first two arguments through the shared ResourceStore and cached in
 * referenceTable, so once found it is reused even if those arguments later change. A missing
 * resource, table, column or key yields null, and resourceErrorAlreadyLogged limits each instance
 * to at most one local error log.
 */
final class Lookup extends Expression implements Function {

    
    private ExpressionList args;
    /**
     * Set once a table is found; while the resource or table is missing it stays null, and every
     * call searches again.
     */
    private ReferenceTable referenceTable;
    /**
     * Shared by all three error paths, so after the first problem is logged, later and different
     * problems go unlogged.
     */
    private boolean resourceErrorAlreadyLogged = false;
    

    @Override
    public void setArgs(ExpressionList args, DataModelNode node) {
        this.args = args;
    }


    @Override
    public boolean hasArgs() {
        return args != null;
    }


    @Override
    public boolean deferArgumentParsing() {
        return false;
    }


    @Override
    public void validate() {
        // Only the number of arguments is checked; every argument is read through getValue as a
        // string.
        if (args == null || args.itemCount() != 5)
            throw new IllegalStateException(
                    "function requires 5 arguments: lookup(resource, table, key_column, value_column, key_value) ");
        args.validate();
    }


    @Override
    public String getValue() {
        String result = null;
        ReferenceTable table = getReferenceTable();
        // Testing the field is the same as testing table, because getReferenceTable returns null
        // exactly when the field is still null.
        if (referenceTable != null) {
            String keyColumnIdentifier = args.getItem(2).getValue();
            ReferenceColumn keyColumn = table.getColumn(keyColumnIdentifier);
            String valueColumnIdentifier = args.getItem(3).getValue();
            ReferenceColumn valueColumn = table.getColumn(valueColumnIdentifier);
            if (keyColumn != null && valueColumn != null) {
                String keyValue = args.getItem(4).getValue();
                // A negative index means the key was not found and leaves result null; for
                // example, key B in a key column A, B, C gives index 1, and row 1 of the value
                // column is returned.
                int index = keyColumn.getRowIndex(keyValue);
                if (index >= 0)
                    result = valueColumn.getRowValue(index);
            } else if (!resourceErrorAlreadyLogged) {
                FormsLog
                        .logErrorLocally(
                                getClass().getName(),
                                "getValue()",
                                "Table " + table.getIdentifier() + " in resource " + args.getItem(0).getValue()
                                        + " is missing key column " + keyColumnIdentifier + " and/or value column"
                                        + valueColumnIdentifier);
                resourceErrorAlreadyLogged = true;
            }
        }
        return result;
    }


    @Override
    public boolean hasValue() {
        // An empty string counts as no value, so a match that holds an empty entry reports false.
        String value = getValue();
        return value != null && value.length() > 0;
    }


    /**
     * Returns the reference table for the first two arguments; 
     * returns null if no table is available or the arguments are invalid.
     */
    private ReferenceTable getReferenceTable() {
        ReferenceTable result = null;
        if (referenceTable == null){
            String resourceIdentifier = args.getItem(0).getValue();
            Resource resource = ResourceStore.getInstance ().getResource (resourceIdentifier);
            if (resource != null){
                String tableIdentifier = args.getItem(1).getValue();
                // Assigned straight to the field, so a table that is found is cached for later
                // calls.
                referenceTable = resource.getReferenceData ().getTable (tableIdentifier);
                if (referenceTable == null) {
                    if (!resourceErrorAlreadyLogged) {
                        FormsLog.logErrorLocally (getClass ().getName (), "getReferenceTable()", "Resource " + resourceIdentifier + " does not contain a table with identifier " + tableIdentifier);
                        resourceErrorAlreadyLogged = true;
                    }
                    return result;//return a null result
                }
            } else {
                if (!resourceErrorAlreadyLogged) {
                    FormsLog.logErrorLocally (getClass ().getName (), "getReferenceTable()", "No resource available for identifier " + resourceIdentifier);
                    resourceErrorAlreadyLogged = true;
                }
                return result;//return a null result
            }
        }
        result = referenceTable;
        return result;
    }
    

    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }

}
