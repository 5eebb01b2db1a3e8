package com.lannedor.vktattoo.data;

/**
 * Adds a toString that returns the inherited title, so adapters that call toString show that
 * value.
 */
public class Country extends com.perm.kate.api.Country{
    @Override
    public String toString() {
        return title;
    }
}
