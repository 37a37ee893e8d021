package welsara;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoIpTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void downloadsOnFirstStartThenAnswersAndBlocksCountries() throws Exception {
      // The database is gzipped and passed as a file URL, so the first start fetches and unpacks
      // it without the network.
      File database = tmp.newFile("country.mmdb.gz");
      try (InputStream in = GeoIpTest.class.getResourceAsStream("/geoip/test-country.mmdb");
           OutputStream out = new GZIPOutputStream(Files.newOutputStream(database.toPath()))) {
         in.transferTo(out);
      }
      StringBuilder jars = new StringBuilder();
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
         // api_urls lists the local jars of the GeoIP library and its dependencies. The pattern
         // needs a version number right before .jar.
         if (entry.matches(".*(geoip2|maxmind-db|jackson-[a-z]+)-[0-9.]+\\.jar")) {
            jars.append("\n  - ").append(new File(entry).toURI());
         }
      }
      String settings = "geoip:\n  enabled: true\n  database_url: " + database.toURI() + "\n  blocked_countries: [France]\n  api_urls:" + jars;
      try (ServerHarness h = new ServerHarness(tmp.newFolder("server")).config(settings).start()) {
         assertTrue(h.all(), h.all().contains("[WelsaRa] GeoIP support initialized."));
         assertTrue(new File(h.dataFolder, "geoip/country.mmdb").isFile());
         // Fetched jars keep their own file names under geoip/, so this name must match the jar on
         // the class path.
         assertTrue(new File(h.dataFolder, "geoip/geoip2-4.2.1.jar").isFile());
         assertTrue(h.run("geoip 8.8.8.8").contains("§78.8.8.8 is connecting from §fUnited States§7."));
         h.run("join Op 10.0.0.1 op", "join Steve 10.0.0.5");
         // A lower-case name still finds the online player.
         assertTrue(h.run("geoip steve").contains("§7Steve is connecting from §fGermany§7."));
         h.run("quit Steve");
         // After the quit, the answer comes from the stored address.
         assertTrue(h.run("geoip Steve").contains("§7Steve is connecting from §fGermany§7."));
         assertTrue(h.run("geoip").contains("Usage: /geoip"));
         String out = h.run("join Pierre 10.0.1.5");
         assertTrue(out, out.contains("Pierre was refused: §cPlayers from your country (France) may not join this server."));
         // Ops online get a notice for each refusal by country.
         assertTrue(out, out.contains("[Op] §7A player from the blocked country §fFrance §7was refused."));
      }
   }

   @Test
   public void lookupsAreRefusedWhenGeoIpIsOff() throws Exception {
      try (ServerHarness h = new ServerHarness(tmp.getRoot()).start()) {
         assertTrue(h.run("geoip 8.8.8.8").contains("§cGeoIP lookups are disabled in the configuration."));
      }
   }
}
