package com.lannedor.vktattoo.wizard.model;

/**
 * One answer on the review step: a label (a string resource), the answer and the page it comes
 * from.
 */
public class ReviewItem {
    private final int titleResId;
    private final String displayValue;
    private final String pageKey;

    /**
     * displayValue may be null when the answer is unset. pageKey is the source page's getKey.
     */
    public ReviewItem(int titleResId, String displayValue, String pageKey) {
        this.titleResId = titleResId;
        this.displayValue = displayValue;
        this.pageKey = pageKey;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getPageKey() {
        return pageKey;
    }
}
