package welsara;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void changedFilesTakeEffectAfterReload() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         Path messages = new File(h.dataFolder, "messages.yml").toPath();
         Path config = new File(h.dataFolder, "config.yml").toPath();
         // The default messages.yml written on first start holds this exact line, so the replace
         // below depends on its quoting.
         assertTrue(Files.readString(messages).contains("checkban_usage: '&7Usage: /checkban <player>'"));
         Files.writeString(messages, Files.readString(messages)
               .replace("checkban_usage: '&7Usage: /checkban <player>'", "checkban_usage: '&dTry: checkban NAME'")
               .replace("date_format: yyyy-MM-dd", "date_format: dd.MM.yyyy")
               .replace("time_minutes: minutes", "time_minutes: Minuten"));
         // The default config.yml must hold this exact text, or the listener stays off.
         Files.writeString(config, Files.readString(config).replace("command_listener: false", "command_listener: true"));
         // Edited files take effect only through the reload.
         h.run("join Op 10.0.0.1 op", "join Steve 10.0.0.2", "welsara reload");
         assertTrue(h.run("checkban").contains("§dTry: checkban NAME"));
         // the command listener, switched on, answers a player with the plug-in's own text
         assertTrue(h.run("as Steve /checkban Op").contains("[Steve] §cYou do not have permission to do that."));
         String out = h.run("tempban Steve 30m x");
         // The unit word comes from messages.yml, and the time left is read a moment after the
         // ban.
         assertTrue(out, out.matches("(?s).*for (29 Minuten|30 Minuten).*"));
         // The new date_format shows the day first, with dots.
         assertTrue(h.run("history Steve").matches("(?s).*§7\\d\\d\\.\\d\\d\\.\\d{4} §cban.*"));
      }
   }
}
