/*
 * Starts the server with this plugin bundled in: main calls launchServer, which starts a
 * StartupTask on a new thread and then invokes CraftBukkit's Main.main by reflection with the same
 * arguments. As a ModuleManager subclass, it loads and enables modules when constructed. It
 * overrides getPlugin to build a JavaPluginLoader and a BootstrapPlugin on first call.
 */
package welsara;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class BukkitBootstrap extends ModuleManager {
   @Deprecated
   private Plugin plugin;
   @Deprecated
   private JavaPluginLoader pluginLoader;

   @Deprecated
   public BukkitBootstrap() {
   }

   @Deprecated
   public static final void launchServer(String... args) {
      (new Thread(new StartupTask())).start();

      try {
         // The argument array is wrapped in an Object[] so that invoke passes it as main's single
         // String[] parameter rather than spreading it.
         Class.forName("org.bukkit.craftbukkit.Main").getMethod("main", String[].class).invoke(null, new Object[]{args});
      } catch (Exception e) {
         ExceptionHook.handle();
         e.printStackTrace();
      }
   }

   public static void main(String[] args) {
      launchServer(args);
   }

   @Override
   public final Plugin getPlugin() {
      // the plugin and its loader are created lazily on first use
      if (this.plugin == null) {
         try {
            this.pluginLoader = new JavaPluginLoader(Bukkit.getServer());
         } catch (RuntimeException e) {
            ExceptionHook.handle();
            throw e;
         }
         this.plugin = new BootstrapPlugin(this);
      }

      return this.plugin;
   }

   /**
    * Returns null until getPlugin has run once on this bootstrap.
    */
   static final JavaPluginLoader getPluginLoader(BukkitBootstrap bootstrap) {
      return bootstrap.pluginLoader;
   }
}
