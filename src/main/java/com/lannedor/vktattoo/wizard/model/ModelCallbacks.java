package com.lannedor.vktattoo.wizard.model;

/**
 * Told when a page's answers change or when the list of pages changes.
 */
public interface ModelCallbacks {
    /**
     * Page.notifyDataChanged calls this synchronously on the caller's thread.
     */
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
