package welsara;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginStartTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void serverEnablesThePluginLetsPlayersInAndDisablesIt() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         assertTrue(h.all(), h.all().matches("(?s).*\\[WelsaRa] v1\\.0 enabled\\. Startup took \\d+ms\\..*"));
         assertTrue(new File(h.dataFolder, "config.yml").isFile());
         assertTrue(new File(h.dataFolder, "messages.yml").isFile());
         assertTrue(h.run("join Steve 10.0.0.1").contains("Steve joined"));
         // The server is stopped inside the try, and close stops it again. A second stop must
         // therefore not fail.
         h.server.stop();
         assertTrue(h.all().contains("[WelsaRa] v1.0 disabled."));
         // Disabling must leave no server error in the log.
         assertFalse(h.all().contains("[Server] ERROR"));
      }
   }
}
