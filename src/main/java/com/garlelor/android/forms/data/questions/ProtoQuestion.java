/*
 * Holds the raw text of one question: its type, titles and descriptions, and its rule expressions,
 * all kept as plain strings. It also holds its option items, child questions and a free-form map
 * of extra attributes. Every string field starts null and changes only through its setter; the
 * item, child and attribute collections are created on the first add. The has* methods let callers
 * tell set values from unset ones. Question subclasses read their settings from the extra
 * attributes through getExtraAttribute in their constructors. Geostamp and timestamp flags are
 * stored as raw strings and interpreted only when queried, through isTrue.
 */
package com.garlelor.android.forms.data.questions;

import android.text.TextUtils;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.FormException;

import java.util.HashMap;
import java.util.Vector;

/**
 * Represents a raw data model for a question that needs to be checked before we can construct a proper Question instance.
 */
public class ProtoQuestion {
    private String identifier;
    private String path;
    private String type;
    private String staticTitle;
    private String dynamicTitle;
    private String staticDescription;
    private String dynamicDescription;
    private String required;
    private String relevant;
    private String readonly;
    private String calculated;
    private String constraint;
    private String constraintError;
    private String answerSummary;
    private String calculatedInitialAnswer;
    private String optionsFilter;
    private Vector<Question> children;
    private Vector<QuestionItem> items;
    private HashMap<String, String> extraAttributes;
    /**
     * A proto question starts shown and stays shown until setHidden(true) is called.
     */
    private boolean isHidden = false;


    public ProtoQuestion(String identifier, String path) {
        this.identifier = identifier;
        this.path = path;
    }


