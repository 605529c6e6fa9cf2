/*
 * Keeps a sketch as an external JPEG file through the ExternalFileAnswer base. setAnswer
 * compresses a bitmap at the quality the question picks for its size, and a null bitmap passes a
 * null File to the base setter. Unlike a signature, raw bytes can be parsed: they are decoded to a
 * bitmap and written again as a JPEG.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.SketchQuestionController;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.SketchQuestion;

import java.io.File;
import java.io.IOException;

public class SketchAnswer extends ExternalFileAnswer
{
    private SketchQuestion question;

    public SketchAnswer (SketchQuestion question, DataModelNode parent,
        AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public SketchQuestion getQuestion()
    {
        return question;
    }

    @Override
    protected String getFileExtension ()
    {
        return "jpg";
    }

    public void setAnswer (Context context, Bitmap bitmap)
        throws IOException
    {
        // The cast picks the File overload of setAnswer rather than the Bitmap one.
        if (bitmap == null)
            this.setAnswer(context, (File)null);
        else {
            int quality = question.qualityForSize(bitmap.getWidth(), bitmap.getHeight());
            this.setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, quality, 0);
        }
    }

    @Override
    public void parseAnswer (Context context, byte[] answer)
        throws FormException, IOException
    {
        // decodeByteArray returns null for data it cannot decode, which becomes a FormException; a
        // null array throws NullPointerException on answer.length.
        Bitmap bitmap = BitmapFactory.decodeByteArray(answer, 0, answer.length);
        if (bitmap != null)
        {
            // Uses a fixed quality of 100 rather than qualityForSize, and writes JPEG whatever
            // format the incoming bytes were in.
            setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, 100, 0);
        }
        else
        {
            throw new FormException("Failed to decode sketch answer data");
        }
    }

    @Override
    public SketchQuestionController createController()
    {
        return new SketchQuestionController(this);
    }
}
