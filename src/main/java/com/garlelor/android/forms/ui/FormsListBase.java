/*
 * Backs one tab with a Vector cache that only the UI thread reads and, after construction, only
 * queued runnables change. Subclasses fill the cache and register with FormStore in
 * mirrorCacheFromFormStore, and turn store callbacks into add, remove or update. They also supply
 * titles, images, enablement and click handling. The base class renders rows, keeps the sort order
 * and tells the activity when the list turns empty or non-empty; close ends the registration made
 * while mirroring.
 */
package com.garlelor.android.forms.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.FormStoreListener;
import com.garlelor.android.forms.data.Submission;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A list of one tab of FormsListActivity: the adapter of its ListView and the tab's content. It
 * mirrors one of FormStore's lists into cache, kept sorted by createComparator(), and follows the
 * store's changes through the listener callbacks, which subclasses turn into add, remove and
 * update. Every listener callback is a no-op here; each subclass overrides those of its own list.
 */
public abstract class FormsListBase<T> extends BaseAdapter implements TabHost.TabContentFactory,
        FormStoreListener {
    /**
     * Inflates rows, hosts the ListView and is asked to rebuild its tabs.
     */
    protected FormsListActivity activity;
    protected Vector<T> cache;

    /**
     * Made once in the constructor and used for every later sort.
     */
    private Comparator<T> comparator;

    // Made by the first createTabContent and reused each time the tabs are rebuilt.
    private ListView listView;

    // Whether the list was empty when the activity last rebuilt its tabs for it.
    private boolean wasEmpty;

    /**
     * Fills the list from FormStore at once, since the activity checks whether it is empty right
     * after constructing it. Subclass fields are not yet set while this runs.
     */
    protected FormsListBase(FormsListActivity activity) {
        this.activity = activity;
        this.comparator = createComparator();
        this.cache = new Vector<T>();

        // The cache is filled, then sorted, then its emptiness recorded, so the first
        // notifyObservers compares against the state the activity first saw.
        mirrorCacheFromFormStore();
        Collections.sort(cache, comparator);
        wasEmpty = cache.isEmpty();
    }

    /**
     * Null until the list's tab has first been shown.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * Stops following FormStore.
     */
    public void close() {
        // Undoes the registration made in mirrorCacheFromFormStore; the cache and the view are
        // left as they are.
        FormStore.getInstance().removeListener(this);
    }

    public View createTabContent(String tag) {
        // TabHost.clearAllTabs removes the view from its parent, so the same view serves the
        // rebuilt tab.
        if (listView == null) {
            listView = new ListView(activity);
            listView.setAdapter(this);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    T item = getItem(position);
                    // isEnabled(item) is checked again here, so onClick never sees a disabled item
                    // however the click arrives.
                    if (isEnabled(item)) {
                        onClick(item);
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The return value tells the ListView whether the long click was consumed.
                    return onLongClick(getItem(position));
                }
            });
        }

        // The activity themes only the lists that exist when it resumes, so a new one is themed
        // here.
        Theme.configureList(activity, listView);
        return listView;
    }

    public int getCount() {
        return cache.size();
    }

    public T getItem(int position) {
        return cache.elementAt(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they change whenever a sort moves an item; hasStableIds keeps
        // BaseAdapter's false.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the ListView ask isEnabled for each row, which allows individual rows to be
        // dimmed and to ignore taps.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isEnabled(getItem(position));
    }

    /**
     * One row: the item's image, title and description, dimmed when the item is disabled.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with the parent for its layout parameters but not attached, as adapters
            // require.
            view = activity.getLayoutInflater().inflate(R.layout.forms_list_item, parent, false);
        }

        T item = getItem(position);

        ((ImageView)view.findViewById(R.id.FormsListItemImage)).setImageDrawable(getImage(item));
        ((TextView)view.findViewById(R.id.FormsListItemTitle)).setText(getTitle(item));
        ((TextView)view.findViewById(R.id.FormsListItemDescription)).setText(getDescription(item));
        // Every field, alpha included, is set on each call because a recycled row still carries
        // the last item's values; a dimmed row reused for an enabled item returns to full opacity.
        view.setAlpha(isEnabled(item) ? 1.0f : 0.5f);

        return view;
    }

    /**
     * The store's callbacks may come on any thread, so each change to the cache is made on the UI
     * thread, where the adapter is read.
     */
    protected void add(final T item) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Appending and then re-sorting keeps cache in comparator order, which is the
                // order the rows are shown in.
                cache.add(item);
                Collections.sort(cache, comparator);
                notifyObservers();
            }
        });
    }

    protected void remove(final T item) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Removes the first equal element, if any; removing keeps the order, so no sort is
                // needed.
                cache.remove(item);
                notifyObservers();
            }
        });
    }

    protected void update(final T oldItem, final T newItem) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // If oldItem isn't cached, only newItem is added, and newItem may land at a
                // different position than oldItem had.
                cache.remove(oldItem);
                cache.add(newItem);
                Collections.sort(cache, comparator);
                notifyObservers();
            }
        });
    }

    /**
     * Refreshes the rows. A list that turned empty or non-empty makes the activity rebuild its
     * tabs, which shows only the lists that have entries.
     */
    protected void notifyObservers() {
        notifyDataSetChanged();

        // wasEmpty flips before rebuildTabs, so only a change between empty and non-empty causes a
        // rebuild: removing the last item does, adding a second one doesn't.
        if (cache.isEmpty() != wasEmpty) {
            wasEmpty = cache.isEmpty();
            activity.rebuildTabs();
        }
    }

    /**
     * Returns true when the long click was handled. Nothing happens by default.
     */
    protected boolean onLongClick(T item) {
        return false;
    }

    public void formAdded(Form form) {
    }

    public void formRemoved(Form form) {
    }

    public void formUpdated(Form oldForm, Form newForm) {
    }

    public void savedSubmissionAdded(Submission submission) {
    }

    public void savedSubmissionRemoved(Submission submission) {
    }

    public void savedSubmissionUpdated(Submission original, Submission updated) {
    }

    public void uploadQueueSubmissionAdded(Submission submission) {
    }

    public void uploadQueueSubmissionRemoved(Submission submission) {
    }

    public void uploadQueueSubmissionUpdated(Submission original, Submission updated) {
    }

    /**
     * Defines the display order; the same comparator sorts every later add and update.
     */
    protected abstract Comparator<T> createComparator();

    /**
     * Fills cache with FormStore's list and registers this list for its changes.
     */
    protected abstract void mirrorCacheFromFormStore();

    /**
     * Decides both whether a row takes taps and whether it is drawn at half opacity.
     */
    protected abstract boolean isEnabled(T item);

    protected abstract CharSequence getTitle(T item);

    protected abstract CharSequence getDescription(T item);

    protected abstract Drawable getImage(T item);

    /**
     * Called on the UI thread, for enabled items only.
     */
    protected abstract void onClick(T item);
}
