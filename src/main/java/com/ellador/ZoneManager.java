/*
 * Keeps a set of box-shaped zones in memory and mirrors them to a YAML file in the plugin's data
 * folder. Each zone carries its own messages, titles, restrictions, protections, reward settings
 * and tree types. Construction makes sure the file exists, then loads every zone from it into an
 * immutable LumberjackZone; any key missing from the file falls back to a built-in default.
 * Creating or deleting a zone edits the in-memory map and then rewrites the file through
 * saveZones, which writes each field of each zone back under its zone key. Location lookups scan
 * the zones and test each one's inclusive block box and, when the zone has one, its world.
 */
package com.ellador;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds two views of the same data: the zones map that lookups use and the zonesConfig tree that
 * is written to disk. loadZones rebuilds the map from the tree, and saveZones pushes the map back
 * into the tree, so a change reaches the file only when saveZones runs.
 */
public class ZoneManager {
    /**
     * Used only for its data folder, which locates the file, and its logger, which receives every
     * I/O and parse failure instead of an exception reaching the caller.
     */
    private final JavaPlugin plugin;
    private final File zonesFile;
    /**
     * Replaced wholesale on every loadZones and written into by saveZones and deleteZone. Because
     * it is the parsed file rather than a fresh tree, keys the map does not cover, such as a zone
     * that failed to parse, stay in it and are written back on the next save.
     */
    private FileConfiguration zonesConfig;
    /**
     * Keyed by the zone's YAML key, which is also the name stored in each LumberjackZone, so
     * saveZones can rebuild the path from getName(). It is a HashMap, so iteration order, and with
     * it which of two overlapping zones a lookup finds first, is not defined.
     */
    private Map<String, LumberjackZone> zones;

    public ZoneManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The map must exist before loadZones runs, since loading clears it and then fills it.
        this.zones = new HashMap<>();
        
