package com.lannedor.vktattoo.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lannedor.vktattoo.events.VerifyEvent;
import com.lannedor.vktattoo.wizard.model.Page;

import de.greenrobot.event.EventBus;

/**
 * Base of the page fragments: finds the page by the key in its arguments, and shows the missing
 * required fields when a VerifyEvent arrives while it is resumed.
 */
public abstract class PageFragment<P extends Page> extends Fragment {
    /**
     * Key under which the page's key travels in the fragment's arguments; getPage reads it back.
     */
    protected static final String ARG_KEY = "key";

    private P page;

    /**
     * Subclasses pass this as their arguments. Arguments outlive re-creation of the fragment by
     * the system, so the page can still be found by key afterwards.
     */
    protected static Bundle createArguments(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        return args;
    }

    /**
     * Looked up lazily: after a restart the fragment is attached before the activity has made its
     * model.
     */
    @SuppressWarnings("unchecked")
    protected P getPage() {
        if (page == null) {
            // Throws ClassCastException if the host activity does not implement
            // PageFragmentCallbacks. The cast to P is unchecked, so a page of the wrong type fails
            // only where a subclass uses it.
            page = (P) ((PageFragmentCallbacks) getActivity()).findPage(getArguments().getString(ARG_KEY));
        }
        return page;
    }

    /**
     * Keeps the page's String answer under the key in step with the field.
     */
    protected void bindText(EditText view, final String dataKey) {
        // Set before the listener is added, so filling the field does not write back or notify.
        view.setText(getPage().getData().getString(dataKey));
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke stores the answer and notifies, so listeners see each change.
                getPage().getData().putString(dataKey, s.toString());
                getPage().notifyDataChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so a paused page ignores
        // VerifyEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because of the onEventMainThread name, so subclasses may touch
     * views.
     */
    public void onEventMainThread(VerifyEvent event) {
        showMissingFields();
    }

    /**
     * Marks each required field that is still empty.
     */
    protected abstract void showMissingFields();
}
