/*
 * Each test drives the Sawmill plug-in through console lines with the ServerTest helpers, then
 * checks what was printed, the blocks of the world and the YAML files in the plug-in's data
 * folder. Most tests start from zone(), the cuboid les from (0, 60, 0) to (10, 70, 10) held by the
 * operator admin, and many add oak(), a two-log oak with its base at (5, 61, 5). Time moves only
 * through tick lines, and hit() runs one tick after each blow, so the delays for regrowth and for
 * the log flush are checked by counting ticks exactly. Restarts and disablePlugins() prove what is
 * written to disk and read back.
 */
package com.ellador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.Test;

/**
 * One test for each job the plug-in offers.
 */
class JobsTest extends ServerTest {

    @Test
    void startCreatesFilesAndStopWritesThem() throws IOException {
        // run() with no lines just returns what the plug-in printed while starting.
        assertHas(run(), "Загружено зон лесорубки: 0");
        assertHas(read("config.yml"), "delete_after_days: 30");
        assertTrue(read("zones.yml").startsWith("# ====="));
        // zones.yml must hold an empty zones section rather than lack it, or
        // getConfigurationSection would give null here.
        assertEquals(0, YamlConfiguration.loadConfiguration(data("zones.yml")).getConfigurationSection("zones").getKeys(false).size());
        assertTrue(data("logs").isDirectory());

        // Today's log is deleted first, so finding it afterwards proves that disabling writes it.
        data(logFile(0)).delete();
        server.disablePlugins();
        assertTrue(data(logFile(0)).exists());
        assertTrue(data("tree_data.yml").exists());
    }

    @Test
    void helpForNoUnknownOrIncompleteSubcommand() {
        // A bare sm, help, an unknown word and create without a name each print the whole help, so
        // the header appears exactly four times.
        String printed = run("sm", "sm help", "sm nonsense", "sm create");
        assertEquals(4, count(printed, "Sawmill — команды:"));
    }

    @Test
    void reloadReadsEditedFilesAndNeedsPermission() throws IOException {
        zone();
        run("join bob 50 60 50");
        // bob joined without op, so he lacks the permission and gets the refusal.
        assertHas(run("as bob sm reload"), "[bob] У вас нет прав на эту команду.");

        // edit() already reloads from the console, so both edits are in force when admin runs
        // reload and list.
        edit("config.yml", "messages.reload_message", "Перечитано");
        edit("zones.yml", "zones.les.display_name", "Бор");
        assertHas(run("as admin sm reload", "as admin sm list"), "[admin] Перечитано", "les (Бор)");
    }

    @Test
    void selectionStoresBothCorners() {
        // The console has no position, so it cannot pick a corner.
        assertHas(run("sm pos1"), "Эта команда доступна только игрокам.");
        run("join admin 0 60 0 op");
        String first = run("as admin sm pos1");
        assertHas(first, "Первая точка зоны установлена.");
        assertLacks(first, "Обе точки выбраны");
        assertHas(run("move admin 3 61 3", "as admin sm pos2"), "Вторая точка зоны установлена.", "Обе точки выбраны");
    }

    @Test
    void createSavesZoneWithDefaultTreeTypes() {
        zone();
        YamlConfiguration zones = YamlConfiguration.loadConfiguration(data("zones.yml"));
        assertEquals("Лес", zones.getString("zones.les.display_name"));
        // pos2 was taken where admin stood, at (10, 70, 10), hence y 70.
        assertEquals(70, zones.getInt("zones.les.pos2.y"));
        assertEquals(4, zones.getConfigurationSection("zones.les.tree_types").getKeys(false).size());

        // A successful create clears the selection, so another create needs both corners again.
        assertHas(run("as admin sm create bor"), "Сначала установите обе точки");
        // With fresh corners, reusing the name les is refused.
        assertHas(run("as admin sm pos1", "as admin sm pos2", "as admin sm create les"),
            "Зона с таким названием уже существует.");
    }

    @Test
    void deleteRemovesZoneFromFile() throws IOException {
        zone();
        assertHas(run("as admin sm delete les"), "Зона лесорубки удалена.");
        // The zone is gone from zones.yml at once, not only from memory.
        assertFalse(YamlConfiguration.loadConfiguration(data("zones.yml")).isConfigurationSection("zones.les"));
        assertHas(run("as admin sm delete les"), "Зона с таким названием не найдена.");
    }

    @Test
    void listShowsZonesWithCorners() {
        run("join admin 0 60 0 op");
        assertHas(run("as admin sm list"), "Зон лесорубки пока нет.");
        zone();
        // The entry shows the name, the display name and the corners as pos1 and pos2 took them.
        assertHas(run("as admin sm list"), "Зоны лесорубки:", "les (Лес): 0, 60, 0 — 10, 70, 10");
    }

