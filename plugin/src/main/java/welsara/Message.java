/*
 * Each constant keeps its built-in '&' text and a current text with the colour codes already
 * translated, which is what toString and replace use. setText swaps the current text from a raw
 * value, and getKey gives the lower-case name it is stored under. Callers fill the $ placeholders
 * themselves, through replace here or through Database.formatMessage, which also fills $by, $time,
 * $until, $type and $reason.
 */
package welsara;

import java.util.Locale;

import org.bukkit.ChatColor;

/**
 * Every text the plug-in sends. Defaults are written with '&' colour codes; messages.yml can
 * override each one under its lower-case name (see MessagesConfig).
 */
public enum Message {
   NO_PERMISSION("&cYou do not have permission to do that."),
   INVALID_ARGUMENTS("&cInvalid arguments."),
   RELOAD_COMPLETE("&aWelsaRa configuration reloaded."),
   IMPORT_USAGE("&7Usage: /welsara import start"),
   /**
    * $num is the total returned by the importer.
    */
   IMPORT_COMPLETE("&aImport finished: $num entries added."),
   HISTORY_ADDED("&aHistory entry added for $name."),

   CHECKBAN_USAGE("&7Usage: /checkban <player>"),
   /**
    * $by, $until and $reason are the names formatMessage fills from an entry; $target has to be
    * replaced separately.
    */
   CHECKBAN_RESULT("&c$target is banned by $by until $until: &f$reason"),
   NOT_BANNED("&aThat player is not banned."),
   PLAYER_NOT_FOUND("&cPlayer not found."),

   DUPEIP_USAGE("&7Usage: /dupeip <player|address>"),
   DUPEIP_HEADER("&7Accounts sharing the address of &f$name &7($ip):"),
   DUPEIP_IP_COUNT("$num addresses"),
   DUPEIP_SEPARATOR("&7, "),
   DUPEIP_JOIN("&e$name &7joined from an address used by other accounts ($ip):"),

   GEOIP_USAGE("&7Usage: /geoip <player|address>"),
   GEOIP_DISABLED("&cGeoIP lookups are disabled in the configuration."),
   GEOIP_UNAVAILABLE("&cThe GeoIP database is not available yet."),
   GEOIP_ERROR("&cCould not find the location of $target."),
   GEOIP_RESULT("&7$target is connecting from &f$result&7."),
   GEOIP_KICK("&cPlayers from your country ($geoip) may not join this server."),
   GEOIP_NOTIFY("&7A player from the blocked country &f$geoip &7was refused."),

   HISTORY_USAGE("&7Usage: /history <player> [limit]"),
   /**
    * $limit and $target are placeholders that formatMessage does not fill; the caller replaces
    * them itself.
    */
   HISTORY_HEADER("&7Latest $limit punishments of &f$target&7:"),
   HISTORY_BAN("&7$date &cban &7of $name by $by: &f$reason"),
   HISTORY_MUTE("&7$date &6mute &7of $name by $by: &f$reason"),
   HISTORY_WARNING("&7$date &ewarning &7of $name by $by: &f$reason"),
   HISTORY_KICK("&7$date &bkick &7of $name by $by: &f$reason"),
   /**
    * Appended after a HISTORY_* line; $time in the temporary form is a time left.
    */
   HISTORY_PERMANENT_SUFFIX(" &c(active, permanent)"),
   HISTORY_TEMPORARY_SUFFIX(" &c(active, $time left)"),

   LOCKDOWN_USAGE("&7Usage: /lockdown <reason> or /lockdown stop"),
   NOT_IN_LOCKDOWN("&cThe server is not in lockdown."),
   LOCKDOWN_STARTED("&cThe server is now in lockdown: &f$reason"),
   LOCKDOWN_ENDED("&aThe lockdown has ended."),
   LOCKDOWN_KICK("&cThe server is in lockdown: &f$reason"),

   MUTED_PERMANENTLY("&cYou are muted by $by: &f$reason"),
   MUTED_TEMPORARILY("&cYou are muted by $by for $time: &f$reason"),
   BANNED_JOIN_NOTIFY("&7Banned player &f$player &7tried to join (banned by $by: $reason)."),

