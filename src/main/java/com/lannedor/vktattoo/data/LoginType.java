/*
 * Login providers; User parcels these by ordinal, so their order matters.
 */
package com.lannedor.vktattoo.data;

public enum LoginType {
    Facebook, Twitter, VK, Instagram
}
