// Stand-in for the Bukkit server API: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);

    boolean isOp();
}
