package welsara;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The second start: BukkitBootstrap launches the server in an empty folder and runs the modules
 * itself, as the README's bootstrap command does.
 */
public class BootstrapTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void modulesRunWithoutTheInstalledPlugin() throws Exception {
      File folder = tmp.getRoot();
      new File(folder, "WelsaRa").mkdirs();
      Files.writeString(new File(folder, "WelsaRa/config.yml").toPath(), "command_listener: true\n");
      // The data folder property is relative to the working directory set below, so config,
      // messages and database all land in folder/WelsaRa.
      Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dreflectlib.welsara.data_folder=WelsaRa", "-cp", System.getProperty("java.class.path"), "welsara.BukkitBootstrap")
            .directory(folder).redirectErrorStream(true).start();
      StringBuilder out = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
           Writer console = new java.io.OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
         String line;
         // Output is kept up to the "Connected to [" line, which is not appended. Commands are
         // sent only after it.
         while ((line = reader.readLine()) != null && !line.contains("Connected to [")) {
            out.append(line).append('\n');
         }
         // the modules start on their own thread beside the console; give the rest of them a moment
         Thread.sleep(2000L);
         // The final stop ends the process, which closes its output and ends the read loop below.
         console.write("join Op 10.0.0.1 op\njoin Steve 10.0.0.2\nas Op /checkban Steve\nas Op /ban Steve x\njoin Steve 10.0.0.2\nstop\n");
         console.flush();
         while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
         }
      }
      assertTrue(server.waitFor(30, TimeUnit.SECONDS));
      assertTrue(out.toString(), out.toString().contains("[Op] §aThat player is not banned."));
      assertTrue(out.toString(), out.toString().contains("Steve was kicked: §cYou are banned from this server.\n§7Reason: §fx"));
      assertTrue(out.toString(), out.toString().contains("Steve was refused: §cYou are banned"));
      // These files in the configured folder show that the modules used it rather than plugins/.
      assertTrue(new File(folder, "WelsaRa/messages.yml").isFile() && new File(folder, "WelsaRa/welsara.mv.db").isFile());
   }
}
