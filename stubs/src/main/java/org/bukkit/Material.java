// Stand-in for the Bukkit API: the block types the plug-in and its zones name.
package org.bukkit;

/**
 * Only these types exist here; Bukkit's enum has many more.
 */
public enum Material {
    AIR,
    STONE,
    OAK_LOG,
    SPRUCE_LOG,
    BIRCH_LOG,
    JUNGLE_LOG,
    OAK_LEAVES,
    SPRUCE_LEAVES,
    BIRCH_LEAVES,
    JUNGLE_LEAVES
}
