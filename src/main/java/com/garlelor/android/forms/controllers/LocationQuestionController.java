/*
 * Lets the user fill a LocationAnswer with a single device location fix. A tap on the answer
 * button, or the first rendering of a question that auto-resolves and has no answer yet, registers
 * this controller as a LocationListener on GPS or, failing that, the network provider. The first
 * fix is stored in the answer and the request is removed. locationManager doubles as the "request
 * in progress" flag: while it is set, updateViews shows the resolving text and the cancel button,
 * and otherwise it shows the answer, clear and map buttons. An unavailable provider status ends
 * the request with an alert dialog, while a disabled provider only cancels it.
 */
package com.garlelor.android.forms.controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Locator;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.LocationAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;

//LocationQuestionController 表示位置问题的界面，用于捕获需要的位置
public class LocationQuestionController extends QuestionController implements LocationListener {

    public LocationQuestionController(LocationAnswer answer) {
        super(answer);
        this.answer = answer;
        // autoResolve is read once from the question, and createView clears it after its first
        // use, so later renderings do not request again.
        autoResolve = answer.getQuestion().autoResolve();
    }

//    清除
    @Override
    public void destroy() {
        super.destroy();
        // super.destroy has already cleared activity, so the updateViews inside
        // cancelLocationRequest does nothing here; removing updates stops the location service
        // from calling back into this destroyed controller.
        cancelLocationRequest();
    }

//当答案的值改变时调用
    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                if (view != null) {
                    updateViews();
                }
            }
        });
    }

    @Override
    public LocationAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.location_answer_view, null);

        textView = (TextView) answerView.findViewById(R.id.LocationAnswerText);

        answerButton = (Button) answerView.findViewById(R.id.LocationAnswerButton);
        answerButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // requestLocation returns false whenever it registered no new request, and that
                // case shows the error dialog, which also cancels any active request.
                if (!requestLocation()) {
                    locationFailed();
                }
            }
        });

        cancelButton = (Button) answerView.findViewById(R.id.LocationCancelButton);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                cancelLocationRequest();
            }
        });

        clearButton = (Button) answerView.findViewById(R.id.LocationClearButton);
        clearButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                LocationQuestionController.this.answer.clearAnswer();
                updateViews();
            }
        });

        showMapButton = (Button) answerView.findViewById(R.id.LocationShowMapButton);
        showMapButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showAnswerOnMap(v.getContext());
            }
        });

        // The base createView sets activity, which updateViews and requestLocation both need, so
        // they can only run after this call.
        View v = super.createView(activity, answerView);
        updateViews();

        // autoResolve对视图的第一执行呈现为true，如果尚未回答，则发送位置请求
        if (autoResolve) {
            autoResolve = false;
            if (!answer.hasAnswer()) {
                requestLocation();
            }
        }

        return v;
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        answerButton.setEnabled(!readonly);
        cancelButton.setEnabled(!readonly);
        clearButton.setEnabled(!readonly);
    }

