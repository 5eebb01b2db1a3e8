package com.lannedor.vktattoo.data;

/**
 * One row of the navigation drawer: a title and an icon resource (-1 when there is none).
 */
public class NavigationItem {
    private final String title;
    private final int iconResId;

    public NavigationItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Callers must check for -1 before loading this as a resource.
     */
    public int getIconResId() {
        return iconResId;
    }
}
