/*
 * Moderation states of a Post, stored and parceled by constant name.
 */
package com.lannedor.vktattoo.data;

public enum ReviewdType {
    Approve, Unapprove, Moderation
}
