// Stand-in for the Bukkit API: something standing at a location in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private Location location;

    public Entity(Location location) {
        this.location = location.clone();
    }

    /**
     * Returns a copy, so the caller's location stays put while the entity moves on.
     */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds with no event; Bukkit fires a cancellable PlayerTeleportEvent for players.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }
}
