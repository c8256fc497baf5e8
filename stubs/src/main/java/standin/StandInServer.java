// Stand-in for a Minecraft server: it loads the plug-ins in plugins/ from their plugin.yml, keeps
// one world, "world", and turns typed console lines into commands, player actions, events and
// ticks, printing what players and the console would see. It is not a game server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static StandInServer current;

    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "Консоль";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new server replaces the one get() returns, while Bukkit lets its server be set only
        // once.
        current = this;
    }

    public static StandInServer get() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), out);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            out.println("В папке plugins/ нет плагинов.");
        } else {
            // Plug-ins load and enable one at a time in file-name order, with no onLoad step and
            // no dependency order, unlike Bukkit.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.loadPlugin(jar);
                } catch (IOException | RuntimeException e) {
                    out.println("Не удалось загрузить " + jar.getName() + ": " + e);
                }
            }
        }
        out.println("Сервер готов. Строки: sm, join, as, move, setblock, block, break, place, decay, spawn, explode, target, damage, tick, stop.");
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public void print(String line) {
        out.println(ChatColor.stripColor(line));
    }

    /**
     * Loads a plug-in from a jar, or a folder laid out like one: reads its plugin.yml, creates its
     * main class, gives it plugins/&lt;name&gt;/ as data folder, registers its commands and enables it.
     */
    public JavaPlugin loadPlugin(File file) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) throw new IOException("Нет plugin.yml в " + file);
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        // A plugin.yml with no name gives the plug-in the name "null", while Bukkit refuses such a
        // file.
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Не удалось создать главный класс " + name + ": " + e, e);
        }
        plugin.init(name, new File(folder, "plugins/" + name), loader);
        Object declared = description.get("commands");
        if (declared instanceof Map) {
            for (Object command : ((Map<?, ?>) declared).keySet()) {
                // Only the command names are read, so aliases in plugin.yml do not work here as
                // they do in Bukkit.
                commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
            }
        }
        plugins.add(plugin);
        print("[" + name + "] Включение " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugins() {
        // Plug-ins are disabled in load order, while Bukkit goes in reverse; their tasks and
        // listeners also stay registered, while Bukkit removes them.
        for (JavaPlugin plugin : plugins) {
            print("[" + plugin.getName() + "] Выключение " + plugin.getName());
            plugin.onDisable();
        }
        plugins.clear();
    }

    /**
     * Runs the lines until "stop" or the end of input, then disables the plug-ins.
     */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (!handle(line)) break;
        }
        disablePlugins();
    }

    /**
     * Carries out one console line; returns false for "stop".
     */
    public boolean handle(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "":
                    break;
                case "stop":
                    return false;
                case "sm":
                    dispatchCommand(console, line.trim());
                    break;
                case "join":
                    // No join event is fired, unlike Bukkit.
                    players.put(a[1].toLowerCase(), new Player(a[1], location(a, 2), a.length > 5 && a[5].equals("op")));
                    print(a[1] + " зашёл на сервер");
                    break;
                case "as":
                    dispatchCommand(player(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                    break;
                case "move": {
                    Player player = player(a[1]);
                    Location to = location(a, 2);
                    if (fire(new PlayerMoveEvent(player, player.getLocation(), to))) {
                        // The typed location is always used; this event has no setTo through which
                        // a handler could change the destination, as it can in Bukkit.
                        player.teleport(to);
                        print(player.getName() + " теперь в " + to);
                    }
                    break;
                }
                case "setblock":
                    location(a, 1).getBlock().setType(Material.valueOf(a[4].toUpperCase()));
                    break;
                case "block": {
                    Block block = location(a, 1).getBlock();
                    print("Блок " + block + ": " + block.getType());
                    break;
                }
                case "break": {
                    Block block = location(a, 2).getBlock();
                    Material type = block.getType();
                    BlockBreakEvent event = new BlockBreakEvent(block, player(a[1]));
                    if (fire(event)) {
                        print(a[1] + " сломал " + type + " " + block
                            + (event.isDropItems() ? "" : " (без выпадения предметов)"));
                        block.setType(Material.AIR);
                    }
                    break;
                }
                case "place": {
                    Block block = location(a, 2).getBlock();
                    Material type = Material.valueOf(a[5].toUpperCase());
                    if (fire(new BlockPlaceEvent(block, player(a[1])))) {
                        block.setType(type);
                        print(a[1] + " поставил " + type + " " + block);
                    }
                    break;
                }
                case "decay": {
                    Block block = location(a, 1).getBlock();
                    if (fire(new LeavesDecayEvent(block))) {
                        block.setType(Material.AIR);
                        print("Листва " + block + " опала");
                    }
                    break;
                }
                case "spawn": {
                    Location at = location(a, 2);
                    LivingEntity mob = a[1].equalsIgnoreCase("creeper") ? new Creeper(at) : new LivingEntity(at);
                    if (fire(new CreatureSpawnEvent(mob))) print("Появился " + a[1] + " в " + at);
                    break;
                }
                case "explode":
                    if (fire(new EntityExplodeEvent(new Creeper(location(a, 1))))) print("Крипер взорвался");
                    break;
                case "target": {
                    Player target = player(a[4]);
                    if (fire(new EntityTargetEvent(new LivingEntity(location(a, 1)), target))) {
                        print("Зомби нацелился на " + target.getName());
                    }
                    break;
                }
                case "damage": {
                    Player victim = player(a[1]);
                    EntityDamageEvent event = a[2].equals("fall") ? new EntityDamageEvent(victim)
                        : new EntityDamageByEntityEvent(a[2].equals("zombie")
                            ? new LivingEntity(victim.getLocation()) : player(a[2]), victim);
                    if (fire(event)) print(victim.getName() + " получил урон (" + a[2] + ")");
                    break;
                }
                case "tick":
                    // Time advances only through this line, while a Bukkit server ticks 20 times a
                    // second on its own.
                    for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                        scheduler.tick();
                    }
                    break;
                default:
                    print("Неизвестная строка: " + a[0]);
            }
        } catch (RuntimeException e) {
            print("Не удалось выполнить «" + line.trim() + "»: " + e);
        }
        return true;
    }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) print("Событие " + event.getEventName() + " отменено");
        return !event.isCancelled();
    }

    private Location location(String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]),
            Double.parseDouble(a[from + 2]));
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException("игрок не на сервере: " + name);
        return player;
    }

    /**
     * A command that no plug-in declares, such as an economy plug-in's, is printed as run.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            // Bukkit would send the sender an unknown-command message instead.
            print(sender.getName() + " выполняет команду: /" + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public Player getPlayer(String name) {
        // Only the whole name matches, in any case, while Bukkit's getPlayer also falls back to a
        // name that starts with the given text.
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        // This is a view of the live map and allows removal, while Bukkit's view is unmodifiable.
        return players.values();
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
