/*
 * Answers the Plugin calls with the bootstrap's data folder, logger and loader and with the global
 * Bukkit server. It always reports itself as enabled, since Bukkit refuses listener and task
 * registration for a disabled plugin.
 */
package welsara;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;

/**
 * The plugin the modules register their listeners and tasks under when the bootstrap runs them
 * without an installed plugin.
 */
final class BootstrapPlugin implements Plugin {
   final BukkitBootstrap bootstrap;

   BootstrapPlugin(BukkitBootstrap bootstrap) {
      this.bootstrap = bootstrap;
   }

   @Override
   public final Server getServer() {
      return Bukkit.getServer();
   }

   @Override
   public final File getDataFolder() {
      return this.bootstrap.getDataFolder();
   }

   @Override
   public final Logger getLogger() {
      return this.bootstrap.getLogger();
   }

   @Override
   public final boolean isEnabled() {
      // Constant, with no real enable or disable cycle behind it.
      return true;
   }

   @Override
   public final PluginLoader getPluginLoader() {
      return BukkitBootstrap.getPluginLoader(this.bootstrap);
   }

   @Override
   public final String getName() {
      return "WelsaRa";
   }
}
