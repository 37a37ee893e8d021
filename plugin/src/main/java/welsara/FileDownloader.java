package welsara;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.bukkit.command.CommandSender;

/**
 * The "welsara addhistory <name> <uuid> <ip>" task, plus the static download helper.
 */
final class FileDownloader implements Runnable {
   final Log command;
   final Database database;
   final String[] args;
   final CommandSender sender;

   FileDownloader(Log command, Database database, String[] args, CommandSender sender) {
      this.command = command;
      this.database = database;
      this.args = args;
      this.sender = sender;
   }

   @Override
   public final void run() {
      // Reads args[1] to args[3], so fewer than four arguments throw here. args[0] is not read.
      this.database.recordJoin(this.args[1], this.args[2], this.args[3]);
      MessageSender.sendMessageSafely(this.sender, Message.HISTORY_ADDED.replace("$name", this.args[1]));
   }

   /**
    * Saves what the URL serves to the path, creating parent folders; a URL ending in ".gz" is
    * unpacked on the way.
    */
   static void download(String path, String url) throws IOException {
      // Made absolute so that getParentFile is not null for a bare file name.
      File file = new File(path).getAbsoluteFile();
      file.getParentFile().mkdirs();
      try (InputStream raw = new URL(url).openStream();
           InputStream in = url.endsWith(".gz") ? new GZIPInputStream(raw) : raw) {
         // REPLACE_EXISTING overwrites any older file already at the path.
         Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
   }
}
