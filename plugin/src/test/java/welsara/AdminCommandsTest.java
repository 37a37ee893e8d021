package welsara;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminCommandsTest {
   static final String BOB = "11111111-2222-3333-4444-555555555555";
   static final String GRIEFER = "fc55e503-efd6-3331-a6df-f7f5e1ebbd4b";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void addhistoryAndClearhistory() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         // addhistory takes a name, a UUID and an address. It only records the player, so checkban
         // right after it still reports no ban.
         assertTrue(h.run("welsara addhistory Bob " + BOB + " 10.0.0.9").contains("§aHistory entry added for Bob."));
         assertTrue(h.run("checkban Bob").contains("§aThat player is not banned."));
         assertTrue(h.run("history Bob").contains("punishments of §fBob"));
         // dupeip groups accounts by the address given to addhistory, and Bob is the only account
         // recorded on 10.0.0.9.
         assertTrue(h.run("dupeip Bob").contains("§7Accounts sharing the address of §fBob §7(10.0.0.9):\n§7Bob"));
         assertTrue(h.run("welsara clearhistory Bob").contains("§aHistory cleared."));
         // clearhistory drops the player record entirely, so checkban no longer finds the name at
         // all.
         assertTrue(h.run("checkban Bob").contains("§cPlayer not found."));
         // A name without the UUID and address is rejected, not filled in.
         assertTrue(h.run("welsara addhistory Bob").contains("§cInvalid arguments."));
         assertTrue(h.run("welsara clearhistory").contains("§cInvalid arguments."));
      }
   }

   @Test
   public void importTakesTheServersOwnBans() throws Exception {
      Files.writeString(new File(tmp.getRoot(), "banned-players.json").toPath(), "[{\"uuid\":\"" + GRIEFER
            + "\",\"name\":\"Griefer\",\"created\":\"2024-01-31 12:00:00 +0000\",\"source\":\"Server\",\"expires\":\"forever\",\"reason\":\"Old ban\"}]");
      Files.writeString(new File(tmp.getRoot(), "banned-ips.json").toPath(), "[{\"ip\":\"10.0.0.66\",\"created\":\"2024-01-31 12:00:00 +0000\","
            + "\"source\":\"Admin\",\"expires\":\"2099-01-01 00:00:00 +0000\",\"reason\":\"Proxy\"}]");
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         assertTrue(h.run("welsara import").contains("Usage: /welsara import start"));
         // The count covers both files: one player ban plus one address ban gives 2.
         assertTrue(h.run("welsara import start").contains("§aImport finished: 2 entries added."));
         assertTrue(h.run("join Griefer 10.0.0.3").contains("Griefer was refused: §cYou are banned from this server.\n§7Reason: §fOld ban\n§7Banned by: §fServer"));
         // The address ban has an expiry date, so the refusal names a span. Only the text before
         // the span is checked, because the span depends on the current time.
         assertTrue(h.run("join Someone 10.0.0.66").contains("Someone was refused: §cYou are banned from this server for "));
         assertTrue(h.run("welsara testban " + GRIEFER + " 1.1.1.1").contains("reason=Old ban"));
         // For an unknown UUID on an address without a ban, testban prints null.
         assertTrue(h.run("welsara testban " + BOB + " 1.1.1.1").endsWith("null"));
      }
   }

   @Test
   public void listsAndPermission() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         h.run("join Op 10.0.0.1 op", "join Bob 10.0.0.7", "mute Bob spam");
         String out = h.run("welsara listmutes");
         assertTrue(out, out.contains("type=MUTE") && out.contains("reason=spam") && out.contains("[faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b]"));
         assertTrue(h.run("welsara onlineplayers").contains("[Op, Bob]"));
         // "as" prefixes each reply with the sender's name. An op may list the players and Bob may
         // not.
         assertTrue(h.run("as Op /welsara onlineplayers").contains("[Op] [Op, Bob]"));
         assertTrue(h.run("as Bob /welsara onlineplayers").contains("[Bob] I'm sorry, but you do not have permission"));
      }
   }
}
