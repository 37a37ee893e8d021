package welsara;

import org.bukkit.Bukkit;

/**
 * Waits on its own thread until the server exists, then builds the bootstrap, whose constructor
 * builds and enables every module.
 */
final class StartupTask implements Runnable {
   @Override
   public final void run() {
      try {
         // Polls every 50 ms. An interrupt ends the task without building the bootstrap.
         while (Bukkit.getServer() == null) {
            Thread.sleep(50L);
         }
      } catch (InterruptedException e) {
         return;
      }

      new BukkitBootstrap();
   }
}
