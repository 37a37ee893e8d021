// Stand-in for the Bukkit server API: marker for classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
