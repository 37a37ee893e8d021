/*
 * Abstract base for plugin modules: each is built with the BansPlugin host, started by enable,
 * stopped by disable, which does nothing unless overridden, and may ask through isBefore to be
 * placed ahead of another module.
 */
package welsara;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.CodeSource;

abstract class Flags{
   public static boolean enabled;

   protected BansPlugin host;

   public Flags(BansPlugin host) {
      this.host = host;
   }
   
   /**
    * Returns true for every module, so the loader's inactive branch removes none.
    */
   public final boolean isActive(){
	   return true;
   }
   

   public abstract void enable();

   public void disable() {
   }

   public static String getCodeSourcePath(Class<?> type) {
      try {
         // Gives the path part of the URI of the jar or directory the class came from; a malformed
         // URI prints its trace and becomes an AssertionError.
         CodeSource source = type.getProtectionDomain().getCodeSource();
         URI uri = source.getLocation().toURI();
         return uri.getPath();
      } catch (URISyntaxException ex) {
         ex.printStackTrace();
         throw new AssertionError("Invalid URI syntax returned from CodeSource.getLocation()");
      }
   }
   
   /**
    * @return true if this module should be loaded before the given one
    */
   public boolean isBefore(Flags other) {
      return false;
   }

}
