package welsara;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads and writes punishments and join history through the SqlDatabase connection. Without a
 * connection every lookup answers empty and every write does nothing.
 */
public final class Database extends Flags {
   /**
    * This is the shared empty result. toArray of an empty list returns this very array, so it must
    * never be written to.
    */
   static final BanEntry[] NO_ENTRIES = new BanEntry[0];
   private static final String COLUMNS = "`uuid`, `ip`, `reason`, `banned_by_uuid`, `banned_by_name`, `time`, `until`, `silent`, `ipban`, `active`";
   /**
    * Binds two parameters: true for active, then the current time in ms. An until of 0 means
    * permanent.
    */
   private static final String UNEXPIRED = "`active` = ? AND (`until` = 0 OR `until` > ?)";
   /**
    * Binds three parameters: uuid, true, ip. An address only matches rows flagged as ipban.
    */
   private static final String MATCHES = "(`uuid` = ? OR (`ipban` = ? AND `ip` = ?))";

   public SqlDatabase database;
   /**
    * Volatile, so a value written on one thread is seen by readers on other threads without
    * locking.
    */
   public volatile String lockdownReason;
   // reload re-enables other modules but not this one; the guard keeps one listener regardless
   private boolean listenerRegistered;

   public Database(BansPlugin host) {
      super(host);
   }

   @Override
   public final void enable() {
      // Fetched on every enable so that a reload picks up the current SqlDatabase module.
      database = host.getModule(SqlDatabase.class);
      if (!listenerRegistered) {
         listenerRegistered = true;
         Plugin plugin = host.getPlugin();
         plugin.getServer().getPluginManager().registerEvents(new LoginListener(host), plugin);
      }
   }

   private Connection connection() {
      // Null when the module or its connection is missing, and every caller treats that as no
      // database.
      return database == null ? null : database.getConnection();
   }

