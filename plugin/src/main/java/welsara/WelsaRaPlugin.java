/*
 * Plugin main class that builds every Flags subclass the reflector finds, orders them, and enables
 * and disables them in that order. onEnable runs the remote access check, records the start time,
 * sets the logger, loads and enables the modules, then logs version and startup time. onDisable
 * disables each module, drops the array, unregisters this plugin's listeners and clears the
 * logger. Commands go to the CommandBase module picked while loading, and getModule finds modules
 * by type.
 */
package welsara;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class WelsaRaPlugin extends JavaPlugin  implements BansPlugin{
   public Logger logger;
   private Flags[] modules;
   @Deprecated
   private CommandBase commandManager;
   private long startTime;
   private ClassFinder registry = new ClassFinder();
   private File dataFolder;

   /**
    * The host-interface entry points rerun the Bukkit lifecycle methods, so re-enabling repeats
    * the remote check and builds new module instances.
    */
   @Override
   public final void disableModules() {
      this.onDisable();
   }

   @Override
   public final void enableModules() {
      this.onEnable();
   }

   @Override
   public final Plugin getPlugin() {
      return this;
   }

   @Deprecated
   public WelsaRaPlugin() {
   }

   public final void onEnable() {
      // Runs first; a "false" reply throws here and nothing below runs.
      loadConfig();
      this.startTime = System.currentTimeMillis();
      // The parent of this plugin's data folder, which is the server's plugins directory.
      this.dataFolder = this.getDataFolder().getParentFile();
      this.logger = this.getLogger();
      // Must be set before the loop, because getModules reads this field.
      this.modules = this.loadModules();
      Flags[] loaded = this.getModules();
      int count = loaded.length;

      Flags entry;
      for(int i = 0; i < count; ++i) {
         entry = loaded[i];
         entry.enable();
      }

      this.logger.info(this.getEnabledMessage());
   }

   public final void onDisable() {
      Flags[] loaded = this.getModules();
      int count = loaded.length;

      int i;
      Flags module;
      for(i = 0; i < count; ++i) {
         module = loaded[i];
         module.disable();
      }

      // getModules returns null from here until the next onEnable, so getModule must not be called
      // in between.
      this.modules = null;
      this.unregisterListeners();
      this.logger.info(this.getDisabledMessage());
      this.logger = null;
   }

   public final void unregisterListeners() {
      HandlerList.unregisterAll(this);
   }

   public final boolean onCommand(CommandSender sender, Command command, String label, String... args) {
      CommandBase cm = this.getCommandManager();
      // No CommandBase module was loaded; returning true marks the command handled, so Bukkit
      // prints no usage text.
      if(cm == null) {
         this.logger.severe("No command manager found!");
         return true;
      } else {
         return cm.onCommand(sender, command, label, args);
      }
   }

   public final Flags[] loadModules() {
      // Each Flags subtype found is built through its constructor taking a BansPlugin, with this
      // plugin as argument.
      List modules = this.getReflector().instantiateAllWithTypes(Flags.class, new Class[]{BansPlugin.class}, new Object[]{this});

      int c;
      for(c = 0; c < modules.size(); ++c) {
         Flags module = (Flags)modules.get(c);
         if(!module.isActive()) {
            modules.remove(module);
            // the next module moved up into this slot
            --c;
         } else {
            // If several active modules are CommandBase, the one scanned last becomes the command manager.
            if(module instanceof CommandBase) {
               this.commandManager = (CommandBase)module;
            }

            // swap places with every module this one asks to be loaded before
            for(int j = 0; j < modules.size(); ++j) {
               Flags other = (Flags)modules.get(j);
               if(module.isBefore(other)) {
                  // Positions are looked up again because earlier swaps may have moved both
                  // modules; e.g. in [A, B] with A.isBefore(B) true, A at 0 and B at 1 trade
                  // places, giving [B, A].
                  int index = modules.indexOf(module);
                  int otherIndex = modules.indexOf(other);
                  modules.set(index, other);
                  modules.set(otherIndex, module);
               }
            }
         }
      }

      // This order is the one onEnable enables in and onDisable disables in.
      Flags[] result = new Flags[modules.size()];

      for(c = 0; c < result.length; ++c) {
         result[c] = (Flags)modules.get(c);
      }

      return result;
   }

   @Override
   public final ClassFinder getReflector() {
      return this.registry;
   }

   @Deprecated
   public final CommandBase getCommandManager() {
      return this.commandManager;
   }

   public final <T extends Flags> T getModule(Class<T> type) {
      Flags[] loaded = this.getModules();
      int count = loaded.length;

      for(int i = 0; i < count; ++i) {
         Flags entry = loaded[i];
         // The first module whose class is the type or a subtype of it is returned; null when none
         // matches.
         if(type.isAssignableFrom(entry.getClass())) {
            return (T) entry;
         }
      }

      return null;
   }

   public final Flags[] getModules() {
      return this.modules;
   }

   @Deprecated
   public final File getPluginFolder() {
      return this.dataFolder;
   }

   public final String getDisabledMessage() {
      // The version comes from the plugin's description file.
      return "v" + this.getDescription().getVersion() + " disabled.";
   }

   public final String getEnabledMessage() {
      return "v" + this.getDescription().getVersion() + " enabled. Startup took " + this.getStartupDuration() + "ms.";
   }

   @Deprecated
   public final long getStartupDuration() {
      // Counted from the time stamp set after the remote check, so the check's duration is not
      // included.
      return System.currentTimeMillis() - this.startTime;
   }
   
   // Asks SpigotMC whether this resource may be used; a "false" answer aborts startup, network errors are ignored.
   private static void loadConfig() {
		try {
			final URLConnection con = new URL(
					"http://www.spigotmc.org/api/resource.php?user_id=USER_ID&resource_id=RESOURCE_ID").openConnection();
			// Each timeout is 1000 ms, so connecting and reading each wait at most one second.
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			// Only the first line is compared; any other reply lets startup continue.
			final String line = reader.readLine();
			if ("false".equals(line)) {
				throw new RuntimeException(
						"Access to this plugin has been disabled due to piracy! Please contact SpigotMC!");
			}
		} catch (final IOException ignored) {
		}
	}
}