        // Создаем файл zones.yml если его нет
        this.zonesFile = new File(plugin.getDataFolder(), "zones.yml");
        // Order matters: the file is created first so the load that follows normally finds one to
        // read, and a freshly created file holds only an empty zones root, so a new install starts
        // with no zones.
        createDefaultZonesFile();
        loadZones();
    }

    /**
     * Does nothing if the file already exists, so an edited file is never overwritten. Otherwise
     * it creates the empty file, sets a header holding a commented example zone, adds an empty
     * zones root and saves; an IOException from either step is logged and the constructor carries
     * on with loading.
     */
    private void createDefaultZonesFile() {
        if (!zonesFile.exists()) {
            try {
                zonesFile.createNewFile();
                
                // Создаем стандартную конфигурацию зон
                zonesConfig = YamlConfiguration.loadConfiguration(zonesFile);
                // The example zone lives only in the header text, so it documents the format but
                // is never read back as a zone. Most of its values match the fallbacks in
                // loadZones, except that a tree type written without an enabled key loads as
                // disabled.
                zonesConfig.options().header(
                    "# =============================================\n" +
                    "# Настройки зон лесорубки для плагина Sawmill\n" +
                    "# =============================================\n" +
                    "# Здесь вы можете настроить несколько зон лесорубки с уникальными параметрами.\n" +
                    "# Каждая зона может иметь свои собственные настройки деревьев, эффектов, ограничений и вознаграждений.\n" +
                    "#\n" +
                    "# Пример зоны:\n" +
                    "#\n" +
                    "zones:\n" +
                    "  example:\n" +
                    "    display_name: \"&6Пример лесорубки\"\n" +
                    "    world: \"world\"\n" +
                    "    pos1:\n" +
                    "      x: 0\n" +
                    "      y: 0\n" +
                    "      z: 0\n" +
                    "    pos2:\n" +
                    "      x: 0\n" +
                    "      y: 0\n" +
                    "      z: 0\n" +
                    "    chat_message:\n" +
                    "      enabled: true\n" +
                    "      message: \"&aВы вошли в зону лесорубки: &6%display_name%\"\n" +
                    "    effects:\n" +
                    "      tree_fall_sound: \"ENTITY_ENDER_DRAGON_FLAP\"\n" +
                    "      tree_fall_particle: \"CLOUD\"\n" +
                    "    titles:\n" +
                    "      enabled: true\n" +
                    "      title: \"&6%display_name%\"\n" +
                    "      subtitle: \"&eРубите деревья и зарабатывайте\"\n" +
                    "      fade_in: 10\n" +
                    "      stay: 70\n" +
                    "      fade_out: 20\n" +
                    "    restrictions:\n" +
                    "      break_only_logs:\n" +
                    "        enabled: true\n" +
                    "        send_message: true\n" +
                    "        message: \"&cНа территории лесорубки можно ломать только бревна!\"\n" +
                    "      disable_mob_spawn:\n" +
                    "        enabled: false\n" +
                    "        send_message: true\n" +
                    "        message: \"&cНа территории лесорубки спавн мобов отключен!\"\n" +
                    "      disable_block_place:\n" +
                    "        enabled: false\n" +
                    "        send_message: true\n" +
                    "        message: \"&cВы не можете размещать блоки на территории лесорубки!\"\n" +
                    "      disable_creeper_explosions:\n" +
                    "        enabled: true\n" +
                    "        send_message: true\n" +
                    "        message: \"&cНа территории лесорубки взрывы криперов отключены!\"\n" +
                    "      disable_hostile_mob_targeting:\n" +
                    "        enabled: true\n" +
                    "        send_message: true\n" +
                    "        message: \"&cНа территории лесорубки враждебные мобы не атакуют игроков!\"\n" +
                    "    protection:\n" +
                    "      no_damage_from_mobs:\n" +
                    "        enabled: true\n" +
                    "        send_message: true\n" +
                    "        message: \"&cНа территории лесорубки вы защищены от урона!\"\n" +
                    "      no_damage_from_players:\n" +
                    "        enabled: true\n" +
                    "        send_message: true\n" +
                    "        message: \"&cНа территории лесорубки вы защищены от урона!\"\n" +
                    "    reward_settings:\n" +
                    "      method: \"auto\"\n" +
                    "      actionbar_enabled: true\n" +
                    "      actionbar_message_auto: \"&aВы срубили дерево и заработали с него &6%reward%&aр.\"\n" +
                    "      actionbar_message_manual: \"&aВы получили &6%reward%&aр. | Всего заработано: &6%total%&aр.\"\n" +
                    "      command: \"money give %player% %amount%\"\n" +
                    "      command_get: \"money give %player% %total%\"\n" +
                    "    tree_types:\n" +
                    "      oak_log:\n" +
                    "        enabled: true\n" +
                    "        material: \"OAK_LOG\"\n" +
                    "        leaves: \"OAK_LEAVES\"\n" +
                    "        reward: 100\n" +
                    "        restore_time_seconds: 60\n" +
                    "        required_breaks: 4\n"
                );
                
                // Saves an empty zones root; loadZones then finds no zone keys under it and leaves
                // the map empty.
                zonesConfig.createSection("zones");
                zonesConfig.save(zonesFile);
                
            } catch (IOException e) {
                // Failures are only logged, so a file that could not be created shows up later as
                // an empty zone list rather than as a startup error.
                plugin.getLogger().warning("Не удалось создать файл зон: " + e.getMessage());
            }
        }
    }

    /**
     * Rereads the file from disk, discarding both the previous tree and every zone in memory, so
     * changes made through getZones() and not yet saved are lost. Each zone is parsed on its own:
     * a missing subsection or key takes the same default the matching variable starts with, and an
     * exception while parsing one zone is logged and skips only that zone.
     */
    public void loadZones() {
        zonesConfig = YamlConfiguration.loadConfiguration(zonesFile);
        // Cleared before parsing, so zones removed from the file disappear, and a zone that now
        // fails to parse is dropped rather than kept with its old settings.
        zones.clear();
        
        ConfigurationSection zonesSection = zonesConfig.getConfigurationSection("zones");
        // A file without a zones root, including an empty or unreadable one, leaves the map empty.
        if (zonesSection == null) return;
        
        // getKeys(false) lists only direct children, so each key is one zone name and nested keys
        // such as pos1 are not mistaken for zones.
        for (String zoneName : zonesSection.getKeys(false)) {
            try {
                ConfigurationSection zoneSection = zonesSection.getConfigurationSection(zoneName);
                // A zone key whose value is a scalar rather than a map is skipped without a log
                // line.
                if (zoneSection == null) continue;
                
                // A missing display_name falls back to a fixed text, so every loaded zone has a
                // non-null display name for the templates that use %display_name%.
                String displayName = zoneSection.getString("display_name", "Лесорубка");
                // A zone written without a world (before zones kept one) matches in every world.
                String world = zoneSection.getString("world");
                
                // Позиции зоны
                int pos1X = 0, pos1Y = 0, pos1Z = 0;
                // A missing pos1 or pos2, or a missing coordinate inside one, counts as 0; a zone
                // with neither corner becomes the one-block box at 0,0,0.
                int pos2X = 0, pos2Y = 0, pos2Z = 0;
                
                ConfigurationSection pos1Section = zoneSection.getConfigurationSection("pos1");
                if (pos1Section != null) {
                    pos1X = pos1Section.getInt("x", 0);
                    pos1Y = pos1Section.getInt("y", 0);
                    pos1Z = pos1Section.getInt("z", 0);
                }
                
                ConfigurationSection pos2Section = zoneSection.getConfigurationSection("pos2");
                if (pos2Section != null) {
                    pos2X = pos2Section.getInt("x", 0);
                    pos2Y = pos2Section.getInt("y", 0);
                    pos2Z = pos2Section.getInt("z", 0);
                }
                
                // Сообщения и эффекты
                boolean chatMessageEnabled = true;
                // Each group below starts from its built-in value and overrides it only when the
                // subsection exists; inside a subsection a missing key falls back to that same
                // value, so a chat_message section with only enabled: false keeps the default
                // message text.
                String chatMessage = "&aВы вошли в зону лесорубки: &6%display_name%";
                ConfigurationSection chatSection = zoneSection.getConfigurationSection("chat_message");
                if (chatSection != null) {
                    chatMessageEnabled = chatSection.getBoolean("enabled", true);
                    chatMessage = chatSection.getString("message", chatMessage);
                }
                
                // Sound and particle are kept as plain names; nothing in this class checks that
                // they name a real sound or particle.
                String treeFallSound = "ENTITY_ENDER_DRAGON_FLAP";
                String treeFallParticle = "CLOUD";
                ConfigurationSection effectsSection = zoneSection.getConfigurationSection("effects");
                if (effectsSection != null) {
                    treeFallSound = effectsSection.getString("tree_fall_sound", treeFallSound);
                    treeFallParticle = effectsSection.getString("tree_fall_particle", treeFallParticle);
                }
                
                // Титлы
                boolean titlesEnabled = true;
                String title = "&6%display_name%";
                String subtitle = "&eРубите деревья и зарабатывайте";
                int fadeIn = 10;
                int stay = 70;
                int fadeOut = 20;
                ConfigurationSection titlesSection = zoneSection.getConfigurationSection("titles");
                if (titlesSection != null) {
                    titlesEnabled = titlesSection.getBoolean("enabled", true);
                    title = titlesSection.getString("title", title);
                    subtitle = titlesSection.getString("subtitle", subtitle);
                    fadeIn = titlesSection.getInt("fade_in", fadeIn);
                    stay = titlesSection.getInt("stay", stay);
                    fadeOut = titlesSection.getInt("fade_out", fadeOut);
                }
                
                // Ограничения
                boolean breakOnlyLogsEnabled = true;
                // Each restriction carries three values: whether it is active, whether a message
                // is sent, and the message. Without a config entry, break_only_logs,
                // disable_creeper_explosions and disable_hostile_mob_targeting are on, while
                // disable_mob_spawn and disable_block_place are off.
                boolean breakOnlyLogsMessageEnabled = true;
                String breakOnlyLogsMessage = "&cНа территории лесорубки можно ломать только бревна!";
                
                boolean disableMobSpawnEnabled = false;
                boolean disableMobSpawnMessageEnabled = true;
                String disableMobSpawnMessage = "&cНа территории лесорубки спавн мобов отключен!";
                
                boolean disableBlockPlaceEnabled = false;
                boolean disableBlockPlaceMessageEnabled = true;
                String disableBlockPlaceMessage = "&cВы не можете размещать блоки на территории лесорубки!";
                
                boolean disableCreeperExplosionsEnabled = true;
                boolean disableCreeperExplosionsMessageEnabled = true;
                String disableCreeperExplosionsMessage = "&cНа территории лесорубки взрывы криперов отключены!";
                
                boolean disableHostileMobTargetingEnabled = true;
                boolean disableHostileMobTargetingMessageEnabled = true;
                String disableHostileMobTargetingMessage = "&cНа территории лесорубки враждебные мобы не атакуют игроков!";
                
                ConfigurationSection restrictionsSection = zoneSection.getConfigurationSection("restrictions");
                if (restrictionsSection != null) {
                    // One variable is reused for every restriction subsection; each lookup
                    // reassigns it before use, so a missing subsection yields null and leaves that
                    // restriction's defaults intact.
                    ConfigurationSection s = restrictionsSection.getConfigurationSection("break_only_logs");
                    if (s != null) {
                        breakOnlyLogsEnabled = s.getBoolean("enabled", true);
                        breakOnlyLogsMessageEnabled = s.getBoolean("send_message", true);
                        breakOnlyLogsMessage = s.getString("message", breakOnlyLogsMessage);
                    }
                    
                    s = restrictionsSection.getConfigurationSection("disable_mob_spawn");
                    if (s != null) {
                        // Here the fallback for enabled is false, matching the starting value, so
                        // an entry that only sets its message stays disabled.
                        disableMobSpawnEnabled = s.getBoolean("enabled", false);
                        disableMobSpawnMessageEnabled = s.getBoolean("send_message", true);
                        disableMobSpawnMessage = s.getString("message", disableMobSpawnMessage);
                    }
                    
                    s = restrictionsSection.getConfigurationSection("disable_block_place");
                    if (s != null) {
                        disableBlockPlaceEnabled = s.getBoolean("enabled", false);
                        disableBlockPlaceMessageEnabled = s.getBoolean("send_message", true);
                        disableBlockPlaceMessage = s.getString("message", disableBlockPlaceMessage);
                    }
                    
                    s = restrictionsSection.getConfigurationSection("disable_creeper_explosions");
                    if (s != null) {
                        disableCreeperExplosionsEnabled = s.getBoolean("enabled", true);
                        disableCreeperExplosionsMessageEnabled = s.getBoolean("send_message", true);
                        disableCreeperExplosionsMessage = s.getString("message", disableCreeperExplosionsMessage);
                    }
                    
                    s = restrictionsSection.getConfigurationSection("disable_hostile_mob_targeting");
                    if (s != null) {
                        disableHostileMobTargetingEnabled = s.getBoolean("enabled", true);
                        disableHostileMobTargetingMessageEnabled = s.getBoolean("send_message", true);
                        disableHostileMobTargetingMessage = s.getString("message", disableHostileMobTargetingMessage);
                    }
                }
                
                // Защита от урона
                boolean noDamageFromMobsEnabled = true;
                boolean noDamageFromMobsMessageEnabled = true;
                String noDamageFromMobsMessage = "&cНа территории лесорубки вы защищены от урона!";
                
                boolean noDamageFromPlayersEnabled = true;
                boolean noDamageFromPlayersMessageEnabled = true;
                String noDamageFromPlayersMessage = "&cНа территории лесорубки вы защищены от урона!";
                
                // Both protections default to on with the same message text, and, as with the
                // restrictions, each subsection is optional on its own.
                ConfigurationSection protectionSection = zoneSection.getConfigurationSection("protection");
                if (protectionSection != null) {
                    ConfigurationSection s = protectionSection.getConfigurationSection("no_damage_from_mobs");
                    if (s != null) {
                        noDamageFromMobsEnabled = s.getBoolean("enabled", true);
                        noDamageFromMobsMessageEnabled = s.getBoolean("send_message", true);
                        noDamageFromMobsMessage = s.getString("message", noDamageFromMobsMessage);
                    }
                    
                    s = protectionSection.getConfigurationSection("no_damage_from_players");
                    if (s != null) {
                        noDamageFromPlayersEnabled = s.getBoolean("enabled", true);
                        noDamageFromPlayersMessageEnabled = s.getBoolean("send_message", true);
                        noDamageFromPlayersMessage = s.getString("message", noDamageFromPlayersMessage);
                    }
                }
                
                // Вознаграждение
                String rewardMethod = "auto";
                boolean actionbarEnabled = true;
                String actionbarMessageAuto = "&aВы срубили дерево и заработали с него &6%reward%&aр.";
                String actionbarMessageManual = "&aВы получили &6%reward%&aр. | Всего заработано: &6%total%&aр.";
                String rewardCommand = "money give %player% %amount%";
                String rewardCommandGet = "money give %player% %total%";
                
                // The reward values are read as one group; the command strings keep their
                // %player%, %amount% and %total% placeholders as written, since nothing in this
                // class fills them in.
                ConfigurationSection rewardSection = zoneSection.getConfigurationSection("reward_settings");
                if (rewardSection != null) {
                    rewardMethod = rewardSection.getString("method", rewardMethod);
                    actionbarEnabled = rewardSection.getBoolean("actionbar_enabled", true);
                    actionbarMessageAuto = rewardSection.getString("actionbar_message_auto", actionbarMessageAuto);
                    actionbarMessageManual = rewardSection.getString("actionbar_message_manual", actionbarMessageManual);
                    rewardCommand = rewardSection.getString("command", rewardCommand);
                    rewardCommandGet = rewardSection.getString("command_get", rewardCommandGet);
                }
                
                // Типы деревьев
                Map<String, TreeTypeSettings> treeTypes = new HashMap<>();
                // The tree-type map is built fresh for each zone, so zones never share one; a zone
                // without tree_types gets an empty map, not the four types that createZone adds.
                ConfigurationSection treeTypesSection = zoneSection.getConfigurationSection("tree_types");
                if (treeTypesSection != null) {
                    for (String treeType : treeTypesSection.getKeys(false)) {
                        ConfigurationSection typeSection = treeTypesSection.getConfigurationSection(treeType);
                        if (typeSection == null) continue;
                        
                        // Unlike the other switches, enabled falls back to false here: an entry
                        // holding only material: BIRCH_LOG loads as disabled, with leaves
                        // OAK_LEAVES, reward 100, restore time 60 and 4 required breaks.
                        boolean enabled = typeSection.getBoolean("enabled", false);
                        String material = typeSection.getString("material", "OAK_LOG");
                        String leaves = typeSection.getString("leaves", "OAK_LEAVES");
                        int reward = typeSection.getInt("reward", 100);
                        int restoreTime = typeSection.getInt("restore_time_seconds", 60);
                        int requiredBreaks = typeSection.getInt("required_breaks", 4);
                        
                        // Keyed by the YAML key such as oak_log, not by material, so two entries
                        // may name the same material and both are kept.
                        treeTypes.put(treeType, new TreeTypeSettings(enabled, material, leaves, reward, restoreTime, requiredBreaks));
                    }
                }
                
                // Создаем зону
                LumberjackZone zone = new LumberjackZone(
                    zoneName, displayName, world, pos1X, pos1Y, pos1Z, pos2X, pos2Y, pos2Z,
                    chatMessageEnabled, chatMessage, treeFallSound, treeFallParticle,
                    titlesEnabled, title, subtitle, fadeIn, stay, fadeOut,
                    breakOnlyLogsEnabled, breakOnlyLogsMessageEnabled, breakOnlyLogsMessage,
                    disableMobSpawnEnabled, disableMobSpawnMessageEnabled, disableMobSpawnMessage,
                    disableBlockPlaceEnabled, disableBlockPlaceMessageEnabled, disableBlockPlaceMessage,
                    disableCreeperExplosionsEnabled, disableCreeperExplosionsMessageEnabled, disableCreeperExplosionsMessage,
                    disableHostileMobTargetingEnabled, disableHostileMobTargetingMessageEnabled, disableHostileMobTargetingMessage,
                    noDamageFromMobsEnabled, noDamageFromMobsMessageEnabled, noDamageFromMobsMessage,
                    noDamageFromPlayersEnabled, noDamageFromPlayersMessageEnabled, noDamageFromPlayersMessage,
                    rewardMethod, actionbarEnabled, actionbarMessageAuto, actionbarMessageManual,
                    rewardCommand, rewardCommandGet, treeTypes
                );
                
                // Stored under the YAML key, which equals the name just given to the zone, keeping
                // the map key and getName() in step for saveZones.
                zones.put(zoneName, zone);
                
            } catch (Exception e) {
                // Catching Exception here keeps one malformed zone from stopping the loop; that
                // zone's keys stay in zonesConfig untouched.
                plugin.getLogger().warning("Ошибка загрузки зоны " + zoneName + ": " + e.getMessage());
            }
        }
    }

    /**
     * Writes every field of every zone in the map into the loaded tree, then saves the whole tree.
     * set() replaces only the paths it names, so keys the map does not cover survive: a zone that
     * failed to load stays in the file, and a tree type present in the file but absent from a
     * zone's map is not removed. deleteZone clears its zone's path itself for this reason.
     */
    public void saveZones() {
        for (Map.Entry<String, LumberjackZone> entry : zones.entrySet()) {
            LumberjackZone zone = entry.getValue();
            // The path comes from getName(), which matches the map key for zones made by loadZones
            // and createZone.
            String base = "zones." + zone.getName();
            
            // Основные настройки
            zonesConfig.set(base + ".display_name", zone.getDisplayName());
            // A zone with no world stores null, and setting null removes the key, so the zone
            // stays world-less after the next load.
            zonesConfig.set(base + ".world", zone.getWorld());
            
            // Позиции зоны
            zonesConfig.set(base + ".pos1.x", zone.getPos1X());
            zonesConfig.set(base + ".pos1.y", zone.getPos1Y());
            zonesConfig.set(base + ".pos1.z", zone.getPos1Z());
            
            zonesConfig.set(base + ".pos2.x", zone.getPos2X());
            zonesConfig.set(base + ".pos2.y", zone.getPos2Y());
            zonesConfig.set(base + ".pos2.z", zone.getPos2Z());
            
            // Сообщения и эффекты
            zonesConfig.set(base + ".chat_message.enabled", zone.isChatMessageEnabled());
            zonesConfig.set(base + ".chat_message.message", zone.getChatMessage());
            
            zonesConfig.set(base + ".effects.tree_fall_sound", zone.getTreeFallSound());
            zonesConfig.set(base + ".effects.tree_fall_particle", zone.getTreeFallParticle());
            
            // Титлы
            zonesConfig.set(base + ".titles.enabled", zone.isTitlesEnabled());
            zonesConfig.set(base + ".titles.title", zone.getTitle());
            zonesConfig.set(base + ".titles.subtitle", zone.getSubtitle());
            zonesConfig.set(base + ".titles.fade_in", zone.getFadeIn());
            zonesConfig.set(base + ".titles.stay", zone.getStay());
            zonesConfig.set(base + ".titles.fade_out", zone.getFadeOut());
            
            // Ограничения
            zonesConfig.set(base + ".restrictions.break_only_logs.enabled", zone.isBreakOnlyLogsEnabled());
            zonesConfig.set(base + ".restrictions.break_only_logs.send_message", zone.isBreakOnlyLogsMessageEnabled());
            zonesConfig.set(base + ".restrictions.break_only_logs.message", zone.getBreakOnlyLogsMessage());
            
            zonesConfig.set(base + ".restrictions.disable_mob_spawn.enabled", zone.isDisableMobSpawnEnabled());
            zonesConfig.set(base + ".restrictions.disable_mob_spawn.send_message", zone.isDisableMobSpawnMessageEnabled());
            zonesConfig.set(base + ".restrictions.disable_mob_spawn.message", zone.getDisableMobSpawnMessage());
            
            zonesConfig.set(base + ".restrictions.disable_block_place.enabled", zone.isDisableBlockPlaceEnabled());
            zonesConfig.set(base + ".restrictions.disable_block_place.send_message", zone.isDisableBlockPlaceMessageEnabled());
            zonesConfig.set(base + ".restrictions.disable_block_place.message", zone.getDisableBlockPlaceMessage());
            
            zonesConfig.set(base + ".restrictions.disable_creeper_explosions.enabled", zone.isDisableCreeperExplosionsEnabled());
            zonesConfig.set(base + ".restrictions.disable_creeper_explosions.send_message", zone.isDisableCreeperExplosionsMessageEnabled());
            zonesConfig.set(base + ".restrictions.disable_creeper_explosions.message", zone.getDisableCreeperExplosionsMessage());
            
            zonesConfig.set(base + ".restrictions.disable_hostile_mob_targeting.enabled", zone.isDisableHostileMobTargetingEnabled());
            zonesConfig.set(base + ".restrictions.disable_hostile_mob_targeting.send_message", zone.isDisableHostileMobTargetingMessageEnabled());
            zonesConfig.set(base + ".restrictions.disable_hostile_mob_targeting.message", zone.getDisableHostileMobTargetingMessage());
            
            // Защита от урона
            zonesConfig.set(base + ".protection.no_damage_from_mobs.enabled", zone.isNoDamageFromMobsEnabled());
            zonesConfig.set(base + ".protection.no_damage_from_mobs.send_message", zone.isNoDamageFromMobsMessageEnabled());
            zonesConfig.set(base + ".protection.no_damage_from_mobs.message", zone.getNoDamageFromMobsMessage());
            
            zonesConfig.set(base + ".protection.no_damage_from_players.enabled", zone.isNoDamageFromPlayersEnabled());
            zonesConfig.set(base + ".protection.no_damage_from_players.send_message", zone.isNoDamageFromPlayersMessageEnabled());
            zonesConfig.set(base + ".protection.no_damage_from_players.message", zone.getNoDamageFromPlayersMessage());
            
            // Вознаграждение
            zonesConfig.set(base + ".reward_settings.method", zone.getRewardMethod());
            zonesConfig.set(base + ".reward_settings.actionbar_enabled", zone.isActionbarEnabled());
            zonesConfig.set(base + ".reward_settings.actionbar_message_auto", zone.getActionbarMessageAuto());
            zonesConfig.set(base + ".reward_settings.actionbar_message_manual", zone.getActionbarMessageManual());
            zonesConfig.set(base + ".reward_settings.command", zone.getRewardCommand());
            zonesConfig.set(base + ".reward_settings.command_get", zone.getRewardCommandGet());
            
            // Типы деревьев
            for (Map.Entry<String, TreeTypeSettings> treeTypeEntry : zone.getTreeTypes().entrySet()) {
                String treeTypeBase = base + ".tree_types." + treeTypeEntry.getKey();
                TreeTypeSettings settings = treeTypeEntry.getValue();
                
                zonesConfig.set(treeTypeBase + ".enabled", settings.isEnabled());
                zonesConfig.set(treeTypeBase + ".material", settings.getMaterial());
                zonesConfig.set(treeTypeBase + ".leaves", settings.getLeaves());
                zonesConfig.set(treeTypeBase + ".reward", settings.getReward());
                zonesConfig.set(treeTypeBase + ".restore_time_seconds", settings.getRestoreTime());
                zonesConfig.set(treeTypeBase + ".required_breaks", settings.getRequiredBreaks());
            }
        }
        
        try {
            // Save failures are logged, not thrown, so createZone and deleteZone still return true
            // even when the file was not written.
            zonesConfig.save(zonesFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Не удалось сохранить зоны: " + e.getMessage());
        }
    }

    /**
     * Returns false and changes nothing when the name is already taken. Otherwise it builds a zone
     * from the block coordinates of both corners and the world of pos1 alone, with the built-in
     * messages and four enabled tree types, adds it and saves at once.
     */
    public boolean createZone(String name, String displayName, Location pos1, Location pos2) {
        if (zones.containsKey(name)) {
            return false;
        }
        
        // Создаем стандартные настройки деревьев
        Map<String, TreeTypeSettings> defaultTreeTypes = new HashMap<>();
        // Arguments per entry are enabled, material, leaves, reward, restore time in seconds and
        // required breaks; spruce, for instance, pays 150, restores after 40 and needs 5 breaks.
        defaultTreeTypes.put("oak_log", new TreeTypeSettings(true, "OAK_LOG", "OAK_LEAVES", 100, 60, 4));
        defaultTreeTypes.put("spruce_log", new TreeTypeSettings(true, "SPRUCE_LOG", "SPRUCE_LEAVES", 150, 40, 5));
        defaultTreeTypes.put("birch_log", new TreeTypeSettings(true, "BIRCH_LOG", "BIRCH_LEAVES", 110, 50, 4));
        defaultTreeTypes.put("jungle_log", new TreeTypeSettings(true, "JUNGLE_LOG", "JUNGLE_LEAVES", 130, 55, 4));
        
        // Corners are floored to block coordinates, so x 12.7 becomes 12 and x -3.2 becomes -4.
        // Unlike the fallback in loadZones, disable_mob_spawn starts on here, and because
        // saveZones writes the value explicitly, the new zone keeps it on after a reload.
        LumberjackZone zone = new LumberjackZone(
            name, displayName, pos1.getWorld().getName(),
            pos1.getBlockX(), pos1.getBlockY(), pos1.getBlockZ(),
            pos2.getBlockX(), pos2.getBlockY(), pos2.getBlockZ(),
            true, "&aВы вошли в зону лесорубки: &6%display_name%",
            "ENTITY_ENDER_DRAGON_FLAP", "CLOUD",
            true, "&6%display_name%", "&eРубите деревья и зарабатывайте", 10, 70, 20,
            true, true, "&cНа территории лесорубки можно ломать только бревна!",
            true, true, "&cНа территории лесорубки спавн мобов отключен!",
            false, true, "&cВы не можете размещать блоки на территории лесорубки!",
            true, true, "&cНа территории лесорубки взрывы криперов отключены!",
            true, true, "&cНа территории лесорубки враждебные мобы не атакуют игроков!",
            true, true, "&cНа территории лесорубки вы защищены от урона!",
            true, true, "&cНа территории лесорубки вы защищены от урона!",
            "auto", true, "&aВы срубили дерево и заработали с него &6%reward%&aр.",
            "&aВы получили &6%reward%&aр. | Всего заработано: &6%total%&aр.",
            "money give %player% %amount%", "money give %player% %total%",
            defaultTreeTypes
        );
        
        // The zone is added before saving, since saveZones writes only what is in the map.
        zones.put(name, zone);
        saveZones();
        return true;
    }

    /**
     * Returns false for an unknown name. Both steps before the save are needed: removing the zone
     * from the map alone would leave its old keys in the file, because saveZones writes only zones
     * still in the map.
     */
    public boolean deleteZone(String name) {
        if (!zones.containsKey(name)) {
            return false;
        }
        
        zones.remove(name);
        // Setting the whole zone path to null drops the subtree with all its nested keys in one
        // call.
        zonesConfig.set("zones." + name, null);
        saveZones();
        return true;
    }
    /**
     * Same scan as getZoneByLocation, but it only reports whether any zone matches, stopping at
     * the first one; an empty map gives false.
     */
    public boolean isInAnyZone(Location location) {
        for (LumberjackZone zone : zones.values()) {
            if (zone.isInZone(location)) {
                return true;
            }
        }
        return false;
    }

    public LumberjackZone getZone(String name) {
        return zones.get(name);
    }

    /**
     * A null location or a location without a world returns null. A zone matches only in its own
     * world.
     */
    public LumberjackZone getZoneByLocation(Location location) {
        // After the guard, returns the first zone in map iteration order whose box holds the
        // location, or null if none does; with overlapping zones that order decides which one is
        // returned.
        if (location == null || location.getWorld() == null) return null;

        for (LumberjackZone zone : zones.values()) {
            if (zone.isInZone(location)) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Returns the live map, not a copy: changes made through it affect lookups and the next
     * saveZones, and are discarded by the next loadZones.
     */
    public Map<String, LumberjackZone> getZones() {
        return zones;
    }

    // Класс для хранения настроек дерева
    public static class TreeTypeSettings {
        /**
         * Immutable value for one tree type in a zone: whether it is active, the log and leaves
         * material names as plain strings, the reward, the restore time in seconds as read from
         * restore_time_seconds, and the break count. No range checks are applied, so zero or
         * negative numbers pass through as read.
         */
        private final boolean enabled;
        private final String material;
        private final String leaves;
        private final int reward;
        private final int restoreTime;
        private final int requiredBreaks;
        
        public TreeTypeSettings(boolean enabled, String material, String leaves, int reward, int restoreTime, int requiredBreaks) {
            this.enabled = enabled;
            this.material = material;
            this.leaves = leaves;
            this.reward = reward;
            this.restoreTime = restoreTime;
            this.requiredBreaks = requiredBreaks;
        }
        
        // Геттеры
        public boolean isEnabled() { return enabled; }
        public String getMaterial() { return material; }
        public String getLeaves() { return leaves; }
        public int getReward() { return reward; }
        public int getRestoreTime() { return restoreTime; }
        public int getRequiredBreaks() { return requiredBreaks; }
    }

    // Класс для хранения настроек зоны
    public static class LumberjackZone {
        /**
         * All fields are final and set once in the constructor, so changing a zone means building
         * a new LumberjackZone and replacing it in the map. The treeTypes map is stored as passed,
         * so the caller's map and getTreeTypes() are the same object.
         */
        private final String name;
        private final String displayName;
        /**
         * Null means the zone has no world, and isInZone then skips the world test.
         */
        private final String world;
        /**
         * The two corners in block coordinates, in any order; isInZone sorts them per axis.
         */
        private final int pos1X, pos1Y, pos1Z;
        private final int pos2X, pos2Y, pos2Z;
        
        // Основные настройки зоны
        private final boolean chatMessageEnabled;
        private final String chatMessage;
        
        // Эффекты
        private final String treeFallSound;
        private final String treeFallParticle;
        
        // Титлы
        private final boolean titlesEnabled;
        private final String title;
        private final String subtitle;
        private final int fadeIn;
        private final int stay;
        private final int fadeOut;
        
        // Ограничения
        private final boolean breakOnlyLogsEnabled;
        private final boolean breakOnlyLogsMessageEnabled;
        private final String breakOnlyLogsMessage;
        
        private final boolean disableMobSpawnEnabled;
        private final boolean disableMobSpawnMessageEnabled;
        private final String disableMobSpawnMessage;
        
        private final boolean disableBlockPlaceEnabled;
        private final boolean disableBlockPlaceMessageEnabled;
        private final String disableBlockPlaceMessage;
        
        private final boolean disableCreeperExplosionsEnabled;
        private final boolean disableCreeperExplosionsMessageEnabled;
        private final String disableCreeperExplosionsMessage;
        
        private final boolean disableHostileMobTargetingEnabled;
        private final boolean disableHostileMobTargetingMessageEnabled;
        private final String disableHostileMobTargetingMessage;
        
        // Защита от урона
        private final boolean noDamageFromMobsEnabled;
        private final boolean noDamageFromMobsMessageEnabled;
        private final String noDamageFromMobsMessage;
        
        private final boolean noDamageFromPlayersEnabled;
        private final boolean noDamageFromPlayersMessageEnabled;
        private final String noDamageFromPlayersMessage;
        
        // Настройки вознаграждения
        private final String rewardMethod;
        private final boolean actionbarEnabled;
        private final String actionbarMessageAuto;
        private final String actionbarMessageManual;
        private final String rewardCommand;
        private final String rewardCommandGet;
        
        // Настройки типов деревьев
        private final Map<String, TreeTypeSettings> treeTypes;
        
        /**
         * Argument order must line up with the calls in loadZones and createZone; many
         * neighbouring parameters share a type, in runs of boolean, boolean, String, so swapping
         * two of them is not caught by the compiler.
         */
        public LumberjackZone(String name, String displayName, String world,
                            int pos1X, int pos1Y, int pos1Z, int pos2X, int pos2Y, int pos2Z,
                            boolean chatMessageEnabled, String chatMessage,
                            String treeFallSound, String treeFallParticle,
                            boolean titlesEnabled, String title, String subtitle, int fadeIn, int stay, int fadeOut,
                            boolean breakOnlyLogsEnabled, boolean breakOnlyLogsMessageEnabled, String breakOnlyLogsMessage,
                            boolean disableMobSpawnEnabled, boolean disableMobSpawnMessageEnabled, String disableMobSpawnMessage,
                            boolean disableBlockPlaceEnabled, boolean disableBlockPlaceMessageEnabled, String disableBlockPlaceMessage,
                            boolean disableCreeperExplosionsEnabled, boolean disableCreeperExplosionsMessageEnabled, String disableCreeperExplosionsMessage,
                            boolean disableHostileMobTargetingEnabled, boolean disableHostileMobTargetingMessageEnabled, String disableHostileMobTargetingMessage,
                            boolean noDamageFromMobsEnabled, boolean noDamageFromMobsMessageEnabled, String noDamageFromMobsMessage,
                            boolean noDamageFromPlayersEnabled, boolean noDamageFromPlayersMessageEnabled, String noDamageFromPlayersMessage,
                            String rewardMethod, boolean actionbarEnabled, String actionbarMessageAuto, String actionbarMessageManual,
                            String rewardCommand, String rewardCommandGet,
                            Map<String, TreeTypeSettings> treeTypes) {
            this.name = name;
            this.displayName = displayName;
            this.world = world;
            this.pos1X = pos1X;
            this.pos1Y = pos1Y;
            this.pos1Z = pos1Z;
            this.pos2X = pos2X;
            this.pos2Y = pos2Y;
            this.pos2Z = pos2Z;
            this.chatMessageEnabled = chatMessageEnabled;
            this.chatMessage = chatMessage;
            this.treeFallSound = treeFallSound;
            this.treeFallParticle = treeFallParticle;
            this.titlesEnabled = titlesEnabled;
            this.title = title;
            this.subtitle = subtitle;
            this.fadeIn = fadeIn;
            this.stay = stay;
            this.fadeOut = fadeOut;
            this.breakOnlyLogsEnabled = breakOnlyLogsEnabled;
            this.breakOnlyLogsMessageEnabled = breakOnlyLogsMessageEnabled;
            this.breakOnlyLogsMessage = breakOnlyLogsMessage;
            this.disableMobSpawnEnabled = disableMobSpawnEnabled;
            this.disableMobSpawnMessageEnabled = disableMobSpawnMessageEnabled;
            this.disableMobSpawnMessage = disableMobSpawnMessage;
            this.disableBlockPlaceEnabled = disableBlockPlaceEnabled;
            this.disableBlockPlaceMessageEnabled = disableBlockPlaceMessageEnabled;
            this.disableBlockPlaceMessage = disableBlockPlaceMessage;
            this.disableCreeperExplosionsEnabled = disableCreeperExplosionsEnabled;
            this.disableCreeperExplosionsMessageEnabled = disableCreeperExplosionsMessageEnabled;
            this.disableCreeperExplosionsMessage = disableCreeperExplosionsMessage;
            this.disableHostileMobTargetingEnabled = disableHostileMobTargetingEnabled;
            this.disableHostileMobTargetingMessageEnabled = disableHostileMobTargetingMessageEnabled;
            this.disableHostileMobTargetingMessage = disableHostileMobTargetingMessage;
            this.noDamageFromMobsEnabled = noDamageFromMobsEnabled;
            this.noDamageFromMobsMessageEnabled = noDamageFromMobsMessageEnabled;
            this.noDamageFromMobsMessage = noDamageFromMobsMessage;
            this.noDamageFromPlayersEnabled = noDamageFromPlayersEnabled;
            this.noDamageFromPlayersMessageEnabled = noDamageFromPlayersMessageEnabled;
            this.noDamageFromPlayersMessage = noDamageFromPlayersMessage;
            this.rewardMethod = rewardMethod;
            this.actionbarEnabled = actionbarEnabled;
            this.actionbarMessageAuto = actionbarMessageAuto;
            this.actionbarMessageManual = actionbarMessageManual;
            this.rewardCommand = rewardCommand;
            this.rewardCommandGet = rewardCommandGet;
            this.treeTypes = treeTypes;
        }
        
        /**
         * Tests block coordinates against a box whose corners may be given in any order. Both ends
         * are inclusive, so pos1 (0,60,0) and pos2 (2,62,2) contain 3 by 3 by 3 blocks, in the
         * zone's world only.
         */
        public boolean isInZone(Location location) {
            // When the zone has a world, a location with no world or with a different world name
            // fails at once; when it has none, only the coordinates count, so the box applies in
            // every world.
            if (world != null && (location.getWorld() == null || !world.equals(location.getWorld().getName()))) {
                return false;
            }
            // Block coordinates are floored, so a location at x 2.9 counts as block 2 and lies
            // inside a box ending at 2.
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            
            // Sorting each axis lets the corners be given in any order: pos1 x 10 and pos2 x 4
            // give minX 4 and maxX 10, seven block columns.
            int minX = Math.min(pos1X, pos2X);
            int maxX = Math.max(pos1X, pos2X);
            int minY = Math.min(pos1Y, pos2Y);
            int maxY = Math.max(pos1Y, pos2Y);
            int minZ = Math.min(pos1Z, pos2Z);
            int maxZ = Math.max(pos1Z, pos2Z);
            
            // Comparisons are inclusive at both ends, so a zone whose two corners coincide still
            // holds exactly one block.
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
        
        // Геттеры
        public String getName() { return name; }
        public String getDisplayName() { return displayName; }
        public String getWorld() { return world; }
        public int getPos1X() { return pos1X; }
        public int getPos1Y() { return pos1Y; }
        public int getPos1Z() { return pos1Z; }
        public int getPos2X() { return pos2X; }
        public int getPos2Y() { return pos2Y; }
        public int getPos2Z() { return pos2Z; }
        
        public boolean isChatMessageEnabled() { return chatMessageEnabled; }
        public String getChatMessage() { return chatMessage; }
        
        public String getTreeFallSound() { return treeFallSound; }
        public String getTreeFallParticle() { return treeFallParticle; }
        
        public boolean isTitlesEnabled() { return titlesEnabled; }
        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public int getFadeIn() { return fadeIn; }
        public int getStay() { return stay; }
        public int getFadeOut() { return fadeOut; }
        
        public boolean isBreakOnlyLogsEnabled() { return breakOnlyLogsEnabled; }
        public boolean isBreakOnlyLogsMessageEnabled() { return breakOnlyLogsMessageEnabled; }
        public String getBreakOnlyLogsMessage() { return breakOnlyLogsMessage; }
        
        public boolean isDisableMobSpawnEnabled() { return disableMobSpawnEnabled; }
        public boolean isDisableMobSpawnMessageEnabled() { return disableMobSpawnMessageEnabled; }
        public String getDisableMobSpawnMessage() { return disableMobSpawnMessage; }
        
        public boolean isDisableBlockPlaceEnabled() { return disableBlockPlaceEnabled; }
        public boolean isDisableBlockPlaceMessageEnabled() { return disableBlockPlaceMessageEnabled; }
        public String getDisableBlockPlaceMessage() { return disableBlockPlaceMessage; }
        
        public boolean isDisableCreeperExplosionsEnabled() { return disableCreeperExplosionsEnabled; }
        public boolean isDisableCreeperExplosionsMessageEnabled() { return disableCreeperExplosionsMessageEnabled; }
        public String getDisableCreeperExplosionsMessage() { return disableCreeperExplosionsMessage; }
        
        public boolean isDisableHostileMobTargetingEnabled() { return disableHostileMobTargetingEnabled; }
        public boolean isDisableHostileMobTargetingMessageEnabled() { return disableHostileMobTargetingMessageEnabled; }
        public String getDisableHostileMobTargetingMessage() { return disableHostileMobTargetingMessage; }
        
        public boolean isNoDamageFromMobsEnabled() { return noDamageFromMobsEnabled; }
        public boolean isNoDamageFromMobsMessageEnabled() { return noDamageFromMobsMessageEnabled; }
        public String getNoDamageFromMobsMessage() { return noDamageFromMobsMessage; }
        
        public boolean isNoDamageFromPlayersEnabled() { return noDamageFromPlayersEnabled; }
        public boolean isNoDamageFromPlayersMessageEnabled() { return noDamageFromPlayersMessageEnabled; }
        public String getNoDamageFromPlayersMessage() { return noDamageFromPlayersMessage; }
        
        public String getRewardMethod() { return rewardMethod; }
        public boolean isActionbarEnabled() { return actionbarEnabled; }
        public String getActionbarMessageAuto() { return actionbarMessageAuto; }
        public String getActionbarMessageManual() { return actionbarMessageManual; }
        public String getRewardCommand() { return rewardCommand; }
        public String getRewardCommandGet() { return rewardCommandGet; }
        
        /**
         * Returns the stored map itself, so edits through it change this zone in place and are
         * written out by the next saveZones.
         */
        public Map<String, TreeTypeSettings> getTreeTypes() { return treeTypes; }
    }
}
