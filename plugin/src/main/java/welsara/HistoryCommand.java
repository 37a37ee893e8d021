/*
 * Handles the history command, which lists a player's past punishments. It loads that player's
 * bans, mutes, warnings and kicks from the database and joins them into one array. The array is
 * sorted by BanEntry's natural order, and at most a limit of lines is sent (10 unless a second
 * argument sets it). Each line is built from a format chosen by the entry's type and filled in by
 * the database; active entries also get a permanent or temporary suffix.
 */
package welsara;

import java.util.Arrays;
import java.util.Date;

import org.bukkit.command.CommandSender;

public final class HistoryCommand extends BaseCommand {
   public HistoryCommand(BansPlugin plugin) {
      super(plugin);
   }

   @Override
   public final String getName() {
      return "history";
   }

   @Override
   public final void execute(CommandSender sender, String... args) {
      if(args.length == 0) {
         this.sendMessage(sender, Message.HISTORY_USAGE);
         return;
      }

      String target = args[0];
      Database database = this.context.getModule(Database.class);
      Config config = this.context.getModule(Config.class);
      PlayerEntry entry = database.findPlayerEntry(target);
      if(entry == null) {
         this.sendMessage(sender, Message.PLAYER_NOT_FOUND);
         return;
      }

      BanEntry[] bans = database.getEntries(entry, PunishmentType.BAN);
      BanEntry[] mutes = database.getEntries(entry, PunishmentType.MUTE);
      BanEntry[] warnings = database.getEntries(entry, PunishmentType.WARNING);
      BanEntry[] kicks = database.getEntries(entry, PunishmentType.KICK);
      int banCount = bans.length;
      int muteCount = mutes.length;
      int warningCount = warnings.length;
      int kickCount = kicks.length;
      // Each type's slice starts where the previous ones end; with 2 bans, 1 mute, 0 warnings and
      // 3 kicks, the mute goes at index 2 and the kicks at 3 to 5.
      BanEntry[] all = new BanEntry[banCount + muteCount + warningCount + kickCount];
      System.arraycopy(bans, 0, all, 0, banCount);
      System.arraycopy(mutes, 0, all, banCount, muteCount);
      System.arraycopy(warnings, 0, all, banCount + muteCount, warningCount);
      System.arraycopy(kicks, 0, all, banCount + muteCount + warningCount, kickCount);
      // Arrays.sort needs BanEntry to be Comparable, and its compareTo decides which entries count
      // as the first ones and survive the limit.
      Arrays.sort(all);

      int limit = 10;
      if(args.length >= 2) {
         try {
            limit = Integer.parseInt(args[1]);
         } catch (NumberFormatException ignored) {
            // an unparsable limit keeps the default
         }
      }

      // The header shows the target as typed, not the stored name, and it shows the limit even
      // when fewer entries exist.
      MessageSender.sendMessageSafely(sender, Message.HISTORY_HEADER.replace("$target", target).replace("$limit", String.valueOf(limit)));
      // A zero or negative limit makes the count zero or less, so the loop sends no lines after
      // the header.
      int count = Math.min(limit, all.length);

      for(int index = 0; index < count; ++index) {
         BanEntry ban = all[index];
         Message format;
         // The switch maps the type's ordinal through TypeSwitchMap.switchMap; any value outside 1 to
         // 4 throws AssertionError.
         switch(TypeSwitchMap.switchMap[ban.getType().ordinal()]) {
         case 1:
            format = Message.HISTORY_BAN;
            break;
         case 2:
            format = Message.HISTORY_MUTE;
            break;
         case 3:
            format = Message.HISTORY_WARNING;
            break;
         case 4:
            format = Message.HISTORY_KICK;
            break;
         default:
            throw new AssertionError();
         }

         // $name and $date are filled here, with the date from the configured format;
         // formatMessage then fills the rest of the fields from the entry.
         String line = database.formatMessage(ban, format.replace("$name", entry.getName()).replace("$date", config.dateFormat.format(new Date(ban.getTime()))));
         if(ban.isActive()) {
            line = (new StringBuilder()).append(line).append(database.formatMessage(ban, (ban.isPermanent()?Message.HISTORY_PERMANENT_SUFFIX:Message.HISTORY_TEMPORARY_SUFFIX).toString())).toString();
         }

         MessageSender.sendMessageSafely(sender, line);
      }
   }
}
