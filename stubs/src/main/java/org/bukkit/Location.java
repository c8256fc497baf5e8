// Stand-in for the Bukkit API: a point in a world; equal to another by world and block coordinates.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.block.Block;

public class Location {

    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    /**
     * Unlike Bukkit, which needs exact coordinates, yaw and pitch to match, (5.2, 60, 5) equals
     * (5.9, 60, 5) here.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location)) return false;
        Location location = (Location) other;
        return world == location.world && getBlockX() == location.getBlockX()
            && getBlockY() == location.getBlockY() && getBlockZ() == location.getBlockZ();
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, getBlockX(), getBlockY(), getBlockZ());
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", x, y, z);
    }
}
