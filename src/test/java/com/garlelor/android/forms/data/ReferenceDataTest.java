/*
 * Installs reference-data resources as a download would: it stores JSON bytes, processes them into
 * a lookup database and registers the resource with ResourceStore. It then builds one-question
 * forms that depend on the "customers" resource. Those forms check select options, data-bound
 * repeat rows and the lookup() function. The last test checks row numbering, one database per
 * resource version, failure on truncated content and that resetting the store leaves nothing
 * readable. ResourceStore.initialize runs before every test because install uses the store's
 * instance.
 */
package com.garlelor.android.forms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.SelectAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.sql.ResourcesSqlHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Vector;

/**
 * Lookup tables that come with a resource, as select options and repeat rows read them. A plain
 * application, so that no FormStore collects the lookup databases of a replaced version while the
 * test reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReferenceDataTest {
    /**
     * One table, "customers", whose columns are parallel arrays. Entry n of id and entry n of name
     * make row n, so c2 belongs to Bob.
     */
    private static final String CUSTOMERS = "{\"customers\": {\"id\": [\"c1\", \"c2\"], \"name\": [\"Ann\", \"Bob\"]}}";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before install, which calls ResourceStore.getInstance().
        ResourceStore.initialize(app);
    }

    /** What PullResourceTask does once the server has sent the resource's generated content. */
    private Resource install(String identifier, int version, String json) throws Exception {
        byte[] bytes = json.getBytes("UTF-8");
        // The MD5 digest as 32 lower-case hex digits. %032x restores the leading zeros that
        // BigInteger drops, and the result goes to the Resource with the content it describes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // Every install uses the same first argument, 7, and differs only in identifier and
        // version.
        Resource resource = new Resource(7, identifier, version, null, null, md5,
                Resource.DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE, null);
        // Store, then process, then report success, in that order. A failure in any step throws
        // out of install, as the truncated download shows.
        resource.storeGeneratedContent(new ByteArrayInputStream(bytes));
        resource.processGeneratedContent();
        ResourceStore.getInstance().pullResourceSucceeded(resource);
        return resource;
    }

    private Submission submission(Question question) throws Exception {
        Form form = new Form(1, "Visit", "1", null, false, false, false, new Date(), null);
        // "customers" is listed as a resource the form depends on, under the identifier the tests
        // install it with.
        form.setModel("visit", null, new String[] { "customers" });
        Vector<Question> questions = new Vector<Question>();
        questions.add(question);
        form.setQuestions(questions, null);
        return new Submission(form, app, true, null);
    }

    @Test
    public void selectQuestionOffersTheRowsOfItsResourceTable() throws Exception {
        install("customers", 1, CUSTOMERS);
        ProtoQuestion pq = new ProtoQuestion("customer", "/visit/customer");
        pq.addExtraAttribute("OptionsResource", "customers");
        pq.addExtraAttribute("OptionsTable", "customers");
        pq.addExtraAttribute("OptionsIdentifierColumn", "id");
        pq.addExtraAttribute("OptionsTextColumn", "name");
        Submission submission = submission(Question.questionFromType(Question.Type.SELECT, pq));

        SelectAnswer answer = (SelectAnswer) submission.getChild("customer");
        // One option for each of the table's two rows.
        assertEquals(2, answer.getQuestion().getItemCount());
        answer.parseAnswer("c2");
        // "c2" is matched in the identifier column, and the text column gives its name.
        assertEquals("Bob", answer.getDisplayableAnswer());
    }

    @Test
    public void dataBoundRepeatGetsARowPerTableRow() throws Exception {
        install("customers", 1, CUSTOMERS);
        ProtoQuestion name = new ProtoQuestion("name", "/visit/visits/name");
        // The child takes its value from the bound table's "name" column.
        name.addExtraAttribute("DataBindingColumn", "name");
        ProtoQuestion pq = new ProtoQuestion("visits", "/visit/visits");
        pq.addChild(Question.questionFromType(Question.Type.STRING, name));
        pq.addExtraAttribute("DataBindingResource", "customers");
        pq.addExtraAttribute("DataBindingTable", "customers");
        Submission submission = submission(Question.questionFromType(Question.Type.REPEAT, pq));

        DataModelNode visits = submission.getChild("visits");
        // One repeat row for each table row, in table order.
        assertEquals(2, visits.childCount());
        assertEquals("Ann", ((Answer) visits.getChild(0).getChild("name")).getSavableAnswer());
        assertEquals("Bob", ((Answer) visits.getChild(1).getChild("name")).getSavableAnswer());
    }

    @Test
    public void lookupReadsTheTable() throws Exception {
        install("customers", 1, CUSTOMERS);
        ProtoQuestion pq = new ProtoQuestion("customer", "/visit/customer");
        // Looks up 'c2' in the id column of the customers table of the customers resource and
        // returns the name column of that row.
        pq.setCalculated("lookup('customers', 'customers', 'id', 'name', 'c2')");
        Submission submission = submission(Question.questionFromType(Question.Type.STRING, pq));

        assertEquals("Bob", ((Answer) submission.getChild("customer")).getSavableAnswer());
    }

    @Test
    public void rowsCountFromOneAndEachVersionHasItsOwnDatabase() throws Exception {
        // code has three values, the last null, while town has one, so the columns differ in
        // length.
        Resource v1 = install("sites", 1, "{\"sites\": {\"code\": [\"a\", \"b\", null], \"town\": [\"X\"]}}");
        ReferenceTable table = v1.getReferenceData().getTable("sites");
        ReferenceColumn code = table.getColumn("code");
        // Rows count from 1, so row 1 is the first value.
        assertEquals("a", code.getRowValue(1));
        assertEquals(2, code.getRowIndex("b"));
        assertTrue(code.getRowIndex("z") < 0);
        // The trailing null is not counted, so code's highest row is 2 and not 3.
        assertEquals(2, code.getMaxRowIndex());
        assertEquals(1, table.getColumn("town").getMaxRowIndex());
        assertNull(table.getColumn("town").getRowValue(2));
        // The table's row count still follows its longest array, 3 entries including the null.
        assertEquals(3, table.getRowCount());

        Resource v2 = install("sites", 2, "{\"sites\": {\"code\": [\"c\"]}}");
        assertEquals("c", v2.getReferenceData().getTable("sites").getColumn("code").getRowValue(1));
        // Installing version 2 leaves version 1's database readable.
        assertEquals("a", ReferenceData.getReferenceData(v1, app).getTable("sites").getColumn("code").getRowValue(1));
        Resource[] stored = new ResourcesSqlHelper(app).getResources();
        // The resource table keeps only the latest version of "sites".
        assertEquals(1, stored.length);
        assertEquals(2, stored[0].getVersion());

        // A download that is not whole leaves no table behind, so the next one is read again.
        try {
            install("sites", 3, "{\"sites\": {\"code\": [\"d\"");
            fail();
        } catch (Exception expected) {
        }
        // The lookup is by identifier and version alone, so a Resource with no checksum or type is
        // enough to ask for version 3.
        assertNull(ReferenceData.getReferenceData(new Resource(7, "sites", 3, null, null, null, null, null), app));

        // After a reset even the current version's data is gone.
        ResourceStore.getInstance().reset();
        assertNull(ReferenceData.getReferenceData(v2, app));
    }
}
