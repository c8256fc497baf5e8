/*
 * Turns log breaking in lumberjack zones into multi-hit felling with timed regrowth, and applies
 * each zone's flags to leaf decay, block placing, creeper explosions and mob targeting. Each
 * qualifying log hit is counted per player and location. Before the required count the log is put
 * back a tick later. On the last hit the connected trunk and its leaves are recorded, set to air
 * and paid for, either by console command or by adding to a manual total. treeBlocksMap and
 * restoreTaskIds share the trunk base as key. saveTreeData writes snapshots and unclaimed totals
 * to tree_data.yml, which the constructor reloads, scheduling fresh restores.
 */
package com.ellador;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import com.ellador.ZoneManager.LumberjackZone;
import com.ellador.ZoneManager.TreeTypeSettings;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class TreeManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final LogManager logManager;
    private final ZoneManager zoneManager;

    /**
     * Maps a player id to hit counts per log location. Each player counts separately, so two
     * players on the same log each need the full number of hits. An entry is dropped only when
     * that player fells the tree from that location.
     */
    private final Map<UUID, Map<Location, Integer>> blockBreakCount;
    /**
     * Holds a snapshot of each felled tree, keyed by its trunk base: every block that was set to
     * air, with the material to put back. destroyTree treats a base present here as already felled
     * until restoreTree or restoreAllTrees removes it.
     */
    private final Map<Location, Map<Block, Material>> treeBlocksMap;
    /**
     * Holds the scheduler task id of the pending restore for each trunk base. It is used to cancel
     * a restore before rescheduling it and on shutdown.
     */
    private final Map<Location, Integer> restoreTaskIds;
    /**
     * Holds manual-mode totals not yet claimed through giveReward.
     */
    private final Map<UUID, Integer> playerRewards;

    public TreeManager(JavaPlugin plugin, ConfigManager configManager, LogManager logManager, ZoneManager zoneManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.logManager = logManager;
        this.zoneManager = zoneManager;
        this.blockBreakCount = new HashMap<>();
        this.treeBlocksMap = new HashMap<>();
        this.restoreTaskIds = new HashMap<>();
        this.playerRewards = new HashMap<>();
        // Runs last because loading fills playerRewards and treeBlocksMap and schedules restores
        // into restoreTaskIds, so all four maps must exist first. Worlds named in the saved file
        // must already be loaded, or their entries are skipped with a warning.
        loadTreeData();
    }

    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        // Leaves in any zone never decay, whatever the zone's flags, so leaves left without their
        // logs stay in place.
        LumberjackZone zone = zoneManager.getZoneByLocation(event.getBlock().getLocation());
        if (zone != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Location blockLocation = block.getLocation();
        Material blockType = block.getType();

        LumberjackZone zone = zoneManager.getZoneByLocation(blockLocation);
        if (zone == null) return;

        // Any material other than the four logs yields null, so settings is null and the block is
        // handled as a non-log.
        String treeType = getTreeType(blockType);
        TreeTypeSettings settings = treeType != null ? zone.getTreeTypes().get(treeType) : null;

        // Both modes treat an enabled log the same way. They differ only for other blocks:
        // logs-only mode cancels them, and normal mode leaves them to vanilla behaviour.
        if (zone.isBreakOnlyLogsEnabled()) {
            // Logs-only mode: only allow breaking registered log types that are enabled
            if (settings != null && settings.isEnabled()) {
                processTreeBreak(event, player, block, blockLocation, blockType, settings, zone);
            } else {
                denyBreak(event, player, zone);
            }
        } else {
            // Normal mode: only handle logs, let everything else pass through vanilla
            if (settings != null && settings.isEnabled()) {
                processTreeBreak(event, player, block, blockLocation, blockType, settings, zone);
            }
        }
    }

    private void denyBreak(BlockBreakEvent event, Player player, LumberjackZone zone) {
        if (zone.isBreakOnlyLogsMessageEnabled()) {
            player.sendMessage(configManager.colorize(zone.getBreakOnlyLogsMessage()));
        }
        event.setCancelled(true);
    }

    private void processTreeBreak(BlockBreakEvent event, Player player, Block block,
                                   Location blockLocation, Material blockType,
                                   TreeTypeSettings settings, LumberjackZone zone) {
        // Drops are disabled on every hit, including the last, so felling pays only through the
        // reward and never yields log items.
        event.setDropItems(false);

        UUID playerId = player.getUniqueId();
        Map<Location, Integer> playerBreaks = blockBreakCount.computeIfAbsent(playerId, k -> new HashMap<>());
        int requiredBreaks = settings.getRequiredBreaks();
        // Example: with requiredBreaks 3, the first hit stores 1 and the second stores 2. The
        // third reaches 3 and fells the tree.
        int count = playerBreaks.getOrDefault(blockLocation, 0) + 1;
        playerBreaks.put(blockLocation, count);

        // With requiredBreaks 3, the first hit reports 2 remaining and the second reports 1. With
        // requiredBreaks of 1 or less, the first hit fells the tree and no count message is sent.
        int remaining = requiredBreaks - count;
        if (remaining > 0) {
            String message = configManager.getMessage("break_message")
                    .replace("%remaining%", String.valueOf(remaining))
                    .replace("%reward%", String.valueOf(settings.getReward()));
            player.sendMessage(configManager.colorize(message));
        }

        // The event is not cancelled, so vanilla still removes this block. destroyTree runs while
        // the block is still a log, so the block is found by findTreeBase and included in the
        // snapshot that is later restored.
        if (count >= requiredBreaks) {
            destroyTree(blockLocation, player, blockType, zone);
            // Clears the count for this location, so hits on the regrown log start again from zero
            // for this player.
            playerBreaks.remove(blockLocation);
        } else {
            // Put the log back on the next tick until enough hits have been made
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Vanilla removes the log once the uncancelled event completes, so the log is
                    // set back one tick later with the same material. This keeps the tree whole
                    // until the final hit.
                    block.setType(blockType);
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    public void giveReward(Player player) {
        UUID playerId = player.getUniqueId();
        // Only manual-mode felling adds to this total. Auto mode pays at once and leaves it
        // untouched.
        int totalReward = playerRewards.getOrDefault(playerId, 0);

        if (totalReward <= 0) {
            player.sendMessage(configManager.colorize(configManager.getMessage("no_reward")));
            return;
        }

        // The command comes from the zone the player stands in now, not from the zones where the
        // trees were cut, so claiming needs the player inside some zone.
        LumberjackZone zone = zoneManager.getZoneByLocation(player.getLocation());
        if (zone == null) {
            player.sendMessage(configManager.colorize("&cВы не в зоне лесорубки!"));
            return;
        }

        String rewardCommand = zone.getRewardCommandGet()
                .replace("%player%", player.getName())
                .replace("%total%", String.valueOf(totalReward));
        // Runs as the console with %player% and %total% filled in. The total is reset only after
        // the command has been dispatched and the message sent.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rewardCommand);

        String message = configManager.getMessage("get_reward")
                .replace("%total%", String.valueOf(totalReward));
        player.sendMessage(configManager.colorize(message));

        // Stored as 0 rather than removed, so the entry remains and saveTreeData still writes it.
        playerRewards.put(playerId, 0);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        LumberjackZone zone = zoneManager.getZoneByLocation(event.getBlock().getLocation());
        if (zone != null && zone.isDisableBlockPlaceEnabled()) {
            if (zone.isDisableBlockPlaceMessageEnabled()) {
                event.getPlayer().sendMessage(configManager.colorize(zone.getDisableBlockPlaceMessage()));
            }
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Только заглушаем взрывы крипперов
        Entity entity = event.getEntity();
        // Explosions from any other entity are left alone, even inside a zone.
        if (!(entity instanceof Creeper)) return;

        LumberjackZone zone = zoneManager.getZoneByLocation(entity.getLocation());
        if (zone != null && zone.isDisableCreeperExplosionsEnabled()) {
            if (zone.isDisableCreeperExplosionsMessageEnabled()) {
                String message = configManager.colorize(zone.getDisableCreeperExplosionsMessage());
                // The notice goes to every player in the creeper's world, not only to those inside
                // the zone.
                for (Player worldPlayer : entity.getWorld().getPlayers()) {
                    worldPlayer.sendMessage(message);
                }
            }
            // Cancelling stops the whole explosion, so no blocks are destroyed.
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        Entity target = event.getTarget();
        // A null target means the entity is dropping its target, which is never blocked.
        if (target == null) return;

        // Только внутри зоны
        LumberjackZone zone = zoneManager.getZoneByLocation(target.getLocation());
        if (zone == null) return;

        // Только цель - игрок
        if (target instanceof Player && zone.isDisableHostileMobTargetingEnabled()) {
            // Только сам таргет мобов
            if (event.getEntity() instanceof LivingEntity) {
                // Any living entity counts, not only hostile ones. The zone is decided by where
                // the targeted player stands, and the message is sent each time such an event is
                // cancelled.
                if (zone.isDisableHostileMobTargetingMessageEnabled()) {
                    ((Player) target).sendMessage(configManager.colorize(zone.getDisableHostileMobTargetingMessage()));
                }
                event.setCancelled(true);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Tree logic
    // -------------------------------------------------------------------------

    /**
     * Returns true if the material is any recognised log type.
     * This is the same set that processTreeBreak / onBlockBreak handles.
     */
    private boolean isLog(Material material) {
        // Must list the same materials as getTreeType. loadTreeData uses this to find a saved
        // tree's log type, so a type missing here would get no restore scheduled after a reload.
        return material == Material.OAK_LOG
            || material == Material.SPRUCE_LOG
            || material == Material.BIRCH_LOG
            || material == Material.JUNGLE_LOG;
    }

    /**
     * Returns the key used in the zone's tree type settings. Every other material gives null,
     * which callers treat as not a tree.
     */
    private String getTreeType(Material logMaterial) {
        switch (logMaterial) {
            case OAK_LOG: return "oak_log";
            case SPRUCE_LOG: return "spruce_log";
            case BIRCH_LOG: return "birch_log";
            case JUNGLE_LOG: return "jungle_log";
            default: return null;
        }
    }

    private int getRewardForLog(Material logMaterial, LumberjackZone zone) {
        String treeType = getTreeType(logMaterial);
        TreeTypeSettings settings = treeType != null ? zone.getTreeTypes().get(treeType) : null;
        // The 100 fallback applies only when the zone has no settings for the type. destroyTree
        // has already checked settings, so from there the configured reward is always returned.
        return settings != null ? settings.getReward() : 100;
    }

    private Material getLeavesForLog(Material logMaterial, LumberjackZone zone) {
        String treeType = getTreeType(logMaterial);
        TreeTypeSettings settings = treeType != null ? zone.getTreeTypes().get(treeType) : null;
        if (settings == null) return Material.AIR;

        try {
            // The configured leaves name must match a Material constant exactly. valueOf throws
            // for an unknown or null name, and the result then falls back to AIR, as it does when
            // the zone has no settings.
            return Material.valueOf(settings.getLeaves());
        } catch (Exception e) {
            return Material.AIR;
        }
    }

    private void destroyTree(Location blockLocation, Player player, Material logMaterial, LumberjackZone zone) {
        String treeType = getTreeType(logMaterial);
        TreeTypeSettings settings = treeType != null ? zone.getTreeTypes().get(treeType) : null;
        // Repeats the onBlockBreak checks because settings are derived again here from the
        // material.
        if (treeType == null || settings == null || !settings.isEnabled()) return;

        // Walks down from the broken block through logs of the same type, so breaking any log of a
        // straight trunk finds the same base.
        Location treeBase = findTreeBase(blockLocation.getBlock(), logMaterial);
        // A base already in treeBlocksMap belongs to a felled tree that is pending restore.
        // Returning here skips felling, effects and reward for it.
        if (treeBase == null || treeBlocksMap.containsKey(treeBase)) return;

        Map<Block, Material> treeBlocks = getTreeBlocks(treeBase, logMaterial, zone);
        // Trunk and leaves are cleared only after getTreeBlocks has read their materials, which
        // the snapshot keeps for restoring.
        for (Block block : treeBlocks.keySet()) {
            block.setType(Material.AIR);
        }
        treeBlocksMap.put(treeBase, treeBlocks);

        playTreeFallAnimation(treeBase, zone);
        playTreeFallSound(treeBase, zone);

        String playerName = player.getName();
        // The reward is per tree, not per block: one felled tree pays the configured reward once,
        // however many blocks it had.
        int reward = getRewardForLog(logMaterial, zone);

        // Any value other than "manual", ignoring case, pays at once through the zone's reward
        // command.
        if (zone.getRewardMethod().equalsIgnoreCase("manual")) {
            UUID playerId = player.getUniqueId();
            // Example: a player holding 200 who fells a tree worth 50 now holds 250, which the
            // message reports as %total%.
            int totalReward = playerRewards.getOrDefault(playerId, 0) + reward;
            playerRewards.put(playerId, totalReward);

            String message = configManager.getMessage("success_message_manual")
                    .replace("%reward%", String.valueOf(reward))
                    .replace("%total%", String.valueOf(totalReward));
            player.sendMessage(configManager.colorize(message));

            if (zone.isActionbarEnabled()) {
                String actionbarMessage = zone.getActionbarMessageManual()
                        .replace("%reward%", String.valueOf(reward))
                        .replace("%total%", String.valueOf(totalReward));
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(configManager.colorize(actionbarMessage)));
            }
        } else {
            String rewardCommand = zone.getRewardCommand()
                    .replace("%player%", playerName)
                    .replace("%amount%", String.valueOf(reward));
            // Runs as the console with %player% and %amount% filled in. Nothing is added to
            // playerRewards in this mode.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rewardCommand);

            String message = configManager.getMessage("success_message")
                    .replace("%reward%", String.valueOf(reward));
            player.sendMessage(configManager.colorize(message));

            if (zone.isActionbarEnabled()) {
                String actionbarMessage = zone.getActionbarMessageAuto()
                        .replace("%reward%", String.valueOf(reward));
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(configManager.colorize(actionbarMessage)));
            }
        }

        // The logging flag is read from the current config at each felling.
        if (configManager.getConfig().getBoolean("logging.enabled")) {
            logManager.logTreeCut(playerName, reward);
        }

        // Scheduled last, after the snapshot is stored under treeBase, because the restore task
        // looks the snapshot up by that key.
        scheduleTreeRestore(treeBase, settings, zone);
    }

    private void scheduleTreeRestore(Location treeBase, TreeTypeSettings settings, LumberjackZone zone) {
        // Cancelling an earlier task for the same base leaves at most one restore pending per
        // tree. loadTreeData also reaches this method for reloaded trees.
        Integer oldTaskId = restoreTaskIds.remove(treeBase);
        if (oldTaskId != null) {
            Bukkit.getScheduler().cancelTask(oldTaskId);
        }

        int restoreTime = settings.getRestoreTime();
        // restoreTime is in seconds at 20 ticks each, so a value of 60 gives a delay of 1200
        // ticks. The task removes its own id once the blocks are back.
        int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            restoreTree(treeBase);
            restoreTaskIds.remove(treeBase);
        }, 20L * restoreTime);
        restoreTaskIds.put(treeBase, taskId);
    }

    private void playTreeFallAnimation(Location treeBase, LumberjackZone zone) {
        if (treeBase == null || treeBase.getWorld() == null) return;

        // Offsets to the centre of the base block, so particles are not drawn at its corner.
        Location location = treeBase.clone().add(0.5, 0.5, 0.5);
        World world = location.getWorld();
        Particle particle;
        try {
            particle = Particle.valueOf(zone.getTreeFallParticle());
        } catch (Exception e) {
            particle = Particle.CLOUD;
            plugin.getLogger().warning("Не удалось получить частицу: " + zone.getTreeFallParticle() + ", используется CLOUD");
        }

        // Schedules twenty tasks. The i-th is delayed i ticks and drawn 0.3 × i blocks below the
        // centre; the last, at 19 ticks, sits 5.7 blocks down. This gives a column that moves
        // downward over about one second.
        for (int i = 0; i < 20; i++) {
            final int delay = i;
            final Particle finalParticle = particle;
            new BukkitRunnable() {
                @Override
                public void run() {
                    Location particleLocation = location.clone().add(0, -delay * 0.3, 0);
                    // Draws ten particles per task, spread 0.3 on X and Z with no vertical spread,
                    // with 0.05 as the extra speed value.
                    world.spawnParticle(finalParticle, particleLocation, 10, 0.3, 0, 0.3, 0.05);
                }
            }.runTaskLater(plugin, delay);
        }
    }

    private void playTreeFallSound(Location treeBase, LumberjackZone zone) {
        if (treeBase == null || treeBase.getWorld() == null) return;

        World world = treeBase.getWorld();
        Sound sound;
        try {
            // An unknown or missing sound name falls back to the ender dragon flap and logs a
            // warning on every call.
            sound = Sound.valueOf(zone.getTreeFallSound());
        } catch (Exception e) {
            sound = Sound.ENTITY_ENDER_DRAGON_FLAP;
            plugin.getLogger().warning("Не удалось получить звук: " + zone.getTreeFallSound() + ", используется ENTITY_ENDER_DRAGON_FLAP");
        }
        // Played once at the base, at full volume and normal pitch.
        world.playSound(treeBase, sound, 1.0f, 1.0f);
    }

    // -------------------------------------------------------------------------
    // Tree restoration
    // -------------------------------------------------------------------------

    public void restoreAllTrees() {
        // Cancels pending restores first so none fires later. The blocks are then set back at once
        // from every stored snapshot.
        for (int taskId : restoreTaskIds.values()) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        restoreTaskIds.clear();

        for (Map<Block, Material> treeBlocks : treeBlocksMap.values()) {
            for (Map.Entry<Block, Material> blockEntry : treeBlocks.entrySet()) {
                // Snapshot materials are written as stored, whatever now occupies those positions.
                blockEntry.getKey().setType(blockEntry.getValue());
            }
        }
        treeBlocksMap.clear();
    }

    private void restoreTree(Location treeBase) {
        // remove makes restoring one-shot. If the base has already been restored and dropped, null
        // comes back and nothing is changed.
        Map<Block, Material> treeBlocks = treeBlocksMap.remove(treeBase);
        if (treeBlocks != null) {
            for (Map.Entry<Block, Material> entry : treeBlocks.entrySet()) {
                entry.getKey().setType(entry.getValue());
            }
        }
    }

    private Location findTreeBase(Block block, Material logMaterial) {
        Block baseBlock = block;
        int iterations = 0;
        // Stops after 100 steps down. Example: breaking a log at y 70 with logs at 69 and 68 and
        // dirt at 67 returns y 68. The method never returns null.
        while (baseBlock.getRelative(0, -1, 0).getType() == logMaterial && iterations < 100) {
            baseBlock = baseBlock.getRelative(0, -1, 0);
            iterations++;
        }
        return baseBlock.getLocation();
    }

    /**
     * Runs two breadth-first searches: first the trunk of the same log type, then the leaves
     * reached from it. The returned map holds each block found with the material to restore.
     */
    private Map<Block, Material> getTreeBlocks(Location treeBase, Material logMaterial, LumberjackZone zone) {
        Map<Block, Material> blocks = new HashMap<>();
        Block baseBlock = treeBase.getBlock();
        Material leavesMaterial = getLeavesForLog(logMaterial, zone);

        Set<Block> trunkBlocks = new HashSet<>();
        Queue<Block> trunkQueue = new LinkedList<>();
        trunkQueue.add(baseBlock);
        trunkBlocks.add(baseBlock);

        // Trunk spreading uses these four sideways steps plus separate up and down checks, never
        // diagonals.
        int[][] trunkDirections = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
        int processedBlocks = 0;
        // processedBlocks is one budget shared by both searches, counting each block taken from a
        // queue and each block added to one. A ten-log straight trunk uses 19: ten polls plus nine
        // additions, since the base is added without counting. Once 5000 is reached, searching
        // stops and the blocks found so far are still returned.
        int maxBlocksToProcess = 5000;

        while (!trunkQueue.isEmpty() && processedBlocks < maxBlocksToProcess) {
            Block currentBlock = trunkQueue.poll();
            processedBlocks++;

            for (int[] direction : trunkDirections) {
                Block neighborBlock = currentBlock.getRelative(direction[0], direction[1], direction[2]);
                // Only blocks of exactly the broken log's material join the trunk, so a touching
                // trunk of the same type becomes part of this tree.
                if (neighborBlock.getType() == logMaterial && !trunkBlocks.contains(neighborBlock) && processedBlocks < maxBlocksToProcess) {
                    trunkBlocks.add(neighborBlock);
                    trunkQueue.add(neighborBlock);
                    processedBlocks++;
                }
            }

            Block blockUp = currentBlock.getRelative(0, 1, 0);
            if (blockUp.getType() == logMaterial && !trunkBlocks.contains(blockUp) && processedBlocks < maxBlocksToProcess) {
                trunkBlocks.add(blockUp);
                trunkQueue.add(blockUp);
                processedBlocks++;
            }

            Block blockDown = currentBlock.getRelative(0, -1, 0);
            if (blockDown.getType() == logMaterial && !trunkBlocks.contains(blockDown) && processedBlocks < maxBlocksToProcess) {
                trunkBlocks.add(blockDown);
                trunkQueue.add(blockDown);
                processedBlocks++;
            }
        }

        // Every trunk block is stored as the log material, including any block that was queued but
        // never polled when the budget ran out.
        for (Block trunkBlock : trunkBlocks) {
            blocks.put(trunkBlock, logMaterial);
        }

        Queue<Block> leavesQueue = new LinkedList<>();
        Set<Block> visited = new HashSet<>();

        // Every trunk block seeds the leaves search and is marked visited, so it is never added
        // again as a leaf.
        for (Block trunkBlock : trunkBlocks) {
            leavesQueue.add(trunkBlock);
            visited.add(trunkBlock);
        }

        int[][] directions = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!leavesQueue.isEmpty() && processedBlocks < maxBlocksToProcess) {
            Block currentBlock = leavesQueue.poll();
            processedBlocks++;

            for (int[] direction : directions) {
                Block neighborBlock = currentBlock.getRelative(direction[0], direction[1], direction[2]);
                // Leaves are reached only through other blocks of the leaves material. Leaves of
                // that type touching this canopy, including another tree's, are taken too.
                if (neighborBlock.getType() == leavesMaterial && !visited.contains(neighborBlock) && processedBlocks < maxBlocksToProcess) {
                    visited.add(neighborBlock);
                    leavesQueue.add(neighborBlock);
                    blocks.put(neighborBlock, leavesMaterial);
                    processedBlocks++;
                }
            }
        }

        return blocks;
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    public void saveTreeData() {
        // Writes only what is in memory now. Pending task times are not saved, so after a reload
        // each tree waits its full restore delay again.
        File treeDataFile = new File(plugin.getDataFolder(), "tree_data.yml");
        FileConfiguration treeDataConfig = new YamlConfiguration();

        for (Map.Entry<Location, Map<Block, Material>> entry : treeBlocksMap.entrySet()) {
            Location treeBase = entry.getKey();
            // Keys are block coordinates joined by commas, for example world,10,64,-5 for a base.
            // Each block is stored beneath its base in the same format, with its material name as
            // the value.
            String treeBaseStr = treeBase.getWorld().getName() + "," + treeBase.getBlockX() + "," + treeBase.getBlockY() + "," + treeBase.getBlockZ();
            for (Map.Entry<Block, Material> blockEntry : entry.getValue().entrySet()) {
                Block block = blockEntry.getKey();
                String blockStr = block.getWorld().getName() + "," + block.getX() + "," + block.getY() + "," + block.getZ();
                treeDataConfig.set(treeBaseStr + "." + blockStr, blockEntry.getValue().name());
            }
        }
        // Manual-mode totals not yet claimed go under "rewards", a key the tree loop skips on load.
        for (Map.Entry<UUID, Integer> entry : playerRewards.entrySet()) {
            treeDataConfig.set("rewards." + entry.getKey(), entry.getValue());
        }

        try {
            // On failure only a warning is logged, and the in-memory state stays as it was.
            treeDataConfig.save(treeDataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Не удалось сохранить данные о деревьях: " + e.getMessage());
        }
    }

    private void loadTreeData() {
        File treeDataFile = new File(plugin.getDataFolder(), "tree_data.yml");
        if (!treeDataFile.exists()) return;

        FileConfiguration treeDataConfig = YamlConfiguration.loadConfiguration(treeDataFile);
        if (treeDataConfig.isConfigurationSection("rewards")) {
            for (String playerId : treeDataConfig.getConfigurationSection("rewards").getKeys(false)) {
                // Each key under rewards is parsed as a UUID and mapped to its unclaimed total.
                playerRewards.put(UUID.fromString(playerId), treeDataConfig.getInt("rewards." + playerId));
            }
        }
        for (String treeBaseStr : treeDataConfig.getKeys(false)) {
            String[] treeBaseParts = treeBaseStr.split(",");
            // Keys without a world name and three coordinates are skipped.
            if (treeBaseParts.length < 4) continue;

            World world = Bukkit.getWorld(treeBaseParts[0]);
            if (world == null) {
                plugin.getLogger().warning("Мир не найден: " + treeBaseParts[0]);
                continue;
            }

            try {
                int x = Integer.parseInt(treeBaseParts[1]);
                int y = Integer.parseInt(treeBaseParts[2]);
                int z = Integer.parseInt(treeBaseParts[3]);
                Location treeBase = new Location(world, x, y, z);
                Map<Block, Material> treeBlocks = new HashMap<>();

                // A base key whose value is not a section gives an empty snapshot, which is still
                // stored.
                if (treeDataConfig.isConfigurationSection(treeBaseStr)) {
                    for (String blockStr : treeDataConfig.getConfigurationSection(treeBaseStr).getKeys(false)) {
                        String[] blockParts = blockStr.split(",");
                        if (blockParts.length < 4) continue;

                        World blockWorld = Bukkit.getWorld(blockParts[0]);
                        if (blockWorld == null) {
                            plugin.getLogger().warning("Мир не найден: " + blockParts[0]);
                            continue;
                        }

                        try {
                            int blockX = Integer.parseInt(blockParts[1]);
                            int blockY = Integer.parseInt(blockParts[2]);
                            int blockZ = Integer.parseInt(blockParts[3]);
                            Block block = blockWorld.getBlockAt(blockX, blockY, blockZ);
                            Material material;
                            try {
                                // An unknown material name becomes AIR, so that block is restored
                                // as air.
                                material = Material.valueOf(treeDataConfig.getString(treeBaseStr + "." + blockStr));
                            } catch (Exception e) {
                                material = Material.AIR;
                            }
                            treeBlocks.put(block, material);
                        } catch (Exception e) {
                            // A parse error drops only this block, with a warning. The rest of the
                            // tree still loads.
                            plugin.getLogger().warning("Ошибка загрузки блока: " + e.getMessage());
                        }
                    }
                }

                // Stored before scheduling, because the restore task looks the snapshot up by this
                // base.
                treeBlocksMap.put(treeBase, treeBlocks);

                Material logMaterial = null;
                // The first log found in the snapshot decides the type. getTreeBlocks stores all
                // trunk blocks of one tree with a single log material.
                for (Material material : treeBlocks.values()) {
                    if (isLog(material)) {
                        logMaterial = material;
                        break;
                    }
                }

                if (logMaterial != null) {
                    String treeType = getTreeType(logMaterial);
                    LumberjackZone zone = zoneManager.getZoneByLocation(treeBase);
                    TreeTypeSettings settings = treeType != null && zone != null
                            ? zone.getTreeTypes().get(treeType) : null;
                    // A restore is scheduled only if the base is still inside a zone that has
                    // settings for this type. Otherwise the snapshot stays stored with no task and
                    // comes back only through restoreAllTrees.
                    if (treeType != null && zone != null && settings != null) {
                        scheduleTreeRestore(treeBase, settings, zone);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Ошибка загрузки дерева: " + e.getMessage());
            }
        }
    }

    /**
     * Cancels pending restores without putting any blocks back. Felled trees stay cleared, while
     * treeBlocksMap still holds their snapshots for saveTreeData.
     */
    public void disable() {
        for (int taskId : restoreTaskIds.values()) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        restoreTaskIds.clear();
    }
}
