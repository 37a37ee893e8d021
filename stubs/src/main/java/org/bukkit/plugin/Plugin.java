// Stand-in for the Bukkit server API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    PluginLoader getPluginLoader();

    String getName();
}
