/*
 * Loads the MaxMind GeoIP2 jars from a directory at runtime and answers country lookups for IP
 * addresses through reflection. The constructor resolves the reader and each getter in turn, each
 * from the return type of the one before. After a failed setup databaseReader stays null.
 * lookupCountry then returns the unavailable text, and it turns any error during a lookup into the
 * error text.
 */
package welsara;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;

import org.jetbrains.annotations.Nullable;

public final class GeoIpLookup {
   public static final String unavailableText = "unavailable";
   public static final String errorText = "error";
   public static final String anonymousProxyText = "Anonymous Proxy";
   @Nullable
   Object databaseReader;
   Method countryMethod;
   Method getCountryMethod;
   Method getNameMethod;
   Method traitsMethod;
   Method isAnonymousProxyMethod;

   /**
    * Returns the anonymous-proxy text before any country name. It returns the error text when the
    * name is null or when any step throws.
    */
   public final String lookupCountry(String address) {
      if (this.databaseReader == null) {
         return unavailableText;
      }

      try {
         // A literal IP is parsed directly, while a host name goes through DNS resolution first.
         InetAddress inetAddress = InetAddress.getByName(address);
         Object countryResponse = this.countryMethod.invoke(this.databaseReader, inetAddress);
         Object traits = this.traitsMethod.invoke(countryResponse);
         // The reflective call returns an Object, which is unboxed here.
         if ((Boolean)this.isAnonymousProxyMethod.invoke(traits)) {
            return anonymousProxyText;
         }

         Object country = this.getCountryMethod.invoke(countryResponse);
         String countryName = (String)this.getNameMethod.invoke(country);
         if (countryName != null) {
            return countryName;
         }

         return errorText;
      } catch (Exception exception) {
         ExceptionHook.handle();
         return errorText;
      }
   }

   public GeoIpLookup(BansPlugin plugin, File jarDirectory, File databaseFile) {
      URLClassLoader classLoader = null;
      try {
         // listFiles returns null when the path is not a readable directory; the AssertionError
         // then falls into the Throwable catch below.
         File[] jarFiles = jarDirectory.listFiles(new JarFilter(this));

         if (jarFiles == null) {
            throw new AssertionError();
         }

         URL[] jarURLs = new URL[jarFiles.length];

         for(int i = 0; i < jarFiles.length; ++i) {
            jarURLs[i] = jarFiles[i].toURI().toURL();
         }

         // Parented to the plugin's loader so the jars can resolve classes from it. On success it
         // is left open, because the reflected methods need its classes.
         classLoader = new URLClassLoader(jarURLs, this.getClass().getClassLoader());
         Class<?> databaseReaderBuilderClass = classLoader.loadClass("com.maxmind.geoip2.DatabaseReader$Builder");
         Object databaseReaderBuilder = databaseReaderBuilderClass.getConstructor(File.class).newInstance(databaseFile);
         this.databaseReader = databaseReaderBuilder.getClass().getMethod("build").invoke(databaseReaderBuilder);
         this.countryMethod = this.databaseReader.getClass().getMethod("country", InetAddress.class);
         Class<?> countryResponseClass = this.countryMethod.getReturnType();
         this.getCountryMethod = countryResponseClass.getMethod("getCountry");
         Class<?> countryClass = this.getCountryMethod.getReturnType();
         this.getNameMethod = countryClass.getMethod("getName");
         this.traitsMethod = countryResponseClass.getMethod("getTraits");
         Class<?> traitsClass = this.traitsMethod.getReturnType();
         this.isAnonymousProxyMethod = traitsClass.getMethod("isAnonymousProxy");
         plugin.getLogger().info("GeoIP support initialized.");
         // Self-test: the country looked up for a known public address must match the expected
         // name, or only a warning is logged and the reader stays in use.
         if (!this.lookupCountry("8.8.8.8").equals("United States")) {
            plugin.getLogger().warning("GeoIP database test failed.");
         }
      } catch (Throwable throwable) {
         ExceptionHook.handle();
         throwable.printStackTrace();
         // without a working reader the jars are let go
         if (classLoader != null) {
            try {
               classLoader.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
      }

   }
}
