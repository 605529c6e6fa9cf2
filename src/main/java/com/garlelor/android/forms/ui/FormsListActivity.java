/*
 * Hosts the tabbed screen that lists forms, saved submissions and the upload queue, each tab
 * backed by a list view created in onCreate. rebuildTabs always adds the forms tab and adds the
 * other two only when their lists have entries. A push-notification receiver is registered from
 * onCreate until onDestroy and triggers a server sync. A theme receiver is registered only between
 * onResume and onPause, and its presence doubles as the foreground flag that decides whether sync
 * toasts appear. On resume the activity reopens an active submission or a form named by launch
 * extras, waiting through startAfterLoading until the form store finishes loading.
 */
package com.garlelor.android.forms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.net.GCMReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The three list objects are shared by the tab setup, the theme code and teardown, so they must
 * exist before rebuildTabs or updateTheme runs.
 */
public class FormsListActivity extends TabActivity {

    /**
     * These tags identify tabs for reselection in rebuildTabs; the visible tab titles come from
     * string resources instead.
     */
    private static final String UPLOAD_QUEUE_TAB_TAG = "Upload Queue";
    private static final String SAVED_SUBMISSIONS_TAB_TAG = "Saved Submissions";
    private static final String FORMS_TAB_TAG = "Forms";

    /**
     * Registered in onCreate and released in onDestroy, so pushes trigger syncs even while the
     * activity is paused.
     */
    private PushNotificationReceiver pushReceiver;
    /**
     * Non-null only between onResume and onPause; isForeground reads this field as its foreground
     * test.
     */
    private ThemeChangeReceiver themeReceiver;
    
    private FormList formList;
    private SavedSubmissionList savedSubmissionList;
    private UploadQueueList uploadQueueList;
    
    private View containerView;
    private ImageView logoImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The title resource is a format string whose single argument is the organization name.
        CharSequence format = getResources().getText(R.string.forms_list_activity_title_format);
        setTitle(String.format(format.toString(), FormsApplication.getOrgName()));
        
        setContentView(R.layout.forms_tabhost);
        
        containerView = findViewById(R.id.FormsTabhostContainerView);
        logoImage = (ImageView)findViewById(R.id.FormsTabHostLogo);
        
        // Created before rebuildTabs because that method asks each list whether it is empty and
        // installs the lists as tab content.
        formList = new FormList(this);
        savedSubmissionList = new SavedSubmissionList(this);
        uploadQueueList = new UploadQueueList(this);
        
        rebuildTabs();
        
