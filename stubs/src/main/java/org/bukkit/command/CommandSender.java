// Stand-in for the Bukkit server API: whoever sends a command (player or console).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}
