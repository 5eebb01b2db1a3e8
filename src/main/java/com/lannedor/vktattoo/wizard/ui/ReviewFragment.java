package com.lannedor.vktattoo.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.wizard.model.AbstractWizardModel;
import com.lannedor.vktattoo.wizard.model.ModelCallbacks;
import com.lannedor.vktattoo.wizard.model.Page;
import com.lannedor.vktattoo.wizard.model.ReviewItem;

import java.util.ArrayList;

/**
 * The last step of the wizard: every page's answers, one row each (label and value). A tap on a
 * row goes back to the page that holds it.
 */
public class ReviewFragment extends ListFragment implements ModelCallbacks {

    /**
     * Implemented by the activity hosting the wizard.
     */
    public interface Callbacks {
        AbstractWizardModel getModel();

        void goToPageByKey(String key);
    }

    private Callbacks callbacks;
    private AbstractWizardModel model;
    /**
     * Rebuilt in full on every change. The adapter and the click handler both index into it by
     * position.
     */
    private final ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();
    private ReviewAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        callbacks = (Callbacks) activity;
    }

    /**
     * The model is taken here rather than in onAttach: after a restart the fragment is attached
     * before the activity has made its model.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ReviewAdapter();
        setListAdapter(adapter);
        // Shown while items is empty.
        setEmptyText(getString(R.string.wizard_review_empty));
        model = callbacks.getModel();
        model.registerListener(this);
        // Fills the list once now. Later changes arrive through the listener.
        onPageTreeChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Some answers (the cover photo, edit mode's pre-fill) are stored without a notification.
        onPageTreeChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerListener in onActivityCreated, so a destroyed view's adapter stops
        // receiving updates.
        model.unregisterListener(this);
    }

    @Override
    public void onPageDataChanged(Page page) {
        onPageTreeChanged();
    }

    @Override
    public void onPageTreeChanged() {
        // Each page adds its rows to the shared list, so the previous build is cleared first.
        items.clear();
        for (Page page : model.getCurrentPageSequence()) {
            page.getReviewItems(items);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions match the items list, since the adapter shows items in the same order.
        callbacks.goToPageByKey(items.get(position).getPageKey());
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ReviewItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids. Rows have no stable ids across rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wizard_review_item, parent, false);
            }
            ReviewItem item = items.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitleResId());
            // A null or empty value shows the "not set" text instead of a blank row.
            String value = item.getDisplayValue();
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    TextUtils.isEmpty(value) ? getString(R.string.wizard_not_set) : value);
            return view;
        }
    }
}
