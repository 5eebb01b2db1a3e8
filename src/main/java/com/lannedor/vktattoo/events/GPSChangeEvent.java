/*
 * Holds whether location is enabled plus an optional location; the location stays null unless
 * setLocation is called, so readers must allow for null.
 */
package com.lannedor.vktattoo.events;

import com.lannedor.vktattoo.data.Location;

public class GPSChangeEvent {
    private boolean enabled;
    private Location location;

    public GPSChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public Location getLocation() {
        return location;
    }
}
