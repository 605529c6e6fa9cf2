/*
 * Keeps an on-screen barcode field in step with a BarcodeAnswer and lets the user fill it by
 * scanning or, if the question allows it, by typing. createView builds the text field, the scan
 * and clear buttons, then calls updateViews to show the current answer. Later answer changes come
 * through answerChanged and are replayed on the UI thread. Typed edits go back through
 * afterTextChanged. Both directions compare through areAnswersEqual, so an update that only echoes
 * the current value is dropped.
 */
package com.garlelor.android.forms.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.BarcodeAnswer;
import com.garlelor.android.forms.ui.BarcodeCaptureActivity;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;

/**
 * Constructs a view for answering a BarcodeAnswer, and updates the view to
 * match the state of the answer.
 */
public class BarcodeQuestionController extends QuestionController implements TextWatcher
{
    private BarcodeAnswer answer;
    private EditText editText;
    private Button scanButton;
    /**
     * Cached in createView so that updateReadonly can combine camera support with the read-only
     * flag without asking the package manager again.
     */
    private boolean hasCamera;
    private Button clearButton;

    /**
     * Constructor.
     *
     * @param answer is the BarcodeAnswer that the view will be constructed for.
     */
    public BarcodeQuestionController(BarcodeAnswer answer)
    {
        super(answer);
        this.answer = answer;
    }

    @Override
    public BarcodeAnswer getAnswer()
    {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity)
    {
        Utils.assertTrue(activity != null);
        View answerView;
        answerView = View.inflate(activity, R.layout.barcode_answer_view, null);
        editText = (EditText)answerView.findViewById(R.id.BarcodeAnswerText);
        // The text listener is attached only to overridable questions, so typing is never written
        // to a scan-only answer; the transparent background makes the field look like a label
        // instead.
        if (answer.getQuestion().isManuallyOverridable())
        {
            editText.addTextChangedListener(this);
        }
        else
        {
            editText.setBackgroundColor(Color.TRANSPARENT);
        }
        scanButton = (Button)answerView.findViewById(R.id.BarcodeAnswerScanButton);
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                scanBarcode();
            }
        });
        hasCamera = activity.getPackageManager()
          .hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // On a device without a camera the scan button stays disabled.
        scanButton.setEnabled(hasCamera);
        clearButton = (Button)answerView.findViewById(R.id.BarcodeAnswerClearButton);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                answer.clearAnswer();
            }
        });
        View v = createView(activity, answerView);
        updateViews();
        return v;
    }
    
    @Override
    public void answerChanged(Answer answer)
    {
        // Widget updates are posted to the UI thread, and nothing is redrawn while no view exists.
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    updateViews();
                }
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly)
    {
        // Each widget is null-checked because this may run before createView has found it.
        if (editText != null)
        {
            // Typing is allowed only when the question is overridable and the form is not
            // read-only.
            editText.setEnabled(answer.getQuestion().isManuallyOverridable() && !readonly);
        }
        if (scanButton != null)
        {
            scanButton.setEnabled(hasCamera && !readonly);
        }
        if (clearButton != null)
        {
            clearButton.setEnabled(!readonly);
        }
    }

    private void updateViews()
    {
        // Three display states: a stored answer in the active colour; an empty field for an
        // overridable question; otherwise the placeholder string in the inactive colour.
        if (editText != null)
        {
            if (answer.hasAnswer())
            {
                editText.setTextColor(activity.getResources().getColor(R.color.active_text));
                // This check stops a loop. setText fires afterTextChanged on an overridable field,
                // which would call setAnswer again. Skipping equal text also leaves the user's
                // cursor alone while they type.
                if (!areAnswersEqual(editText.getText().toString(), answer.getAnswer()))
                {
                    editText.setText(answer.getAnswer());
                }
            }
            else
            {
                if (answer.getQuestion().isManuallyOverridable())
                {
                    // Empty text here keeps the field open for typing. The text colour is not
                    // reset, so it keeps whatever colour was last set.
                    editText.setText("");
                }
                else
                {
                    editText.setTextColor(activity.getResources().getColor(R.color.inactive_text));
                    editText.setText(R.string.barcode_question_no_answer);                    
                }
            }
        }
        if (clearButton != null)
        {
            // The clear button is shown only when there is something to clear.
            clearButton.setVisibility(answer.hasAnswer() ? View.VISIBLE : View.GONE);
	    }
    }

    private void scanBarcode()
    {
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        // Only the answer's path is passed. The capture screen finds the answer itself, and its
        // result comes back as an answer change, not as an activity result.
        intent.putExtra(BarcodeCaptureActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
        activity.startActivity(intent);
    }
    
    public void	beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        
    }
    
    public void	onTextChanged(CharSequence s, int start, int before, int count)
    {
        
    }

    public void	afterTextChanged(Editable s)
    {
        String newAnswer = s.toString();
        // Treats an empty field and a null answer as equal, so deleting all text while no answer
        // is stored does not call setAnswer.
        if (!areAnswersEqual(newAnswer, answer.getAnswer()))
        {
            answer.setAnswer(newAnswer);
        }
    }
    
    private boolean areAnswersEqual(String answer1, String answer2)
    {
        // Null and "" count as the same empty value. Examples: (null, "") gives true, ("", "x")
        // gives false, ("x", null) gives false from the second check, and ("x", "x") gives true.
        if (TextUtils.isEmpty(answer1) && TextUtils.isEmpty(answer2))
        {
            return true;
        }
        if (answer1 == null || answer2 == null)
        {
            return false;
        }
        return answer1.equals(answer2);
    }
}
