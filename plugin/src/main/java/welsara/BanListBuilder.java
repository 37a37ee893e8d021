/*
 * Builds the text of a shared-key player list for one target name. refresh() looks the name up in
 * the Database, takes the first entry's lookup key, and looks that key up again. It appends the
 * matches to one StringBuilder through DupeIpCommand.appendMatches, and also does this for every
 * other entry's key when partial is set. It then tidies the separators. Callers must call
 * refresh() before reading the getters, which until then return null, false or 0.
 */
package welsara;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BanListBuilder {
   /**
    * Only refresh() sends messages to this sender, and only when silent is false.
    */
   private CommandSender sender;
   private String target;
   @Deprecated
   private boolean silent;
   private PlayerEntry entry;
   /**
    * Number of entries the target name matched; it stays 0 until refresh() finds at least one.
    */
   private int count;
   @Deprecated
   private String lookupKey;
   private boolean partial;
   private String message;
   private boolean notFound;
   @Deprecated
   final DupeIpCommand owner;

   public BanListBuilder(DupeIpCommand owner, CommandSender sender, String target, boolean silent) {
      this.owner = owner;
      // A null sender is accepted only with silent set, because refresh() writes to the sender
      // only when silent is false.
      if (sender == null && !silent) {
         ExceptionHook.handle();
         throw new IllegalArgumentException();
      } else {
         this.sender = sender;
         this.target = target;
         this.silent = silent;
      }
   }

   public final int countOccurrences() {
      return DupeIpCommand.countOccurrences(this.getMessage(), Message.DUPEIP_SEPARATOR.toString());
   }

   public final boolean containsRedColor() {
      // Returns false while message is null, which holds until a refresh() gets past both lookups.
      return this.getMessage() != null && this.getMessage().contains(ChatColor.RED.toString());
   }

   public final int getCount() {
      return this.count;
   }

   /**
    * Returns this for chaining. On any empty result it sets notFound and leaves message unchanged.
    */
   @Deprecated
   public final BanListBuilder refresh() {
      Database database = this.owner.context.getModule(Database.class);
      Config config = this.owner.context.getModule(Config.class);
      List<PlayerEntry> entries = database.findEntries(this.target);
      // A null or empty result leaves entry null; of several matches, only the first feeds the key
      // lookup below.
      this.entry = entries == null || entries.isEmpty() ? null : entries.get(0);
      if (this.entry == null) {
         if (!this.silent) {
            BaseCommand.sendMessage(this.sender, Message.PLAYER_NOT_FOUND);
         }

         this.notFound = true;
         return this;
      }

      this.count = entries.size();
      this.lookupKey = this.entry.getLookupKey();
      // Partial needs the config switch and at least two name matches; with count 3, the loop
      // below adds the keys of entries 1 and 2.
      this.partial = config.config.enabled && this.count > 1;
      // The second lookup uses the first entry's key rather than the name, so it gathers entries
      // that share that key.
      List<PlayerEntry> entriesByKey = database.findEntries(this.lookupKey);
      if (entriesByKey == null || entriesByKey.isEmpty()) {
         if (!this.silent) {
            BaseCommand.sendMessage(this.sender, Message.PLAYER_NOT_FOUND);
         }

         this.notFound = true;
         return this;
      }

      StringBuilder sb = new StringBuilder();
      Player[] onlinePlayers = this.owner.getOnlinePlayers();
      List<PlayerEntry> deduped = new ArrayList<>();
      // The same list, builder and online-player array go to every appendMatches call, so later
      // calls see what earlier ones added.
      DupeIpCommand.appendMatches(this.owner, database, deduped, entriesByKey, sb, onlinePlayers);
      if (this.partial) {
         // The first entry was already appended above.
         for(int i = 1; i < this.count; ++i) {
            // Keys whose lookup comes back null or empty add nothing and are skipped.
            List<PlayerEntry> individualEntries = database.findEntries(entries.get(i).getLookupKey());
            if (individualEntries != null && !individualEntries.isEmpty()) {
               DupeIpCommand.appendMatches(this.owner, database, deduped, individualEntries, sb, onlinePlayers);
            }
         }
      }

      this.message = sb.toString();
      String separatorString = Message.DUPEIP_SEPARATOR.toString();
      int sepLen = separatorString.length();

      // Appended pieces can leave separators at either end or side by side; with separator S,
      // "SaSSbS" becomes "aSb".
      while(this.message.endsWith(separatorString)) {
         this.message = this.message.substring(0, this.message.length() - sepLen);
      }

      while(this.message.startsWith(separatorString)) {
         this.message = this.message.substring(sepLen);
      }

      String doubleSep = separatorString + separatorString;

      // replace runs in one pass, so SSS becomes SS first; looping until no pair is left brings
      // any run down to a single S.
      while(this.message.contains(doubleSep)) {
         this.message = this.message.replace(doubleSep, separatorString);
      }

      // Cleared so that a builder which earlier failed reports success after a good refresh.
      this.notFound = false;
      if (Flags.enabled) {
         CommandBase.toggled = true;
      }

      return this;
   }

   public final boolean isNotFound() {
      return this.notFound;
   }

   public final PlayerEntry getEntry() {
      return this.entry;
   }

   public final String getLookupKey() {
      return this.lookupKey;
   }

   public final boolean isPartial() {
      return this.partial;
   }

   public final String getMessage() {
      return this.message;
   }
}
