/*
 * Runnable that kicks the stored player with the stored message when run, plus a helper that
 * treats null and zero-length strings alike.
 */
package welsara;

import org.bukkit.entity.Player;

final class KickTask2 implements Runnable {
    final Player player;
    final String message;
    final Kicker kicker;
    
    KickTask2(final Kicker kicker, final Player player, final String message) {
        this.kicker = kicker;
        this.player = player;
        this.message = message;
    }

    @Override
    public final void run() {
        this.player.kickPlayer(this.message);
    }

    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.length() == 0;
    }
}
