/*
 * Caches the online players as an array and the active mutes with their parsed UUIDs in public
 * fields for other modules to read. Enable re-reads the player array, schedules a task one tick
 * later, and registers join and quit listeners that repeat both steps; disable resets all three
 * fields to empty values. The player list comes from Bukkit.getOnlinePlayers, called by reflection
 * when the server declares it with an array return type.
 */
package welsara;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Keeps a snapshot of the online players, refreshed on every join and quit, and of the active
 * mutes and their UUIDs.
 */
public final class MessageSender extends Flags implements Listener {
   private static final Player[] NO_PLAYERS = new Player[0];
   public Player[] onlinePlayers;
   public BanEntry[] mutes;
   public Set<UUID> mutedUuids;
   @Deprecated
   private static final Method getOnlinePlayersMethod;
   private static final boolean legacyApi;

   static {
      try {
         getOnlinePlayersMethod = Bukkit.class.getMethod("getOnlinePlayers");
         // True when a Collection cannot be assigned to the declared return type, e.g. Player[],
         // so fetchOnlinePlayers must invoke it reflectively and wrap the array.
         legacyApi = !getOnlinePlayersMethod.getReturnType().isAssignableFrom(Collection.class);
      } catch (Throwable ex) {
         // Any lookup failure aborts class initialization, so the class cannot be used at all.
         throw new RuntimeException(ex);
      }
   }

   public MessageSender(BansPlugin host) {
      super(host);
      // Empty values until enable or loadMutes run, so readers never see null.
      this.onlinePlayers = NO_PLAYERS;
      this.mutes = Database.NO_ENTRIES;
      this.mutedUuids = Collections.emptySet();
   }

   @Override
   public final void enable() {
      this.scheduleRefresh();
      Plugin plugin = this.host.getPlugin();
      plugin.getServer().getPluginManager().registerEvents(this, plugin);
   }

   @Override
   public final void disable() {
      this.onlinePlayers = NO_PLAYERS;
      this.mutes = Database.NO_ENTRIES;
      this.mutedUuids = Collections.emptySet();
   }

   /**
    * MONITOR runs after handlers of every other priority.
    */
   @EventHandler(
      priority = EventPriority.MONITOR
   )
   public final void onPlayerJoin(PlayerJoinEvent e) {
      this.scheduleRefresh();
   }

   @EventHandler(
      priority = EventPriority.MONITOR
   )
   public final void onPlayerQuit(PlayerQuitEvent e) {
      this.scheduleRefresh();
   }

   public final void scheduleRefresh() {
      this.updateOnlinePlayers();
      Plugin plugin = this.host.getPlugin();
      // A delay of 1L is one server tick; the task receives this instance.
      plugin.getServer().getScheduler().runTaskLater(plugin, new RunMethodTask(this), 1L);
   }

   public final void loadMutes() {
      // A fresh set is built instead of clearing the old one, so code still holding the previous
      // set keeps an unchanged copy.
      this.mutes = this.host.getModule(Database.class).getActiveMutes();
      this.mutedUuids = new HashSet<>();
      BanEntry[] loaded = this.mutes;
      int count = loaded.length;

      for(int i = 0; i < count; ++i) {
         BanEntry entry = loaded[i];
         String uuid = entry.getUuid();
         // only dashed 36-character UUIDs are accepted
         if(uuid.length() != 36 || !uuid.contains("-")) {
            continue;
         }

         this.mutedUuids.add(UUID.fromString(uuid));
      }

   }

   public final void updateOnlinePlayers() {
      Collection onlinePlayersCol = fetchOnlinePlayers();
      // The array is sized to the collection, so toArray fills it in place.
      this.onlinePlayers = (Player[])onlinePlayersCol.toArray(new Player[onlinePlayersCol.size()]);
   }

   public static final List<Player> fetchOnlinePlayers() {
      try {
         // In legacy mode the reflective call returns a Player[] that Arrays.asList wraps as a
         // fixed-size list.
         return (List)(legacyApi?Arrays.asList((Player[])getOnlinePlayersMethod.invoke(null)):Bukkit.getOnlinePlayers());
      } catch (Throwable ex) {
         // Reflection errors such as InvocationTargetException leave unchecked through rethrow.
         throw rethrow(ex);
      }
   }

   public static String getSenderId(CommandSender sender) {
      // Players are identified by their UUID string, other senders such as the console by name.
      return sender instanceof Player?((Player)sender).getUniqueId().toString():sender.getName();
   }

   public static void sendMessageSafely(CommandSender sender, String message) {
      if(sender == null) {
         throw new NullPointerException("sender");
      } else if(message == null) {
         throw new NullPointerException("message");
      } else if(!message.isEmpty()) {
         // Longer messages keep only their first 32000 characters; an empty message is not sent.
         if(message.length() > 32000) {
            message = message.substring(0, 32000);
         }

         sender.sendMessage(message);
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException return
      // type only lets callers write throw rethrow(ex).
      throw (T) thrown;
   }
}
