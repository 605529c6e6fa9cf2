package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.os.Bundle;

public class SelectQuestionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("not written yet");
    }
}
