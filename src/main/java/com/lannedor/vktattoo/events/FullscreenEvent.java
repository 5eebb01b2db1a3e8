/*
 * Has no members, so only its type carries meaning to receivers.
 */
package com.lannedor.vktattoo.events;

public class FullscreenEvent {
}
