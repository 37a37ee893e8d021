package welsara;

import org.bukkit.entity.Player;

/**
 * Runnable that later calls Database.kickIfOnline with the player and message captured at
 * construction.
 */
final class PlayerTask implements Runnable {
    
    final Database database;
    final Player player;
    final String message;
    
    PlayerTask(Database database, Player player, String message) {
        this.database = database;
        this.player = player;
        this.message = message;
    }
    
    @Override
    public final void run() {
        database.kickIfOnline(player, message);
    }
}
