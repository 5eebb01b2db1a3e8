/*
 * Wraps one User given at construction and returned unchanged by getUser.
 */
package com.lannedor.vktattoo.events;

import com.lannedor.vktattoo.data.User;

public class UpdateMaster {

    private User user;

    public UpdateMaster(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
