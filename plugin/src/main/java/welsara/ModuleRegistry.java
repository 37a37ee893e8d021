/*
 * Routes Bukkit commands to command modules that are created when the registry is enabled.
 * onCommand looks up a module by the command's name, or by the label when no command object is
 * given, checks that module's permission node and dispatches it. Names with no matching module are
 * treated as aliases: they are checked against a "welsara." permission, turned into a trailing
 * flag argument and sent to the module named "ban". enable must run before onCommand or
 * findCommand, since commands is null until then.
 */
package welsara;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class ModuleRegistry extends CommandBase {
   /**
    * Filled by enable. findCommand returns the first case-insensitive name match, so when two
    * modules share a name, array order decides which one runs.
    */
   public BaseCommand[] commands;

   public ModuleRegistry(BansPlugin plugin) {
      super(plugin);
   }

   @Override
   public final void enable() {
      // Asks the reflector for BaseCommand instances built with the host as their one BansPlugin
      // constructor argument.
      List list = this.host.getReflector().instantiateAllWithTypes(BaseCommand.class, new Class[]{BansPlugin.class}, new Object[]{this.host});
      this.commands = (BaseCommand[])list.toArray(new BaseCommand[list.size()]);
   }

   @Override
   public final boolean onCommand(CommandSender sender, Command command, String label, String... args) {
      String name = command == null ? label : command.getName();
      BaseCommand module = this.findCommand(name);
      if (module != null) {
         if (!sender.hasPermission(module.getPermissionNode())) {
            BaseCommand.sendMessage(sender, Message.NO_PERMISSION);
            return true;
         }

         this.dispatch(sender, args, module);
         return true;
      }

      // An alias asks for its own permission, as a direct command does.
      if (!sender.hasPermission("welsara." + name)) {
         BaseCommand.sendMessage(sender, Message.NO_PERMISSION);
         return true;
      }

      // Aliases are forwarded to the ban command with an extra flag argument appended.
      String[] newArgs = new String[args.length + 1];
      System.arraycopy(args, 0, newArgs, 0, args.length);
      // Prefixes are stripped in order. For example, "ltempmute" loses "l", then "temp", leaving
      // "mute", so the flag becomes "-m" and then "-mt".
      if (name.startsWith("l")) {
         name = name.substring(1);
      }

      boolean temporary = name.startsWith("temp");
      if (temporary) {
         name = name.substring(4);
      }

      if (name.equals("unban")) {
         newArgs[args.length] = "-u";
      } else if (name.equals("ipban")) {
         newArgs[args.length] = "-i";
      } else if (name.equals("mute")) {
         newArgs[args.length] = "-m";
      } else if (name.equals("unmute")) {
         newArgs[args.length] = "-um";
      } else if (name.equals("warn")) {
         newArgs[args.length] = "-w";
      } else if (name.equals("unwarn")) {
         newArgs[args.length] = "-uw";
      } else {
         // Any other remainder, such as "ban" left from "tempban", gets a bare "-", which becomes
         // "-t" when temporary.
         newArgs[args.length] = "-";
      }

      if (temporary) {
         newArgs[args.length] = newArgs[args.length] + "t";
      }

      if (Config.isDebugLevelAtLeast(2)) {
         Log.print("Executing alias '" + name + "' with new args " + Arrays.toString(newArgs));
      }

      // Every alias is forwarded here, so the registry cannot handle aliases without a module
      // named "ban".
      BaseCommand banCommand = this.findCommand("ban");
      if (banCommand == null) {
         throw new AssertionError();
      }

      this.dispatch(sender, newArgs, banCommand);
      return true;
   }

   @Nullable
   public final BaseCommand findCommand(String name) {
      for (BaseCommand cmd : this.commands) {
         if (cmd.getName().equalsIgnoreCase(name)) {
            return cmd;
         }
      }

      return null;
   }

   /**
    * Null checks run before any scheduling, so a missing argument fails on the caller's thread
    * rather than later on a worker.
    */
   private final void dispatch(CommandSender sender, String[] args, BaseCommand cmd) {
      if (sender == null) {
         throw new NullPointerException("sender");
      }

      if (args == null) {
         throw new NullPointerException("args");
      }

      if (cmd == null) {
         throw new NullPointerException("cmd");
      }

      // Async commands run later on a scheduler worker thread. Others run at once on the
      // caller's thread.
      if (cmd.isAsync()) {
         DelayedCommandTask task = new DelayedCommandTask(this, sender, args, cmd);
         Plugin plugin = this.host.getPlugin();
         plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
      } else {
         this.runCommand(sender, args, cmd);
      }
   }

   private final void runCommand(CommandSender sender, String[] args, BaseCommand cmd) {
      cmd.execute(sender, args);
   }

   /**
    * Package-level static entry that runs a module through this registry's private runCommand,
    * without going back through dispatch.
    */
   static final void executeOn(ModuleRegistry registry, CommandSender sender, String[] args, BaseCommand cmd) {
      registry.runCommand(sender, args, cmd);
   }
}
