package com.lannedor.vktattoo.wizard.ui;

import com.lannedor.vktattoo.wizard.model.Page;

/**
 * Implemented by the activity that hosts page fragments, so that each finds its page by key.
 */
public interface PageFragmentCallbacks {
    /**
     * Returns the page with this key. getPage casts the result to the fragment's own page type.
     */
    Page findPage(String key);
}