        // The null check keeps the receiver from being registered twice for the same activity
        // instance.
        if (pushReceiver == null) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }

        // The initial sync on creation shows no toast.
        syncWithServer(false);
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();

        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        
        // Theme broadcasts sent while paused are missed because the receiver is unregistered then,
        // so the current theme is reapplied on every resume.
        updateTheme();
        
        FormStore formStore = FormStore.getInstance();
        
        // An active submission takes precedence over launch extras. The loading toast appears only
        // when no form was opened and the store is still loading, because startAfterLoading shows
        // its own progress dialog otherwise.
        if (formStore.hasActiveSubmission()) {
            openActiveSubmission();
        } else {
            if (!openFormFromIntent() && formStore.isLoading()) {
                showLoadingToast();
            }
        }
    }
    
    /**
     * Tied to themeReceiver, so this returns true only between onResume and onPause.
     */
    private boolean isForeground() {
        return (themeReceiver != null);
    }
    
    @Override
    protected void onPause() {
        // Clearing the field after unregistering lets onResume register a fresh receiver and makes
        // isForeground return false.
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        if (pushReceiver != null) {
            pushReceiver.unregister();
            pushReceiver = null;
        }

        super.onDestroy();
        
        // The lists are closed last; FormList.close unregisters its own resource-download
        // receiver.
        formList.close();
        savedSubmissionList.close();
        uploadQueueList.close();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.form_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        // A manual sync from the menu asks for a toast, which appears only while in the
        // foreground.
        case R.id.ServerSyncMenuItem:
            syncWithServer(true);
            return true;
            
        case R.id.SettingsMenuItem:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        
        case R.id.LeaveOrganizationMenuItem:
            leaveOrganization();
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    
    /**
     * Called by PushNotificationReceiver, possibly while paused, in which case syncWithServer
     * skips the toast.
     */
    void pushNotificationReceived() {
        syncWithServer(true);
    }
    
    
    /**
     * Applies the current theme to the background, all three list views and the logo; called on
     * resume and on each theme broadcast.
     */
    void updateTheme() {

        Theme.configureBackground(this, containerView);
        Theme.configureList(this, formList.getListView());
        Theme.configureList(this, savedSubmissionList.getListView());
        Theme.configureList(this, uploadQueueList.getListView());
        Theme.configureLogo(this, logoImage);
    }

    void rebuildTabs() {
        
        TabHost tabHost = getTabHost();
        TabWidget tabWidget = getTabWidget();
        
        // The current tag is captured before clearAllTabs removes it, so the same tab can be
        // restored afterward.
        String tabToBeReselected = tabHost.getCurrentTabTag();
        
        tabWidget.setVisibility(View.VISIBLE);
        // Focus moves to the first tab before clearing, and only when tabs exist.
        if (tabWidget.getTabCount() > 0) {
            tabWidget.focusCurrentTab(0);
        }
        
        tabHost.clearAllTabs();
        
        addFormTab();
        
        // With nothing saved and nothing queued only the forms tab exists, so the tab strip is
        // hidden entirely.
        if (savedSubmissionList.isEmpty() && uploadQueueList.isEmpty()) {
            tabWidget.setVisibility(View.GONE);
            
        } else {
            
            // Reselect the previous tab if it's still available

            boolean selectTab = false;
            
            // Each optional tab is re-added only when its list has entries. The earlier selection
            // is restored only when that same tab was re-added.
            if (!savedSubmissionList.isEmpty()) {
                addSavedSubmissionTab();
                if (TextUtils.equals(tabToBeReselected, SAVED_SUBMISSIONS_TAB_TAG)) {
                    selectTab = true;
                }
            }
            
            if (!uploadQueueList.isEmpty()) {
                addUploadQueueTab();
                if (TextUtils.equals(tabToBeReselected, UPLOAD_QUEUE_TAB_TAG)) {
                    selectTab = true;
                }
            }
            
            // When selectTab stays false, the forms tab remains current because it was added
            // first.
            if (selectTab) {
                tabHost.setCurrentTabByTag(tabToBeReselected);
            }
        }
    }
    
    private void addFormTab() {
        
        View view = buildTabIndicator(R.drawable.tab_icon_forms, R.string.forms_list_forms_tab_title);
        
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec = tabHost.newTabSpec(FORMS_TAB_TAG);
        spec.setIndicator(view);
        spec.setContent(formList);
        tabHost.addTab(spec);
    }
    
    private void addSavedSubmissionTab() {
        
        View view = buildTabIndicator(R.drawable.tab_icon_saved_submissions, R.string.forms_list_saved_submissions_tab_title);

        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec = tabHost.newTabSpec(SAVED_SUBMISSIONS_TAB_TAG);
        spec.setIndicator(view);
        spec.setContent(savedSubmissionList);
        tabHost.addTab(spec);
    }
    
    private void addUploadQueueTab() {
        
        View view = buildTabIndicator(R.drawable.tab_icon_upload_queue, R.string.forms_list_upload_queue_tab_title);

        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec = tabHost.newTabSpec(UPLOAD_QUEUE_TAB_TAG);
        spec.setIndicator(view);
        spec.setContent(uploadQueueList);
        tabHost.addTab(spec);
    }
    
    /**
     * Inflating against the tab widget without attaching gives the indicator the widget's layout
     * parameters while leaving tabHost.addTab to attach it.
     */
    private View buildTabIndicator(int iconResourceId, int titleResourceId) {
        
        LayoutInflater inflater = getLayoutInflater();
        
        View view = inflater.inflate(R.layout.tab_indicator_view, getTabWidget(), false);
        
        ImageView iconView = (ImageView)view.findViewById(R.id.TabIndicatorImage);
        iconView.setImageDrawable(getResources().getDrawable(iconResourceId));
        
        TextView textView = (TextView)view.findViewById(R.id.TabIndicatorText);
        textView.setText(titleResourceId);

        return view;
    }
    
    /**
     * The toast is suppressed while paused, but the sync request is sent regardless.
     */
    private void syncWithServer(boolean showToast) {
        
        if (showToast && isForeground()) {
            Toast.makeText(this, R.string.forms_list_server_sync_toast, Toast.LENGTH_SHORT).show();
        }
        FormStore.getInstance().syncWithServer();
    }
    
    /**
     * One listener serves both dialog buttons; only the positive button acts, so cancelling or
     * dismissing leaves the assignment untouched.
     */
    private void leaveOrganization() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.form_list_leave_org_confirm_title);
        builder.setMessage(R.string.form_list_leave_org_confirm_message);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    cancelAssignment();
                }
            }
        };

        builder.setPositiveButton(R.string.form_list_leave_org_confirm_button, buttonListener);
        builder.setNegativeButton(R.string.form_list_leave_org_cancel_button, buttonListener);

        builder.show();
    }
    
    /**
     * The application state is updated before BaseActivity is started. FLAG_ACTIVITY_CLEAR_TOP
     * removes activities above an existing BaseActivity in the task, including this one.
     */
    private void cancelAssignment() {
        
        FormsApplication.updateState(ApplicationState.CANCEL_ASSIGMENT);
        
        // Return to the base activity now that the application state has been updated.

        Intent intent = new Intent(this, BaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        startActivity(intent);
    }
    
    /**
     * No form key is passed in the intent; the completion activity is started for the submission
     * that the store reports as active.
     */
    private void openActiveSubmission() {
        
        Intent intent = new Intent(this, FormCompletionActivity.class);
        startAfterLoading(intent);
    }

    private void showLoadingToast() {
        Toast.makeText(this, R.string.forms_store_loading, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Launches a form based on intent parameters if an active submission
     * is not in progress.
     * @return True if a form was to be opened
     */
    private boolean openFormFromIntent() {
        
        FormStore formStore = FormStore.getInstance();
        
        if (!formStore.hasActiveSubmission()) {
            
            Form form = getFormFromIntent();
            
            if (form != null) {
                
                FormsLog.logInfo("FormsListActivity", "opening form '" + form.getTitle() + "' from launch intent");
                
                Intent intent = new Intent(this, FormCompletionActivity.class);
                intent.putExtra(
                        FormCompletionActivity.INTENT_EXTRA_FORM_SQL_KEY,
                        form.getSqlKey());

                startAfterLoading(intent);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Looks up a form by the id extra first (-1 means absent) and falls back to the namespace
     * extra when the id is missing or unmatched. Both extras are removed once read, so a later
     * onResume with the same intent does not reopen the form.
     */
    private Form getFormFromIntent() {

        Form result = null;
        
        Intent intent = getIntent();
        
        if (intent != null) {
            
            long formId = intent.getLongExtra("com.garlelor.android.forms.LaunchArguments.formId", -1);
            String formNamespace = intent.getStringExtra("com.garlelor.android.forms.LaunchArguments.formNamespace");
            
            intent.removeExtra("com.garlelor.android.forms.LaunchArguments.formId");
            intent.removeExtra("com.garlelor.android.forms.LaunchArguments.formNamespace");
            
            FormStore formStore = FormStore.getInstance();
            
            if (formId != -1) {
                result = formStore.findFormById(formId);
            }
            
            if (result == null && !TextUtils.isEmpty(formNamespace)) {
                result = formStore.findFormByNamespace(formNamespace);
            }
        }
        
        return result;
    }
    
    /**
     * When the store is idle the activity starts at once. Otherwise an indeterminate progress
     * dialog is shown, and a Timer polls isLoading every 50 ms, starting 50 ms after scheduling.
     * For example, if loading ends 120 ms after scheduling, the check at 150 ms cancels the timer
     * and the dialog. Because the timer runs on its own thread, dialog.cancel is wrapped so a
     * failure is only logged, and startActivity is posted to the UI thread.
     */
    private void startAfterLoading(final Intent intent) {
        
        if (!FormStore.getInstance().isLoading()) {
            
            startActivity(intent);
            
        } else {
         
            final Dialog dialog = ProgressDialog.show(this, null, getString(R.string.forms_store_loading), true);
            
            final Timer timer = new Timer();
            
            timer.scheduleAtFixedRate(new TimerTask() {
                
                @Override
                public void run() {
                    
                    if (!FormStore.getInstance().isLoading()) {
                        
                        timer.cancel();
                        
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                            FormsLog.logErrorLocally("FormsListActivity", "startAfterLoading", e);
                        }
                        
                        BaseActivity.queueOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                startActivity(intent);
                            }
                        });
                    }
                }
            }, 50, 50);
        }
    }
    
    /**
     * Forwards each push broadcast matching the category and action set in register to
     * pushNotificationReceived on the owning activity.
     */
    class PushNotificationReceiver extends BroadcastReceiver {

        FormsListActivity activity;
        
        PushNotificationReceiver(FormsListActivity activity){
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.pushNotificationReceived();
        }
        
        /**
         * Adds this receiver to the broadcast list.
         */
        void register(){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addCategory(GCMReceiver.CATEGORY_PUSH_NOTIFICATION);
            intentFilter.addAction(GCMReceiver.ACTION_PUSH_RECEIVED);
            
            activity.registerReceiver(this, intentFilter);
        }
        
        /**
         * Removes this receiver from the broadcast list.
         */
        void unregister(){
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
    
    /**
     * Forwards each theme-changed broadcast to updateTheme; it is registered only while the
     * activity is resumed.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        
        FormsListActivity activity;
        
        ThemeChangeReceiver(FormsListActivity activity){
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        /**
         * Adds this receiver to the broadcast list.
         */
        void register(){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addCategory(Theme.CATEGORY_THEME);
            intentFilter.addAction(Theme.ACTION_THEME_CHANGED);
            
            activity.registerReceiver(this, intentFilter);
        }

        /**
         * Removes this receiver from the broadcast list.
         */
        void unregister(){
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
