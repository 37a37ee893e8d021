package welsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LookupCommandsTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void checkbanAnswersFromTheStoredBans() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         assertTrue(h.run("checkban").contains("Usage: /checkban <player>"));
         // The name has never joined, so it is unknown rather than unbanned.
         assertTrue(h.run("checkban Steve").contains("§cPlayer not found."));
         h.run("join Steve 10.0.0.2", "quit Steve");
         // One join is enough for the player to stay known offline. Names match regardless of
         // case.
         assertTrue(h.run("checkban steve").contains("§aThat player is not banned."));
         h.run("ipban 10.0.0.2 proxy");
         String out = h.run("checkban steve");
         // The ban on Steve's last address covers him, and the reply echoes the name as it was
         // typed.
         assertTrue(out, out.contains("§csteve is banned by CONSOLE until permanent: §fproxy"));
      }
   }

   @Test
   public void historyListsNewestFirstUpToTheLimit() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         // unwarn takes back the first warning, and the entry stays in the history.
         h.run("join Steve 10.0.0.2", "warn Steve first", "unwarn Steve", "tempmute Steve 2h second", "warn Steve third");
         String out = h.run("history Steve 2");
         String[] lines = out.split("\n");
         // A heading plus exactly the two newest entries.
         assertEquals(out, 3, lines.length);
         assertEquals("§7Latest 2 punishments of §fSteve§7:", lines[0]);
         assertTrue(out, lines[1].endsWith("§ewarning §7of Steve by CONSOLE: §fthird §c(active, permanent)"));
         // The time left is read a moment after the mute, so either value can show.
         assertTrue(out, lines[2].matches("§7\\d{4}-\\d\\d-\\d\\d §6mute §7of Steve by CONSOLE: §fsecond §c\\(active, (1 hour, 59 minutes|2 hours, 0 minutes) left\\)"));
         // the warning taken back is listed without the active mark
         assertTrue(h.run("history Steve").matches("(?s).*§ewarning §7of Steve by CONSOLE: §ffirst(\n.*|$)"));
         assertTrue(h.run("history").contains("Usage: /history"));
      }
   }

   @Test
   public void dupeipColoursAccountsAndWarnsOnJoin() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         h.run("join Op 10.0.0.1 op", "join Steve 10.0.0.2", "join Alex 10.0.0.2", "quit Alex", "join Bob 10.0.0.2", "quit Bob", "ban Bob");
         String out = h.run("dupeip Steve");
         assertTrue(out, out.contains("§7Accounts sharing the address of §fSteve §7(10.0.0.2):"));
         // Each colour follows the account's state: Steve online, Alex offline, Bob banned.
         assertTrue(out, out.contains("§aSteve") && out.contains("§7Alex") && out.contains("§cBob"));
         // a banned account on the address is a direct match, so the join is reported at once
         out = h.run("join Carl 10.0.0.2");
         assertTrue(out, out.contains("[Op] §eCarl §7joined from an address used by other accounts (10.0.0.2):"));
         assertTrue(h.run("dupeip").contains("Usage: /dupeip"));
      }
   }

   @Test
   public void dupeipSwitchCoversEveryAddressOfThePlayer() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).config("dupeip:\n  all_addresses: true\n").start()) {
         h.run("join Steve 10.0.0.2", "quit Steve", "join Steve 10.0.0.5", "join Alex 10.0.0.2", "join Bob 10.0.0.5");
         String out = h.run("dupeip Steve");
         // With all_addresses, both of Steve's addresses count: Alex shares the first and Bob the
         // second.
         assertTrue(out, out.contains("(2 addresses)") && out.contains("Alex") && out.contains("Bob"));
      }
   }

   @Test
   public void lockdownKicksAndRefusesPlayersWithoutBypass() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         h.run("join Op 10.0.0.1 op", "join Steve 10.0.0.2");
         String out = h.run("lockdown maintenance");
         assertTrue(out, out.contains("Steve was kicked: §cThe server is in lockdown: §fmaintenance"));
         // Op holds the bypass and stays online.
         assertFalse(out, out.contains("Op was kicked"));
         assertTrue(h.run("join Steve 10.0.0.2").contains("Steve was refused: §cThe server is in lockdown: §fmaintenance"));
         assertTrue(h.run("lockdown stop").contains("§aThe lockdown has ended."));
         // Ending a lockdown that is not running is reported, not treated as success.
         assertTrue(h.run("lockdown stop").contains("§cThe server is not in lockdown."));
         assertTrue(h.run("join Steve 10.0.0.2").contains("Steve joined"));
         assertTrue(h.run("lockdown").contains("Usage: /lockdown"));
      }
   }

   @Test
   public void commandListenerTakesPlayerCommandsOverAndLoginsPassOnceAfterReload() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).config("command_listener: true\n").start()) {
         h.run("join Op 10.0.0.1 op", "join Steve 10.0.0.2");
         // the plug-in answers with its own text, not the server's permission message
         assertTrue(h.run("as Steve /checkban Op").contains("[Steve] §cYou do not have permission to do that."));
         assertTrue(h.run("as Op /checkban Steve").contains("[Op] §aThat player is not banned."));
         // The reload comes before the join, so the count below catches any listener registered a
         // second time by it.
         h.run("as Op /ban Steve x", "as Op /welsara reload");
         String out = h.run("join Steve 10.0.0.2");
         // one notice for the console and one for Op: the login passed through LoginListener once
         assertEquals(out, 2, out.split("Banned player §fSteve", -1).length - 1);
      }
   }
}
