package welsara;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PunishmentCommandsTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   ServerHarness h;

   /**
    * Each test gets a fresh server. Steve and Alex have different addresses, so an address ban on
    * one leaves the other in.
    */
   @Before
   public void start() throws Exception {
      h = new ServerHarness(tmp.getRoot()).start();
      h.run("join Op 10.0.0.1 op", "join Steve 10.0.0.2", "join Alex 10.0.0.3");
   }

   @After
   public void stop() {
      // Runs even when a test fails, so no server is left running.
      h.close();
   }

   @Test
   public void tempbanKicksAndShutsOutUntilUnban() {
      String out = h.run("as Op /tempban Steve 1h griefing");
      // the time left is read a moment after the ban, so it shows 59 minutes (or a full hour)
      assertTrue(out, out.matches("(?s).*\\[Op] §cSteve was banned by Op for (59 minutes|1 hour, 0 minutes): §fgriefing.*"));
      assertTrue(out, out.matches("(?s).*Steve was kicked: §cYou are banned from this server for (59 minutes|1 hour, 0 minutes)\\.\n§7Reason: §fgriefing.*"));
      assertTrue(h.run("join Steve 10.0.0.2").contains("Steve was refused"));
      h.run("unban Steve");
      assertTrue(h.run("join Steve 10.0.0.2").contains("Steve joined"));
   }

   @Test
   public void ipbanShutsOutOtherNamesOnTheAddress() {
      // Given a name, ipban bans that player's current address, 10.0.0.2.
      h.run("ipban Steve alts");
      assertTrue(h.run("join Other 10.0.0.2").contains("Other was refused"));
      // The same name gets in from another address, so the ban is on the address only.
      assertTrue(h.run("join Other 10.0.0.9").contains("Other joined"));
   }

   @Test
   public void muteCancelsChatAndBlockedCommandsUntilUnmute() {
      h.run("mute Alex spam");
      // Chat and /msg are both blocked, and each is answered with the mute line.
      String out = h.run("as Alex hello", "as Alex /msg Steve hi");
      assertFalse(out, out.contains("<Alex> hello"));
      assertTrue(out, out.contains("[Alex] §cYou are muted by CONSOLE: §fspam\n[Alex] §cYou are muted by CONSOLE: §fspam"));
      h.run("unmute Alex");
      assertTrue(h.run("as Alex hello").contains("<Alex> hello"));
   }

   @Test
   public void aliasesCarryTheirKindAndTemporaryEntriesExpire() throws Exception {
      h.run("ltempmute Alex 1s spam");
      // ltempmute mutes, and a namespaced /minecraft:me counts as a blocked command.
      assertTrue(h.run("as Alex /minecraft:me hi").contains("[Alex] §cYou are muted by CONSOLE for "));
      assertTrue(h.run("tempipban Steve 1s x").contains("Steve was kicked"));
      assertTrue(h.run("join Other 10.0.0.2").contains("Other was refused"));
      // Waits just past the 1-second span so both entries have expired.
      Thread.sleep(1100L);
      assertTrue(h.run("join Other 10.0.0.2").contains("Other joined"));
      assertTrue(h.run("as Alex hello").contains("<Alex> hello"));
   }

   @Test
   public void warnTellsThePlayerAndKickIsKeptInHistory() {
      assertTrue(h.run("warn Steve language").contains("[Steve] §cYou were warned by CONSOLE: §flanguage"));
      assertTrue(h.run("kick Alex bye").contains("Alex was kicked: §cYou were kicked by CONSOLE: §fbye"));
      String history = h.run("history Alex");
      // A kick leaves no lasting block but is still stored in the history.
      assertTrue(history, history.contains("§bkick §7of Alex by CONSOLE: §fbye"));
   }

   @Test
   public void wrongInputIsAnswered() {
      assertTrue(h.run("ban").contains("Usage: /ban <player|address> [duration] [reason]"));
      assertTrue(h.run("tempban Steve soon x").contains("§cInvalid duration: soon"));
      assertTrue(h.run("tempban Nobody 1h x").contains("§cPlayer not found."));
      // This denial is the server's text, since the command listener is off by default.
      assertTrue(h.run("as Steve /tempban Alex 1h x").contains("[Steve] I'm sorry, but you do not have permission"));
      // Undoing a punishment the player does not have is reported.
      assertTrue(h.run("unmute Steve").contains("§cSteve has no such active punishment."));
   }
}