   /**
    * The newest active, unexpired entry of the type for the uuid, or for the address if it is an IP
    * ban; null if there is none.
    */
   public final BanEntry findBan(String uuid, String ip, PunishmentType type) {
      Connection connection = connection();
      if (connection == null) {
         return null;
      }
      String sql = "SELECT " + COLUMNS + " FROM " + type.getTable() + " WHERE " + UNEXPIRED + " AND " + MATCHES + " ORDER BY `time` DESC";
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         // Parameters follow the SQL text: UNEXPIRED takes 1 and 2, then MATCHES takes 3 to 5.
         ps.setBoolean(1, true);
         ps.setLong(2, System.currentTimeMillis());
         ps.setString(3, uuid);
         ps.setBoolean(4, true);
         ps.setString(5, ip);
         // Only the newest row is used, so the driver may stop after one.
         ps.setMaxRows(1);
         ResultSet rs = database.executeQuery(ps);
         // A null result set is handled the same as an empty one.
         return rs != null && rs.next() ? readEntry(type, rs) : null;
      } catch (SQLException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * The newest history row with the name, ignoring case; null if the name was never seen.
    */
   public final PlayerEntry findPlayerEntry(String name) {
      Connection connection = connection();
      if (connection == null) {
         return null;
      }
      String sql = "SELECT `name`, `uuid`, `ip` FROM " + Tables.HISTORY + " WHERE LOWER(`name`) = LOWER(?) ORDER BY `date` DESC";
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         ps.setString(1, name);
         ps.setMaxRows(1);
         ResultSet rs = database.executeQuery(ps);
         return rs != null && rs.next() ? new PlayerEntry(rs.getString("name"), rs.getString("uuid"), rs.getString("ip")) : null;
      } catch (SQLException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * History rows whose name (ignoring case) or address equals the argument, one per distinct name,
    * uuid and address, most recently seen first.
    */
   public final List<PlayerEntry> findEntries(String nameOrIp) {
      List<PlayerEntry> entries = new ArrayList<>();
      Connection connection = connection();
      if (connection == null) {
         return entries;
      }
      String sql = "SELECT `name`, `uuid`, `ip`, MAX(`date`) AS `last_seen` FROM " + Tables.HISTORY
            + " WHERE LOWER(`name`) = LOWER(?) OR `ip` = ? GROUP BY `name`, `uuid`, `ip` ORDER BY `last_seen` DESC";
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         ps.setString(1, nameOrIp);
         ps.setString(2, nameOrIp);
         ResultSet rs = database.executeQuery(ps);
         while (rs != null && rs.next()) {
            entries.add(new PlayerEntry(rs.getString("name"), rs.getString("uuid"), rs.getString("ip")));
         }
      } catch (SQLException e) {
         e.printStackTrace();
      }
      return entries;
   }

   /**
    * Every entry of the type for the player's uuid, active or not, newest first.
    */
   public final BanEntry[] getEntries(PlayerEntry player, PunishmentType type) {
      String sql = "SELECT " + COLUMNS + " FROM " + type.getTable() + " WHERE `uuid` = ? ORDER BY `time` DESC";
      // Only the uuid is matched, so IP bans stored under another uuid are left out.
      return query(type, sql, false, player.getUuid());
   }

   /**
    * The active, unexpired mutes.
    */
   public final BanEntry[] getActiveMutes() {
      String sql = "SELECT " + COLUMNS + " FROM " + Tables.MUTES + " WHERE " + UNEXPIRED + " ORDER BY `time` DESC";
      return query(PunishmentType.MUTE, sql, true, null);
   }

   // runs a getEntries query: its parameters are either the two of UNEXPIRED or one uuid
   private BanEntry[] query(PunishmentType type, String sql, boolean unexpired, String uuid) {
      Connection connection = connection();
      if (connection == null) {
         return NO_ENTRIES;
      }
      List<BanEntry> entries = new ArrayList<>();
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         if (unexpired) {
            ps.setBoolean(1, true);
            ps.setLong(2, System.currentTimeMillis());
         } else {
            ps.setString(1, uuid);
         }
         ResultSet rs = database.executeQuery(ps);
         while (rs != null && rs.next()) {
            entries.add(readEntry(type, rs));
         }
      } catch (SQLException e) {
         e.printStackTrace();
         return NO_ENTRIES;
      }
      // When the list is empty, this returns NO_ENTRIES itself.
      return entries.toArray(NO_ENTRIES);
   }

   /**
    * Fills $by, $time (time left), $until (end date), $type and $reason. The reason goes last so
    * placeholders typed into it stay as they are.
    */
   public final String formatMessage(BanEntry entry, String text) {
      String permanent = Message.TIME_PERMANENT.toString();
      // The banner's name is preferred, then the uuid, then empty text.
      String by = entry.getBannedByName() != null ? entry.getBannedByName()
            : entry.getBannedByUuid() != null ? entry.getBannedByUuid() : "";
      String time = permanent;
      String until = permanent;
      if (!entry.isPermanent()) {
         // An entry already past its end gives zero or less, which prints the "none" text.
         time = CommandListener.formatDuration(entry.getUntil() - System.currentTimeMillis());
         Config config = host.getModule(Config.class);
         // The fallback is a fresh local format, so locking it below shares nothing.
         DateFormat format = config != null && config.dateTimeFormat != null ? config.dateTimeFormat : new SimpleDateFormat("yyyy-MM-dd HH:mm");
         // the shared format is not thread-safe and this runs on login and chat threads
         synchronized (format) {
            until = format.format(new Date(entry.getUntil()));
         }
      }
      return text.replace("$by", by)
            .replace("$time", time)
            .replace("$until", until)
            .replace("$type", entry.getType().name().toLowerCase(Locale.ROOT))
            .replace("$reason", entry.getReason() == null ? "" : entry.getReason());
   }

   public final String getKickMessage(BanEntry entry) {
      if (entry.getType() == PunishmentType.BAN) {
         return formatMessage(entry, (entry.isPermanent() ? Message.BAN_KICK_PERMANENT : Message.BAN_KICK_TEMPORARY).toString());
      }
      return formatMessage(entry, Message.KICK_MESSAGE.toString());
   }

