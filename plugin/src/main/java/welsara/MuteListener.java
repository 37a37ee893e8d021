/*
 * Blocks chat and selected commands from muted players. Both handlers call findMute, which reads
 * the mute list and muted-UUID set held by MessageSender. On a match, the cancel helpers send the
 * player a notice formatted by Database and then cancel the event. Mute data is only read here,
 * never changed.
 */
package welsara;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.jetbrains.annotations.Nullable;

public final class MuteListener implements Listener {
    private final MessageSender messageSender;
    private final Config config;
    private final Database database;

    /**
     * Creates a new instance of the {@code MuteListener} class, initializing all tracked resources.
     * @param plugin the core plugin instance
     */
    public MuteListener(BansPlugin plugin) {
        this.database = plugin.getModule(Database.class);
        this.config = plugin.getModule(Config.class);
        this.messageSender = plugin.getModule(MessageSender.class);
    }

    /**
     * LOWEST priority runs this before other chat handlers, and ignoreCancelled skips chat that
     * was already cancelled.
     */
    @EventHandler(priority=EventPriority.LOWEST, ignoreCancelled=true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        BanEntry mute = this.findMute(player);
        if (mute != null) {
            this.cancelChat(event, player, mute);
        }
    }

    @EventHandler(priority=EventPriority.LOW, ignoreCancelled=true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        BanEntry mute = this.findMute(player);
        if (mute != null) {
            // The token before the first space is the command as typed, slash included, for
            // example "/msg" from "/msg bob hi".
            String command = event.getMessage().split(" ")[0];
            PluginConfig settings = this.config.config;
            // With blockNamespacedCommands on, any token containing a colon, such as
            // "/minecraft:tell", is cancelled outright; otherwise the token must match a
            // blockedCommands entry, ignoring case.
            if (!settings.blockNamespacedCommands || !command.contains(":")) {
                for (String blocked : settings.blockedCommands) {
                    if (!command.equalsIgnoreCase(blocked)) continue;
                    this.cancelCommand(event, player, mute);
                    return;
                }
            } else {
                this.cancelCommand(event, player, mute);
            }
        }
    }

    private void cancelChat(AsyncPlayerChatEvent event, Player player, BanEntry mute) {
        this.notifyMuted(player, mute);
        event.setCancelled(true);
        try {
            // Clearing recipients backs up the cancellation, so a handler that ignores the
            // cancelled flag has nobody to deliver to.
            event.getRecipients().clear();
        }
        catch (UnsupportedOperationException unsupportedOperationException) {
            // recipients may be unmodifiable
        }
        event.setMessage("[event cancelled by WelsaRa]");
    }

    private void cancelCommand(PlayerCommandPreprocessEvent event, Player player, BanEntry mute) {
        this.notifyMuted(player, mute);
        event.setCancelled(true);
        event.setMessage("/[event cancelled by WelsaRa]");
    }

    @Nullable
    private BanEntry findMute(Player player) {
        // The mutedUuids check avoids scanning every entry for players who have no mute.
        if (this.messageSender.mutedUuids.contains(player.getUniqueId())) {
            for (BanEntry mute : this.messageSender.mutes) {
                String uuid = player.getUniqueId().toString();
                // A mute is returned only when its UUID matches the player and appliesTo accepts
                // the player's UUID and current IP address; the first such entry wins.
                if (!mute.getUuid().equals(uuid)) continue;
                String address = player.getAddress().getAddress().getHostAddress();
                if (!mute.appliesTo(uuid, address)) continue;
                return mute;
            }
        }
        return null;
    }

    private void notifyMuted(Player player, BanEntry mute) {
        Message message;
        // Permanent mutes use MUTED_PERMANENTLY and all others MUTED_TEMPORARILY, before
        // Database.formatMessage combines the template with the entry.
        if (mute.isPermanent()) {
            message = Message.MUTED_PERMANENTLY;
        } else {
            message = Message.MUTED_TEMPORARILY;
        }
        String messageString = this.database.formatMessage(mute, message.toString());
        MessageSender.sendMessageSafely(player, messageString);
    }
}
