/*
 * Checks the finer rules under the jobs with the same ServerTest helpers: how blows are counted,
 * which blocks make one tree, how corners bound a zone, which defaults a bare zone gets, per-type
 * breaks, rewards and regrowth, and how log files are kept. Most tests build on zone() and oak().
 */
package com.ellador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on: hit counting, what makes a tree, zone bounds and defaults,
 * per-type settings and the cut log's upkeep.
 */
class RulesTest extends ServerTest {

    @Test
    void hitsAreCountedPerPlayerAndPerBlock() {
        zone();
        oak();
        run("join bob 5 60 6");
        // admin's two blows do not count for bob, whose first blow still leaves 3, and a blow on
        // the upper log starts its own count.
        hit("admin", 2, 5, 61, 5);
        assertHas(hit("bob", 1, 5, 61, 5), "[bob] Осталось ударов: 3");
        assertHas(hit("admin", 1, 5, 62, 5), "[admin] Осталось ударов: 3");

        // admin's blows on the base reach 2 + 2 = 4, so only he is paid.
        String felled = hit("admin", 2, 5, 61, 5);
        assertHas(felled, "/money give admin 100");
        assertLacks(felled, "bob 100");
    }

    @Test
    void treeIsItsTrunkOfOneLogTypeAndTheLeavesTouchingIt() {
        zone();
        oak();
        // The log at (6, 62, 5) joins the trunk by touching an oak log and the leaves at x 7 and 8
        // go with it as a chain; the birch blocks, the stone below, the leaves past the air gap at
        // y 65 and the log one block away at (5, 61, 7) stay.
        run("setblock 6 62 5 OAK_LOG", "setblock 7 62 5 OAK_LEAVES", "setblock 8 62 5 OAK_LEAVES",
            "setblock 4 61 5 BIRCH_LOG", "setblock 5 62 4 BIRCH_LEAVES", "setblock 5 60 5 STONE",
            "setblock 5 65 5 OAK_LEAVES", "setblock 5 61 7 OAK_LOG");
        hit("admin", 4, 5, 61, 5);

        for (int[] gone : new int[][] {{5, 61, 5}, {5, 62, 5}, {5, 63, 5}, {6, 62, 5}, {7, 62, 5}, {8, 62, 5}}) {
            assertEquals(Material.AIR, block(gone[0], gone[1], gone[2]));
        }
        assertEquals(Material.BIRCH_LOG, block(4, 61, 5));
        assertEquals(Material.BIRCH_LEAVES, block(5, 62, 4));
        assertEquals(Material.STONE, block(5, 60, 5));
        assertEquals(Material.OAK_LEAVES, block(5, 65, 5));
        assertEquals(Material.OAK_LOG, block(5, 61, 7));

        // reset brings back every removed block, including those beyond the plain oak.
        run("as admin sm reset");
        assertEquals(Material.OAK_LOG, block(6, 62, 5));
        assertEquals(Material.OAK_LEAVES, block(8, 62, 5));
    }

    @Test
    void felledBaseIsNotFelledTwiceBeforeItRegrows() {
        zone();
        oak();
        hit("admin", 4, 5, 61, 5);
        // The base is put back by hand before regrowth; it still counts as felled and pays
        // nothing.
        run("setblock 5 61 5 OAK_LOG");
        assertLacks(hit("admin", 4, 5, 61, 5), "money give");
    }

    @Test
    void zoneCornersInAnyOrderWithBothEndsInclusive() {
        // pos1 lands on block (10, 70, 10) from position (10.9, 70.5, 10.9) and pos2 on (0, 60,
        // 0), so corners may come in either order.
        run("join admin 10.9 70.5 10.9 op", "as admin sm pos1", "move admin 0 60 0", "as admin sm pos2",
            "as admin sm create les");
        assertEquals(2, count(run("spawn zombie 0 60 0", "spawn zombie 10.9 70.9 10.9"), "отменено"));
        // x 11, y 59.9 (block 59) and x -0.1 (block -1) each lie one block outside.
        assertLacks(run("spawn zombie 11 65 5", "spawn zombie 5 59.9 5", "spawn zombie -0.1 65 5"), "отменено");
    }

