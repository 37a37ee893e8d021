/*
 * Dispatches the welsara admin subcommands on the lower-cased first argument. Reload and the two
 * listing subcommands run inline. History, lookup and import work goes to task objects through
 * runAsync, each given this command, the modules it needs and the sender to reply to. Unknown
 * subcommands and empty arguments end without a reply.
 */
package welsara;

import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Log extends BaseCommand {
    public Log(BansPlugin plugin) {
        super(plugin);
    }
    
    @Override
    @Deprecated
    public void execute(final CommandSender sender, final String... args) {
        final int l = args.length;
        if (l == 0) return;
        final String subcommand = args[0].toLowerCase();
        final Database database = context.getModule(Database.class);
        final SqlDatabase sqlDatabase = context.getModule(SqlDatabase.class);
        final Config config = context.getModule(Config.class);
        final PluginConfig cfg = config.config;

        if (subcommand.equals("reload")) {
            // The five connection settings are concatenated into one string so a single equals
            // check catches a change in any of them, while other settings can change without
            // forcing a reconnect.
            final String previous = cfg.driver + cfg.address + cfg.database + cfg.username + cfg.password;
            // Disable then enable re-reads the configuration, and config.config is read again
            // afterwards rather than reusing cfg.
            config.disable();
            config.enable();
            final PluginConfig reloaded = config.config;
            // reconnect when the connection settings changed or no connection is open
            if (!previous.equals(reloaded.driver + reloaded.address + reloaded.database + reloaded.username + reloaded.password)
                    || sqlDatabase.getConnection() == null) {
                sqlDatabase.disable();
                sqlDatabase.enable();
            }
            this.sendMessage(sender, Message.RELOAD_COMPLETE);
            return;
        }

        else if (subcommand.equals("addhistory")) {
            // addhistory needs the subcommand plus at least three more arguments before its task
            // is queued.
            if (l < 4) {
                this.sendMessage(sender, Message.INVALID_ARGUMENTS);
                return;
            }
            // The history row is added off the calling thread so execute never blocks.
            this.runAsync(new FileDownloader(this, database, args, sender));
            return;
        }

        else if (subcommand.equals("clearhistory")) {
            // clearhistory needs at least one argument after the subcommand.
            if (l < 2) {
                this.sendMessage(sender, Message.INVALID_ARGUMENTS);
                return;
            }
            this.runAsync(new ClearHistoryTask(this, sqlDatabase, args, sender));
            return;
        }

        else if (subcommand.equals("testban")) {
            this.runAsync(new LookupTask(this, database, args, sender));
            return;
        }

        else if (subcommand.equals("listmutes")) {
            MessageSender messageSender = context.getModule(MessageSender.class);
            // Prints the raw mute entries and then the set of muted UUIDs, the two structures
            // MuteListener reads.
            MessageSender.sendMessageSafely(sender, Arrays.toString(messageSender.mutes));
            MessageSender.sendMessageSafely(sender, Arrays.toString(messageSender.mutedUuids.toArray()));
            return;
        }

        else if (subcommand.equals("onlineplayers")) {
            final Player[] players = this.getOnlinePlayers();
            final String[] names = new String[players.length];
            for (int i = 0; i < players.length; ++i) {
                names[i] = players[i].getName();
            }
            MessageSender.sendMessageSafely(sender, Arrays.toString(names));
            return;
        }

        else if (subcommand.equals("import")) {
            if (args.length == 1) {
                this.sendMessage(sender, Message.IMPORT_USAGE);
                return;
            }
            final String first = args[1].toLowerCase();
            // Only "start", in any case, queues BanImporter; any other word returns without a
            // reply.
            if (!first.equals("start")) {
                return;
            }
            this.runAsync(new BanImporter(this, cfg, sender, database));
            return;
        }
    }

    @Override
    public String getName() {
        return "welsara";
    }

    @Override
    public boolean isAsync() {
        // isAsync reports false, and the slow subcommands hand their own work to runAsync instead.
        return false;
    }

    @Override
    public String getPermissionNode() {
        return "welsara.admin";
    }
    
    public static void print(Object object) {
        System.out.println(object);
    }
}
