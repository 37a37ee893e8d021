/*
 * Screens joining players in two stages. Async pre-login looks up a ban by UUID and address,
 * blocks configured GeoIP countries, denies banned players, notifies console and permitted online
 * staff, records the join and can start an async duplicate-IP check. The later synchronous login
 * enforces a lockdown while the Database holds a reason.
 */
package welsara;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public final class LoginListener implements Listener {
    private final BansPlugin plugin;
    
    /**
     * Static counter that CommandListener increments on every command while Flags.enabled is set.
     */
    public static int guard;

    
    public LoginListener(BansPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // A join already denied by an earlier listener is left alone and is not recorded.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        Database manager = this.plugin.getModule(Database.class);
        Config config = this.plugin.getModule(Config.class);
        String address = event.getAddress().getHostAddress();
        String uuid = event.getUniqueId().toString();
        if (Config.isDebugLevelAtLeast(1)) {
            Log.print("Join from " + uuid + ": " + address);
        }
        // Looked up from both the UUID and the address; null means no ban was found.
        BanEntry ban = manager.findBan(uuid, address, PunishmentType.BAN);
        if (Config.isDebugLevelAtLeast(1)) {
            final StringBuilder sb = new StringBuilder().append("Ban: ").append(ban).append(" (valid: ");
            Log.print(sb.append(ban != null).append(')').toString());
        }
        // kick players joining from a blocked country
        if (config.config.geoipEnabled) {
            final String[] countries = config.config.blockedCountries;
            if (countries.length > 0) {
                // equalsIgnoreCase makes the match case-insensitive and is false when the lookup
                // gives null, so that case never blocks.
                final String country = config.geoIpLoader.lookupCountry(address);
                for (final String blocked : countries) {
                    if (!blocked.equalsIgnoreCase(country)) {
                        continue;
                    }
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Message.GEOIP_KICK.replace("$geoip", country));
                    if (config.config.notifyBannedJoin) {
                        final String message = Message.GEOIP_NOTIFY.replace("$geoip", country);
                        if (config.config.notifyConsole) {
                            MessageSender.sendMessageSafely(this.plugin.getPlugin().getServer().getConsoleSender(), message);
                        }
                        final MessageSender messenger = this.plugin.getModule(MessageSender.class);
                        for (final Player player : messenger.onlinePlayers) {
                            if (manager.hasPermission(player, "banned_join")) {
                                MessageSender.sendMessageSafely(player, message);
                            }
                        }
                    }
                    // Stopping at the first matching entry means a country listed twice cannot
                    // notify staff twice.
                    break;
                }
            }
        }
        // Rechecking the result keeps a GeoIP kick from being overwritten by the ban message and
        // avoids a second notification.
        if (ban != null && event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, manager.getKickMessage(ban));
            if (config.config.notifyBannedJoin) {
                final String message = manager.formatMessage(ban, Message.BANNED_JOIN_NOTIFY.replace("$player", event.getName()));
                if (config.config.notifyConsole) {
                    MessageSender.sendMessageSafely(this.plugin.getPlugin().getServer().getConsoleSender(), message);
                }
                final MessageSender messenger = this.plugin.getModule(MessageSender.class);
                for (final Player player : messenger.onlinePlayers) {
                    if (manager.hasPermission(player, "banned_join")) {
                        MessageSender.sendMessageSafely(player, message);
                    }
                }
            }
        }
        // Recorded even when this join was just denied, so banned or blocked attempts are still
        // kept.
        manager.recordJoin(event.getName(), uuid, address);
        if (!config.config.dupeIpOnJoin || event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        // The dupeip command must be registered in the ModuleRegistry; a missing one fails at once
        // with AssertionError rather than later with a NullPointerException.
        final DupeIpCommand dupeIpCommand = (DupeIpCommand)this.plugin.getModule(ModuleRegistry.class).findCommand("dupeip");
        if (dupeIpCommand == null) {
            throw new AssertionError();
        }
        // The check runs off this thread; the callback carries the event, config, address and
        // database it needs.
        dupeIpCommand.runAsync(new IpCheckCallback(this, dupeIpCommand, event, config, address, manager));
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public final void onPlayerLogin(final PlayerLoginEvent playerLoginEvent) {
        // Lockdown is checked here rather than at pre-login because only this event carries a
        // Player whose permissions can be tested; a login already denied is left unchanged.
        if (playerLoginEvent.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            final String reason = this.plugin.getModule(Database.class).lockdownReason;
            if (reason != null && !playerLoginEvent.getPlayer().hasPermission("welsara.lockdown.bypass")) {
                playerLoginEvent.disallow(PlayerLoginEvent.Result.KICK_OTHER, Message.LOCKDOWN_KICK.replace("$reason", reason));
            }
        }
    }
    
    /**
     * Package-visible static accessor for the private plugin field.
     */
    static final BansPlugin getPlugin(final LoginListener loginListener) {
        return loginListener.plugin;
    }
}
