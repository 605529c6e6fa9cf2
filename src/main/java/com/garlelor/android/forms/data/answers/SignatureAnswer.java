/*
 * Keeps a signature as an external JPEG file through the ExternalFileAnswer base. A bitmap is
 * compressed at a quality the question picks from the bitmap's width and height, and a null bitmap
 * passes a null File to the base setter. parseAnswer always throws, so byte data from outside can
 * never become the answer; the answer comes from a bitmap given to setAnswer, and createController
 * supplies a SignatureQuestionController.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.SignatureQuestionController;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.SignatureQuestion;

import java.io.File;
import java.io.IOException;

public class SignatureAnswer extends ExternalFileAnswer
{
    private SignatureQuestion question;

    public SignatureAnswer (SignatureQuestion question, DataModelNode parent,
        AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public SignatureQuestion getQuestion()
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
            // The quality comes from the question, so larger signatures can be stored at a
            // different JPEG quality than small ones.
            int quality = question.qualityForSize(bitmap.getWidth(), bitmap.getHeight());
            this.setAnswer(context,bitmap, Bitmap.CompressFormat.JPEG, quality, 0);
        }
    }

    @Override
    public void parseAnswer (Context context, byte[] answer)
        throws FormException, IOException
    {
        // signature answers may only be captured through the controller
        throw new FormException("Setting signature answers externally is not allowed");
    }

    @Override
    public SignatureQuestionController createController()
    {
        return new SignatureQuestionController(this);
    }
}
