package com.lannedor.vktattoo.data;

/**
 * Adds a toString that returns the inherited title, so adapters that call toString show that
 * value.
 */
public class City extends com.perm.kate.api.City {
    @Override
    public String toString() {
        return title;
    }
}
