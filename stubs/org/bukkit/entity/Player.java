// Stand-in for the Bukkit server API, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private Location location;

    public Player(String name, Location location) {
        super(name);
        this.location = location;
    }

    /** A new copy on each call, as on the real server. */
    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location to) {
        location = to.clone();
        System.out.println(getName() + " teleported to " + location);
    }
}
