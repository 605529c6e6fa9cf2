/*
 * Base class for form questions, plus two static steps that build them: typeFromInputTypeName
 * turns an input type name into a Type, and questionFromType turns that Type and a ProtoQuestion
 * into the matching subclass. The constructor copies every text property from the ProtoQuestion
 * through cleanString, so a stored property is either trimmed non-blank text or null. Expression
 * properties such as required, relevant and constraint are kept as raw strings for other code to
 * evaluate. Subclasses add their own keys to the extra-attribute map by starting from
 * getNonNullExtraAttributes, which carries the geostamp, timestamp and data binding column entries
 * built here.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.sql.SqlEntity;

import java.util.HashMap;
import java.util.Iterator;

public abstract class Question extends SqlEntity {

    public static final String GEOSTAMP_ANSWER_ATTRIBUTE_NAME = "Geostamp";
    public static final String TIMESTAMP_ANSWER_ATTRIBUTE_NAME = "Timestamp";
    public static final String DATA_BINDING_COLUMN_ATTRIBUTE_NAME = "DataBindingColumn";

    /**
     * Identifier and path are always non-blank after construction; every other String field may be
     * null when the ProtoQuestion gave null or only whitespace.
     */
    private String identifier;
    private String path;
    private String staticTitle;
    private String dynamicTitle;
    private String staticDescription;
    private String dynamicDescription;
    /**
     * The required through optionsFilter fields hold unevaluated expression text, returned as-is
     * by the matching get...Expression methods.
     */
    private String required;
    private String readonly;
    private String relevant;
    private String calculated;
    private String constraint;
    private String constraintError;
    private String answerSummary;
    private String calculatedInitialAnswer;
    private String optionsFilter;
    /**
     * Copied from the ProtoQuestion at construction and never changed afterwards; geostampAnswer
     * and timestampAnswer also decide which keys appear in the extra attributes.
     */
    private boolean isHidden;
    private boolean geostampAnswer;
    private boolean timestampAnswer;
    private String dataBindingColumn;

    // public interface

    public static Type typeFromInputTypeName(String typeName) throws FormException {
        Type type;
        // Null or empty means STRING, but a whitespace-only name such as " " is not empty, so it
        // falls through to the final branch and throws.
        if (typeName == null || typeName.length() == 0) {
            type = Type.STRING;
        } else if ("integer".equalsIgnoreCase(typeName)) {
            type = Type.INTEGER;
        } else if ("decimal".equalsIgnoreCase(typeName)) {
            type = Type.DECIMAL;
        } else if ("boolean".equalsIgnoreCase(typeName)) {
            type = Type.BOOLEAN;
        } else if ("date".equalsIgnoreCase(typeName)) {
            type = Type.DATE;
        } else if ("time".equalsIgnoreCase(typeName)) {
            type = Type.TIME;
        } else if ("datetime".equalsIgnoreCase(typeName)) {
            type = Type.DATE_TIME;
        } else if ("dm:gpsLocation".equalsIgnoreCase(typeName)) {
            type = Type.LOCATION;
        } else if ("dm:email".equalsIgnoreCase(typeName)) {
            type = Type.EMAIL;
        } else if ("dm:phoneNumber".equalsIgnoreCase(typeName)) {
            type = Type.PHONE_NUMBER;
        } else if ("dm:barcode".equalsIgnoreCase(typeName)) {
            type = Type.BARCODE;
        } else if ("dm:password".equalsIgnoreCase(typeName)) {
            type = Type.PASSWORD;
        } else if ("dm:resource".equalsIgnoreCase(typeName)) {
            type = Type.RESOURCE;
        } else {
            throw new FormException("Question.typeFromInputTypeName unrecognized input question type: " + typeName);
        }
        return type;
    }
    /**
     * Each of the eighteen Type constants has its own case, so the default branch only guards
     * against constants added later; a null type fails at the switch with a NullPointerException
     * instead.
     */
    public static Question questionFromType(Type type, ProtoQuestion pq) throws FormException {
        Question question;
        switch (type) {
            case BARCODE:
                question = new BarcodeQuestion(pq);
                break;
            case DATE:
                question = new DateQuestion(pq);
                break;
            case DATE_TIME:
                question = new DateTimeQuestion(pq);
                break;
            case TIME:
                question = new TimeQuestion(pq);
                break;
            case STRING:
                question = new StringQuestion(pq);
                break;
            case DECIMAL:
                question = new DecimalQuestion(pq);
                break;
            case INTEGER:
                question = new IntegerQuestion(pq);
                break;
            case BOOLEAN:
                question = new BooleanQuestion(pq);
                break;
            case RESOURCE:
                question = new ResourceQuestion(pq);
                break;
            case PHONE_NUMBER:
                question = new PhoneNumberQuestion(pq);
                break;
            case PASSWORD:
                question = new PasswordQuestion(pq);
                break;
            case EMAIL:
                question = new EmailQuestion(pq);
                break;
            case LOCATION:
                question = new LocationQuestion(pq);
                break;
            case SELECT:
                question = new SelectQuestion(pq);
                break;
            case REPEAT:
                question = new RepeatQuestion(pq);
                break;
            case IMAGE:
                question = new ImageQuestion(pq);
                break;
            case SIGNATURE:
                question = new SignatureQuestion(pq);
                break;
            case SKETCH:
                question = new SketchQuestion(pq);
                break;
            default:
                throw new FormException("Question.questionFromType unrecognized question type " + type.name());
        }
        return question;
    }
    /**
     * Trims the input and turns an empty result into null, so "  abc " gives "abc" while null and
     * "   " both give null; subclasses use it for their own attributes.
     */
    protected static String cleanString(String s) {
        String cleaned = null;
        if (s != null) {
            cleaned = s.trim();
            if (cleaned.length() == 0) {
                cleaned = null;
            }
        }
        return cleaned;
    }

    public String getIdentifier() {
        return identifier;
    }
    public String getPath() {
        return path;
    }
    public String getStaticTitle() {
        return staticTitle;
    }
    public String getDynamicTitleExpression() {
        return dynamicTitle;
    }
    public String getStaticDescription() {
        return staticDescription;
    }
    public String getDynamicDescriptionExpression() {
        return dynamicDescription;
    }
    public String getRequiredExpression() {
        return required;
    }
    public String getRelevantExpression() {
        return relevant;
    }
    public String getReadonlyExpression() {
        return readonly;
    }
    public String getCalculatedExpression() {
        return calculated;
    }
    public String getConstraintExpression() {
        return constraint;
    }
    public String getConstraintError() {
        return constraintError;
    }
    public String getAnswerSummaryExpression() { return answerSummary; }
    public String getCalculatedInitialAnswerExpression() {
        return calculatedInitialAnswer;
    }
    public String getOptionsFilterExpression() {
        return optionsFilter;
    }
    public boolean isHidden() {
        return isHidden;
    }
    public boolean geostampAnswer() {
        return geostampAnswer;
    }
    public boolean timestampAnswer() {
        return timestampAnswer;
    }
    public String getDataBindingColumn() {
        return dataBindingColumn;
    }

    /**
     * Plain questions never bind to data; RepeatQuestion overrides this and decides from its
     * binding attributes or its children.
     */
    public boolean usesDataBinding() {
        return false;
    }

    // abstract interface

    public abstract Type getType();
    /**
     * Subclasses return their own Answer subtype here, tied to this question, the given data-model
     * node and the listener.
     */
    public abstract Answer createAnswer(DataModelNode dataModelNode, AnswerListener answerListener);

    // public interface for derived classes
    public enum Type {

        BARCODE, BOOLEAN, DATE, DATE_TIME, DECIMAL, EMAIL, IMAGE, INTEGER, LOCATION, PASSWORD, PHONE_NUMBER, REPEAT, RESOURCE, SELECT, SIGNATURE, SKETCH, STRING, TIME;
    }
    /**
     * No-op by default; SelectQuestion overrides it to drop options it loaded from a resource.
     */
    public void clearInMemoryCache() {}
    /**
     * May return null when no geostamp, timestamp or data binding column is set; subclasses that
     * need to add keys use getNonNullExtraAttributes instead.
     */
    public HashMap<String, String> getExtraAttributes() {
        return getBaseExtraAttributes();
    }
    /**
     * Both default to null rather than an empty iterator, so callers must check; SelectQuestion
     * and RepeatQuestion override them.
     */
    public Iterator<QuestionItem> getStaticItems() {
        return null;
    }
    public Iterator<Question> getChildren() {
        return null;
    }

    // protected interface for derived classes

    protected HashMap<String, String> getNonNullExtraAttributes() {
        // getBaseExtraAttributes builds a new map on every call, so a subclass can put its own
        // keys into the result without changing this question.
        HashMap<String, String> extras = getBaseExtraAttributes();
        if (extras == null) {
            extras = new HashMap<>();
        }
        return extras;
    }

    // constructor for derived classes

    Question(ProtoQuestion pq) {
        // Identifier and path must be non-blank after trimming, checked with Utils.assertTrue.
        identifier = cleanString(pq.getIdentifier());
        Utils.assertTrue(identifier != null && identifier.length() > 0);
        path = cleanString(pq.getPath());
        Utils.assertTrue(path != null && path.length() > 0);
        staticTitle = cleanString(pq.getStaticTitle());
        dynamicTitle = cleanString(pq.getDynamicTitle());
        staticDescription = cleanString(pq.getStaticDescription());
        dynamicDescription = cleanString(pq.getDynamicDescription());
        required = cleanString(pq.getRequired());
        readonly = cleanString(pq.getReadonly());
        relevant = cleanString(pq.getRelevant());
        calculated = cleanString(pq.getCalculated());
        constraint = cleanString(pq.getConstraint());
        constraintError = cleanString(pq.getConstraintError());
        answerSummary = cleanString(pq.getAnswerSummary());
        calculatedInitialAnswer = cleanString(pq.getCalculatedInitialAnswer());
        optionsFilter = cleanString(pq.getOptionsFilter());
        isHidden = pq.isHidden();
        geostampAnswer = pq.mustGeostamp();
        timestampAnswer = pq.mustTimestamp();
        // The data binding column is read from the same extra-attribute key that
        // getBaseExtraAttributes writes it back under.
        dataBindingColumn = cleanString(pq.getExtraAttribute(DATA_BINDING_COLUMN_ATTRIBUTE_NAME));
    }

    // private interface

    private HashMap<String, String> getBaseExtraAttributes() {
        HashMap<String, String> extras;
        // Returns null when none of the three settings is present, letting getExtraAttributes tell
        // "no attributes" apart from an empty map.
        if (geostampAnswer || timestampAnswer || dataBindingColumn != null) {
            extras = new HashMap<>();
            if (geostampAnswer) {
                // Flags are written as the string "true" and only when set; for example geostamp
                // on, timestamp off and no column gives {Geostamp=true}.
                extras.put(GEOSTAMP_ANSWER_ATTRIBUTE_NAME, Boolean.TRUE.toString());
            }
            if (timestampAnswer) {
                extras.put(TIMESTAMP_ANSWER_ATTRIBUTE_NAME, Boolean.TRUE.toString());
            }
            if (dataBindingColumn != null) {
                extras.put(DATA_BINDING_COLUMN_ATTRIBUTE_NAME, dataBindingColumn);
            }
        } else {
            extras = null;
        }
        return extras;
    }
}
