package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.content.Intent;

import com.garlelor.android.forms.data.answers.Answer;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for activities that track other activities and direct the results
 * of those activities back to a listener.
 *
 */
public abstract class FormTrackingActivity extends Activity {
    
    /**
     * Static and atomic, so request codes stay unique across all instances and threads for the
     * life of the process.
     */
    private static AtomicInteger nextRequestCode = new AtomicInteger(4830000);
    
    private class TrackedActivity {
        
        FormActivityListener listener;
        Answer answer;
        
        TrackedActivity(FormActivityListener listener, Answer answer){
            this.listener = listener;
            this.answer = answer;
        }
    }
    
    /**
     * Static, so an entry outlives the activity instance that started the tracked activity. An
     * entry is removed only when its result arrives.
     */
    private static HashMap<Integer, TrackedActivity> tracker = new HashMap<Integer, TrackedActivity>();
    
    /**
     * Starts a new activity and notifies the given listener if and when that
     * activity completes
     *
     * @param intent
     * @param listener
     * @param answer the state information the control cares about
     */
    public void startAndTrackActivity(Intent intent, FormActivityListener listener, Answer answer){
        
        Integer requestCode = nextRequestCode.getAndIncrement();
        
        tracker.put(requestCode, new TrackedActivity(listener, answer));
        
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Removed before dispatch so each request code is delivered at most once. Unknown codes
        // are ignored, and a null listener drops the result.
        TrackedActivity tracked = tracker.remove(requestCode);
        
        if (tracked != null && tracked.listener != null){
            tracked.listener.activityResult(resultCode, intent, this, tracked.answer);
        }
        
    }
    

}
