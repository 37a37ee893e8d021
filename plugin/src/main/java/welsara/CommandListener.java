/*
 * Runs the plugin's own commands in place of the server's: when the first word of a player's
 * command names a ModuleRegistry command, the registry handles it and the original event is
 * cancelled. formatDuration turns a millisecond span into text built from the Message unit
 * strings.
 */
package welsara;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class CommandListener implements Listener {

    private final ModuleRegistry commands;

    public CommandListener(final BansPlugin plugin) {
        this.commands = plugin.getModule(ModuleRegistry.class);
    }

    @EventHandler(priority = EventPriority.LOW)
    public final void onPlayerCommandPreprocess(final PlayerCommandPreprocessEvent event) {
        // Splitting on single spaces leaves empty args where spaces are doubled; "/ban Steve 1d"
        // gives name "ban" and args [Steve, 1d].
        final String[] words = event.getMessage().split(" ");
        final String name = words[0].substring(1);
        if (this.commands.findCommand(name) != null) {
            final String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (Config.isDebugLevelAtLeast(3)) {
                Log.print("Overriding player command '" + name + "' with args " + Arrays.toString(args));
            }
            this.commands.onCommand(event.getPlayer(), null, name, args);
            // Cancelling the event and replacing its message keep the server and later listeners
            // from running the command a second time.
            event.setCancelled(true);
            event.setMessage("/overridden-command");
        }
        if (Flags.enabled) {
            LoginListener.guard = 1 + LoginListener.guard;
        }
    }

    public static String formatDuration(final long millis) {
        // Zero or negative spans give TIME_NONE; otherwise at most three units are shown, e.g.
        // 90061000 ms gives days 1, hours 25-24=1, minutes 1501-1500=1, printed as 1 day, 1 hour,
        // 1 minute with no seconds.
        if (millis <= 0L) {
            return Message.TIME_NONE.toString();
        }
        final long days = TimeUnit.MILLISECONDS.toDays(millis);
        final long totalHours = TimeUnit.MILLISECONDS.toHours(millis);
        final long hours = totalHours - TimeUnit.DAYS.toHours(days);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(totalHours);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        final String dayUnit = (days == 1L ? Message.TIME_DAY : Message.TIME_DAYS).toString();
        final String hourUnit = (hours == 1L ? Message.TIME_HOUR : Message.TIME_HOURS).toString();
        final String minuteUnit = (minutes == 1L ? Message.TIME_MINUTE : Message.TIME_MINUTES).toString();
        final String secondUnit = (seconds == 1L ? Message.TIME_SECOND : Message.TIME_SECONDS).toString();
        if (days > 0L) {
            return String.format("%d %s, %d %s, %d %s", days, dayUnit, hours, hourUnit, minutes, minuteUnit);
        }
        if (hours > 0L) {
            return String.format("%d %s, %d %s", hours, hourUnit, minutes, minuteUnit);
        }
        // Seconds appear only for spans under one minute, e.g. 45000 ms gives 45 seconds, and
        // anything under one second gives 0 seconds.
        if (minutes <= 0L) {
            return String.format("%d %s", seconds, secondUnit);
        }
        return String.format("%d %s", minutes, minuteUnit);
    }
}
