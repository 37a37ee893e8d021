/*
 * Handles the geoip command, which looks up the country of a player or address. The target becomes
 * an address in one of three ways: an online player's connection address, the argument itself when
 * MessagesConfig.isNamespaced accepts it, or the IP stored for a known player. The lookup result
 * is compared with GeoIpLookup's unavailable and error texts before it is reported as a country.
 */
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

      Config config = this.context.getModule(Config.class);
      Database database = this.context.getModule(Database.class);
      // This check comes before any target lookup, so a disabled feature never touches the
      // database.
      if(!config.config.geoipEnabled) {
         this.sendMessage(sender, Message.GEOIP_DISABLED);
         return;
      }

      String target = args[0];
      Player player = this.findPlayer(target);
      String address;
      if(player != null) {
         // The target is replaced with the player's exact name, so later messages show that name
         // rather than what was typed.
         target = player.getName();
         address = player.getAddress().getAddress().getHostAddress();
      } else if(MessagesConfig.isNamespaced(target)) {
         address = target;
      } else {
         PlayerEntry entry = database.findPlayerEntry(target);
         // An IP starting with "#" is treated like an unknown player.
         if(entry == null || entry.getIp().startsWith("#")) {
            this.sendMessage(sender, Message.PLAYER_NOT_FOUND);
            return;
         }

         address = entry.getIp();
         target = entry.getName();
      }

      String result = config.geoIpLoader.lookupCountry(address);
      if(result.equals(GeoIpLookup.unavailableText)) {
         this.sendMessage(sender, Message.GEOIP_UNAVAILABLE);
         return;
      }

      if(result.equals(GeoIpLookup.errorText)) {
         MessageSender.sendMessageSafely(sender, Message.GEOIP_ERROR.replace("$target", target));
         return;
      }

      MessageSender.sendMessageSafely(sender, Message.GEOIP_RESULT.replace("$target", target).replace("$result", result));
   }
}
