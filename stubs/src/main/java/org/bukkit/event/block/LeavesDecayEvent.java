// Stand-in for the Bukkit API: leaves decay.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class LeavesDecayEvent extends BlockEvent {

    public LeavesDecayEvent(Block block) {
        super(block);
    }
}