    /**
     * Accepts "true", "true()" or "yes" in any letter case; null, empty and every other text,
     * including "1", give false. For example, "TRUE()" is true and "no" is false.
     */
    private static boolean isTrue(String value) {
        return !TextUtils.isEmpty(value) && ("true".equalsIgnoreCase(value) || "true()".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
    }


    public String getIdentifier() {
        return identifier;
    }


    public String getPath() {
        return path;
    }


    /**
     * Unlike the expression checks below, this does not trim, so a type of only spaces counts as
     * present.
     */
    public boolean hasType() {
        return null != type && type.length() > 0;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getStaticTitle() {
        return staticTitle;
    }


    public void setStaticTitle(String title) {
        staticTitle = title;
    }


    /**
     * Trims before testing, so a whitespace-only title counts as absent and the static title is
     * the one to use.
     */
    public boolean hasDynamicTitle() {
        return null != dynamicTitle && dynamicTitle.trim().length() > 0;
    }


    public String getDynamicTitle() {
        return dynamicTitle;
    }


    public void setDynamicTitle(String title) {
        dynamicTitle = title;
    }


    public String getStaticDescription() {
        return staticDescription;
    }


    public void setStaticDescription(String description) {
        staticDescription = description;
    }


    public boolean hasDynamicDescription() {
        return null != dynamicDescription && dynamicDescription.trim().length() > 0;
    }


    public String getDynamicDescription() {
        return dynamicDescription;
    }


    public void setDynamicDescription(String description) {
        dynamicDescription = description;
    }


    /**
     * The value is only checked for presence here; the expression itself is kept as an
     * uninterpreted string.
     */
    public boolean hasRequired() {
        return null != required && required.trim().length() > 0;
    }


    public String getRequired() {
        return required;
    }


    public void setRequired(String required) {
        this.required = required;
    }


    public boolean hasRelevant() {
        return null != relevant && relevant.trim().length() > 0;
    }


    public String getRelevant() {
        return relevant;
    }


    public void setRelevant(String relevant) {
        this.relevant = relevant;
    }


    public boolean hasReadonly() {
        return null != readonly && readonly.trim().length() > 0;
    }


    public String getReadonly() {
        return readonly;
    }


    public void setReadonly(String readonly) {
        this.readonly = readonly;
    }


    public boolean hasCalculated() {
        return null != calculated && calculated.trim().length() > 0;
    }


    public String getCalculated() {
        return calculated;
    }


    public void setCalculated(String calculated) {
        this.calculated = calculated;
    }


    public boolean hasConstraint() {
        return null != constraint && constraint.trim().length() > 0;
    }


    public String getConstraint() {
        return constraint;
    }


    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }


    public boolean hasConstraintError() {
        return null != constraintError && constraintError.trim().length() > 0;
    }


    public String getConstraintError() {
        return constraintError;
    }


    public void setConstraintError(String constraintError) {
        this.constraintError = constraintError;
    }


    /**
     * Not trimmed, so a summary made only of spaces still counts as present; the same holds for
     * the initial-answer and options-filter checks below.
     */
    public boolean hasAnswerSummary() {
        return null != answerSummary && answerSummary.length() > 0;
    }


    public String getAnswerSummary() {
        return answerSummary;
    }


    public void setAnswerSummary(String answerSummary) {
        this.answerSummary = answerSummary;
    }


    public boolean hasCalculatedInitialAnswer() {
        return null != calculatedInitialAnswer && calculatedInitialAnswer.length() > 0;
    }


    public String getCalculatedInitialAnswer() {
        return calculatedInitialAnswer;
    }


    public void setCalculatedInitialAnswer(String calculatedInitialAnswer) {
        this.calculatedInitialAnswer = calculatedInitialAnswer;
    }


    public boolean hasOptionsFilter() {
        return null != optionsFilter && optionsFilter.length() > 0;
    }


    public String getOptionsFilter() {
        return optionsFilter;
    }


    public void setOptionsFilter(String optionsFilter) {
        this.optionsFilter = optionsFilter;
    }


    public boolean hasItems() {
        return null != items && items.size() > 0;
    }


    /**
     * Returns the held vector itself, or null if no item was ever added, so callers should test
     * hasItems first.
     */
    public Vector<QuestionItem> getItems() {
        return items;
    }


    /**
     * The vector is created on first use, so an empty list is never stored; items keep the order
     * they were added in.
     */
    public void addItem(QuestionItem item) {
        Utils.assertTrue(null != item);
        if (null == items)
            items = new Vector<>();
        items.add(item);
    }


    public boolean hasExtraAttributes() {
        return null != extraAttributes && extraAttributes.size() > 0;
    }


    /**
     * A repeated key replaces the earlier value, so the last setter call for geostamp, timestamp
     * or a binding wins.
     */
    public void addExtraAttribute(String key, String value) {
        if (null == extraAttributes)
            extraAttributes = new HashMap<>();
        extraAttributes.put(key, value);
    }


    /**
     * Returns null both when no attribute was ever added and when the name is not in the map.
     */
    public String getExtraAttribute(String name) {
        return (null != extraAttributes) ? extraAttributes.get(name) : null;
    }


    /**
     * An absent attribute yields false; a present one must pass isTrue, so "yes" counts but "1"
     * does not.
     */
    public boolean isExtraAttributeTrue(String name) {
        String value = getExtraAttribute(name);
        return (null == value) ? false : isTrue(value);
    }


    /**
     * Geostamping is required only if the stored text passes isTrue, for example "true()"; a
     * missing attribute means no geostamp.
     */
    public boolean mustGeostamp() {
        return isTrue(getExtraAttribute(Question.GEOSTAMP_ANSWER_ATTRIBUTE_NAME));
    }


    public void setGeostamp(String value) {
        addExtraAttribute(Question.GEOSTAMP_ANSWER_ATTRIBUTE_NAME, value);
    }


    public boolean mustTimestamp() {
        return isTrue(getExtraAttribute(Question.TIMESTAMP_ANSWER_ATTRIBUTE_NAME));
    }


    public void setTimestamp(String value) {
        addExtraAttribute(Question.TIMESTAMP_ANSWER_ATTRIBUTE_NAME, value);
    }


    /**
     * The resource and table keys are the ones RepeatQuestion defines, while the column key below
     * comes from Question.
     */
    public void setDataBindingResource(String value) {
        addExtraAttribute(RepeatQuestion.DATA_BINDING_RESOURCE_ATTRIBUTE_NAME, value);
    }


    public void setDataBindingTable(String value) {
        addExtraAttribute(RepeatQuestion.DATA_BINDING_TABLE_ATTRIBUTE_NAME, value);
    }


    public void setDataBindingColumn(String value) {
        addExtraAttribute(Question.DATA_BINDING_COLUMN_ATTRIBUTE_NAME, value);
    }


    public boolean hasChildren() {
        return null != children && children.size() > 0;
    }


    /**
     * Like getItems, returns the held vector or null when no child has been added.
     */
    public Vector<Question> getChildren() {
        return children;
    }


    /**
     * Children are appended in call order and the vector is created lazily, so hasChildren stays
     * false until the first add.
     */
    public void addChild(Question child) throws FormException {
        Utils.assertTrue(null != child);
        if (null == children)
            children = new Vector<>();
        children.add(child);
    }


    public boolean isHidden() {
        return isHidden;
    }


    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }
}
