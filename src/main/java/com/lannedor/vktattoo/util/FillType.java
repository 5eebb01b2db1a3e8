package com.lannedor.vktattoo.util;

/**
 * Which page of posts a stream download fetches: the newest page, posts newer than a timestamp,
 * or the page older than it.
 */
public enum FillType {
    /**
     * New and Old need a reference timestamp, and All does not.
     */
    All, New, Old
}
