/*
 * Checks a joining player's name against shared-address records and, when the result is worth
 * reporting, sends a join notice and the result's details. A BanListBuilder built from the login
 * name supplies the match, its count and its text. Config sets the threshold and whether the
 * console also gets the messages, and online players get them only with the dupeip_join
 * permission.
 */
package welsara;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

@Deprecated
final class IpCheckCallback implements Runnable {
   @Deprecated
   final DupeIpCommand command;
   final AsyncPlayerPreLoginEvent loginEvent;
   final Config config;
   final String ipAddress;
   final Database database;
   final LoginListener listener;

   @Deprecated
   IpCheckCallback(LoginListener listener, DupeIpCommand command, AsyncPlayerPreLoginEvent loginEvent, Config config, String ipAddress, Database database) {
      this.listener = listener;
      this.command = command;
      this.loginEvent = loginEvent;
      this.config = config;
      this.ipAddress = ipAddress;
      this.database = database;
   }

   @Override
   public final void run() {
      BanListBuilder result = new BanListBuilder(this.command, null, this.loginEvent.getName(), true).refresh();
      // A result that found nothing ends the check without any notice.
      if (result.isNotFound()) {
         return;
      }

      // Without a direct match, only report once enough accounts share the address
      if (!this.config.config.notifyOnMatch || !result.containsRedColor()) {
         // With notifyOnMatch off or no red-coloured entry, a threshold of 3 and 2 occurrences
         // returns here, while 3 or more go on to notify.
         if (result.countOccurrences() < this.config.config.dupeIpThreshold) {
            return;
         }
      }

      PlayerEntry entry = result.getEntry();
      boolean partial = result.isPartial();
      int count = result.getCount();
      String message = Message.DUPEIP_JOIN.replace("$name", entry.getName());
      String address;
      // A partial result shows the count message, with $num set to count, in place of $ip;
      // otherwise the login's own address is shown.
      if (partial) {
         address = Message.DUPEIP_IP_COUNT.replace("$num", String.valueOf(count));
      } else {
         address = this.ipAddress;
      }

      String notice = message.replace("$ip", address);
      String details = result.getMessage();
      if (this.config.config.dupeIpConsole) {
         ConsoleCommandSender console = LoginListener.getPlugin(this.listener).getPlugin().getServer().getConsoleSender();
         MessageSender.sendMessageSafely(console, notice);
         MessageSender.sendMessageSafely(console, details);
      }

      MessageSender messageSender = LoginListener.getPlugin(this.listener).getModule(MessageSender.class);
      // Only players in the sender's tracked online list are checked, and each needs the
      // dupeip_join permission.
      for (Player player : messageSender.onlinePlayers) {
         if (this.database.hasPermission(player, "dupeip_join")) {
            MessageSender.sendMessageSafely(player, notice);
            MessageSender.sendMessageSafely(player, details);
         }
      }
   }
}
