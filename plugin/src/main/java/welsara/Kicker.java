/*
 * Starts or ends a lockdown. A lone stop, end or finish clears the reason stored on Database. Any
 * other arguments become the new reason, which is broadcast and handed to a task queued for every
 * online player who lacks the bypass permission.
 */
package welsara;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Kicker extends BaseCommand {
    public Kicker(BansPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "lockdown";
    }

    @Override
    public void execute(CommandSender sender, String ... args) {
        if (args.length == 0) {
            this.sendMessage(sender, Message.LOCKDOWN_USAGE);
            return;
        }
        Database database = context.getModule(Database.class);
        String joined = args[0];
        // Stop words count only as the sole argument, so "stop now" becomes a reason, and a null
        // reason means no lockdown.
        if (args.length == 1 && (joined.equals("stop") || joined.equals("end") || joined.equals("finish"))) {
            if (database.lockdownReason == null) {
                this.sendMessage(sender, Message.NOT_IN_LOCKDOWN);
                return;
            }
            database.lockdownReason = null;
            this.broadcast(Message.LOCKDOWN_ENDED.toString(), null);
            return;
        }
        // Joins all arguments so multi-word reasons stay whole.
        joined = Kicker.join(args, " ");
        database.lockdownReason = joined;
        String message = Message.LOCKDOWN_STARTED.replace("$reason", joined);
        this.broadcast(message, null);
        message = Message.LOCKDOWN_KICK.replace("$reason", joined);
        Player[] players = this.getOnlinePlayers();
        for (Player player : players) {
            if (player.hasPermission("welsara.lockdown.bypass")) continue;
            this.runSync(new KickTask2(this, player, message));
        }
    }
}
