// Stand-in for the Bukkit API: a creeper.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends LivingEntity {

    public Creeper(Location location) {
        super(location);
    }
}
