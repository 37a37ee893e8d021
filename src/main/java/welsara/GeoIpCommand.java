package welsara;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class GeoIpCommand extends BaseCommand {
   @Deprecated
   public GeoIpCommand(BansPlugin plugin) {
      super(plugin);
   }

   @Override
   @Deprecated
   public final String getName() {
      return "geoip";
   }

   @Override
   public final void execute(CommandSender sender, String... args) {
      if(args.length == 0) {
         this.sendMessage(sender, Message.GEOIP_USAGE);
         return;
      }

      // Both services are fetched before the enabled check, so a disabled lookup still needs them
      // registered.
      Config config = (Config)ServiceLocator.get(Config.class);
      Database database = (Database)ServiceLocator.get(Database.class);
      if(!config.settings.geoIpEnabled) {
         this.sendMessage(sender, Message.GEOIP_DISABLED);
         return;
      }

      String target = args[0];
      // An online player's current connection address wins over the stored one, and the reply uses
      // the online name.
      Player player = this.getPlayer(target);
      String address;
      if(player != null) {
         target = player.getName();
         address = player.getAddress().getAddress().getHostAddress();
      } else if(MessagesConfig.isNamespaced(target)) {
         address = target;
      } else {
         PlayerEntry entry = database.findPlayer(target);
         // An IP starting with "#" is treated like an unknown player.
         if(entry == null || entry.getIp().startsWith("#")) {
            this.sendMessage(sender, Message.PLAYER_NOT_FOUND);
            return;
         }

         address = entry.getIp();
         target = entry.getName();
      }

      // The lookup reports failure through the strings "unavailable" and "error"; any other value
      // is shown as the result.
      String result = config.geoIpLookup.lookup(address);
      if(result.equals("unavailable")) {
         this.sendMessage(sender, Message.GEOIP_UNAVAILABLE);
         return;
      }

      if(result.equals("error")) {
         MessageSender.send(sender, Message.GEOIP_ERROR.replace("$target", target));
         return;
      }

      MessageSender.send(sender, Message.GEOIP_RESULT.replace("$target", target).replace("$result", result));
   }
}
