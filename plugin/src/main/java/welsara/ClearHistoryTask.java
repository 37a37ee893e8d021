/*
 * Deletes history rows whose name, uuid or ip matches the command's second argument, then tells
 * the sender whether it worked. As a Runnable, all of its database work happens inside run.
 */
package welsara;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

final class ClearHistoryTask implements Runnable {
   final SqlDatabase database;
   final String[] args;
   final CommandSender sender;
   final Log command;

   ClearHistoryTask(Log command, SqlDatabase database, String[] args, CommandSender sender) {
      this.command = command;
      this.database = database;
      this.args = args;
      this.sender = sender;
   }

   @Override
   public final void run() {
      Connection connection = this.database.getConnection();
      // No connection ends the task with no message to the sender.
      if (connection == null) {
         return;
      }

      // The same target fills all three LIKE patterns, so SQL wildcards such as % in it can match
      // many rows.
      try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + Tables.HISTORY + " WHERE (name LIKE ? OR uuid LIKE ? OR ip LIKE ?)")) {
         // With fewer than two arguments this throws; the catch below prints it and tells the sender.
         String target = this.args[1];
         statement.setString(1, target);
         statement.setString(2, target);
         statement.setString(3, target);
         this.database.executeUpdate(statement);
         MessageSender.sendMessageSafely(this.sender, ChatColor.GREEN + "History cleared.");
      } catch (Exception e) {
         e.printStackTrace();
         MessageSender.sendMessageSafely(this.sender, ChatColor.RED + "History could not be cleared.");
      }
   }
}
