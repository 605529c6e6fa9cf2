package com.garlelor.android.forms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.ResourceStore;

import java.util.Comparator;

/**
 * List of forms in the Forms tab. An entry is enabled only when its definition and all dependent
 * resources are present, so a resource download can change the entry without the form itself
 * changing.
 */
public class FormList extends FormsListBase<Form> {

    private ResourceDownloadReceiver resourceDownloadReceiver = new ResourceDownloadReceiver();
    
    /**
     * Constructs a new form list view.
     * 
     * @param activity
     *            The activity that is using this view.
     */
    public FormList(FormsListActivity activity) {
        super(activity);
        // Registered for the whole life of the list; close() must be called to unregister it.
        this.resourceDownloadReceiver.register();
    }

    @Override
    public void close() {
        // Unregister before the base class closes, so a late broadcast cannot notify observers of
        // a closed list.
        this.resourceDownloadReceiver.unregister();
        super.close();
    }

    @Override
    public void formAdded(Form form) {
        add(form);
    }

    @Override
    public void formRemoved(Form form) {
        remove(form);
    }

    @Override
    public void formUpdated(Form oldForm, Form newForm) {
        update(oldForm, newForm);
    }

    @Override
    protected Comparator<Form> createComparator() {
        return new Form.AscendingTitleComparator();
    }

    @Override
    protected void mirrorCacheFromFormStore() {
        FormStore.getInstance().mirrorForms(cache, this);
    }

    @Override
    protected boolean isEnabled(Form form) {
        // Both conditions are needed: a form with a definition stays disabled until ResourceStore
        // reports every dependent resource available.
        return form.hasDefinition()
                && ResourceStore.getInstance().dependentResourcesAreAvailable(
                        form);
    }

    /**
     * Returns the display title of the form.
     */
    @Override
    protected CharSequence getTitle(Form form) {
        return form.getTitle();
    }

    /**
     * Returns the appropriate description for the given state of the form list
     * entry.
     */
    @Override
    protected CharSequence getDescription(Form form) {

        CharSequence description;
        
        switch (form.getState()) {
        // NOT_DOWNLOADED shares the downloading text, so a form waiting to start looks the same as
        // one in progress.
        case NOT_DOWNLOADED:
        case DOWNLOADING:
            description = activity.getText(R.string.form_downloading_description);
            break;
            
        case LOADING:
            description = activity.getText(R.string.form_loading_description);
            break;
            
        case READY:
            // A READY form with missing resources still reads as downloading; its own description
            // shows only once the resources are available.
            if (ResourceStore.getInstance().dependentResourcesAreAvailable(form)){
                description = form.getDescription();
                break; 
            }
            description = activity.getText(R.string.resource_downloading_description);
            break;
        
        // Any other state is treated as an error. If the last error is null or empty, the generic
        // error text is used.
        default:
            description = form.getLastError();
            if (TextUtils.isEmpty(description)){
                description = activity.getText(R.string.form_default_error_description);
            }
            break;
        }

        return description;
    }

    /**
     * Returns the appropriate image for the state of the form list entry.
     */
    @Override
    protected Drawable getImage(Form form) {

        int id;

        switch (form.getState()) {
        case NOT_DOWNLOADED:
        case DOWNLOADING:
            // We consider resources to be part of downloading
            id = R.drawable.form_list_downloading;
            break;

        case LOADING:
            id = R.drawable.form_list_loading;
            break;

        case READY:

            if (!ResourceStore.getInstance().dependentResourcesAreAvailable(
                    form)) {
                // We consider resources to be part of downloading
                id = R.drawable.form_list_downloading;
            } else if (form.isOneshot()) {
                id = R.drawable.form_list_oneshot;
            } else {
                id = R.drawable.form_list_ready;
            }
            break;

        default:
            id = R.drawable.form_list_error;
            break;
        }

        return activity.getResources().getDrawable(id);
    }

    /**
     * Opens the selected form for completion.
     */
    @Override
    protected void onClick(Form form) {

        Intent intent = new Intent(activity, FormCompletionActivity.class);
        // This key must match the one used in FormsListActivity and read by
        // FormCompletionActivity.
        intent.putExtra(
                FormCompletionActivity.INTENT_EXTRA_FORM_SQL_KEY,
                form.getSqlKey());

        activity.startActivity(intent);
    }

    /**
     * Handles receiving notification that a resource was downloaded and
     * triggers a notification that will cause the form entry to be
     * re-evaluated.
     */
    class ResourceDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // No form changes on a resource download, so observers are notified to recompute every
            // entry, which asks ResourceStore again.
            BaseActivity.queueOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyObservers();
                }
            });
        }

        /**
         * Adds this receiver to the broadcast list.
         */
        void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addCategory(ResourceStore.CATEGORY_RESOURCES);
            intentFilter.addAction(ResourceStore.ACTION_RESOURCE_DOWNLOADED);

            activity.registerReceiver(this, intentFilter);
        }

        /**
         * Removes this receiver from the broadcast list.
         */
        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
