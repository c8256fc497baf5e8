// Stand-in for the Bukkit API: an entity explodes.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityExplodeEvent extends EntityEvent {

    public EntityExplodeEvent(Entity entity) {
        super(entity);
    }
}