   public final boolean hasPermission(Player player, String node) {
      // For example, node "ban" checks welsara.notify.ban.
      return player.hasPermission("welsara.notify." + node);
   }

   /**
    * Adds a history row; the date column default stamps it.
    */
   public final void recordJoin(String name, String uuid, String ip) {
      Connection connection = connection();
      if (connection == null) {
         return;
      }
      String sql = "INSERT INTO " + Tables.HISTORY + " (`name`, `uuid`, `ip`) VALUES (?, ?, ?)";
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         ps.setString(1, name);
         ps.setString(2, uuid);
         ps.setString(3, ip);
         database.executeUpdate(ps);
      } catch (SQLException e) {
         e.printStackTrace();
      }
   }

   /**
    * Inserts the entry into its type's table. An expired entry is stored as inactive.
    */
   public final void addEntry(BanEntry e) {
      Connection connection = connection();
      if (connection == null) {
         return;
      }
      String sql = "INSERT INTO " + e.getType().getTable() + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         // The values bind by position, so their order must match COLUMNS exactly.
         ps.setString(1, e.getUuid());
         ps.setString(2, e.getIp());
         ps.setString(3, e.getReason());
         ps.setString(4, e.getBannedByUuid());
         ps.setString(5, e.getBannedByName());
         ps.setLong(6, e.getTime());
         ps.setLong(7, e.getUntil());
         ps.setBoolean(8, e.isSilent());
         ps.setBoolean(9, e.isIpban());
         ps.setBoolean(10, e.isActive());
         database.executeUpdate(ps);
      } catch (SQLException ex) {
         // the caller must not go on as if the entry were stored
         throw new IllegalStateException(ex);
      }
   }

   public final BanEntry readEntry(PunishmentType type, ResultSet rs) throws SQLException {
      // Columns are read by name, so the SELECT must include every COLUMNS field.
      return new BanEntry(type, rs.getString("uuid"), rs.getString("ip"), rs.getString("reason"),
            rs.getString("banned_by_uuid"), rs.getString("banned_by_name"), rs.getLong("time"), rs.getLong("until"),
            rs.getBoolean("silent"), rs.getBoolean("ipban"), rs.getBoolean("active"));
   }

   /**
    * Clears the active flag of the type's active entries for the uuid, or for the address on IP
    * bans. Returns how many rows changed.
    */
   public final int deactivate(String uuid, String ip, PunishmentType type) {
      Connection connection = connection();
      if (connection == null) {
         return 0;
      }
      String sql = "UPDATE " + type.getTable() + " SET `active` = ? WHERE `active` = ? AND " + MATCHES;
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
         ps.setBoolean(1, false);
         ps.setBoolean(2, true);
         ps.setString(3, uuid);
         ps.setBoolean(4, true);
         ps.setString(5, ip);
         // execute (not executeUpdate) so that getUpdateCount is filled on every driver, sqlite too
         database.executeQuery(ps);
         // getUpdateCount gives -1 when no count is available, and clamping keeps the result at
         // zero or above.
         return Math.max(ps.getUpdateCount(), 0);
      } catch (SQLException e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Ban sync, run off the server thread: kicks online players who are banned now.
    */
   public final void refresh() {
      for (Player p : MessageSender.fetchOnlinePlayers()) {
         // A player without an address cannot be matched on IP, so it is skipped.
         if (p.getAddress() == null) {
            continue;
         }
         BanEntry ban = findBan(p.getUniqueId().toString(), p.getAddress().getAddress().getHostAddress(), PunishmentType.BAN);
         if (ban != null) {
            Plugin plugin = host.getPlugin();
            // The kick is scheduled back onto the server thread, since refresh runs off it.
            plugin.getServer().getScheduler().runTask(plugin, new PlayerTask(this, p, getKickMessage(ban)));
         }
      }
   }

   public final void kickIfOnline(Player player, String message) {
      // The player may have left between the ban check and this task.
      if (player.isOnline()) {
         player.kickPlayer(message);
      }
   }
}
