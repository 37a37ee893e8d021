/*
 * Abstract base that combines a Flags module with Bukkit's CommandExecutor, plus one static
 * toggled flag shared by all instances.
 */
package welsara;

import org.bukkit.command.CommandExecutor;

@Deprecated
abstract class CommandBase extends Flags implements CommandExecutor {
    public static boolean toggled;

    public CommandBase(BansPlugin plugin) {
        super(plugin);
    }
}
