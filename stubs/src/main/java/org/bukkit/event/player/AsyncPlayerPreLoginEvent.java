// Stand-in for the Bukkit server API: a login attempt, fired off the server thread.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private static final HandlerList handlers = new HandlerList();
    private final String name;
    private final InetAddress address;
    private final UUID uuid;
    private volatile Result result = Result.ALLOWED;
    private volatile String message = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uuid) {
        super(true);
        this.name = name;
        this.address = address;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Result getLoginResult() {
        return result;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public String getKickMessage() {
        return message;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
