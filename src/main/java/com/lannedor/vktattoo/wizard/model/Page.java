package com.lannedor.vktattoo.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the wizard. Its answers live in a Bundle (see getData) that the model saves and
 * restores; the page's title is its key.
 */
public abstract class Page {
    protected final ModelCallbacks callbacks;
    /**
     * resetData refills this same Bundle, so references taken from getData stay current.
     */
    protected final Bundle data = new Bundle();
    protected final String title;
    protected boolean required = false;

    protected Page(ModelCallbacks callbacks, String title) {
        this.callbacks = callbacks;
        this.title = title;
    }

    /**
     * Returns the live Bundle. Whoever writes to it must call notifyDataChanged.
     */
    public Bundle getData() {
        return data;
    }

    /**
     * The title doubles as the key, so two pages with one title collide in save, load and
     * findPage.
     */
    public String getKey() {
        return title;
    }

    public boolean isRequired() {
        return required;
    }

    public Page setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /**
     * A page with nothing to check is always complete.
     */
    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the answers with the given ones (a restored state).
     */
    public void resetData(Bundle newData) {
        data.clear();
        data.putAll(newData);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        callbacks.onPageDataChanged(this);
    }

    public abstract Fragment createFragment();

    /**
     * Adds this page's answers, one row each, for the review step.
     */
    public abstract void getReviewItems(ArrayList<ReviewItem> dest);
}
