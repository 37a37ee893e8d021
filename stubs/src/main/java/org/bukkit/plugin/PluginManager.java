// Stand-in for the Bukkit server API: event registration and dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the public @EventHandler methods; IllegalStateException when the plug-in is not enabled. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
