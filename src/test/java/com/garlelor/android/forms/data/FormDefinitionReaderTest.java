/*
 * Parses XML bytes into a DOM, passes it to FormDefinitionReader.read with a new Form, and checks
 * what the form then holds. That covers its state, model name and namespace, dependent resources,
 * every question kind with its attributes, repeat children and initial answers. The first test
 * reads the demo definition from the stub server's data directory, resolved against the working
 * directory. The second feeds short documents that must each raise FormException.
 */
package com.garlelor.android.forms.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.questions.QuestionItem;
import com.garlelor.android.forms.data.questions.RepeatQuestion;
import com.garlelor.android.forms.data.questions.ResourceQuestion;
import com.garlelor.android.forms.data.questions.SelectQuestion;
import com.garlelor.android.forms.data.questions.StringQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** A form's definition document, as the stand-in server serves it, read into the form. */
@RunWith(RobolectricTestRunner.class)
public class FormDefinitionReaderTest {
    private static Form read(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);    // as ServerConnector.httpGetDocument parses
        // A document that is not well-formed XML fails here with the parser's own exception, not
        // FormException, so every document in the failure cases is well-formed.
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Form form = new Form(1, "Site visit", "1", null, false, false, true, new Date(), null);
        // read fills in the form passed to it, and a successful read leaves it READY.
        FormDefinitionReader.read(form, document);
        return form;
    }

    @Test
    public void theDemoFormReadsIntoEveryQuestionKindWithItsModelAndInitialAnswers() throws Exception {
        // This is a relative path, so the test must run from the directory that holds stubs/.
        Form form = read(Files.readAllBytes(Paths.get("stubs/server/data/demo/forms/1.xml")));
        assertEquals(Form.State.READY, form.getState());
        assertEquals("site_visit", form.getModelName());
        assertEquals("urn:example:forms:site-visit", form.getModelNamespace());
        assertArrayEquals(new String[] {"customers", "floorplan"}, form.getDependentResources());

        Map<String, Question> questions = new HashMap<String, Question>();
        EnumSet<Question.Type> kinds = EnumSet.noneOf(Question.Type.class);
        for (Question question : form) {
            // Keyed by identifier, so two questions sharing one would leave only the later in the
            // map.
            questions.put(question.getIdentifier(), question);
            kinds.add(question.getType());
            assertFalse(question.isHidden());
        }
        // The demo must use every Question.Type, so adding a type means adding a question of it to
        // the demo file.
        assertEquals(EnumSet.allOf(Question.Type.class), kinds);
        assertEquals("true()", questions.get("inspector").getRequiredExpression());
        assertTrue(((StringQuestion) questions.get("notes")).isMultiLine());
        assertEquals("/site_visit/visitors > 0", questions.get("badge").getRelevantExpression());
        assertEquals("floorplan", ((ResourceQuestion) questions.get("plan")).getResourceIdentifier());
        assertTrue(questions.get("photo").timestampAnswer());
        assertEquals("customers", questions.get("customer").getExtraAttributes().get("OptionsResource"));
        assertTrue(((SelectQuestion) questions.get("equipment")).isMultiselect());
        // The first static item of weather. Its label and value are joined only to compare both at
        // once.
        QuestionItem sunny = ((SelectQuestion) questions.get("weather")).getStaticItems().next();
        assertEquals("Sunny/sunny", sunny.getLabel() + "/" + sunny.getValue());

        RepeatQuestion readings = (RepeatQuestion) questions.get("readings");
        Iterator<Question> children = readings.getChildren();
        assertEquals("/site_visit/readings/meter", children.next().getPath());
        assertEquals(Question.Type.DECIMAL, children.next().getType());
        assertEquals("concat(meter, ': ', reading)", readings.getAnswerSummaryExpression());
        assertFalse(readings.isSubform());
        // readings is shown inline and sign_off as a subform, so the demo covers both forms of
        // repeat.
        assertTrue(((RepeatQuestion) questions.get("sign_off")).isSubform());

        Map<String, String> initial = new HashMap<String, String>();
        initial.put("/site_visit/weather", "sunny");
        initial.put("/site_visit/readings/meter", "Main");
        // Initial answers are keyed by full path, and one inside a repeat uses the child's path
        // without a row index.
        assertEquals(initial, form.getInitialAnswers().getAnswers());
    }

    @Test
    public void aDocumentTheFormCannotBeMadeOfFails() throws Exception {
        // Each body sits inside an otherwise valid form with a namespaced model element, so only
        // the body can be at fault.
        String[] bodies = {
            "<textarea id='a'/>",                   // no such question kind
            "<input title='A'/>",                   // no id
            "<input id='a' type='colour'/>",        // no such input type
            "<repeat id='r'/>",                     // a repeat without questions
        };
        for (String body : bodies) {
            assertFails("<form><instance><m xmlns='urn:m'/></instance><body>" + body + "</body></form>");
        }
        // The root element is not a form.
        assertFails("<theme/>");
        // The instance has no model element, so a valid question is still not enough.
        assertFails("<form><instance/><body><input id='a'/></body></form>");
    }

    /**
     * Only FormException counts as the expected failure. The AssertionError from fail() and any
     * other exception escape and fail the test.
     */
    private static void assertFails(String xml) throws Exception {
        try {
            read(xml.getBytes(StandardCharsets.UTF_8));
            fail("read " + xml);
        } catch (FormException expected) {
        }
    }
}
