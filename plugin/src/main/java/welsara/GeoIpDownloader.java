/*
 * Runnable that fetches GeoIP support files and then the database. Each URL in geoipFileNames is
 * saved into the folder, and the database comes from geoipUrl. Only after both steps succeed does
 * it set the config's geoIpLoader to a new GeoIpLookup.
 */
package welsara;

import java.io.File;

@Deprecated
final class GeoIpDownloader implements Runnable {
   final File folder;
   final File databaseFile;
   final Config config;

   GeoIpDownloader(Config config, File folder, File databaseFile) {
      this.config = config;
      this.folder = folder;
      this.databaseFile = databaseFile;
   }

   @Override
   public final void run() {
      try {
         Config.getPlugin(this.config).getLogger().info("Downloading GeoIP API...");
         for (String url : this.config.config.geoipFileNames) {
            try {
               // The file is named after the text following the last '/', so "a/b/lib.jar" is
               // saved as "lib.jar" in the folder.
               FileDownloader.download(this.folder.getAbsolutePath() + File.separatorChar + url.substring(url.lastIndexOf('/') + 1), url);
            } catch (Exception e) {
               ExceptionHook.handle();
               ExceptionHook.handle();
               e.printStackTrace();
               // One failed helper download ends the whole task, so the database is not fetched
               // and geoIpLoader keeps its previous value.
               return;
            }
         }

         Config.getPlugin(this.config).getLogger().info("Downloading GeoIP database...");
         FileDownloader.download(this.databaseFile.getAbsolutePath(), this.config.config.geoipUrl);
         this.config.geoIpLoader = new GeoIpLookup(Config.getPlugin(this.config), this.folder, this.databaseFile);
      } catch (Exception e) {
         ExceptionHook.handle();
         e.printStackTrace();
      }
   }
}