// 实现LocationListener
    @Override
    public synchronized void onLocationChanged(Location location) {
        // Every fix is handed to Locator, even one that arrives after the activity is gone; the
        // fix is stored and the request ended only while an activity is attached.
        Locator.locationAcquiredExternally(location);

        if (activity != null) {
            answer.setAnswer(location);
            cancelLocationRequest();
        }
    }

    @Override
    public synchronized void onProviderDisabled(String provider) {
        // Only the provider this request chose matters, and when no request is active
        // locationProvider is null, so the comparison fails.
        if (provider.equals(locationProvider)) {
            cancelLocationRequest();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public synchronized void onStatusChanged(String provider, int status, Bundle extras) {
        // A null locationManager means no active request, so late status callbacks after a cancel
        // are ignored; any status other than AVAILABLE fails the request and shows the alert.
        if (locationManager != null) {
            if (provider.equals(locationProvider)) {
                if (status != LocationProvider.AVAILABLE) {
                    locationFailed();
                }
            }
        }
    }

// 位置服务

//发出位置更新请求
    synchronized boolean requestLocation() {
        // The result is true only when this call registered a new request; it is false with no
        // activity, with a request already active, with no location service, or with neither GPS
        // nor network enabled.
        boolean provideRequested = false;

        if (activity != null && locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null) {
                locationProvider = null;
                provideRequested = false;
            } else {
                // GPS is preferred and network is the fallback; for example, with GPS off and
                // network on, locationProvider becomes NETWORK_PROVIDER.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                } else {
                    locationProvider = null;
                    // No request is registered, so locationManager is cleared and a later tap
                    // asks again.
                    locationManager = null;
                    return provideRequested;
                }

                // A zero minimum time and distance ask for every update, but the first fix ends
                // the request in onLocationChanged.
                locationManager.requestLocationUpdates(locationProvider, 0L, 0.0F, this);
                // This runs after locationManager is set, so the views switch to the resolving
                // state with only the cancel button visible.
                updateViews();
                provideRequested = true;
            }
        }

        return provideRequested;
    }

    synchronized void cancelLocationRequest() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
            locationProvider = null;
        }
        // The refresh runs even when nothing was registered, so the buttons are brought back to
        // the idle state in every case.
        updateViews();
    }

    private void locationFailed() {
        if (activity != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle(R.string.location_error_title);
            alertBuilder.setMessage(R.string.location_error_message);
            alertBuilder.setNeutralButton(R.string.location_error_button, null);
            // Cancelling before show leaves the idle state behind the dialog; the neutral button
            // has no listener and only dismisses it.
            cancelLocationRequest();
            alertBuilder.show();
        }
    }
    
    private void updateViews() {
        if (activity != null) {
            if (locationManager != null) {
                textView.setTextColor(activity.getResources().getColor(R.color.active_text));
                textView.setText(R.string.location_question_resolving);
                answerButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
                showMapButton.setVisibility(View.GONE);
            } else {
                answerButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                // When idle, a stored answer shows its displayable text with the clear and map
                // buttons; without one, the placeholder text is shown in the inactive color.
                if (answer.hasAnswer()) {
                    textView.setTextColor(activity.getResources().getColor(R.color.active_text));
                    textView.setText(answer.getDisplayableAnswer());
                    clearButton.setVisibility(View.VISIBLE);
                    showMapButton.setVisibility(View.VISIBLE);
                } else {
                    textView.setTextColor(activity.getResources().getColor(R.color.inactive_text));
                    textView.setText(R.string.location_question_no_location);
                    clearButton.setVisibility(View.GONE);
                    showMapButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showAnswerOnMap(Context context) {
        Location loc = answer.getAnswer();

        if (loc != null) {
            // Builds a geo URI at zoom 17; for example, latitude 1.5 and longitude -2.25 give
            // "geo:1.5,-2.25?z=17".
            String url = "geo:" + Double.toString(loc.getLatitude()) + ","
                    + Double.toString(loc.getLongitude()) + "?z=17";

            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));

            try {
                context.startActivity(i);
            } catch(ActivityNotFoundException anfe) {
                // When no installed app handles the geo URI, the map button is hidden until the
                // next updateViews and the error is logged locally.
                showMapButton.setVisibility(View.GONE);
                FormsLog.logErrorLocally(this.getClass().getName(), "showAnswerOnMap", "ActivityNotFoundException: " + anfe.getMessage());
            }
        }
    }

// 数据成员
    private LocationAnswer answer;
    //在首次呈现时，如果设置为true，则请求位置
    private boolean autoResolve;

// UI组件
    private TextView textView;
    private Button answerButton;
    private Button cancelButton;
    private Button clearButton;
    private Button showMapButton;

// 进行位置请求时使用的Locationmanager
    private LocationManager locationManager;
    /**
     * This is the provider name chosen by requestLocation, and it is null whenever locationManager
     * is null.
     */
    private String locationProvider;
}
