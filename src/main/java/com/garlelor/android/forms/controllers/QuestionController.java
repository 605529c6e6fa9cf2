/*
 * Provides the shared base for the per-question UI controllers. The constructor registers the
 * controller as a listener on its answer, and destroy unregisters it and drops the activity;
 * subclasses keep the answer themselves and return it from getAnswer. A subclass's createView
 * builds its answer widget and passes it to the protected createView, which sets activity and
 * view, wraps the widget under a title, description and validation text, and applies appearance.
 * view and activity are null before that call, so updateAppearance and updateValidation, which use
 * the views without checks, must only run after it.
 */
package com.garlelor.android.forms.controllers;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.ui.FormTrackingActivity;

//QuestionController是QuestionView界面组件的基类
public abstract class QuestionController implements AnswerListener {

    protected QuestionController(Answer answer) {
        // The answer is not stored here, so the subclass's getAnswer must return this same
        // instance for destroy to remove the right listener.
        Utils.assertTrue(answer != null);
        answer.addListener(this);
    }

    public String getQuestionIdentifier() {
        return getAnswer().getQuestion().getIdentifier();
    }

    public abstract Answer getAnswer();

    // 移除答案监听并释放Activity
    public void destroy() {
        getAnswer().removeListener(this);
        activity = null;
    }

//根据答案状态更新可见性、焦点和只读状态
    public void updateAppearance() {
        Answer answer = getAnswer();

        // Hidden questions and questions that are not relevant use GONE, so they take no layout
        // space; for example, a relevant but hidden question is still GONE.
        int visibility = (answer.getQuestion().isHidden() || !answer.isRelevant()) ? View.GONE : View.VISIBLE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }

        boolean readonly = answer.isCalculated() || answer.isReadonly();
        // Only a visible, editable question can take focus, which keeps calculated or readonly
        // answers out of focus navigation.
        boolean focusable = visibility == View.VISIBLE && !readonly;
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
        // Each call installs a new listener, replacing the one set by the previous call.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 发布可运行以确保在当前循环结束时设置
                    // 焦点，而不是直接尝试
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            focusOnAnswerInput();
                        }});
                }
            }});

        // wasReadonly starts as false, so the first updateReadonly call comes only when the answer
        // turns readonly; a question that stays editable never gets the call.
        if (readonly != wasReadonly) {
            updateReadonly(readonly);
            wasReadonly = readonly;
        }
    }

    // 显示或隐藏验证错误，返回是否存在错误
    public boolean updateValidation() {
        String error = getAnswer().getValidationError(activity);
        // An empty error string counts as no error, just like null.
        boolean hasError = error != null && error.length() > 0;
        validationTextView.setText(hasError ? error : "");
        validationTextView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        return hasError;
    }

    public boolean isVisibleOnScreen(Rect parentVisibleArea) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // The parent area is copied because getLocalVisibleRect overwrites the Rect it is
            // given.
            Rect itemVisibleArea = new Rect(parentVisibleArea);
            return view.getLocalVisibleRect(itemVisibleArea);
        }
        return false;
    }

    public int getVerticalOffsetInContainer() {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            return view.getTop();
        }
        // Callers get -1 when there is no view or the view is not VISIBLE.
        return -1;
    }

    public void requestViewFocus() {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.requestFocus();
        }
    }

    public abstract View createView(FormTrackingActivity activity);

    // 创建问题视图，包括标题和描述框，附加答案视图
    // 调用视图（可能为空）作为question_view布局中内部布局框的子视图
    protected View createView(FormTrackingActivity activity, View answerView) {
        Utils.assertTrue(activity != null);
        this.activity = activity;

        view = View.inflate(activity, R.layout.question_view, null);
        
        titleTextView = (TextView) view.findViewById(R.id.QuestionTitle);
        Utils.assertTrue(titleTextView != null);
        validationTextView = (TextView) view.findViewById(R.id.QuestionValidationError);
        Utils.assertTrue(validationTextView != null);
        descriptionTextView = (TextView) view.findViewById(R.id.QuestionDescription);
        Utils.assertTrue(descriptionTextView != null);          
        
        if (answerView != null) {
            LinearLayout innerLayout = (LinearLayout) view.findViewById(R.id.QuestionInnerLayout);
            innerLayout.addView(answerView);
        }

        // Both updates use the text views found above, so they run last.
        updateTitleAndDescription();
        updateAppearance();
        
        return view;
    }

    // 更新标题和描述文本
    protected void updateTitleAndDescription() {
        final Answer answer = getAnswer();

        titleTextView.setText(answer.getTitle());
        
        String descText = answer.getDescription();
        // A null or empty description hides the box rather than leaving a blank line.
        if (descText != null && descText.length() != 0) {
            descriptionTextView.setText(descText);
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        }
    }

//当Question实例改变的只读状态时调用
    protected abstract void updateReadonly(boolean readonly);

//当视图可见并接受输入时设置焦点，例如编辑文本小部件
    protected void focusOnAnswerInput() {
    }

    // 数据成员
    protected View view;

    protected FormTrackingActivity activity;

    protected TextView titleTextView;
    protected TextView descriptionTextView;
    protected TextView validationTextView;
    
    protected boolean wasReadonly;
}
