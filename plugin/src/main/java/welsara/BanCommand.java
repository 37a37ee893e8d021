package welsara;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Bans, IP bans, mutes and warns a player, for good or for a time, and takes these back. The
 * aliases (tempban, mute, unban, ...) reach this command with a kind flag as last argument.
 */
public final class BanCommand extends BaseCommand {
   // reason stored when none is given, also used by the kick command
   static final String DEFAULT_REASON = "No reason given";

   public BanCommand(BansPlugin context) {
      super(context);
   }

   @Override
   public final String getName() {
      return "ban";
   }

   @Override
   public final void execute(CommandSender sender, String... args) {
      // A last argument starting with "-" is the kind flag, e.g. "-mt" for a temporary mute.
      String flags = "";
      // Only the last argument can be the flag. A "-" word earlier in the line stays part of the
      // reason.
      if (args.length > 0 && args[args.length - 1].startsWith("-")) {
         flags = args[args.length - 1];
         // Dropping the flag keeps args[0] as the target and keeps the flag out of the reason
         // text.
         args = Arrays.copyOf(args, args.length - 1);
      }

      // Also reached when the only argument was the flag.
      if (args.length == 0) {
         sendMessage(sender, Message.BAN_USAGE);
         return;
      }

      // Letters are looked up anywhere in the flag, so "-mt" and "-tm" mean the same.
      boolean undo = flags.indexOf('u') >= 0;
      boolean temporary = flags.indexOf('t') >= 0;
      PunishmentType type;
      // When both "m" and "w" are present, mute wins.
      if (flags.indexOf('m') >= 0) {
         type = PunishmentType.MUTE;
      } else if (flags.indexOf('w') >= 0) {
         type = PunishmentType.WARNING;
      } else {
         type = PunishmentType.BAN;
      }
      // "i" counts only for bans, so "-mi" is a plain mute.
      boolean ipban = type == PunishmentType.BAN && flags.indexOf('i') >= 0;

      Database database = context.getModule(Database.class);
      String name;
      String uuid;
      String ip;
      Player player = findPlayer(args[0]);
      // Stored entries are searched only when no online player matches by name or prefix.
      PlayerEntry stored = player == null ? database.findPlayerEntry(args[0]) : null;
      if (player != null) {
         name = player.getName();
         uuid = player.getUniqueId().toString();
         ip = addressOf(player);
      } else if (stored != null) {
         name = stored.getName();
         uuid = stored.getUuid();
         ip = stored.getIp();
      } else if (type == PunishmentType.BAN && (ipban || undo) && MessagesConfig.isNamespaced(args[0])) {
         // A bare IP address is only a target for IP bans and for taking bans back.
         name = args[0];
         // With a null uuid, the address is the only thing the entry can match.
         uuid = null;
         ip = args[0];
      } else {
         sendMessage(sender, Message.PLAYER_NOT_FOUND);
         return;
      }

      if (undo) {
         int count = database.deactivate(uuid, ip, type);
         // Nothing is broadcast when no entry was taken back.
         if (count == 0) {
            MessageSender.sendMessageSafely(sender, Message.NOT_PUNISHED.replace("$target", name));
            return;
         }
         String text = Message.PUNISHMENT_REMOVED.replace("$target", name)
            .replace("$type", type.name().toLowerCase(Locale.ROOT))
            .replace("$by", sender.getName());
         broadcast(text, "broadcast");
         if (type == PunishmentType.MUTE) {
            context.getModule(MessageSender.class).loadMutes();
         }
         return;
      }

      long now = System.currentTimeMillis();
      // 0 marks a permanent entry, which is how BanEntry.isPermanent reads it.
      long until = 0L;
      // The reason starts after the target, or after both the target and the length for temporary
      // kinds.
      int reasonStart = 1;
      if (temporary) {
         // the length follows the target, e.g. "30m"
         String length = args.length > 1 ? args[1] : null;
         long millis = parseDuration(length);
         // A zero length such as "0m" is refused just like an unreadable one.
         if (millis <= 0L) {
            MessageSender.sendMessageSafely(sender, Message.INVALID_DURATION.replace("$duration", length == null ? "" : length));
            return;
         }
         // For "30m", until is now plus 1,800,000 ms.
         until = now + millis;
         reasonStart = 2;
      }

      String reason = KickCommand.join(args, " ", reasonStart, args.length);
      // A reason made only of spaces counts as none.
      if (reason.trim().isEmpty()) {
         reason = DEFAULT_REASON;
      }

      // New entries are never silent and start active. Both time and until are based on the same
      // now.
      BanEntry entry = new BanEntry(type, uuid, ip, reason, MessageSender.getSenderId(sender), sender.getName(),
         now, until, false, ipban, true);
      database.addEntry(entry);
      broadcast(database.formatMessage(entry, broadcastMessage(type, temporary).replace("$target", name)), "broadcast");

      // Online players hit by the entry are kicked (bans) or told (warnings).
      for (Player online : getOnlinePlayers()) {
         // When the address is unknown, only the uuid can match.
         if (!entry.appliesTo(online.getUniqueId().toString(), addressOf(online))) {
            continue;
         }
         if (type == PunishmentType.BAN) {
            // The kick goes through runSync, since this command keeps isAsync true and Bukkit
            // expects player changes on the main thread.
            runSync(new PlayerTask(database, online, database.getKickMessage(entry)));
         } else if (type == PunishmentType.WARNING) {
            MessageSender.sendMessageSafely(online, database.formatMessage(entry, Message.WARNED.toString()));
         }
      }

      // The reload comes after the entry is stored, so the new mute is among those loaded.
      if (type == PunishmentType.MUTE) {
         context.getModule(MessageSender.class).loadMutes();
      }
   }

