/*
 * Runs a stored command line as the given sender through the plugin's server dispatcher when run()
 * is called, so the dispatch can be deferred.
 */
package welsara;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

@Deprecated
final class DispatchCommandTask implements Runnable {
   final Plugin plugin;
   final CommandSender sender;
   @Deprecated
   final String command;
   final BanCommand owner;

   DispatchCommandTask(BanCommand owner, Plugin plugin, CommandSender sender, String command) {
      this.owner = owner;
      this.plugin = plugin;
      this.sender = sender;
      this.command = command;
   }

   @Override
   public final void run() {
      this.plugin.getServer().dispatchCommand(this.sender, this.command);
   }
}
