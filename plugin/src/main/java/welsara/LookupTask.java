package welsara;

import org.bukkit.command.CommandSender;

@Deprecated
final class LookupTask implements Runnable {
    final Log owner;
    @Deprecated
    final Database storage;
    @Deprecated
    final String[] args;
    final CommandSender sender;

    /**
     * Creates a new instance of the {@code LookupTask} class, initializing all required dependencies.
     * @param owner the invoking command instance
     * @param storage the storage instance for database operations
     * @param args the command's arguments
     * @param sender the command sender who initiated the lookup
     */
    LookupTask(Log owner, Database storage, String[] args, CommandSender sender) {
        this.owner = owner;
        this.storage = storage;
        this.args = args;
        this.sender = sender;
    }

    public void run() {
        // Expects args to hold at least three elements, or an ArrayIndexOutOfBoundsException is
        // thrown. Only BAN entries are searched.
        BanEntry entry = this.storage.findBan(this.args[1], this.args[2], PunishmentType.BAN);
        // String.valueOf sends "null" when no entry is found.
        MessageSender.sendMessageSafely(this.sender, String.valueOf(entry));
    }

}
