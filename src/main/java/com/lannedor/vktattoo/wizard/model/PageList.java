package com.lannedor.vktattoo.wizard.model;

import java.util.ArrayList;

/**
 * The pages of a wizard, in the order they are shown.
 */
public class PageList extends ArrayList<Page> {

    /**
     * Kept in argument order, with no duplicate check.
     */
    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }
}
