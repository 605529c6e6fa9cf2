package com.garlelor.android.forms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.controllers.QuestionController;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * Base for activities that show questions in a scroll view and keep the first visible question in
 * place across sleep, wake and focus changes. Subclasses must set topOfQuestionsMarkerView before
 * onStart, because hideKeyboardAndFocus uses it without a null check.
 */
public class QuestionsActivity extends FormTrackingActivity {

    //===================================================================================
    // PRIVATE CONSTANTS
    //===================================================================================


    /**
     * Save instance key for the unique identifier of the question that was the first one visible
     * on screen before the app started going to sleep with the scroll position.
     */
    private static final String SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY =
        "QuestionsActivityFirstVisibleQuestionKey";


    //===================================================================================
    // PROTECTED MEMBERS
    //===================================================================================


    /**
     * The scroll container holding the questions.
     */
    protected ScrollView scrollView;


    /**
     * View at the top of the questions that will get focus when no other questions
     * have focus. This prevents other questions from getting focus when the container
     * or scroll view become focused, but also opens a place for the activity to absorb
     * focus for when it wants to gracefully handle all of the question views losing
     * focus without another one taking it.
     */
    protected View topOfQuestionsMarkerView;


    /**
     * All of the controllers for the questions displayed by this activity.
     */
    protected Vector<QuestionController> controllers;


    //===================================================================================
    // PRIVATE MEMBERS
    //===================================================================================


    /**
     * The unique identifier of the first visible question being displayed at the top of the
     * scroll window. This is used to keep the screen from scrolling erratically while editing
     * answers and focus swapping around between questions. It also helps retain the vertical
     * position of which question was at the top when the app was launched last if the user
     * hits the system key to sleep/wake the screen.
     */
    private String questionToMakeVisible;


    //===================================================================================
    // CONSTRUCTOR
    //===================================================================================


    public QuestionsActivity() {
    }


    //===================================================================================
    // ACTIVITY LIFECYLE OVERRIDES
    //===================================================================================


    @Override
    protected void onStart() {
        super.onStart();
        // Every start moves focus to the marker, so no question takes focus and brings up the
        // keyboard.
        hideKeyboardAndFocus();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the scroll view was never set up, no position is saved.
        if (null != scrollView  &&  null != outState) {
            QuestionController q = findTopmostVisibleQuestion();

            // When no question lies in the visible area, no key is written and the restore later
            // reads null, so no scroll takes place.
            if (null != q)
                outState.putString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY, q.getQuestionIdentifier());
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This only records the identifier. The scroll waits for window focus, when the layout has
        // real sizes.
        if (null != scrollView  &&  null != savedInstanceState)
            questionToMakeVisible = savedInstanceState.getString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus, for example after the screen wakes, is when the saved question is
        // scrolled back into view. Losing focus does nothing.
        if (hasFocus  &&  null != scrollView) {
            hideKeyboardAndFocus();
            scrollToPreviouslyVisibleQuestion();
        }
    }


    //===================================================================================
    // PROTECTED METHODS
    //===================================================================================


    /**
     * Hides the keyboard and gives the marker view focus.
     */
    protected void hideKeyboardAndFocus() {
        // The marker takes focus first, and the keyboard is then hidden with the marker's window
        // token.
        topOfQuestionsMarkerView.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(topOfQuestionsMarkerView.getWindowToken(), 0);
    }


    /**
     * Finds the topmost visible question in the scroll view, if any.
     */
    protected QuestionController findTopmostVisibleQuestion() {
        if (null == scrollView)
            return null;

        Rect viewableArea = new Rect();
        // The scroll view's bounds in its parent's coordinates; each controller decides against
        // this rectangle whether it is on screen.
        scrollView.getHitRect(viewableArea);

        try {
            // Controllers are checked in list order, so the first visible one in the list is
            // returned.
            for (QuestionController question : controllers) {
                if (question.isVisibleOnScreen(viewableArea))
                    return question;
            }
        } catch (ConcurrentModificationException cme) {
            // the best option is to just drop out and return not found
            FormsLog.logErrorLocally(getClass().getName(), "findTopmostVisibleQuestion", cme);
            // A concurrent change to the vector is treated as not found, the same as no question
            // being visible.
            return null;
        }

        return null;
    }


    /**
     * If we had previously saved a question to make visible, scrolls the question to the top of
     * the scroll view.
     */
    protected void scrollToPreviouslyVisibleQuestion() {
        // A null or empty identifier means nothing is pending.
        if (null == scrollView  ||  null == controllers  ||  TextUtils.isEmpty(questionToMakeVisible))
            return;

        QuestionController q = null;

        for (QuestionController question : controllers) {
            if (question.getQuestionIdentifier().equals(questionToMakeVisible)) {
                q = question;
                break;
            }
        }

        // Clearing the identifier stops later focus changes from retrying a question that is not
        // in the list.
        if (null == q) {
            // either we didn't find it or couldn't compute it correctly, just go top level
            questionToMakeVisible = null;
            return;
        }

        int offsetToTop = q.getVerticalOffsetInContainer();

        // A negative offset is the controller's failure signal. Clearing the identifier leaves the
        // scroll where it is.
        if (0 > offsetToTop) {
            // the call to get the margins failed, bail out at top level
            // or if for some reason we couldn't navigate up from the question that has properly
            // parented top views, bail out at top level
            questionToMakeVisible = null;
            return;
        }

        scrollView.scrollTo(0, offsetToTop);
        confirmScrollingToQuestion(q);
    }


    /**
     * An extra step to handle the sometimes onerous Android layout events during rotation and other
     * reconfiguration cases. Once we scroll to the requested position in the saved question
     * right above, requests a callback to see if that question is still visible. If not,
     * issued another callback to rescroll. We're doing this to overcome the myriad changes
     * Android will cause us to go through as we get moved through the layout lifecycle from
     * view creation all the way through fullscreen, restored, and paused states. The first request
     * will at least be at the dimensions of when to screen was last in a displayed state. The
     * second request will be dimensions of the current display state wherever we're at.
     */
    protected void confirmScrollingToQuestion(final QuestionController controller) {
        // Posting runs the check after the pending layout pass, so visibility is measured after
        // the scroll took effect.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Rect viewableArea = new Rect();
                scrollView.getHitRect(viewableArea);

                if (controller.isVisibleOnScreen(viewableArea)) {
                    // Reaching the question ends the cycle; later focus changes will not scroll
                    // again.
                    questionToMakeVisible = null;
                } else {
                    // Each retry recomputes the offset with the layout in effect at that moment,
                    // which can differ after rotation.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToPreviouslyVisibleQuestion();
                        }
                    });
                }
            }
        });
    }

}
