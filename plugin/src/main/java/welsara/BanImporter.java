/*
 * Reads the server's two ban lists as JSON arrays and adds one active BAN entry per element that
 * has its target key, then tells the sender how many entries were added. Entries from
 * banned-players.json are keyed by uuid; those from banned-ips.json are keyed by address and have
 * ipban set. Missing dates fall back to the current time for the start and to 0 (permanent) for
 * the end. A failure inside a file stops that file, but entries already stored stay and are
 * counted.
 */
package welsara;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.bukkit.command.CommandSender;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Imports the host server's own bans (banned-players.json, banned-ips.json in the server folder).
 */
final class BanImporter implements Runnable {
   final Log command;
   final PluginConfig config;
   final CommandSender sender;
   final Database database;
   // vanilla date layout, e.g. "2024-01-31 12:00:00 +0000"
   final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

   BanImporter(Log command, PluginConfig config, CommandSender sender, Database database) {
      this.command = command;
      this.config = config;
      this.sender = sender;
      this.database = database;
   }

   @Override
   public final void run() {
      // The two files are read one after the other on the calling thread, and the sum is reported
      // even if one of them stopped partway.
      int count = importFile("banned-players.json", "uuid", false) + importFile("banned-ips.json", "ip", true);
      MessageSender.sendMessageSafely(this.sender, Message.IMPORT_COMPLETE.replace("$num", String.valueOf(count)));
   }

   // Adds one BAN per array element that has the key; a missing file gives 0.
   private int importFile(String name, String key, boolean ipban) {
      // Goes two folders up from the absolute data folder, e.g. from <server>/plugins/WelsaRa to
      // <server>.
      File file = new File(this.command.context.getDataFolder().getAbsoluteFile().getParentFile().getParentFile(), name);
      if (!file.isFile()) return 0;
      int count = 0;
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
         // getAsJsonArray throws if the top level is not an array; the catch below turns that into
         // a count of 0.
         for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
            JsonObject ban = element.getAsJsonObject();
            String target = text(ban, key);
            // Elements without the key are neither stored nor counted.
            if (target == null) continue;
            String reason = text(ban, "reason");
            long created = date(text(ban, "created"), System.currentTimeMillis());
            // "forever", missing or unparsable means permanent (0)
            long until = date(text(ban, "expires"), 0L);
            this.database.addEntry(new BanEntry(PunishmentType.BAN, ipban ? null : target, ipban ? target : null,
                  reason == null ? "" : reason, null, text(ban, "source"), created, until, false, ipban, true));
            // Counted only after addEntry returns; addEntry throws on an SQL error, so the failing
            // row is not counted and the rest of the file is skipped.
            ++count;
         }
      } catch (Exception e) {
         // Catches JSON shape errors and database errors alike; nothing is rethrown, so run still
         // reports the partial count.
         e.printStackTrace();
      }
      return count;
   }

   private static String text(JsonObject object, String key) {
      JsonElement element = object.get(key);
      // A JSON null reads as null; an object or array value makes Gson's getAsString throw, which
      // ends the file in importFile.
      return element == null || element.isJsonNull() ? null : element.getAsString();
   }

   private long date(String text, long fallback) {
      if (text == null) return fallback;
      try {
         // The instance format is used only by this importer; a value such as "forever" fails to
         // parse and gives the fallback.
         return this.format.parse(text).getTime();
      } catch (ParseException e) {
         return fallback;
      }
   }
}