    @Test
    void fellingTreeTakesRequiredHitsAndRewards() {
        zone();
        oak();
        // The oak needs four blows: after blows one to three the count left falls 3, 2, 1 and the
        // log is still in place.
        assertHas(hit("admin", 3, 5, 61, 5), "Осталось ударов: 3", "Осталось ударов: 2", "Осталось ударов: 1");
        assertEquals(Material.OAK_LOG, block(5, 61, 5));

        // The fourth blow fells the tree; twenty more ticks are run so that output printed during
        // them is checked too.
        String felled = hit("admin", 1, 5, 61, 5) + run("tick 20");
        assertHas(felled, "Консоль выполняет команду: /money give admin 100", "[admin] Дерево срублено! Награда: 100р.",
            "[admin] панель действий: Вы срубили дерево и заработали с него 100р.", "Звук ENTITY_ENDER_DRAGON_FLAP", "Частицы CLOUD");
        assertEquals(Material.AIR, block(5, 61, 5));
        assertEquals(Material.AIR, block(5, 62, 5));
        assertEquals(Material.AIR, block(5, 63, 5));
    }

    @Test
    void manualRewardIsStoredAndClaimedInZone() throws IOException {
        zone();
        // With method manual the reward is stored for the player instead of being paid by a
        // console command.
        edit("zones.yml", "zones.les.reward_settings.method", "manual");
        oak();
        String felled = hit("admin", 4, 5, 61, 5);
        assertHas(felled, "накоплено: 100р.", "Всего заработано: 100р.");
        assertLacks(felled, "money give");

        // sm get pays only inside a zone, so admin is first moved out to (30, 60, 30).
        assertHas(run("move admin 30 60 30", "as admin sm get"), "Вы не в зоне лесорубки!");
        assertHas(run("move admin 5 60 5", "as admin sm get"), "/money give admin 100", "Вы получили 100р. за срубленные деревья!");
        assertHas(run("as admin sm get"), "У вас нет накопленной награды.");

        // 1200 ticks let the felled oak regrow so it can be felled a second time.
        run("tick 1200");
        hit("admin", 4, 5, 61, 5);
        // The second reward stays stored across the restart; admin must join the new server before
        // claiming it.
        restart();
        assertHas(run("join admin 5 60 5 op", "as admin sm get"), "/money give admin 100");
    }

    @Test
    void felledTreeRegrowsResetsAndOutlivesRestart() throws IOException {
        zone();
        oak();
        hit("admin", 4, 5, 61, 5);
        // hit() ran one tick after the felling blow, so 1 + 1198 = 1199 ticks leave the oak one
        // tick short; the next tick, the 1200th, brings back logs and leaves.
        run("tick 1198");
        assertEquals(Material.AIR, block(5, 62, 5));
        run("tick 1");
        assertEquals(Material.OAK_LOG, block(5, 62, 5));
        assertEquals(Material.OAK_LEAVES, block(5, 63, 5));

        hit("admin", 4, 5, 61, 5);
        // reset restores felled trees at once, without waiting for regrowth.
        assertHas(run("as admin sm reset"), "Все срубленные деревья восстановлены.");
        assertEquals(Material.OAK_LOG, block(5, 61, 5));

        hit("admin", 4, 5, 61, 5);
        // A tree felled just before the restart is read back from disk and still regrows within
        // 1200 ticks of the new start.
        restart();
        run("tick 1200");
        assertEquals(Material.OAK_LOG, block(5, 61, 5));
        assertEquals(Material.OAK_LEAVES, block(5, 63, 5));
    }

    @Test
    void cutLogIsWrittenEveryFiveMinutesAndAtStop() throws Exception {
        zone();
        oak();
        hit("admin", 4, 5, 61, 5);
        String logFile = logFile(0);
        // The flush task runs at tick 6000 after enabling; the four hits took four ticks.
        run("tick 5995");
        assertFalse(read(logFile).contains("Игрок admin"));
        // This is the 6000th tick, when the first flush writes the entry with player, zone and
        // reward.
        run("tick 1");
        assertHas(read(logFile), "Игрок admin срубил дерево", "на территории les и получил 100 рублей.");

        // The regrown oak is felled again; that entry is not flushed yet, so disabling must write
        // it, giving two entries.
        run("tick 1200");
        hit("admin", 4, 5, 61, 5);
        server.disablePlugins();
        assertEquals(2, YamlConfiguration.loadConfiguration(data(logFile)).getStringList("logs").size());

        // A server that started yesterday puts yesterday's entries in yesterday's file only.
        data(logFile).delete();
        start();
        String yesterday = logFile(-1);
        // Reflection reaches the private logManager and its logsDate; "logs/logs_" has ten
        // characters, so characters 10 to 19 of the file name are the yyyy-MM-dd date.
        LogManager logManager = (LogManager) field(plugin, "logManager").get(plugin);
        field(logManager, "logsDate").set(logManager, yesterday.substring(10, 20));
        // This entry now stands for one made yesterday and not yet written.
        logManager.getLogs().add("вчера");
        // admin must join the new server, and 1200 ticks let the oak felled before stopping
        // regrow.
        run("join admin 5 60 5 op", "tick 1200");
        hit("admin", 4, 5, 61, 5);
        // Disabling must put the old entry in yesterday's file and only today's felling in
        // today's.
        server.disablePlugins();
        assertEquals(List.of("вчера"), YamlConfiguration.loadConfiguration(data(yesterday)).getStringList("logs"));
        assertEquals(1, YamlConfiguration.loadConfiguration(data(logFile)).getStringList("logs").size());
    }

