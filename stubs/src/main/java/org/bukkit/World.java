// Stand-in for the Bukkit API: a world that keeps the blocks set in it (AIR elsewhere) and prints
// particles and sounds instead of drawing them.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import standin.StandInServer;

public class World {

    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        return StandInServer.get().getOnlinePlayers().stream()
            .filter(player -> player.getWorld() == this)
            .collect(Collectors.toList());
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), type);
        }
    }

    /**
     * Offsets and extra are ignored and nothing is shown, unlike Bukkit, which spreads the
     * particles by them.
     */
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        StandInServer.get().print("Частицы " + particle + " x" + count + " в " + location);
    }

    /**
     * Volume and pitch are ignored here; Bukkit plays the sound with them.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        StandInServer.get().print("Звук " + sound + " в " + location);
    }
}
