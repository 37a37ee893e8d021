/*
 * On enable, this module loads the plugin configuration, adds missing messages, registers the
 * command and mute listeners when enabled, and schedules repeating asynchronous flush and refresh
 * tasks. It also builds date formats from message patterns, falling back to fixed patterns if they
 * cannot be parsed, and prepares GeoIP data by downloading it asynchronously or loading a lookup
 * directly. A static reference to the last constructed instance lets the static debug helpers read
 * the debug level. Disable clears the initialized flag, unregisters the plugin's chat and
 * command-preprocess handlers and cancels its scheduled tasks, so a later enable runs the setup
 * again.
 */
package welsara;

import java.io.File;
import java.text.SimpleDateFormat;

import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Config extends Flags {
    public PluginConfig config;
    public GeoIpLookup geoIpLoader;

    private boolean initialized;

    public SimpleDateFormat dateFormat;
    public SimpleDateFormat dateTimeFormat;

    @Deprecated
    public Config(BansPlugin plugin) {
        super(plugin);
        instance = this;
    }

    /**
     * Assigned by each constructor call, so the static helpers read whichever Config was built
     * last.
     */
    private static Config instance;

    public static final boolean isDebugLevelAtLeast(int level) {
        // False before any Config exists or before enable has loaded config; with debugLevel 2,
        // levels 1 and 2 pass but 3 does not.
        return instance != null && instance.config != null && instance.config.debugLevel >= level;
    }

    public static final void logIfDebugLevelAtLeast(int level, Object message) {
        if (isDebugLevelAtLeast(level)) {
            Log.print(message);
        }
    }

    public static final String geoipFolder = "geoip" + File.separatorChar;

    @Override
    public final void enable() {
        // Prevents a second setup from registering listeners and scheduling timers twice; disable
        // resets the flag.
        if (initialized) return;
        initialized = true;

        MessageSender messages = host.getModule(MessageSender.class);
        Database database = host.getModule(Database.class);

        config = new PluginConfig(host);
        config.load();
        new MessagesConfig(host).addMissingMessages();

        Plugin plugin = host.getPlugin();

        if (config.commandListenerEnabled) {
            plugin.getServer().getPluginManager().registerEvents(new CommandListener(host), plugin);
        }

        BukkitScheduler scheduler = plugin.getServer().getScheduler();

        if (config.mutesEnabled) {
            plugin.getServer().getPluginManager().registerEvents(new MuteListener(host), plugin);

            // Used as both the initial delay and the period in ticks; zero or a negative value
            // schedules no flush task.
            int tickCounter = config.muteSyncTicks;
            if (tickCounter > 0) {
                scheduler.runTaskTimerAsynchronously(plugin, new InvokeFlushTask(this, messages), tickCounter, tickCounter);
            }
        }

        // Sync intervals of zero are replaced by a default and written back to the config.
        if (config.banSyncEnabled && config.banSyncTicks == 0) {
            config.set("ban_sync_ticks", 100);
            config.save();
        }

        if (config.banSyncEnabled && config.mutesEnabled && config.muteSyncTicks == 0) {
            config.set("mutes.sync_ticks", 100);
            config.save();
        }

        // Zero or a negative value disables the refresh timer; otherwise it serves as both delay
        // and period.
        int refreshTicks = config.banSyncTicks;
        if (refreshTicks > 0) {
            scheduler.runTaskTimerAsynchronously(plugin, new RefreshTask(this, database), refreshTicks, refreshTicks);
        }

        try {
            // If either pattern is invalid, both formats fall back to the fixed defaults, even
            // when only one pattern was bad.
            dateFormat = new SimpleDateFormat(Message.DATE_FORMAT.toString());
            dateTimeFormat = new SimpleDateFormat(Message.DATE_TIME_FORMAT.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            host.getLogger().warning("Date format could not be parsed! Using default date format.");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        if (config.geoipEnabled) {
            File dir = new File(host.getDataFolder(), geoipFolder);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Takes the last path segment of the URL and removes every ".gz", so a URL ending in
            // /city.mmdb.gz gives city.mmdb.
            String name = config.geoipUrl.substring(config.geoipUrl.lastIndexOf('/') + 1).replace(".gz", "");
            File db = new File(dir, name);
            File[] files = dir.listFiles();
            // Download again when the folder cannot be listed, files are missing or the database itself is absent.
            boolean download = files == null || files.length < config.geoipFileNames.length + 1 || !db.exists();
            // The folder must hold at least one entry per configured file name plus one, so with
            // two names configured, fewer than three entries triggers a download.
            if (download) {
                // This path runs off the main thread and does not assign geoIpLoader here.
                scheduler.runTaskAsynchronously(plugin, new GeoIpDownloader(this, dir, db));
            } else {
                geoIpLoader = new GeoIpLookup(host, dir, db);
            }
        }
    }

    @Override
    public final void disable() {
        this.initialized = false;
        Plugin plugin = host.getPlugin();
        // Removes every listener this plugin has for these two events, not only the ones enable
        // registered.
        PlayerCommandPreprocessEvent.getHandlerList().unregister(plugin);
        AsyncPlayerChatEvent.getHandlerList().unregister(plugin);
        // Cancels all of the plugin's tasks, including any not scheduled by this module.
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    @Deprecated
    static final BansPlugin getPluginAlt(Config config) {
        return config.host;
    }

    @Deprecated
    static final BansPlugin getPluginCompat(Config config) {
        return config.host;
    }

    static final BansPlugin getPlugin(Config config) {
        return config.host;
    }
}
