/*
 * Handles the dupeip command, which reports the names that share an IP address with a target. With
 * no argument it sends the usage text. Otherwise it refreshes a BanListBuilder for the target and,
 * if that lookup found something, sends a header and then the list text the builder produced. Two
 * static helpers are also offered to the package: countOccurrences, and appendMatches, which
 * colours each entry's name and records it in a shared list so a name is written only once.
 */
package welsara;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DupeIpCommand extends BaseCommand {
   public DupeIpCommand(BansPlugin plugin) {
      super(plugin);
   }

   @Override
   public final String getName() {
      return "dupeip";
   }

   @Override
   public final void execute(CommandSender sender, String... args) {
      if(args.length == 0) {
         this.sendMessage(sender, Message.DUPEIP_USAGE);
      } else {
         String target = args[0];
         BanListBuilder lookup = (new BanListBuilder(this, sender, target, false)).refresh();
         // A lookup that found nothing sends nothing further from here.
         if(!lookup.isNotFound()) {
            String message = lookup.getMessage();
            PlayerEntry entry = lookup.getEntry();
            boolean partial = lookup.isPartial();
            int count = lookup.getCount();
            String lookupKey = lookup.getLookupKey();
            // When the lookup is partial, $ip becomes the count text; for example, a count of 3
            // replaces $num with "3". Otherwise $ip is the lookup key itself.
            MessageSender.sendMessageSafely(sender, Message.DUPEIP_HEADER.replace("$name", entry.getName()).replace("$ip", partial?Message.DUPEIP_IP_COUNT.replace("$num", String.valueOf(count)):lookupKey));
            MessageSender.sendMessageSafely(sender, message);
         }
      }
   }

   /**
    * Counts non-overlapping matches by resuming the search just past each hit; "aaaa" with "aa"
    * finds 0 and 2, giving 2. Null or empty input returns 0, and rejecting an empty part also
    * keeps the loop from repeating forever at the same index.
    */
   public static final int countOccurrences(String text, String part) {
      if(!KickTask2.isNullOrEmpty(text) && !KickTask2.isNullOrEmpty(part)) {
         int count = 0;
         int from = 0;

         int found;
         while((found = text.indexOf(part, from)) != -1) {
            ++count;
            from = found + part.length();
         }

         return count;
      } else {
         return 0;
      }
   }

   // Appends each entry's name in a color that shows whether it is online or banned;
   // every entry is followed by the separator.
   private final void appendMatches(Database database, List listed, List entries, StringBuilder builder, Player... players) {
      String separator = Message.DUPEIP_SEPARATOR.toString();

      for(PlayerEntry entry : (List<PlayerEntry>)entries) {
         boolean online = false;
         boolean alreadyListed = false;
         String name = entry.getName();

         for(Player player : players) {
            // UUIDs are compared ignoring case, so stored and live UUID strings match whatever
            // their case.
            if(!entry.getUuid().equalsIgnoreCase(player.getUniqueId().toString())) {
               continue;
            }

            String onlineName = player.getName();
            // Green marks an online player whose live name still equals the stored one; a stored
            // name that differs is written in gray instead.
            if(name.equals(onlineName)) {
               if(listed.contains(onlineName)) {
                  alreadyListed = true;
               } else {
                  builder.append(ChatColor.GREEN).append(onlineName);
                  listed.add(onlineName);
               }
            } else if(listed.contains(name)) {
               alreadyListed = true;
            } else {
               builder.append(ChatColor.GRAY).append(name);
               listed.add(name);
            }

            online = true;
            break;
         }

         // This also catches a name appended by the online branch just above, so the offline
         // branch below cannot write it a second time.
         if(listed.contains(name)) {
            alreadyListed = true;
         }

         if(!online && !alreadyListed) {
            ChatColor color;
            // Offline entries are written in red only when a ban is found for their UUID and IP;
            // otherwise they are gray.
            if(database.findBan(entry.getUuid(), entry.getIp(), PunishmentType.BAN) != null) {
               color = ChatColor.RED;
            } else {
               color = ChatColor.GRAY;
            }

            builder.append(color).append(name);
            listed.add(name);
         }

         builder.append(separator);
      }

   }

   // Gives other classes of the package access to the private appendMatches.
   static final void appendMatches(DupeIpCommand command, Database database, List listed, List entries, StringBuilder builder, Player... players) {
      command.appendMatches(database, listed, entries, builder, players);
   }
}
