package welsara;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The same storage checks on every driver the settings offer: migration of the old single bans table,
 * history rows on join, and a ban stored by another command refusing the login and kicking the
 * online player through the ban sync.
 */
public class StorageTest {
   static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
   /**
    * The old single-table layout. The mode column tells the kinds apart: rows with 0, 1 and 2 come
    * back below as ban, mute and warning.
    */
   static final String COLUMNS = "(`uuid` varchar(40), `ip` varchar(45), `reason` varchar(100) NOT NULL, `banned_by_uuid` varchar(40),"
         + " `banned_by_name` varchar(40), `time` BIGINT NOT NULL, `until` BIGINT NOT NULL, `silent` BIT NOT NULL,"
         + " `ipban` BIT NOT NULL, `active` BIT NOT NULL, `mode` INT DEFAULT 0)";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void h2() throws Exception {
      File data = new File(tmp.getRoot(), "plugins/WelsaRa");
      // The H2 URL names the file without an extension. H2 adds .mv.db itself.
      checkStorage("", "jdbc:h2:" + new File(data, "welsara").getAbsolutePath(), "");
   }

   @Test
   public void sqlite() throws Exception {
      File data = new File(tmp.getRoot(), "plugins/WelsaRa");
      // SQLite does not create missing folders, so the folder is made here.
      data.mkdirs();
      checkStorage("sql:\n  driver: sqlite\n", "jdbc:sqlite:" + new File(data, "welsara.sqlite").getAbsolutePath(), "");
   }

   @Test
   public void mysql() throws Exception {
      String address = System.getenv("WELSARA_MYSQL");
      // Skipped unless WELSARA_MYSQL names a server.
      Assume.assumeTrue("WELSARA_MYSQL names no server", address != null);
      checkStorage("sql:\n  driver: mysql\n  address: " + address + "\n  database: welsara_test\n  username: welsara\n  password: welsara\n",
            "jdbc:mysql://" + address + "/welsara_test?user=welsara&password=welsara",
            "DROP TABLE IF EXISTS welsara_bans, welsara_mutes, welsara_warnings, welsara_kicks, welsara_history");
   }

   void checkStorage(String settings, String url, String reset) throws Exception {
      try (Connection connection = DriverManager.getConnection(url); Statement sql = connection.createStatement()) {
         if (!reset.isEmpty()) {
            sql.execute(reset);
         }
         // The table exists before the start, so startup has to migrate it.
         sql.execute("CREATE TABLE welsara_bans " + COLUMNS);
         // An until of 0 reads as permanent: the refusal below names no span.
         sql.execute("INSERT INTO welsara_bans VALUES ('" + STEVE + "', '10.0.0.2', 'old ban', NULL, 'Admin', 1000, 0, 0, 0, 1, 0),"
               + " ('" + STEVE + "', '10.0.0.2', 'old mute', NULL, 'Admin', 2000, 0, 0, 0, 1, 1),"
               + " ('" + STEVE + "', '10.0.0.2', 'old warning', NULL, 'Admin', 3000, 0, 0, 0, 1, 2)");
      }
      // The server's own ban file, taken in later by the import.
      Files.writeString(new File(tmp.getRoot(), "banned-players.json").toPath(),
            "[{\"uuid\":\"" + STEVE + "\",\"name\":\"Steve\",\"created\":\"2024-01-31 12:00:00 +0000\",\"source\":\"Server\",\"expires\":\"forever\",\"reason\":\"imported\"}]");
      // A two-tick ban sync lets the imported ban kick Steve within the short wait.
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).config(settings + "ban_sync_ticks: 2\n").start()) {
         assertTrue(h.run("join Steve 10.0.0.2").contains("Steve was refused: §cYou are banned from this server.\n§7Reason: §fold ban"));
         // the refused join is in the history, and the old mute and warning moved to their tables
         String history = h.run("history Steve");
         assertTrue(history, history.contains("§6mute §7of Steve by Admin: §fold mute"));
         assertTrue(history, history.contains("§ewarning §7of Steve by Admin: §fold warning"));
         assertTrue(history, history.contains("§cban §7of Steve by Admin: §fold ban"));
         // Steve is unbanned and rejoins so the imported ban, not the migrated one, is what kicks
         // him.
         h.run("unban Steve");
         assertTrue(h.run("join Steve 10.0.0.2").contains("Steve joined"));
         h.run("welsara import start");
         // The kick comes from the ban sync, not from the import command, so the test waits for
         // it.
         Thread.sleep(500L);
         assertTrue(h.all(), h.all().contains("Steve was kicked: §cYou are banned from this server.\n§7Reason: §fimported"));
         assertFalse(h.all(), h.all().contains("[Server] ERROR"));
      }
   }
}
