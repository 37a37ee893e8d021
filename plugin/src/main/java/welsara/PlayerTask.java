package welsara;

import org.bukkit.entity.Player;

/**
 * Runnable that later calls BanManager.handle with the player and message captured at
 * construction.
 */
final class PlayerTask implements Runnable {
    
    final Database callback;
    final Player player;
    final String message;
    
    PlayerTask(Database callback, Player player, String message) {
        this.callback = callback;
        this.player = player;
        this.message = message;
    }
    
    @Override()
    public final void run() {
        callback.handle(player, message);
    }
}