    @Test
    void zoneWithMissingKeysLoadsDefaults() throws IOException {
        Files.writeString(data("zones.yml").toPath(), "zones:\n  bare:\n    pos1: {x: 0, y: 60, z: 0}\n"
            + "    pos2: {x: 10, y: 70, z: 10}\n    tree_types:\n      oak_log: {reward: 7}\n");
        run("sm reload", "join bob 50 60 50", "setblock 5 60 5 STONE");
        oak();

        // Without display_name the zone is shown as Лесорубка; breaking only logs and stopping
        // explosions are on by default, stopping spawns is off.
        assertHas(run("move bob 5 60 6"), "Вы вошли в зону лесорубки: Лесорубка");
        assertHas(run("break bob 5 60 5", "break bob 5 61 5"), "можно ломать только бревна");
        assertEquals(Material.OAK_LOG, block(5, 61, 5));
        assertHas(run("explode 5 61 5"), "взрывы криперов отключены");
        assertLacks(run("spawn zombie 5 60 6"), "отменено");
    }

    @Test
    void breaksRewardAndRegrowthAreReadPerTreeType() {
        zone();
        run("setblock 5 61 5 SPRUCE_LOG", "setblock 5 62 5 SPRUCE_LEAVES");
        // A spruce needs five blows and pays 150, so after four one is left.
        assertHas(hit("admin", 4, 5, 61, 5), "Осталось ударов: 1", "Награда за дерево: 150р.");
        assertHas(hit("admin", 1, 5, 61, 5), "/money give admin 150");
        // hit() ran one tick after the felling blow, so 1 + 798 = 799 ticks leave it felled and
        // the 800th regrows the spruce.
        run("tick 798");
        assertEquals(Material.AIR, block(5, 61, 5));
        run("tick 1");
        assertEquals(Material.SPRUCE_LOG, block(5, 61, 5));
    }

    @Test
    void disabledTreeTypeIsLeftAlone() throws IOException {
        zone();
        edit("zones.yml", "zones.les.tree_types.birch_log.enabled", false);
        run("setblock 5 61 5 BIRCH_LOG", "setblock 5 62 5 BIRCH_LOG");
        // A disabled type no longer counts as a log, so breaking it is refused.
        assertHas(run("break admin 5 61 5"), "можно ломать только бревна");

        edit("zones.yml", "zones.les.restrictions.break_only_logs.enabled", false);
        // With that rule off too, one blow breaks the birch like any block, with no count and the
        // log above left standing.
        assertLacks(hit("admin", 1, 5, 61, 5), "Осталось ударов", "отменено");
        assertEquals(Material.AIR, block(5, 61, 5));
        assertEquals(Material.BIRCH_LOG, block(5, 62, 5));
    }

    @Test
    void oldLogFilesAreDeletedAtStartAndDisabledLoggingWritesNothing() throws IOException {
        // Both settings are edited before the restart, since old files are deleted when the
        // plug-in starts.
        edit("config.yml", "logging.delete_after_days", 5);
        edit("config.yml", "logging.enabled", false);
        String old = logFile(-7);
        String recent = logFile(-3);
        Files.writeString(data(old).toPath(), "logs: []\n");
        Files.writeString(data(recent).toPath(), "logs: []\n");
        restart();
        // With a five-day limit the seven-day-old file goes and the three-day-old one stays.
        assertFalse(data(old).exists());
        assertTrue(data(recent).exists());

        zone();
        oak();
        hit("admin", 4, 5, 61, 5);
        server.disablePlugins();
        assertFalse(read(logFile(0)).contains("Игрок"));
    }
}
