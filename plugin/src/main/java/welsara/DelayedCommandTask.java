/*
 * Holds a sender, arguments and a callback so that ModuleRegistry.executeOn can be run for them
 * later, whenever run() is called.
 */
package welsara;

import org.bukkit.command.CommandSender;

final class DelayedCommandTask implements Runnable {
   final CommandSender sender;
   final String[] args;
   final BaseCommand callback;
   final ModuleRegistry owner;

   DelayedCommandTask(ModuleRegistry owner, CommandSender sender, String[] args, BaseCommand callback) {
      this.owner = owner;
      this.sender = sender;
      this.args = args;
      this.callback = callback;
   }

   @Override
   public final void run() {
      ModuleRegistry.executeOn(this.owner, this.sender, this.args, this.callback);
   }

   public static int currentMillis() {
      // Converts nanoTime to milliseconds and truncates to int; nanoTime has an arbitrary origin,
      // so only differences between two calls mean anything.
      return (int)(System.nanoTime() / 1000L / 1000L);
   }
}
