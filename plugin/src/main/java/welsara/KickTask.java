/*
 * Runnable that kicks the stored player with the stored message, but only if that player is still
 * online when it runs; run never reads the command field.
 */
package welsara;

import org.bukkit.entity.Player;

final class KickTask implements Runnable {
   @Deprecated
   final KickCommand command;
   final Player player;
   final String message;

   KickTask(KickCommand command, Player player, String message) {
      this.command = command;
      this.player = player;
      this.message = message;
   }

   @Override
   public final void run() {
      try {
         if (!this.player.isOnline()) {
            return;
         }
      } catch (RuntimeException e) {
         ExceptionHook.handle();
         ExceptionHook.handle();
         throw e;
      }

      this.player.kickPlayer(this.message);
   }
}
