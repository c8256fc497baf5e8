package com.ellador;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in in the stand-in server, loaded from its plugin.yml as the start command loads it,
 * and drives it with console lines.
 */
abstract class ServerTest {

    @TempDir
    File dir;
    StandInServer server;
    Sawmill plugin;
    private ByteArrayOutputStream out;

    @BeforeEach
    void start() throws IOException {
        // Each start gets a new buffer, so output printed before a restart and never read is
        // dropped.
        out = new ByteArrayOutputStream();
        // UTF-8 on both sides keeps the Cyrillic messages intact for comparison.
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Loads the compiled main classes, so they must be built before the tests run.
        plugin = (Sawmill) server.loadPlugin(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.disablePlugins();
    }

    void restart() throws IOException {
        // Stopping first lets the plug-in write its files, which the new start reads back.
        stop();
        start();
    }

    /**
     * Runs the lines and returns all that was printed since the last call.
     */
    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // Cleared so that the next call returns only its own output.
        out.reset();
        return printed;
    }

    /**
     * Zone "les" from (0, 60, 0) to (10, 70, 10), made by the operator "admin", who stays inside it
     * at its far corner.
     */
    void zone() {
        run("join admin 0 60 0 op", "as admin sm pos1", "move admin 10 70 10", "as admin sm pos2",
            "as admin sm create les Лес");
    }

    /**
     * An oak of two logs at (5, 61, 5) and (5, 62, 5) with leaves on top.
     */
    void oak() {
        run("setblock 5 61 5 OAK_LOG", "setblock 5 62 5 OAK_LOG", "setblock 5 63 5 OAK_LEAVES");
    }

    String hit(String player, int times, int x, int y, int z) {
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < times; i++) {
            // One tick follows each hit, so n hits move the clock on by n ticks.
            printed.append(run("break " + player + " " + x + " " + y + " " + z, "tick 1"));
        }
        return printed.toString();
    }

    Material block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    File data(String name) {
        return new File(dir, "plugins/Sawmill/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }

    /**
     * Sets a value in one of the plug-in's YAML files and has the console reload.
     */
    void edit(String file, String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data(file));
        config.set(path, value);
        config.save(data(file));
        // The reload is run from the console, so the edit takes effect in the running plug-in.
        run("sm reload");
    }

    /**
     * The cut-log file of the day that lies this many days from today.
     */
    static String logFile(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // A negative count goes back in time; Calendar carries over the ends of months and years.
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return "logs/logs_" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + ".yml";
    }

    static int count(String printed, String part) {
        // Limit -1 keeps trailing empty parts, so a match at the very end counts: "abab" split on
        // "b" gives three parts, which is two matches.
        return printed.split(Pattern.quote(part), -1).length - 1;
    }

    static void assertHas(String printed, String... parts) {
        for (String part : parts) {
            assertTrue(printed.contains(part), "no «" + part + "» in:\n" + printed);
        }
    }

    static void assertLacks(String printed, String... parts) {
        for (String part : parts) {
            assertFalse(printed.contains(part), "«" + part + "» in:\n" + printed);
        }
    }
}
