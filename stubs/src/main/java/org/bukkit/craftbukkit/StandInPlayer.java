// Stand-in for the Bukkit server: an online player made by a "join" console line.
package org.bukkit.craftbukkit;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean op;
    volatile boolean online;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\r?\n")) {
            server.print("[" + name + "] " + line);
        }
    }

    /** Safe from any thread: off the server thread the kick is queued to it. */
    @Override
    public void kickPlayer(String message) {
        server.onServerLater(() -> server.kick(this, message));
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