    /**
     * getDeclaredField sees only fields declared by the object's own class, not inherited ones;
     * setAccessible lets the test read and set private fields.
     */
    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    void zoneRulesApplyInsideOnly() throws IOException {
        zone();
        // Placing blocks is forbidden only once this restriction is enabled; bob joins inside
        // without op.
        edit("zones.yml", "zones.les.restrictions.disable_block_place.enabled", true);
        run("join bob 5 60 5", "setblock 5 60 5 STONE", "setblock 50 60 50 STONE", "setblock 5 64 5 OAK_LEAVES",
            "setblock 50 64 50 OAK_LEAVES");

        // Each action is inside the zone: breaking stone, placing at height 65, an explosion, a
        // mob targeting bob, a zombie spawn and leaf decay.
        String inside = run("break bob 5 60 5", "place bob 5 65 5 STONE", "explode 5 61 5", "target 5 60 6 bob",
            "spawn zombie 5 60 6", "decay 5 64 5");
        assertHas(inside, "[bob] На территории лесорубки можно ломать только бревна!",
            "[bob] Вы не можете размещать блоки", "[admin] На территории лесорубки взрывы криперов отключены!",
            "[bob] На территории лесорубки взрывы криперов отключены!", "враждебные мобы не атакуют игроков",
            "Событие CreatureSpawnEvent отменено", "Событие LeavesDecayEvent отменено");
        // The stone survives the refused break, the placed stone never appears and the leaves do
        // not decay.
        assertEquals(Material.STONE, block(5, 60, 5));
        assertEquals(Material.AIR, block(5, 65, 5));
        assertEquals(Material.OAK_LEAVES, block(5, 64, 5));

        // bob steps outside first, so the same actions around (50, 60, 50) come from a player
        // outside the zone.
        run("move bob 50 60 51");
        String outside = run("break bob 50 60 50", "place bob 50 65 50 STONE", "explode 50 61 50",
            "target 50 60 52 bob", "spawn zombie 50 60 52", "decay 50 64 50");
        assertLacks(outside, "отменено");
        assertEquals(Material.AIR, block(50, 60, 50));
        assertEquals(Material.STONE, block(50, 65, 50));

        // The coordinates lie within the zone but the world is world_nether, so the zone check
        // must compare worlds too and the spawn stands.
        CreatureSpawnEvent elsewhere = new CreatureSpawnEvent(new LivingEntity(new Location(new World("world_nether"), 5, 60, 6)));
        server.getPluginManager().callEvent(elsewhere);
        assertFalse(elsewhere.isCancelled());
    }

    @Test
    void playersInZoneTakeNoDamageFromPlayersOrMobs() {
        zone();
        run("join bob 5 60 5", "join carl 50 60 50");
        // bob is inside and carl outside; the zone stops damage to bob from a player and a mob,
        // but not fall damage.
        String printed = run("damage bob admin", "damage bob zombie", "damage bob fall", "damage carl admin");
        assertEquals(2, count(printed, "[bob] На территории лесорубки вы защищены от урона!"));
        assertHas(printed, "bob получил урон (fall)", "carl получил урон (admin)");
        assertLacks(printed, "bob получил урон (admin)", "bob получил урон (zombie)");
    }

    @Test
    void enteringZoneShowsTitleAndMessageOnce() throws IOException {
        zone();
        run("join bob 50 60 50");
        assertHas(run("move bob 5 60 5"), "[bob] титул: Лес | подзаголовок: Рубите деревья и зарабатывайте",
            "[bob] Вы вошли в зону лесорубки: Лес");
        // A move within the zone does not count as entering again.
        assertLacks(run("move bob 6 60 5"), "титул", "Вы вошли");

        edit("zones.yml", "zones.les.titles.enabled", false);
        // With titles off, leaving and coming back still gives the chat message but no title.
        String again = run("move bob 50 60 50", "move bob 5 60 5");
        assertLacks(again, "титул");
        assertHas(again, "Вы вошли в зону лесорубки: Лес");
    }
}
