package welsara;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

@Deprecated
final class IpCheckCallback implements Runnable {
   @Deprecated
   final DupeIpCommand command;
   final AsyncPlayerPreLoginEvent loginEvent;
   final Config punishments;
   final String ipAddress;
   final Database lookup;
   final LoginListener plugin;

   @Deprecated
   IpCheckCallback(LoginListener plugin, DupeIpCommand command, AsyncPlayerPreLoginEvent loginEvent, Config punishments, String ipAddress, Database lookup) {
      this.plugin = plugin;
      this.command = command;
      this.loginEvent = loginEvent;
      this.punishments = punishments;
      this.ipAddress = ipAddress;
      this.lookup = lookup;
   }

   @Override
   public final void run() {
      // The login name is used for the lookup; the address only appears in the notice.
      BanListBuilder result = new BanListBuilder(this.command, null, this.loginEvent.getName(), true).refresh();
      // A flagged result ends the check without any notice.
      if (result.isFlagged()) {
         return;
      }

      // Without a direct match, only report once enough accounts share the address
      if (!this.punishments.config.notifyOnMatch || !result.containsRedColor()) {
         // With a threshold of 3, two accounts on the address send nothing unless a direct match
         // is reported.
         if (result.countOccurrences() < this.punishments.config.dupeIpThreshold) {
            return;
         }
      }

      PlayerEntry entry = result.getEntry();
      boolean partial = result.isPartial();
      int count = result.getCount();
      String message = Message.DUPEIP_JOIN.replace("$name", entry.getName());
      String address;
      // A partial result shows the account count in place of the address.
      if (partial) {
         address = Message.DUPEIP_IP_COUNT.replace("$num", String.valueOf(count));
      } else {
         address = this.ipAddress;
      }

      String notice = message.replace("$ip", address);
      String details = result.getMessage();
      if (this.punishments.config.dupeIpConsole) {
         ConsoleCommandSender console = LoginListener.getPlugin(this.plugin).getPlugin().getServer().getConsoleSender();
         MessageSender.sendMessageSafely(console, notice);
         MessageSender.sendMessageSafely(console, details);
      }

      MessageSender messageSender = LoginListener.getPlugin(this.plugin).getModule(MessageSender.class);
      for (Player player : messageSender.onlinePlayers) {
         // Only online players with this permission get the notice and details.
         if (this.lookup.hasPermission(player, "dupeip_join")) {
            MessageSender.sendMessageSafely(player, notice);
            MessageSender.sendMessageSafely(player, details);
         }
      }
   }
}
