package welsara;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.craftbukkit.StandInServer;

/**
 * Runs the stand-in server in a temporary folder with the plug-in jar, built from the compiled
 * classes, in its plugins/ folder, as a server installs it.
 */
final class ServerHarness implements AutoCloseable {
   final File folder;
   final File dataFolder;
   StandInServer server;

   ServerHarness(File folder) throws IOException {
      this.folder = folder;
      this.dataFolder = new File(folder, "plugins/WelsaRa");
      this.dataFolder.mkdirs();
      // The path is relative, so tests must run from the folder that holds target/classes.
      Path classes = Paths.get("target/classes");
      try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(new File(folder, "plugins/WelsaRa.jar").toPath()));
           Stream<Path> files = Files.walk(classes)) {
         // Only regular files go in. Directories get no entries of their own.
         for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
            // Zip entry names need forward slashes on every platform.
            jar.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
            Files.copy(file, jar);
         }
      }
   }

   /** Writes the settings before the start; keys left out take their defaults. */
   ServerHarness config(String yaml) throws IOException {
      Files.writeString(new File(this.dataFolder, "config.yml").toPath(), yaml);
      return this;
   }

   ServerHarness start() {
      // Console output is discarded. Replies are read through lines().
      this.server = new StandInServer(this.folder, new PrintStream(OutputStream.nullOutputStream()));
      this.server.start();
      // start returns only once the enable work has finished.
      this.server.waitIdle();
      return this;
   }

   /** Feeds the console lines one by one, and answers what the server printed meanwhile. */
   String run(String... lines) {
      // The count taken before the commands marks where this call's output begins.
      int from = this.server.lines().size();
      for (String line : lines) {
         this.server.console(line);
         // Waiting after each line lets the next command see its effects and keeps the output in
         // order.
         this.server.waitIdle();
      }
      List<String> out = this.server.lines();
      return String.join("\n", out.subList(from, out.size()));
   }

   String all() {
      return String.join("\n", this.server.lines());
   }

   @Override
   public void close() {
      if (this.server != null) {
         this.server.stop();
      }
   }
}
