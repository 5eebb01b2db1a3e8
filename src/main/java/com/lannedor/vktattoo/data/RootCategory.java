/*
 * Groups categories under a named root, tagging each added one with that name.
 */
package com.lannedor.vktattoo.data;

import java.util.ArrayList;
import java.util.List;

public class RootCategory {
    private String name;
    private List<Category> categories;

    public RootCategory(String name) {
        this.name = name;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * The list is created on the first add, so getCategories returns null before that.
     */
    public void addCategory(Category category) {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        category.setSubtitle(name);
        categories.add(category);
    }

    @Override
    public String toString() {
        return name;
    }
}
