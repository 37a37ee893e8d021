package welsara;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the jar files of the GeoIP library folder.
 */
final class JarFilter implements FileFilter {
   final GeoIpLookup lookup;

   JarFilter(GeoIpLookup lookup) {
      this.lookup = lookup;
   }

   @Override
   public final boolean accept(File file) {
      // The suffix match is case-sensitive, so a file ending in ".JAR" is skipped.
      return file.getName().endsWith(".jar");
   }
}
