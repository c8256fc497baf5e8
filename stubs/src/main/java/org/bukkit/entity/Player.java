// Stand-in for the Bukkit API: a player; what the player would see is printed with the name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final boolean op;

    public Player(String name, Location location, boolean op) {
        super(location);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An operator has every permission, anyone else none.
     */
    @Override
    public boolean hasPermission(String permission) {
        // Bukkit answers this way only for permissions no plug-in declares; a declared default can
        // grant one to everyone or deny it to operators.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            StandInServer.get().print("[" + name + "] " + line);
        }
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade and stay times are ignored.
        StandInServer.get().print("[" + name + "] титул: " + title + " | подзаголовок: " + subtitle);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            String where = position == ChatMessageType.ACTION_BAR ? "панель действий: " : "";
            StandInServer.get().print("[" + name + "] " + where + component.toPlainText());
        }
    }
}
