/*
 * Kicks an online player: the target is looked up, the reason is built from the remaining
 * arguments, a KICK entry is stored and broadcast, and the kick itself is scheduled through
 * runSync. The static join also builds the ban reasons in BanCommand.
 */
package welsara;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Kicks an online player and records the kick in the database.
 */
public final class KickCommand extends BaseCommand {
   public KickCommand(BansPlugin context) {
      super(context);
   }

   @Override
   public final String getName() {
      return "kick";
   }

   /**
    * Joins array[from] up to, not including, array[to] with the separator between them.
    */
   public static String join(Object[] array, String separator, int from, int to) {
      // If from is not below to the loop does not run and the result is empty, e.g. a kick with no
      // reason; join({"a","b","c"}, " ", 1, 3) gives "b c".
      StringBuilder builder = new StringBuilder();
      for (int i = from; i < to; i++) {
         if (i > from) {
            builder.append(separator);
         }
         // String.valueOf writes a null element as "null" instead of throwing.
         builder.append(String.valueOf(array[i]));
      }
      return builder.toString();
   }

   @Override
   public final void execute(CommandSender sender, String... args) {
      if (args.length == 0) {
         sendMessage(sender, Message.KICK_USAGE);
         return;
      }

      // Only online players can be kicked.
      Player player = findPlayer(args[0]);
      if (player == null) {
         sendMessage(sender, Message.PLAYER_NOT_FOUND);
         return;
      }

      String reason = join(args, " ", 1, args.length);
      if (reason.trim().isEmpty()) {
         reason = BanCommand.DEFAULT_REASON;
      }

      Database database = context.getModule(Database.class);
      // A kick is stored with until 0 and both ipban and active false, so isActive and appliesTo
      // are always false for it and it only serves as history.
      BanEntry entry = new BanEntry(PunishmentType.KICK, player.getUniqueId().toString(), BanCommand.addressOf(player),
         reason, MessageSender.getSenderId(sender), sender.getName(), System.currentTimeMillis(), 0L, false, false, false);
      // addEntry throws on an SQL error, so in that case nothing is broadcast and the player is
      // not kicked.
      database.addEntry(entry);
      broadcast(database.formatMessage(entry, Message.KICK_BROADCAST.replace("$target", player.getName())), "broadcast");
      // getKickMessage gives a non-BAN entry the KICK_MESSAGE text with $by and $reason filled.
      runSync(new KickTask(this, player, database.getKickMessage(entry)));
   }
}
