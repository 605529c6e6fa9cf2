/*
 * Question whose answer refers to a resource named by the resourceIdentifier extra attribute. At
 * construction it looks the resource up in the ResourceStore and, if found, marks it publicly
 * accessible. The identifier is written back under the same key by getExtraAttributes.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.ResourceAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class ResourceQuestion extends Question {

    public static final String RESOURCE_ATTRIBUTE_NAME = "resourceIdentifier";

    private String resourceIdentifier;

    // public interface

    public String getResourceIdentifier() {
        return resourceIdentifier;
    }
    public Type getType() { return Type.RESOURCE; }
    public ResourceAnswer createAnswer(DataModelNode dataModelNode, AnswerListener answerListener) {
        return new ResourceAnswer(this, dataModelNode, answerListener);
    }
    /**
     * The resource key is added only when an identifier was given; otherwise the base map, which
     * may be null, is returned.
     */
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> extras;
        if (resourceIdentifier == null) {
            extras = super.getExtraAttributes();
        } else {
            extras = getNonNullExtraAttributes();
            extras.put(RESOURCE_ATTRIBUTE_NAME, resourceIdentifier);
        }
        return extras;
    }

    // constructor

    ResourceQuestion(ProtoQuestion pq) {
        super(pq);
        // The identifier may be null when the attribute is absent or blank, and it is passed to
        // getResource either way; a null result simply skips the call that makes the resource
        // publicly accessible.
        resourceIdentifier = cleanString(pq.getExtraAttribute(RESOURCE_ATTRIBUTE_NAME));
        Resource resource = ResourceStore.getInstance().getResource(resourceIdentifier);
        if (resource != null) {
            resource.makePubliclyAccessible();
        }
    }
}
