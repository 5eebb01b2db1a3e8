package com.lannedor.vktattoo.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the wizard's pages and hands their changes on to the registered listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context context;

    private final List<ModelCallbacks> listeners = new ArrayList<ModelCallbacks>();
    private final PageList rootPageList;

    public AbstractWizardModel(Context context) {
        this.context = context;
        // Called from the constructor, before subclass field initializers have run, so an override
        // must not rely on the subclass's own fields.
        rootPageList = createPageList();
    }

    protected abstract PageList createPageList();

    @Override
    public void onPageDataChanged(Page page) {
        // Copied: the wizard's pager rebuilds the review page while being told, which unregisters
        // the old ReviewFragment and registers the new one.
        for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(listeners)) {
            listener.onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        // Copied for the same reason as above: listeners may register or unregister while being
        // told.
        for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(listeners)) {
            listener.onPageTreeChanged();
        }
    }

    /**
     * Linear scan; with two pages of one key the first wins. Null when none matches.
     */
    public Page findPage(String key) {
        for (Page page : rootPageList) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Restores the answers saved by save(): one Bundle per page, under the page's key.
     */
    public void load(Bundle savedValues) {
        // Every saved key must match a page's key, because findPage gives null otherwise.
        for (String key : savedValues.keySet()) {
            findPage(key).resetData(savedValues.getBundle(key));
        }
    }

    public Bundle save() {
        Bundle bundle = new Bundle();
        // Only pages in the current sequence are saved.
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void registerListener(ModelCallbacks listener) {
        // No duplicate check: a listener added twice is told twice, and remove drops one entry.
        listeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        listeners.remove(listener);
    }

    /**
     * The pages in the order they are shown (a copy).
     */
    public List<Page> getCurrentPageSequence() {
        return new ArrayList<Page>(rootPageList);
    }
}