   BAN_USAGE("&7Usage: /ban <player|address> [duration] [reason]"),
   KICK_USAGE("&7Usage: /kick <player> [reason]"),
   INVALID_DURATION("&cInvalid duration: $duration"),
   NOT_PUNISHED("&c$target has no such active punishment."),
   PUNISHMENT_REMOVED("&a$by removed the $type of $target."),

   /**
    * BanCommand replaces $target first and passes the result through formatMessage, where $time
    * becomes the time left and $by the issuer's name or, failing that, its uuid.
    */
   BAN_BROADCAST("&c$target was banned by $by: &f$reason"),
   TEMPBAN_BROADCAST("&c$target was banned by $by for $time: &f$reason"),
   MUTE_BROADCAST("&6$target was muted by $by: &f$reason"),
   TEMPMUTE_BROADCAST("&6$target was muted by $by for $time: &f$reason"),
   WARN_BROADCAST("&e$target was warned by $by: &f$reason"),
   TEMPWARN_BROADCAST("&e$target was warned by $by for $time: &f$reason"),
   KICK_BROADCAST("&b$target was kicked by $by: &f$reason"),

   /**
    * The \n breaks split the kick screen into lines; which of the two is used depends on
    * isPermanent.
    */
   BAN_KICK_PERMANENT("&cYou are banned from this server.\n&7Reason: &f$reason\n&7Banned by: &f$by"),
   BAN_KICK_TEMPORARY("&cYou are banned from this server for $time.\n&7Reason: &f$reason\n&7Banned by: &f$by"),
   KICK_MESSAGE("&cYou were kicked by $by: &f$reason"),
   WARNED("&cYou were warned by $by: &f$reason"),

   TIME_NONE("none"),
   /**
    * formatMessage puts this text in for both $time and $until on entries with no end.
    */
   TIME_PERMANENT("permanent"),
   TIME_DAY("day"),
   TIME_DAYS("days"),
   TIME_HOUR("hour"),
   TIME_HOURS("hours"),
   TIME_MINUTE("minute"),
   TIME_MINUTES("minutes"),
   TIME_SECOND("second"),
   TIME_SECONDS("seconds"),

   /**
    * Date patterns rather than display text; they contain no '&', so colorize leaves them
    * unchanged.
    */
   DATE_FORMAT("yyyy-MM-dd"),
   DATE_TIME_FORMAT("yyyy-MM-dd HH:mm");

   private final String defaultText;
   /**
    * Volatile, so a text set by a reload on one thread is seen by the threads that send messages.
    */
   private volatile String text;

   Message(String defaultText) {
      this.defaultText = defaultText;
      // Starts as the translated default, so every message can be sent before any override is
      // read.
      this.text = colorize(defaultText);
   }

   /** The built-in text, '&' codes untranslated. */
   String getDefaultText() {
      return defaultText;
   }

   /** Sets the current text from its raw '&' form, as read from messages.yml. */
   void setText(String raw) {
      // Only the current text changes; getDefaultText still returns the built-in value.
      this.text = colorize(raw);
   }

   /** The key of this message in messages.yml. */
   String getKey() {
      // For example BAN_KICK_PERMANENT gives "ban_kick_permanent".
      return name().toLowerCase(Locale.ROOT);
   }

   /**
    * Returns a new string and leaves the constant as it is; String.replace changes every
    * occurrence, e.g. NOT_PUNISHED.replace("$target", "Steve") gives the coloured "Steve has no
    * such active punishment.".
    */
   public String replace(String from, String to) {
      // A null value shows as "null" instead of failing the whole message.
      return text.replace(from, String.valueOf(to));
   }

   @Override
   public String toString() {
      // The translated current text, not the raw default.
      return text;
   }

   private static String colorize(String raw) {
      // Only '&' followed by a valid colour or format code becomes the section sign, so "&c" turns
      // into a colour code while a lone '&' stays.
      return ChatColor.translateAlternateColorCodes('&', raw);
   }
}