   /**
    * The broadcast text for a new entry of this kind.
    */
   static Message broadcastMessage(PunishmentType type, boolean temporary) {
      if (type == PunishmentType.MUTE) {
         return temporary ? Message.TEMPMUTE_BROADCAST : Message.MUTE_BROADCAST;
      }
      if (type == PunishmentType.WARNING) {
         return temporary ? Message.TEMPWARN_BROADCAST : Message.WARN_BROADCAST;
      }
      return temporary ? Message.TEMPBAN_BROADCAST : Message.BAN_BROADCAST;
   }

   /**
    * Reads a length like "30s", "30m", "1h" or "2d" as milliseconds; -1 when unreadable.
    */
   static long parseDuration(String text) {
      // A length of 2 to 10 allows 1 to 9 digits plus the unit letter.
      if (text == null || text.length() < 2 || text.length() > 10) {
         return -1L;
      }
      long unit;
      switch (text.charAt(text.length() - 1)) {
         case 's': unit = 1000L; break;
         case 'm': unit = 60L * 1000L; break;
         case 'h': unit = 60L * 60L * 1000L; break;
         // For example, "2d" gives 2 × 86,400,000 = 172,800,000 ms.
         case 'd': unit = 24L * 60L * 60L * 1000L; break;
         // Units are lower case only, so "30M" is unreadable.
         default: return -1L;
      }
      String number = text.substring(0, text.length() - 1);
      for (int i = 0; i < number.length(); i++) {
         // Signs, spaces and decimal points are rejected, so the result is never negative.
         if (number.charAt(i) < '0' || number.charAt(i) > '9') {
            return -1L;
         }
      }
      // at most 9 digits, so the product cannot overflow
      return Long.parseLong(number) * unit;
   }

   /**
    * The player's current IP address, or null when the server does not know it.
    */
   static String addressOf(Player player) {
      // The socket address can be null, and InetSocketAddress.getAddress is null when the host is
      // unresolved.
      if (player.getAddress() == null || player.getAddress().getAddress() == null) {
         return null;
      }
      return player.getAddress().getAddress().getHostAddress();
   }
}
