/*
 * Holds an optional message; with the no-argument constructor getMessage returns null.
 */
package com.lannedor.vktattoo.events;

public class UpdateEvent {

    private String message;

    public UpdateEvent() {
    }

    public UpdateEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
