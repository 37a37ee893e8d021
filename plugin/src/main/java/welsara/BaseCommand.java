/*
 * Base class for commands that run against a BansPlugin context. Subclasses supply a name and an
 * execute body; isAsync defaults to true, and the permission node is derived from the name. The
 * helpers find online players through the MessageSender module's player array, schedule work on
 * the Bukkit scheduler, and send text through MessageSender.sendMessageSafely. broadcast always
 * writes to the console first, then to players, optionally filtered by the Database module's
 * permission check.
 */
package welsara;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

abstract class BaseCommand {
   final BansPlugin context;
   public static boolean debugFlag;

   @Deprecated
   public BaseCommand(BansPlugin context) {
      this.context = context;
   }

   public abstract String getName();

   public abstract void execute(CommandSender sender, String... args);

   /**
    * Subclasses can override this to return false.
    */
   public boolean isAsync() {
      return true;
   }

   @Deprecated
   public static final void sendMessage(CommandSender sender, Message message) {
      MessageSender.sendMessageSafely(sender, message.toString());
   }

   @Deprecated
   public static final String join(Object[] array, String separator) {
      // A null array is rejected with a NullPointerException named "array", after
      // ExceptionHook.handle is called.
      if (array == null) {
         ExceptionHook.handle();
         throw new NullPointerException("array");
      }

      // Joins the whole array, from index 0 up to its length.
      return KickCommand.join(array, separator, 0, array.length);
   }

   @Deprecated
   public final OfflinePlayer getOfflinePlayer(String name) {
      return this.context.getPlugin().getServer().getOfflinePlayer(name);
   }

   @Nullable
   public final Player findPlayer(String name) {
      if (name == null) {
         ExceptionHook.handle();
         throw new NullPointerException("player");
      }

      // Both checks ignore case, and a later player overwrites an earlier match. For example, with
      // "Steve" then "Stella" online and name "ste", there is no exact match, so Stella, the last
      // prefix match, is returned; if nobody matches, the result is null.
      Player exactMatch = null;
      Player prefixMatch = null;
      String prefix = name.toLowerCase();
      for (Player online : this.getOnlinePlayers()) {
         if (online.getName().toLowerCase().startsWith(prefix)) {
            prefixMatch = online;
         }

         if (online.getName().equalsIgnoreCase(name)) {
            exactMatch = online;
         }
      }

      // an exact name match wins over a prefix match
      if (exactMatch != null) {
         return exactMatch;
      }
      return prefixMatch;
   }

   /**
    * runTask queues the runnable for the server's main thread on a later tick, not on the calling
    * thread.
    */
   public final void runSync(Runnable runnable) {
      Plugin plugin = this.context.getPlugin();
      plugin.getServer().getScheduler().runTask(plugin, runnable);
   }

   /**
    * runTaskAsynchronously runs the runnable off the main thread, so it must not touch world state
    * directly.
    */
   public final void runAsync(Runnable runnable) {
      Plugin plugin = this.context.getPlugin();
      plugin.getServer().getScheduler().runTaskAsynchronously(plugin, runnable);
   }

   public final void broadcast(String message, String permission) {
      // The console gets every broadcast, whatever the permission.
      MessageSender.sendMessageSafely(this.context.getPlugin().getServer().getConsoleSender(), message);
      Player[] players = this.getOnlinePlayers();

      // With a permission, only players for whom Database.hasPermission returns true get the
      // message; with null, every online player does.
      if (permission != null) {
         Database database = this.context.getModule(Database.class);
         for (Player player : players) {
            boolean allowed;
            try {
               allowed = database.hasPermission(player, permission);
            } catch (NullPointerException e) {
               ExceptionHook.handle();
               ExceptionHook.handle();
               throw e;
            }

            if (allowed) {
               try {
                  MessageSender.sendMessageSafely(player, message);
               } catch (NullPointerException e) {
                  ExceptionHook.handle();
                  throw e;
               }
            }
         }
         // Returning here keeps the unfiltered loop below from sending a second copy.
         return;
      }

      for (Player player : players) {
         try {
            MessageSender.sendMessageSafely(player, message);
         } catch (NullPointerException e) {
            ExceptionHook.handle();
            throw e;
         }
      }
   }

   @Deprecated
   public final Player[] getOnlinePlayers() {
      return this.context.getModule(MessageSender.class).onlinePlayers;
   }

   /**
    * For example, the checkban command gets "welsara.checkban".
    */
   public String getPermissionNode() {
      return "welsara." + this.getName();
   }
}
