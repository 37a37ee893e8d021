/*
 * Declares the shared context that commands and modules use: the data folder, logger, reflection
 * helper, Bukkit plugin, and module lookup and lifecycle.
 */
package welsara;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

interface BansPlugin {
   @Deprecated
   Flags[] loadModules();

   ClassFinder getReflector();

   File getDataFolder();

   <T extends Flags> T getModule(Class<T> type);

   Flags[] getModules();

   void disableModules();

   @Deprecated
   void enableModules();

   @Deprecated
   Logger getLogger();

   Plugin getPlugin();
}
