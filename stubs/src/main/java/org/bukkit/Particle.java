// Stand-in for the Bukkit API: the particles the plug-in names.
package org.bukkit;

public enum Particle {
    CLOUD
}
