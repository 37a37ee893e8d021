/*
 * Handles the checkban command. It needs a player name, resolves it to a stored PlayerEntry
 * through the Database module, and looks for a BAN matching that entry. It then sends one of four
 * replies: usage, player not found, not banned, or the formatted ban details.
 */
package welsara;

import org.bukkit.command.CommandSender;

public final class CheckBanCommand extends BaseCommand {
   public CheckBanCommand(BansPlugin context) {
      super(context);
   }

   @Override
   public final String getName() {
      return "checkban";
   }

   @Override
   @Deprecated
   public final void execute(CommandSender sender, String... args) {
      boolean empty;
      try {
         // A null args array throws here; the exception is rethrown after ExceptionHook.handle.
         empty = args.length == 0;
      } catch (RuntimeException e) {
         ExceptionHook.handle();
         ExceptionHook.handle();
         throw e;
      }

      if (empty) {
         try {
            sendMessage(sender, Message.CHECKBAN_USAGE);
         } catch (RuntimeException e) {
            ExceptionHook.handle();
            throw e;
         }
         return;
      }

      // Only the first argument is used; any further arguments are ignored.
      String target = args[0];
      Database database = this.context.getModule(Database.class);
      PlayerEntry entry = database.findPlayerEntry(target);
      if (entry == null) {
         try {
            sendMessage(sender, Message.PLAYER_NOT_FOUND);
         } catch (RuntimeException e) {
            ExceptionHook.handle();
            throw e;
         }
         return;
      }

      // The ban is looked up by both the stored UUID and the stored address.
      BanEntry ban = database.findBan(entry.getUuid(), entry.getIp(), PunishmentType.BAN);
      if (ban == null) {
         sendMessage(sender, Message.NOT_BANNED);
         return;
      }

      // The name goes into the result text exactly as the sender typed it, not as stored, before
      // Database.formatMessage combines that text with the ban.
      String text = database.formatMessage(ban, Message.CHECKBAN_RESULT.replace("$target", target));
      MessageSender.sendMessageSafely(sender, text);
   }
}
